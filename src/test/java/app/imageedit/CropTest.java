/*
 * Drives the crop editor end to end with synthetic mouse events on a fresh 40 by 40 image. The
 * tests check three things: the outlined part becomes a new image saved locally and on the server;
 * an outline past the image is cut at the image's edge; and cancelling, an empty outline or a
 * too-small one adds no image.
 */
package app.imageedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cloudease.animation.paint.dto.DraggableImageDto;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

class CropTest extends FxTest {
    /**
     * The image added in openEditor, which press returns when no new item was made.
     */
    private DraggableImageNode image;
    /**
     * First Canvas in the dialog's scene, where outline sends its events.
     */
    private Canvas editor;

    // double click, "裁剪图片", and the crop editor is open
    @BeforeEach
    void openEditor() throws Exception {
        png(root.resolve("a.png"), 40, 40, (x, y) -> true);
        image = add("a.png");
        // A click count of 2 triggers the double-click handler set up in
        // DraggableObjectBase.initLayout.
        Platform.runLater(() -> mouse(image.getNode(), MouseEvent.MOUSE_CLICKED, 25, 25, MouseButton.PRIMARY, 2));
        waitFor(() -> button("裁剪图片") != null);
        fx(() -> button("裁剪图片").fire());
        waitFor(() -> button("确定") != null);
        editor = fx(() -> all(button("确定").getScene().getRoot()).filter(Canvas.class::isInstance).map(Canvas.class::cast).findFirst().get());
    }

    /**
     * Points come as x, y pairs: press at the first pair, drag through the rest, release at the
     * last; at least one pair is needed.
     */
    private void outline(double... points) throws Exception {
        fx(() -> {
            mouse(editor, MouseEvent.MOUSE_PRESSED, points[0], points[1], MouseButton.PRIMARY, 1);
            for (int i = 2; i < points.length; i += 2) {
                mouse(editor, MouseEvent.MOUSE_DRAGGED, points[i], points[i + 1], MouseButton.PRIMARY, 1);
            }
            mouse(editor, MouseEvent.MOUSE_RELEASED, points[points.length - 2], points[points.length - 1], MouseButton.PRIMARY, 1);
        });
    }

    private DraggableImageNode press(String text) throws Exception {
        fx(() -> button(text).fire());
        waitFor(() -> button(text) == null);
        // The last canvas child is the newest item, or the original image if nothing was added.
        return fx(() -> (DraggableImageNode) canvas().getChildren().get(canvas().getChildren().size() - 1));
    }

    @Test
    void cutsTheOutlinedPartIntoANewImage() throws Exception {
        // A right triangle with corners (0, 0), (30, 0) and (0, 30).
        outline(0, 0, 30, 0, 0, 30);
        FreeDrawNode drawn = fx(() -> all(editor.getParent()).filter(FreeDrawNode.class::isInstance).map(FreeDrawNode.class::cast).findFirst().get());
        drag(drawn, 5, 5, 7, 9);
        DraggableImageNode cropped = press("确定");
        String name = ((DraggableImageDto) cropped.toDto()).getUrl();
        BufferedImage file = ImageIO.read(root.resolve(name).toFile());
        assertEquals(30, file.getWidth());
        assertEquals(30, file.getHeight());
        // Alpha is the top byte: (2, 2) lies inside the triangle and is opaque, while (28, 28) has
        // x + y = 56 > 30, outside it, and is transparent.
        assertEquals(0xff, file.getRGB(2, 2) >>> 24);
        assertEquals(0, file.getRGB(28, 28) >>> 24);
        waitFor(() -> toastShown("已保存 " + name));
        // The uploaded copy has the same size as the saved file.
        assertEquals(Files.size(root.resolve(name)), Files.size(serverFolder.resolve(name)));
        assertEquals(70, cropped.getAnchor("UPPER_LEFT").getCenterX());
        assertEquals(100, cropped.getAnchor("LOWER_RIGHT").getCenterY());
    }

    @Test
    void anOutlinePastTheImageIsCutAtItsEdges() throws Exception {
        // A square from 20 to 60 on a 40-wide image keeps only 20 to 40, so the width is 20.
        outline(20, 20, 60, 20, 60, 60, 20, 60);
        DraggableImageNode cropped = press("确定");
        assertEquals(20, fx(() -> ((ImageView) cropped.getNode()).getImage().getWidth()));
    }

    @Test
    void makesNoImageWhenCancelledEmptyOrTooSmall() throws Exception {
        // With no outline, pressing "确定" adds nothing and the original image stays last.
        assertEquals(image, press("确定"));
        openEditor();
        // A single point is too small, so the dialog stays open after the toast.
        outline(10, 10);
        fx(() -> button("确定").fire());
        waitFor(() -> toastShown("所选区域太小，请重新选择"));
        assertNotNull(fx(() -> button("确定")));
        assertEquals(image, press("取消"));
        // Only a.png is in the root folder, so none of these attempts wrote a file.
        assertEquals(1, root.toFile().list().length);
    }
}
