/*
 * Renders a name and a chain of ValueEntry nodes. The head node is an empty sentinel, and tail
 * starts there, so with nothing linked after head the result is just Name{}.
 */
package text;

import holders.ValueEntry;

/** Builds "Name{v1, v2}" from a chain of values. */
public class ToStringBuilder {
    private final String name;
    private final ValueEntry head = new ValueEntry();
    public ValueEntry tail = head;

    public ToStringBuilder(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (ValueEntry entry = head.next; entry != null; entry = entry.next) {
            // The separator is written only when another entry follows, so the last value is never
            // followed by a comma.
            text.append(entry.value).append(entry.next != null ? ", " : "");
        }
        return text.append('}').toString();
    }
}
