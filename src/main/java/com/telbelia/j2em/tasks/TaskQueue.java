package com.telbelia.j2em.tasks;

import java.util.LinkedList;

/** Tareas publicadas por el hilo de eventos de la ventana y ejecutadas en el bucle del emulador. */
public final class TaskQueue {
    private static final LinkedList<Task> queue = new LinkedList<>();

    public static void post(Task task) {
        synchronized (queue) {
            queue.add(task);
        }
    }

    /**
     * Polls under the lock but runs outside it, so a task may post further tasks; those run in
     * this same pass.
     */
    public static void dispatch() {
        Task task;
        while (true) {
            synchronized (queue) {
                task = queue.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }
}
