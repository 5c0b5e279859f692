/*
 * Gives each test fresh temporary root and server folders, an AnimationServer on a free port, and
 * a full AnimationApplication whose PaintView is stored in view. The animation.root and
 * animation.server properties carry the folder and address to the program, so they are set before
 * app.init runs. Every action on nodes goes through fx, which runs it on the JavaFX thread and
 * blocks the test until it returns. mouse and drag build MouseEvents from node coordinates, while
 * button and toastShown search the windows that are showing.
 */
package app.imageedit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.cloudease.animation.AnimationApplication;
import com.cloudease.animation.paint.PaintView;
import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import server.AnimationServer;

// Starts the program on a temporary root folder with the stand-in server, and drives it with mouse events.
abstract class FxTest {
    /**
     * Opaque ARGB colors. DARK has luminance 32 and brightness about 0.13, below the server's
     * 127.5 and PlayTest's 0.5 limits. LIGHT (240, 224, 160) has luminance about 222.8 and
     * brightness about 0.94, above both.
     */
    static final int DARK = 0xff202020, LIGHT = 0xfff0e0a0;
    Path root;
    Path serverFolder;
    HttpServer server;
    PaintView view;

    @BeforeAll
    static void startFx() {
        try {
            // Platform.startup throws IllegalStateException if the toolkit is already running.
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // an earlier test class started it
        }
        // Otherwise hiding every window in stopProgram would end the FX runtime, and it cannot be
        // started again for later tests.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startProgram() throws Exception {
        root = Files.createTempDirectory("root");
        serverFolder = Files.createTempDirectory("server");
        // Port 0 lets the system pick a free port, which is read back from the server's address on
        // the next lines.
        server = AnimationServer.start(0, serverFolder);
        System.setProperty("animation.root", root.toString());
        System.setProperty("animation.server", "http://localhost:" + server.getAddress().getPort());
        // A Stage may only be created on the FX thread, so init and start run there too. The home
        // view's root is assumed to be a PaintView.
        view = fx(() -> {
            AnimationApplication app = new AnimationApplication();
            app.init();
            Stage stage = new Stage();
            app.start(stage);
            return (PaintView) stage.getScene().getRoot();
        });
    }

    @AfterEach
    void stopProgram() throws Exception {
        // A delay of 0 closes the server without waiting for open exchanges.
        server.stop(0);
        // Hiding a window removes it from the live Window.getWindows list, so a copy is iterated
        // instead.
        fx(() -> new ArrayList<>(Window.getWindows()).forEach(Window::hide));
    }

    /**
     * The task runs on the FX thread, and get rethrows any failure wrapped in an
     * ExecutionException. Calling this from the FX thread itself would block forever, because the
     * task could never run.
     */
    static <T> T fx(Callable<T> action) throws Exception {
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get();
    }

    static void fx(Runnable action) throws Exception {
        fx(() -> {
            action.run();
            return null;
        });
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        // Evaluates the condition on the FX thread every 10 ms and fails with "timed out" after 10
        // seconds.
        for (long end = System.currentTimeMillis() + 10_000; !fx(condition::getAsBoolean); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    // an image whose pixel (x, y) is dark where the rule says so
    static void png(Path file, int width, int height, BiPredicate<Integer, Integer> dark) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, dark.test(x, y) ? DARK : LIGHT);
            }
        }
        ImageIO.write(image, "png", file.toFile());
    }

    AnchorPane canvas() {
        return (AnchorPane) view.getCenter();
    }

    Button toolButton(String text) {
        // Takes the first toolbar Button whose text matches exactly; get throws
        // NoSuchElementException if there is none.
        return (Button) ((ToolBar) view.getTop()).getItems().stream().filter(node -> node instanceof Button button && button.getText().equals(text)).findFirst().get();
    }

    /**
     * Writes the name into the toolbar's first item, which must be a TextField, then fires the add
     * button. It returns the canvas's last child, so the button is expected to append the new node
     * there.
     */
    DraggableImageNode add(String name) throws Exception {
        return fx(() -> {
            ((TextField) ((ToolBar) view.getTop()).getItems().get(0)).setText(name);
            toolButton("添加图片").fire();
            return (DraggableImageNode) canvas().getChildren().get(canvas().getChildren().size() - 1);
        });
    }

    // a button of any showing window, or null
    static Button button(String text) {
        // Popups are skipped because they are not Stages; each window's scene graph is walked by
        // all.
        return Window.getWindows().stream().filter(window -> window instanceof Stage && window.isShowing())
                .flatMap(window -> all(window.getScene().getRoot())).filter(node -> node instanceof Button button && button.getText().equals(text))
                .map(Button.class::cast).findFirst().orElse(null);
    }

    static Stream<Node> all(Node node) {
        // Yields the node first, then each child's subtree depth first. getChildrenUnmodifiable
        // also reaches children that a control keeps to itself.
        return Stream.concat(Stream.of(node), node instanceof Parent parent ? parent.getChildrenUnmodifiable().stream().flatMap(FxTest::all) : Stream.empty());
    }

    static boolean toastShown(String text) {
        // Every content node of a showing Popup is cast to Label, so this expects popups to hold
        // only Labels.
        return Window.getWindows().stream().filter(window -> window instanceof Popup && window.isShowing())
                .anyMatch(popup -> ((Popup) popup).getContent().stream().anyMatch(label -> ((Label) label).getText().equals(text)));
    }

    // fires a mouse event at the point (x, y) of the node
    static void mouse(Node node, EventType<MouseEvent> type, double x, double y, MouseButton button, int clicks) {
        // The MouseEvent constructor takes scene coordinates; the screen coordinates are left at
        // 0.
        Point2D scene = node.localToScene(x, y);
        Event.fireEvent(node, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, button, clicks,
                false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, false, null));
    }

    // presses at (fromX, fromY) of the node and drags to (toX, toY) in ten steps
    static void drag(Node node, double fromX, double fromY, double toX, double toY) throws Exception {
        fx(() -> {
            // Both ends are fixed in scene coordinates before any event, so the path stays put
            // even if the node moves while being dragged. Each step is mapped back into the node's
            // current local coordinates; for example, step 5 of 120 to 160 is at 140.
            Point2D from = node.localToScene(fromX, fromY);
            Point2D to = node.localToScene(toX, toY);
            mouse(node, MouseEvent.MOUSE_PRESSED, fromX, fromY, MouseButton.PRIMARY, 1);
            for (int step = 1; step <= 10; step++) {
                Point2D at = node.sceneToLocal(from.add(to.subtract(from).multiply(step / 10.0)));
                mouse(node, MouseEvent.MOUSE_DRAGGED, at.getX(), at.getY(), MouseButton.PRIMARY, 1);
            }
            Point2D end = node.sceneToLocal(to);
            mouse(node, MouseEvent.MOUSE_RELEASED, end.getX(), end.getY(), MouseButton.PRIMARY, 1);
        });
    }
}
