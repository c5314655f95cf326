/*
 * Returns the class loader that loaded LoaderHolder itself.
 */
package com.telbelia.j2em.loader;

public final class LoaderHolder {
    public static ClassLoader getLoader() {
        return LoaderHolder.class.getClassLoader();
    }
}
