/**
 * Pairs an int key with any object value; both fields are mutable.
 */
final class KeyedEntry {

    int key;
    Object value;

    KeyedEntry(int key, Object value) {
        this.key = key;
        this.value = value;
    }
}
