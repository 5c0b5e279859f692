/*
 * States an item can report; INIT is the only one, and PaintView acts on it once the item has line
 * points.
 */
package state;

public enum ViewState {
    INIT
}
