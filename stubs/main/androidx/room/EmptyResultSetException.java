// Stand-in for room-rxjava2's androidx.room.EmptyResultSetException (not served in a usable form).
package androidx.room;

/**
 * Raised by a Single-returning query whose result set is empty, since a Single cannot emit null.
 */
public class EmptyResultSetException extends RuntimeException {
    public EmptyResultSetException(String message) {
        super(message);
    }
}
