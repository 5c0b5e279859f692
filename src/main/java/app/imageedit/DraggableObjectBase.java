/*
 * Base for draggable items on the canvas: a Group that holds the item's node together with other
 * children such as handles, plus an overlay canvas and a pen image. Subclasses supply the node,
 * anchors, hit testing, moving, cropping and per-frame animations, and this class wires the shared
 * parts around them. initLayout must run once, after the subclass has added its children and set
 * centerHandle, because it binds their translation and the handle's position. The paint, width and
 * stroke flag kept here travel through fillDto and applyDto, so a recorded state can rebuild an
 * item.
 */
package app.imageedit;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import com.cloudease.animation.paint.dto.DraggableObjectDto;
import com.cloudease.animation.paint.dto.XYDto;
import com.gluonhq.charm.glisten.control.Dialog;

import handle.AnchorHandle;
import handle.CenterHandle;
import javafx.animation.Animation;
import javafx.animation.KeyValue;
import javafx.animation.Transition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Shape;
import javafx.util.Duration;
import javafx.util.Pair;
import listener.ImageEventHandler;

public abstract class DraggableObjectBase extends Group {
    /**
     * Radius of the hit area in offsetFrom and the base radius of the center handle, which
     * setScale multiplies.
     */
    protected static final double HANDLE_RADIUS = 10.0;

    protected final ResourceBundle messages = ResourceBundle.getBundle("messages");
    protected ImageEventHandler eventHandler;
    /**
     * Position of the center handle: initLayout binds the handle's center to this pair, so
     * subclasses move the handle by setting them.
     */
    protected final DoubleProperty centerX = new SimpleDoubleProperty();
    protected final DoubleProperty centerY = new SimpleDoubleProperty();
    protected final BooleanProperty anchorsVisible = new SimpleBooleanProperty(true);
    protected CenterHandle centerHandle;
    protected Node thisNode;
    protected final Canvas overlayCanvas = new Canvas();
    // the pen that follows the strokes: 128×128, its tip at the top-left corner
    protected final ImageView overlayNode = new ImageView(DraggableObjectBase.class.getResource("hand.png").toExternalForm());
    /**
     * These three describe the last setStrokePaint or setFillPaint call; before any call they
     * record a black fill of width 1, since stroke starts at 0.
     */
    private Paint paint = Color.BLACK;
    private int stroke;
    private double width = 1.0;
    private boolean pivot;

    public abstract AnchorHandle getAnchor(String name);

    public abstract void setAnchor(String name, AnchorHandle anchor);

    public abstract Node getNode();

    public abstract DraggableObjectDto toDto();

    /**
     * PaintView passes the item's previously recorded dto (null the first time the item appears in
     * a playback), the target dto, one frame time and 1; it starts every returned animation and
     * moves on once all have stopped.
     */
    public abstract List<Animation> createAnimations(DraggableObjectDto preDto, DraggableObjectDto dto, Duration time, int uniqueFrameNum);

    /**
     * Both callers here, CenterHandle while dragging and PaintView on a background click, call
     * this only after isMovable has accepted the same offsets.
     */
    public abstract void translate(int offsetX, int offsetY);

    public abstract boolean isMovable(int offsetX, int offsetY, int originX, int originY, boolean isDrag);

    /**
     * adjustAnchors calls this on sibling items with scene coordinates and treats a null pair, or
     * a pair with a null anchor, as no hit.
     */
    abstract Pair<XYDto, AnchorHandle> findHandleAt(double x, double y);

    /**
     * The double-click handler in initLayout puts this content in a dialog and calls cropImage
     * once the dialog closes.
     */
    protected abstract Pane initCropContent(Dialog<Object> dialog);

    protected abstract void cropImage();

    protected abstract void layoutOverlay(XYDto xy);

    protected void initLayout() {
        // Every child other than the node follows the node's translation; the overlays are added
        // only after this loop, so they are left unbound and can be placed on their own.
        for (Node child : getChildren()) {
            if (child != getNode()) {
                // Once bound, these children's translation can no longer be set directly; move the
                // node instead.
                child.translateXProperty().bind(getNode().translateXProperty());
                child.translateYProperty().bind(getNode().translateYProperty());
            }
        }
        // centerHandle must be set before initLayout runs; from here on its center follows centerX
        // and centerY.
        centerHandle.centerXProperty().bind(centerX);
        centerHandle.centerYProperty().bind(centerY);
        // Overlays start hidden; onAnimationFinished returns them to this state.
        overlayCanvas.setVisible(false);
        overlayNode.setVisible(false);
        getChildren().addAll(overlayCanvas, overlayNode);
        getNode().setOnMouseClicked(event -> {
            // Single and triple clicks are ignored; a click count of exactly 2 opens the crop
            // dialog.
            if (event.getClickCount() == 2) {
                Dialog<Object> dialog = new Dialog<>();
                dialog.setContent(initCropContent(dialog));
                // showAndWait blocks until the dialog closes, so cropImage runs after the user is
                // done, however the dialog was closed.
                dialog.showAndWait();
                cropImage();
            }
        });
    }

    // The corner anchor of another image in the same parent at the scene point, else null.
    public AnchorHandle adjustAnchors(Object firstClicked, double firstClickedX, double firstClickedY, double lastClickedX, double lastClickedY) {
        // Siblings are checked in their parent's child order and the first hit wins; the item
        // itself is skipped.
        for (Node node : getParent().getChildrenUnmodifiable()) {
            if (node != this && node instanceof DraggableObjectBase other) {
                Pair<XYDto, AnchorHandle> hit = other.findHandleAt(lastClickedX, lastClickedY);
                if (hit != null && hit.getValue() != null) {
                    return hit.getValue();
                }
            }
        }
        return null;
    }

    protected XYDto offsetFrom(Point2D scenePoint, double x, double y) {
        // Example: with the scene point at (100, 100), the point (106, 108) lies exactly 10 away
        // and gives the offset (6, 8), while (107, 108) is about 10.6 away and gives null.
        return scenePoint.distance(x, y) <= HANDLE_RADIUS ? new XYDto(x - scenePoint.getX(), y - scenePoint.getY()) : null;
    }

    // nearly but not exactly square
    protected boolean hasAspectMismatch(double width, double height) {
        // Example: 100 by 108 gives true, 100 by 100 gives false because the sides are equal, and
        // 100 by 111 gives false because they differ by more than 10.
        return width != height && Math.abs(width - height) <= 10;
    }

    public boolean isPivot() {
        return pivot;
    }

    public void setPivot(boolean yes) {
        // Only turning the pivot on recolours the handle; turning it off leaves the stroke as it
        // is.
        pivot = yes;
        if (yes) {
            centerHandle.setStroke(Color.RED);
        }
    }

    public void setScale(double scale) {
        // PaintView passes 1 / zoom, so the handle keeps its on-screen size: at zoom 1.21 the
        // radius becomes about 8.26, which the canvas scale draws at about 10.
        centerHandle.setRadius(HANDLE_RADIUS * scale);
    }

    public void setStrokePaint(Paint paint, double width, boolean userAction) {
        // The values are recorded for toDto even when the node is not a Shape, as with an image
        // view, where nothing on screen changes; flag 1 here and 0 in setFillPaint let applyDto
        // pick the right setter.
        setPaint(paint, width, 1);
        if (getNode() instanceof Shape shape) {
            shape.setStroke(paint);
            shape.setStrokeWidth(width);
        }
    }

    public void setFillPaint(Paint paint, double width, boolean userAction) {
        // The width is recorded for the dto, but a fill has no width to apply.
        setPaint(paint, width, 0);
        if (getNode() instanceof Shape shape) {
            shape.setFill(paint);
        }
    }

    private void setPaint(Paint paint, double width, int stroke) {
        this.paint = paint;
        this.width = width;
        this.stroke = stroke;
    }

    protected void fillDto(DraggableObjectDto dto) {
        dto.setId(getId());
        // Stored as the paint's text form so applyDto can parse it back with Paint.valueOf; for a
        // Color this is its hex form.
        dto.setPaint(paint.toString());
        dto.setStroke(stroke);
        dto.setWidth(width);
        dto.setTranslateX(getNode().getTranslateX());
        dto.setTranslateY(getNode().getTranslateY());
        dto.setPivot(pivot);
    }

    protected void applyDto(DraggableObjectDto dto) {
        // Translation goes on the node alone; the other children follow through the bindings made
        // in initLayout.
        setId(dto.getId());
        getNode().setTranslateX(dto.getTranslateX());
        getNode().setTranslateY(dto.getTranslateY());
        setPivot(dto.isPivot());
        // Flag 1 restores a stroke; any other value, including the default 0, restores a fill.
        if (dto.getStroke() == 1) {
            setStrokePaint(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
        } else {
            setFillPaint(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
        }
    }

    // Key values that take the node's translate to the dto's; the own animation draws in an object
    // that had no previous dto.
    protected Pair<Pair<List<KeyValue>, List<Transition>>, Animation> createBaseAnimations(DraggableObjectDto preDto, DraggableObjectDto dto, Duration time) {
        List<KeyValue> keyValues = new ArrayList<>();
        // Only an axis whose value changes gets a key value, so a dto equal to the node's
        // translation gives an empty list; a node at (0, 0) and a dto at (50, 0) give one key
        // value, for X.
        if (getNode().getTranslateX() != dto.getTranslateX()) {
            keyValues.add(new KeyValue(getNode().translateXProperty(), dto.getTranslateX()));
        }
        if (getNode().getTranslateY() != dto.getTranslateY()) {
            keyValues.add(new KeyValue(getNode().translateYProperty(), dto.getTranslateY()));
        }
        // The base isAnimatable returns false, so without an override this is null and the
        // transition part of the pair is null as well.
        Animation own = preDto == null && isAnimatable() ? createPathAnimation(time, new XYDto(dto.getTranslateX(), dto.getTranslateY())) : null;
        return new Pair<>(new Pair<>(keyValues, null), own);
    }

    // a step that repeats uniqueFrameNum times within time
    protected Duration frameTime(Duration time, int uniqueFrameNum) {
        // Example: one second and 4 frames give a 250 ms step.
        return time.divide(uniqueFrameNum);
    }

    protected int cycleCount(int uniqueFrameNum) {
        // One cycle per frame, matching frameTime: 4 cycles of 250 ms fill one second.
        return uniqueFrameNum;
    }

    /**
     * Off by default; overriding it together with createPathAnimation lets createBaseAnimations
     * add a drawing animation for items that are new in a playback.
     */
    protected boolean isAnimatable() {
        return false;
    }

    protected Animation createPathAnimation(Duration time, XYDto xy) {
        return null;
    }

    /**
     * Returns to the state initLayout sets up: overlays hidden and the node shown again.
     */
    protected void onAnimationFinished() {
        overlayCanvas.setVisible(false);
        overlayNode.setVisible(false);
        getNode().setVisible(true);
    }
}
