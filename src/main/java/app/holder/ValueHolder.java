/*
 * Immutable wrapper around a single int fixed at construction.
 */
package app.holder;

public class ValueHolder {
    private final int value;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
