package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Tasks: makes finished tasks for the stand-in clients.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }
}
