/*
 * Takes a boolean at construction but stores no field, so nothing can be read back.
 */
package app.result;

public final class BooleanResult {

    public BooleanResult(boolean data) {
    }
}
