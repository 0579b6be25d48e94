/*
 * Wraps a Throwable as an ApiError, passing null as the second argument.
 */
package app.result;

public final class ExceptionResult extends ApiError {

    public ExceptionResult(Throwable error) {
        super(error, null);
    }
}
