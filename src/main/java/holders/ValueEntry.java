/*
 * A singly linked node holding an untyped value and the next entry.
 */
package holders;

public class ValueEntry {
    public ValueEntry next;
    public Object value;
}
