/*
 * Main view: a toolbar for adding images by name, recording frames and playing them back, over a
 * white canvas holding DraggableImageNode items. Recording snapshots every item's dto into frames.
 * Playing clears the canvas, rebuilds items from those dtos and runs each frame's animations,
 * starting the next frame once all have stopped. The view also zooms the canvas on scroll, moves
 * the last pressed item to a background click, and, through ImageEventHandler, copies an item's
 * arrived lines into the recorded frames.
 */
package com.cloudease.animation.paint;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.cloudease.animation.AnimationApplication;
import com.cloudease.animation.paint.dto.DraggableImageDto;
import com.cloudease.animation.paint.dto.DraggableObjectDto;

import app.imageedit.DraggableImageNode;
import javafx.animation.Animation;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;
import listener.ImageEventHandler;
import remote.DrawPoint;
import state.ViewState;

public class PaintView extends BorderPane implements ImageEventHandler {
    /**
     * Each recorded frame plays for one second.
     */
    private static final Duration FRAME_TIME = Duration.seconds(1);
    private final AnchorPane canvas = new AnchorPane();
    private final TextField nameField = new TextField();
    private final Button addButton = new Button("添加图片");
    private final Button recordButton = new Button("记录帧");
    private final Button playButton = new Button("播放");
    /**
     * One list of dtos per recorded frame, in recording order; Stream.toList makes each frame's
     * list unmodifiable, but the dtos inside can still change.
     */
    private final List<List<DraggableImageDto>> frames = new ArrayList<>();
    /**
     * Target of background clicks, set by the press filter; it stays null until some item has been
     * pressed.
     */
    private DraggableImageNode lastTouched;
    /**
     * Product of all scroll steps; 1 means unscaled.
     */
    private double zoom = 1;
    // a new playback ends the frames of the one before
    private int playback;

    public PaintView() {
        nameField.setPromptText("图片文件名");
        addButton.setOnAction(event -> addImage(nameField.getText().trim()));
        // Snapshots every item on the canvas at this moment; pressing with no items records an
        // empty frame, which playback passes through at once.
        recordButton.setOnAction(event -> frames.add(images().stream().map(node -> (DraggableImageDto) node.toDto()).toList()));
        playButton.setOnAction(event -> play());
        canvas.setStyle("-fx-background-color: white");
        setCenter(canvas);
        // added after the canvas, so a zoomed canvas stays under it
        setTop(new ToolBar(nameField, addButton, recordButton, playButton));

        // A filter runs before the items' own handlers, so it also sees presses that the items
        // consume.
        canvas.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // The walk goes up to the root and overwrites on each match, so the outermost image
            // containing the target is the one kept.
            for (Node node = (Node) event.getTarget(); node != null; node = node.getParent()) {
                if (node instanceof DraggableImageNode image) {
                    lastTouched = image;
                }
            }
        });
        canvas.setOnMouseClicked(event -> {
            // Only clicks on the bare canvas count, not clicks on an item or a handle.
            if (event.getTarget() == canvas && lastTouched != null) {
                Bounds bounds = lastTouched.getNode().getBoundsInParent();
                // Offset from the item's bounds centre to the pointer, truncated toward zero:
                // centre (100, 80) and a click at (150.7, 60) give (50, -20).
                int offsetX = (int) (event.getX() - bounds.getCenterX());
                int offsetY = (int) (event.getY() - bounds.getCenterY());
                // The drag flag is false here, unlike in CenterHandle's drags.
                if (lastTouched.isMovable(offsetX, offsetY, (int) event.getX(), (int) event.getY(), false)) {
                    lastTouched.translate(offsetX, offsetY);
                }
            }
        });
        canvas.setOnScroll(event -> {
            // Each step multiplies or divides by 1.1: two steps up give 1.21, and one step down
            // after that gives 1.1; a zero deltaY counts as a step down.
            zoom *= event.getDeltaY() > 0 ? 1.1 : 1 / 1.1;
            canvas.setScaleX(zoom);
            canvas.setScaleY(zoom);
            // Handles shrink by the same factor, so they keep their on-screen size.
            images().forEach(node -> node.setScale(1 / zoom));
        });
    }

    // A file in the root folder shows at its own size; any other is fetched from the server.
    private void addImage(String name) {
        // The name is resolved inside the root folder.
        File file = new File(AnimationApplication.getRootDir(), name);
        Image image = file.isFile() ? new Image(file.toURI().toString()) : null;
        boolean readable = image != null && !image.isError();
        // An absent or unreadable file gets a 200 by 200 box.
        double width = readable ? image.getWidth() : 200;
        double height = readable ? image.getHeight() : 200;
        // Each new item starts 30 px further along the diagonal: with two items already on the
        // canvas, a 40 by 30 image spans (80, 80) to (120, 110).
        double start = 20 + 30 * images().size();
        canvas.getChildren().add(new DraggableImageNode(this, new SimpleDoubleProperty(start), new SimpleDoubleProperty(start),
                new SimpleDoubleProperty(start + width), new SimpleDoubleProperty(start + height), name));
    }

    private List<DraggableImageNode> images() {
        // Only DraggableImageNode children count; any other canvas child is skipped.
        return canvas.getChildren().stream().filter(DraggableImageNode.class::isInstance).map(DraggableImageNode.class::cast).toList();
    }

    private DraggableImageNode findImage(String id) {
        // Returns the first item whose id matches, or null; an item with a null id never matches.
        return images().stream().filter(node -> id.equals(node.getId())).findFirst().orElse(null);
    }

    private void play() {
        // Clearing first makes playFrame build fresh items from the recorded dtos, so playback
        // starts from the first frame's state.
        canvas.getChildren().clear();
        // The increment marks this run as current; callbacks from an earlier run see a different
        // number and stop.
        playFrame(++playback, 0, new HashMap<>());
    }

    private void playFrame(int run, int index, Map<String, DraggableObjectDto> previous) {
        // Example: pressing play twice gives runs 1 and 2, and when run 1's animations stop, 1 !=
        // 2 ends that chain here.
        if (run != playback || index >= frames.size()) {
            return;
        }
        List<Animation> animations = new ArrayList<>();
        for (DraggableImageDto dto : frames.get(index)) {
            DraggableImageNode node = findImage(dto.getId());
            if (node == null) {
                // First appearance of an id in this playback: build the item from its dto and
                // scale it for the current zoom.
                node = DraggableImageNode.fromDto(this, dto);
                node.setScale(1 / zoom);
                canvas.getChildren().add(node);
            }
            // Map.put returns the dto stored for this id by an earlier frame, or null the first
            // time, so each item animates from its previous recorded state.
            animations.addAll(node.createAnimations(previous.put(dto.getId(), dto), dto, FRAME_TIME, 1));
        }
        // A one-element array lets the listeners count down from inside lambdas; the frame ends
        // when the last animation stops.
        int[] running = {animations.size()};
        for (Animation animation : animations) {
            animation.statusProperty().addListener((value, before, now) -> {
                // Any stop counts, whether the animation finished or was stopped early.
                if (now == Animation.Status.STOPPED && --running[0] == 0) {
                    playFrame(run, index + 1, previous);
                }
            });
            animation.play();
        }
        // A frame with nothing to animate moves on at once, through a direct synchronous call.
        if (animations.isEmpty()) {
            playFrame(run, index + 1, previous);
        }
    }

    // The image's lines have arrived: keep them in its recorded frames and play again. An image
    // with no lines plays on as it is, or each play would fetch them again.
    @Override
    public void onStateChanged(String id, ViewState state) {
        DraggableImageNode node = findImage(id);
        // A missing item gives no dots, so nothing happens.
        List<DrawPoint> dots = node == null ? List.of() : ((DraggableImageDto) node.toDto()).getDots();
        if (state == ViewState.INIT && !dots.isEmpty()) {
            // Every recorded dto with this id gets the same list object.
            frames.forEach(frame -> frame.stream().filter(dto -> id.equals(dto.getId())).forEach(dto -> dto.setDots(dots)));
            play();
        }
    }
}
