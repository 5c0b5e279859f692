/*
 * Outline drawn in the crop editor, shown as a translucent yellow polyline built from a point list
 * it keeps by reference rather than copying. shift moves those points, and redraw copies them into
 * the polyline. setActive switches the highlight colour and attaches or removes the
 * FreeDrawListener that drags the outline.
 */
package app.imageedit;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import listener.FreeDrawListener;

public class FreeDrawNode extends Polyline {
    private final FreeDrawListener listener;
    private final List<Point2D> points;
    private final boolean closed;

    public FreeDrawNode(FreeDrawListener listener, List<Point2D> points, boolean closed) {
        this.listener = listener;
        this.points = points;
        this.closed = closed;
        setStrokeWidth(2);
        setFill(Color.YELLOW.deriveColor(0, 1, 1, 0.2));
        redraw();
    }

    // moves the outline, changing the given list in place
    public void shift(double offsetX, double offsetY) {
        // The list must be mutable; an unmodifiable list throws here.
        points.replaceAll(point -> point.add(offsetX, offsetY));
        redraw();
    }

    public void setActive(boolean active) {
        setStroke(active ? Color.ORANGE : Color.YELLOW);
        if (active) {
            addEventHandler(MouseEvent.ANY, listener);
        } else {
            removeEventHandler(MouseEvent.ANY, listener);
        }
    }

    private void redraw() {
        getPoints().clear();
        // The polyline takes flat x, y pairs, so three points become six numbers.
        points.forEach(point -> getPoints().addAll(point.getX(), point.getY()));
        // A closed outline repeats its first point, giving eight numbers for three points; an
        // empty list adds nothing and never reaches get(0).
        if (closed && !points.isEmpty()) {
            getPoints().addAll(points.get(0).getX(), points.get(0).getY());
        }
    }
}
