/*
 * Declares a minimal store that reads and writes string values by string key.
 */
package app.policy;

public interface KeyValueStore {
    String getString(String key);

    void putString(String key, String value);
}
