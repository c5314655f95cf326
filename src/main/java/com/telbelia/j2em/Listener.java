/*
 * Single-method callback; Main supplies a lambda that disposes the window and exits.
 */
package com.telbelia.j2em;

public interface Listener {
    void onStop();
}
