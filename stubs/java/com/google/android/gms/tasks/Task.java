package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task, already complete: it holds either a result or the
 * exception the work failed with.
 */
public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    /** Stand-in only (the real one is made by Tasks.forResult / forException). */
    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * The result; a failure of the given type is thrown as it is, any other failure wrapped in a
     * RuntimeException (the real RuntimeExecutionException).
     */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            throw new RuntimeException(exception);
        }
        return result;
    }
}
