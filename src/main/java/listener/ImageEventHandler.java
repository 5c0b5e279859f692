/*
 * Callback through which an item reports a state change, keyed by its id; PaintView implements it.
 */
package listener;

import state.ViewState;

public interface ImageEventHandler {
    void onStateChanged(String id, ViewState state);
}
