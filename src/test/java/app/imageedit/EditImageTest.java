/*
 * Checks the image editor's handles by firing synthetic mouse and scroll events at them. The tests
 * cover resizing by a corner anchor, moving by the center handle or by a canvas click, carrying
 * another image's corner along, toggling the pivot with a secondary click, keeping handle size
 * under zoom, and hit-testing a wide image. Each test starts from one 100 by 60 image added
 * through the toolbar in addImage. Results are read back from the ImageView and the named anchors.
 */
package app.imageedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import handle.AnchorHandle;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.Event;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;

class EditImageTest extends FxTest {
    private DraggableImageNode image;

    @BeforeEach
    void addImage() throws Exception {
        // The predicate never marks a pixel dark, so the image is all LIGHT; only its size matters
        // to these tests.
        png(root.resolve("a.png"), 100, 60, (x, y) -> false);
        image = add("a.png");
    }

    private AnchorHandle anchor(DraggableImageNode node, String name) {
        return node.getAnchor(name);
    }

    @Test
    void resizeKeepsARectangleAndSnapsNearlySquareImages() throws Exception {
        ImageView view = (ImageView) image.getNode();
        // The anchor moves 40 to the right, so the fit width grows from 100 to 140 and the right
        // edge lands at x 160.
        drag(anchor(image, "LOWER_RIGHT"), 120, 80, 160, 80);
        assertEquals(140, view.getFitWidth());
        assertEquals(160, anchor(image, "UPPER_RIGHT").getCenterX());
        // LIGHTYELLOW is the stroke while the shape is not square, here 140 by 60.
        assertEquals(Color.LIGHTYELLOW, image.centerHandle.getStroke());

        // The top edge is at y 20, so dragging the bottom to 155 gives a height of 135. That is
        // close enough to the width of 140 to snap to 140, which puts the bottom at 160 and turns
        // the stroke YELLOW.
        drag(anchor(image, "LOWER_RIGHT"), 160, 80, 160, 155);
        assertEquals(140, view.getFitHeight());
        assertEquals(160, anchor(image, "LOWER_LEFT").getCenterY());
        assertEquals(Color.YELLOW, image.centerHandle.getStroke());
    }

    @Test
    void movesByTheCenterHandleAndByAClickOnTheCanvas() throws Exception {
        ImageView view = (ImageView) image.getNode();
        // The drag moves by (30, 20) from the center (70, 50) of the image spanning 20..120 by
        // 20..80. The view and the anchors both carry that offset in their translate values.
        drag(image.centerHandle, 70, 50, 100, 70);
        assertEquals(30, view.getTranslateX());
        assertEquals(20, anchor(image, "UPPER_LEFT").getTranslateY());
        // the upper-left corner stops at 0
        drag(image.centerHandle, 70, 50, -30, 50);
        // A move of -100 would put the left edge, now at 20, at -80, so the translate is clamped
        // to -20.
        assertEquals(-20, view.getTranslateX());

        // A primary click on the empty canvas moves the image so that the center of its bounds
        // lands on the click point.
        fx(() -> mouse(canvas(), MouseEvent.MOUSE_CLICKED, 300, 200, MouseButton.PRIMARY, 1));
        assertEquals(300, view.getBoundsInParent().getCenterX());
        assertEquals(200, view.getBoundsInParent().getCenterY());
        // too near the edge for the center to go there
        fx(() -> mouse(canvas(), MouseEvent.MOUSE_CLICKED, 50, 200, MouseButton.PRIMARY, 1));
        assertEquals(300, view.getBoundsInParent().getCenterX());
    }

    @Test
    void aCornerDroppedOnAnotherImagesCornerDragsItAlong() throws Exception {
        DraggableImageNode other = add("a.png");
        // After this drag the two images no longer coincide; the next drag starts from the
        // corner's new place at (50, 50).
        drag(anchor(image, "LOWER_RIGHT"), 120, 80, 50, 50);
        drag(anchor(image, "LOWER_RIGHT"), 50, 50, 70, 90);
        // The other image's upper-left corner ends exactly where this image's lower-right was
        // released, at (70, 90), and its upper-right shares that y.
        assertEquals(70, anchor(other, "UPPER_LEFT").getCenterX());
        assertEquals(90, anchor(other, "UPPER_RIGHT").getCenterY());
    }

    @Test
    void aSecondaryClickTogglesThePivot() throws Exception {
        // mouse sets secondaryButtonDown for SECONDARY, so this is a right click on the center
        // handle. The test expects a first click to give RED and pivot true, and a second one to
        // give both back.
        fx(() -> mouse(image.centerHandle, MouseEvent.MOUSE_CLICKED, 70, 50, MouseButton.SECONDARY, 1));
        assertEquals(Color.RED, image.centerHandle.getStroke());
        assertEquals(true, fx(() -> image.toDto().isPivot()));
        fx(() -> mouse(image.centerHandle, MouseEvent.MOUSE_CLICKED, 70, 50, MouseButton.SECONDARY, 1));
        assertEquals(Color.LIGHTYELLOW, image.centerHandle.getStroke());
        assertEquals(false, fx(() -> image.toDto().isPivot()));
    }

    @Test
    void zoomKeepsTheHandlesTheirSize() throws Exception {
        // A vertical scroll of 40 at (300, 200) on the canvas is expected to zoom it by 1.1. The
        // handle radii are divided by that scale, so they still cover 10 pixels on screen.
        fx(() -> Event.fireEvent(canvas(), new ScrollEvent(ScrollEvent.SCROLL, 300, 200, 0, 0, false, false, false, false,
                false, false, 0, 40, 0, 40, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null)));
        assertEquals(1.1, canvas().getScaleX(), 1e-9);
        assertEquals(10 / 1.1, anchor(image, "UPPER_LEFT").getRadius(), 1e-9);
        assertEquals(10 / 1.1, image.centerHandle.getRadius(), 1e-9);
    }

    @Test
    void aNonSquareImageIsHitAtItsCenter() throws Exception {
        DraggableImageNode wide = fx(() -> new DraggableImageNode(null, new SimpleDoubleProperty(0), new SimpleDoubleProperty(0),
                new SimpleDoubleProperty(200), new SimpleDoubleProperty(100), "a.png"));
        // The center (100, 50) gives a result whose value is null, while (100, 100) gives no
        // result at all.
        assertNull(fx(() -> wide.findHandleAt(100, 50).getValue()));
        assertNull(fx(() -> wide.findHandleAt(100, 100)));
        // (195, 95) lies about 7.07 from the corner (200, 100), inside the anchor radius of 10, so
        // the lower-right anchor is found.
        assertSame(anchor(wide, "LOWER_RIGHT"), fx(() -> wide.findHandleAt(195, 95).getValue()));
    }
}
