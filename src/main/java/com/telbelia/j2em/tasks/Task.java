/*
 * Adds no methods, so any Task can be used wherever a Runnable is expected.
 */
package com.telbelia.j2em.tasks;

public interface Task extends Runnable {
}
