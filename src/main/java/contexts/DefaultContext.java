/*
 * A single-value enum whose INSTANCE constant is its only member.
 */
package contexts;

public enum DefaultContext {
    INSTANCE
}
