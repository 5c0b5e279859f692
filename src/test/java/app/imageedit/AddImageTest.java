/*
 * Checks adding images by name. A file in the root folder shows at its own size with five visible
 * circles. A name missing locally is fetched from the server and saved to the root folder. A file
 * missing on the server, or a stopped server, ends in a toast, and no file is written.
 */
package app.imageedit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

class AddImageTest extends FxTest {
    private static double width(DraggableImageNode node) {
        // The item's node is an ImageView, so its image gives the width shown.
        return ((ImageView) node.getNode()).getImage().getWidth();
    }

    @Test
    void showsImagesFromTheRootFolderAndTheServer() throws Exception {
        png(root.resolve("local.png"), 40, 30, (x, y) -> x < 20);
        DraggableImageNode local = add("local.png");
        assertEquals(40, fx(() -> width(local)));
        assertEquals(5, fx(() -> local.getChildren().stream().filter(node -> node instanceof Circle && node.isVisible()).count()));

        png(serverFolder.resolve("remote.png"), 24, 24, (x, y) -> true);
        DraggableImageNode remote = add("remote.png");
        // The server fetch is asynchronous, so the test waits rather than asserting at once.
        waitFor(() -> width(remote) == 24);
        assertTrue(Files.exists(root.resolve("remote.png")));
    }

    @Test
    void tellsWhyANameCannotBeShown() throws Exception {
        add("missing.png");
        waitFor(() -> toastShown("服务器上没有文件 missing.png"));
        assertFalse(Files.exists(root.resolve("missing.png")));

        // With the server stopped no reply arrives, and the toast text comes from the messages
        // bundle.
        server.stop(0);
        add("offline.png");
        waitFor(() -> toastShown(ResourceBundle.getBundle("messages").getString("response.fail.null")));
        assertFalse(Files.exists(root.resolve("offline.png")));
    }
}
