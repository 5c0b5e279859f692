/*
 * Transparent ring that moves its owner when dragged and toggles the owner's pivot on a right
 * click; drags pass the owner's isMovable check before translate.
 */
package handle;

import app.imageedit.DraggableObjectBase;
import javafx.scene.input.MouseButton;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class CenterHandle extends Circle {
    private double pressedX;
    /**
     * Press point in the handle's own coordinates; each drag measures from here.
     */
    private double pressedY;

    public CenterHandle(DraggableObjectBase owner, Color color, double x, double y) {
        super(x, y, 10, Color.TRANSPARENT);
        setStroke(color);
        setStrokeWidth(3);
        setOnMousePressed(event -> {
            pressedX = event.getX();
            pressedY = event.getY();
        });
        // The handle moves with the image, so the pointer stays at the pressed point in its own coordinates.
        setOnMouseDragged(event -> {
            // Offsets are truncated toward zero: a press at (50, 50) and a pointer at (53.7, 48.2)
            // give (3, -1).
            int offsetX = (int) (event.getX() - pressedX);
            int offsetY = (int) (event.getY() - pressedY);
            if (owner.isMovable(offsetX, offsetY, (int) event.getX(), (int) event.getY(), true)) {
                owner.translate(offsetX, offsetY);
            }
        });
        setOnMouseClicked(event -> {
            // Only the secondary button toggles; other clicks do nothing here.
            if (event.getButton() == MouseButton.SECONDARY) {
                owner.setPivot(!owner.isPivot());
            }
        });
    }
}
