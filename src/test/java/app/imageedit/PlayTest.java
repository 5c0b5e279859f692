/*
 * Records two frames of one 40 by 40 image with a move and a widen between them, plays them, and
 * polls canvas child 0 until it reaches the second frame. In dark mode the image's left half is
 * dark, so the server's line reply has strokes. The played node is then expected to show its
 * overlay canvas with strokes before the image returns. With the server stopped, a failure toast
 * from the messages bundle is expected, and playback still ends on the second frame without the
 * overlay.
 */
package app.imageedit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import javafx.scene.image.Image;

class PlayTest extends FxTest {
    // records a frame, moves and widens the image, records another and plays
    private void recordMoveAndPlay(boolean dark) throws Exception {
        png(root.resolve("a.png"), 40, 40, (x, y) -> dark && x < 20);
        DraggableImageNode image = add("a.png");
        fx(() -> toolButton("记录帧").fire());
        // Moves the image by (30, 20), the translate that atSecondFrame checks for.
        drag(image.centerHandle, 40, 40, 70, 60);
        // The lower-right corner goes from x 60 to 80, widening the image from 40 to 60; anchor
        // coordinates are not changed by the earlier move.
        drag(image.getAnchor("LOWER_RIGHT"), 60, 60, 80, 60);
        fx(() -> toolButton("记录帧").fire());
        fx(() -> toolButton("播放").fire());
    }

    private DraggableImageNode played() {
        return (DraggableImageNode) canvas().getChildren().get(0);
    }

    private boolean atSecondFrame() {
        return played().getNode().getTranslateX() == 30 && played().getNode().getTranslateY() == 20
                && played().getAnchor("LOWER_RIGHT").getCenterX() == 80 && played().getAnchor("UPPER_RIGHT").getCenterX() == 80;
    }

    private static boolean hasStrokes(Image image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // HSB brightness is the largest color component, so the LIGHT background is about
                // 0.94 and a DARK pixel about 0.13.
                if (image.getPixelReader().getColor(x, y).getBrightness() < 0.5) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void glidesFromFrameToFrame() throws Exception {
        recordMoveAndPlay(false);
        // A translate strictly between 0 and 30 can only be seen if playback passes through
        // in-between positions.
        waitFor(() -> played().getNode().getTranslateX() > 0 && played().getNode().getTranslateX() < 30);
        waitFor(this::atSecondFrame);
    }

    @Test
    void drawsAnImageInFromTheServersLines() throws Exception {
        recordMoveAndPlay(true);
        waitFor(() -> played().overlayCanvas.isVisible() && !played().getNode().isVisible());
        waitFor(() -> hasStrokes(played().overlayCanvas.snapshot(null, null)));
        waitFor(() -> played().getNode().isVisible() && !played().overlayCanvas.isVisible());
        waitFor(this::atSecondFrame);
    }

    @Test
    void playsWithoutTheDrawInWhenNoServerAnswers() throws Exception {
        // Stopped before recording, so any request to the server during playback gets no answer.
        server.stop(0);
        recordMoveAndPlay(true);
        waitFor(() -> toastShown(ResourceBundle.getBundle("messages").getString("response.fail.null")));
        waitFor(this::atSecondFrame);
        assertEquals(false, played().overlayCanvas.isVisible());
    }
}
