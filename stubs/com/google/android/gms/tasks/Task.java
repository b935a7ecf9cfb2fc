// Stand-in for Google Play services' com.google.android.gms.tasks.Task: a result that is set once, with the state
// and exception the callers read.
package com.google.android.gms.tasks;

public class Task<T> {

    private final Object lock = new Object();
    private boolean complete;
    private T result;
    private Exception exception;

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    /**
     * A second completion is accepted here, and Play services throws an IllegalStateException for
     * it.
     */
    public void setResult(T value) {
        synchronized (lock) {
            result = value;
            complete = true;
            lock.notifyAll();
        }
    }

    public void setException(Exception e) {
        synchronized (lock) {
            exception = e;
            complete = true;
            lock.notifyAll();
        }
    }

    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public T getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                // Play services throws RuntimeExecutionException, a RuntimeException subclass, at
                // this point.
                throw new RuntimeException(exception);
            }
            return result;
        }
    }
}
