/*
 * Saves a JavaFX image as a PNG file, converting it through SwingFXUtils so ImageIO can write it.
 */
package imaging;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

public final class ImageWriter {
    public static void write(Image image, File file) {
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
        } catch (IOException e) {
            // Wrapped as unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
