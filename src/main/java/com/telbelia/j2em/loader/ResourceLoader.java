package com.telbelia.j2em.loader;

/**
 * Only its Class is used, as a handle for absolute "/name" lookups.
 */
public final class ResourceLoader {
    /** Una Class resuelve "/nombre" desde la raíz del classpath. */
    public static Class<?> getLoader() {
        return ResourceLoader.class;
    }
}
