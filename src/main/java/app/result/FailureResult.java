/*
 * Wraps a Throwable as an ApiError, passing null as the second argument.
 */
package app.result;

public final class FailureResult extends ApiError {
    public FailureResult(Throwable error) {
        super(error, null);
    }
}
