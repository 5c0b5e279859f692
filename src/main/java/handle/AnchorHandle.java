/*
 * Draggable corner marker that stays two-way bound to a pair of its owner's coordinate properties.
 * Dragging it moves those coordinates and asks the owner for another item's anchor under the
 * pointer. Releasing over one hands that anchor to the owner's setAnchor under this handle's
 * position name. attach binds another handle to this one so both move together.
 */
package handle;

import app.imageedit.DraggableObjectBase;
import javafx.beans.property.DoubleProperty;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class AnchorHandle extends Circle {
    // the anchor of another image that this one was dropped on
    private AnchorHandle target;

    public AnchorHandle(AnchorPosition position, DraggableObjectBase owner, Color color, DoubleProperty x, DoubleProperty y) {
        super(x.get(), y.get(), 10, color.deriveColor(0, 1, 1, 0.5));
        setStroke(color);
        setStrokeWidth(2);
        // The binding is two-way, so outside changes to x and y move the handle too.
        centerXProperty().bindBidirectional(x);
        centerYProperty().bindBidirectional(y);
        setOnMouseDragged(event -> {
            // Pointer coordinates are local to the handle, so the centre lands under the pointer.
            setCenterX(event.getX());
            setCenterY(event.getY());
            // The search uses the scene point because the other items have their own coordinates;
            // target is rewritten on every drag event, so it becomes null when the latest point is
            // over no anchor.
            target = owner.adjustAnchors(this, event.getX(), event.getY(), event.getSceneX(), event.getSceneY());
        });
        setOnMouseReleased(event -> {
            if (target != null) {
                owner.setAnchor(position.name(), target);
            }
        });
    }

    public void attach(AnchorHandle other) {
        // bindBidirectional first copies this handle's centre into the other, so the other jumps
        // here before the two move as one.
        other.centerXProperty().bindBidirectional(centerXProperty());
        other.centerYProperty().bindBidirectional(centerYProperty());
    }
}
