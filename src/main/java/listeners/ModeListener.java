/*
 * A single-method callback interface; implementers react in onModeChanged.
 */
package listeners;

public interface ModeListener {
    void onModeChanged();
}
