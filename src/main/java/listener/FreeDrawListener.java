/*
 * Moves a FreeDrawNode along with the pointer; the listener must be registered on one, because the
 * event source is cast to it.
 */
package listener;

import app.imageedit.FreeDrawNode;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class FreeDrawListener implements EventHandler<MouseEvent> {
    private double lastX;
    private double lastY;

    @Override
    public void handle(MouseEvent event) {
        if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            ((FreeDrawNode) event.getSource()).shift(event.getX() - lastX, event.getY() - lastY);
        }
        // A press sets the start and each drag the new reference point, so after a press at (10,
        // 10), drags to (13, 14) and then (15, 14) shift by (3, 4) and then (2, 0).
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED || event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            lastX = event.getX();
            lastY = event.getY();
        }
    }
}
