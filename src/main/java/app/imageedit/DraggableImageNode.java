/*
 * Implements a draggable, resizable image element for an animation canvas. The image view spans a
 * rectangle held in four shared start and end coordinate properties, and four corner anchor
 * handles plus a center handle are wired to the same properties. The image file is read from the
 * application root directory; if it is absent it is first downloaded, and the view's image is
 * replaced when the download callback runs. The node converts to and from a DTO, builds timelines
 * that move its corners toward a target DTO, and can trace server-supplied line points on an
 * overlay canvas. A crop dialog takes a freehand outline, copies the pixels inside it into a new
 * PNG, uploads it and adds a new image node beside this one.
 */
package app.imageedit;

import com.cloudease.animation.AnimationApplication;
import com.cloudease.animation.paint.dto.AnimationDto;
import com.cloudease.animation.paint.dto.DraggableImageDto;
import com.cloudease.animation.paint.dto.DraggableObjectDto;
import com.cloudease.animation.paint.dto.XYDto;
import com.cloudease.animation.slide.StreamUtils;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.connect.GluonObservableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PathTransition;
import javafx.animation.Timeline;
import javafx.animation.Transition;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Shape;
import javafx.util.Duration;
import javafx.util.Pair;

import imaging.ImageWriter;
import handle.AnchorHandle;
import handle.AnchorPosition;
import handle.CenterHandle;
import listener.FreeDrawListener;
import listener.ImageEventHandler;
import remote.DrawPoint;
import remote.ServerConnector;
import protocol.ResponseStatus;
import state.ViewState;

/**
 * The four coordinate properties are the single description of the rectangle: the image view's
 * position and fit size are bound to them, and each corner anchor is built with the pair of them
 * that marks its corner.
 */
public final class DraggableImageNode extends DraggableObjectBase {
    private ImageView imageView;
    private final AnchorHandle upperLeftAnchor;
    private final AnchorHandle upperRightAnchor;
    private final AnchorHandle lowerLeftAnchor;
    private final AnchorHandle lowerRightAnchor;
    private final DoubleProperty startXProperty;
    private final DoubleProperty startYProperty;
    private final DoubleProperty endXProperty;
    private final DoubleProperty endYProperty;
    /**
     * Path of the image file relative to the application root directory; it is also written into
     * the DTO by toDto.
     */
    private final String url;
    /**
     * Last and previous pointer positions for the crop dialog, used to draw one line segment per
     * drag event between consecutive positions.
     */
    private double lastX;
    private double lastY;
    private double prevX;
    private double prevY;
    // points of the outline drawn by the user when cropping
    private List<Point2D> cropPoints = new ArrayList<>();

    @SuppressWarnings("serial")
	public DraggableImageNode(ImageEventHandler eventHandler, DoubleProperty startXProperty, DoubleProperty startYProperty,
            DoubleProperty endXProperty, DoubleProperty endYProperty, String url) {
        this.eventHandler = eventHandler;
        this.startXProperty = startXProperty;
        this.startYProperty = startYProperty;
        this.endXProperty = endXProperty;
        this.endYProperty = endYProperty;
        this.url = url;
        // Width is end minus start, recomputed whenever either X property changes; for example
        // start 10 and end 110 give a fit width of 100.
        DoubleBinding rectWidth = new DoubleBinding() {
            {
                super.bind(startXProperty, endXProperty);
            }

            @Override
            protected double computeValue() {
                return endXProperty.get() - startXProperty.get();
            }
        };

        DoubleBinding rectHeight = new DoubleBinding() {
            {
                super.bind(startYProperty, endYProperty);
            }

            @Override
            protected double computeValue() {
                return endYProperty.get() - startYProperty.get();
            }
        };

        // Midpoint of the rectangle, for example start 10 and end 110 give 10 + 100 / 2 = 60.
        DoubleBinding rectCenterX = new DoubleBinding() {
            {
                super.bind(startXProperty, endXProperty);
            }

            @Override
            protected double computeValue() {
                return startXProperty.get() + (endXProperty.get() - startXProperty.get()) / 2;
            }
        };

        DoubleBinding rectCenterY = new DoubleBinding() {
            {
                super.bind(startYProperty, endYProperty);
            }

            @Override
            protected double computeValue() {
                return startYProperty.get() + (endYProperty.get() - startYProperty.get()) / 2;
            }
        };

        // The inherited center coordinates are bound, not set, so they follow every later change
        // to the four properties.
        centerX.bind(rectCenterX);
        centerY.bind(rectCenterY);

        File image = new File(AnimationApplication.getRootDir(), url);

        // The download is asynchronous, so the image view below is still built from the missing
        // file's URL, and the callback loads the image again once the bytes are on disk.
        if (!image.exists()) {
            ServerConnector.init();

            ServerConnector.download(image.getName(), response -> {
                if (response == null) {
                    new Toast(messages.getString("response.fail.null")).show();
                } else if (response.status() == ResponseStatus.FAIL) {
                    new Toast(response.message()).show();
                } else if (response.status() == ResponseStatus.NOTLOGIN) {
                    MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
                    new Toast(messages.getString("response.fail.notlogin")).show();
                } else {
                    // Only a response that is not null, FAIL or NOTLOGIN is treated as success,
                    // and its data is written as the whole file.
                    try (FileOutputStream fos = new FileOutputStream(image)) {
                        fos.write(response.data());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        new Toast(ex.getMessage()).show();
                    }
                }

                // The image is reloaded after every branch, including the failure branches; the
                // null check covers a callback that runs before the image view is assigned.
                if (imageView != null) {
                    try {
                        imageView.setImage(new Image(image.toURI().toURL().toString()));
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException(messages.getString("draggable.image.exception.notfound"), e);
                    }
                }
            });
        }

        try {
            // The view's x, y and fit size are bound to the properties, so moving any property
            // moves or resizes the image with no further code.
            imageView = new ImageView(image.toURI().toURL().toString());
            imageView.xProperty().bind(startXProperty);
            imageView.yProperty().bind(startYProperty);
            imageView.fitWidthProperty().bind(rectWidth);
            imageView.fitHeightProperty().bind(rectHeight);

            // draggables anchors
            upperLeftAnchor = new AnchorHandle(AnchorPosition.UPPER_LEFT, this, Color.PALEGREEN, startXProperty,
                    startYProperty);
            upperLeftAnchor.visibleProperty().bind(anchorsVisible);
            upperRightAnchor = new AnchorHandle(AnchorPosition.UPPER_RIGHT, this, Color.TOMATO, endXProperty,
                    startYProperty);
            upperRightAnchor.visibleProperty().bind(anchorsVisible);
            lowerLeftAnchor = new AnchorHandle(AnchorPosition.LOWER_LEFT, this, Color.PALEGREEN, startXProperty,
                    endYProperty);
            lowerLeftAnchor.visibleProperty().bind(anchorsVisible);
            lowerRightAnchor = new AnchorHandle(AnchorPosition.LOWER_RIGHT, this, Color.TOMATO, endXProperty,
                    endYProperty);
            lowerRightAnchor.visibleProperty().bind(anchorsVisible);

            // center handle
            centerHandle = new CenterHandle(this, Color.LIGHTYELLOW, startXProperty.get() + (endXProperty.get() - startXProperty.get()) / 2, startYProperty.get() + (endYProperty.get() - startYProperty.get()) / 2);
            centerHandle.visibleProperty().bind(anchorsVisible);
			
            // The image is added first so the handles are drawn on top of it.
            getChildren().addAll(imageView, upperLeftAnchor, upperRightAnchor, lowerLeftAnchor, lowerRightAnchor, centerHandle);
            initLayout();
            thisNode = this;
            // A random id identifies this node, for example in the state change reported when line
            // points arrive.
            setId(UUID.randomUUID().toString());
        } catch (MalformedURLException ex) {
            // A file path that cannot become a URL is reported as a missing image.
            throw new IllegalArgumentException(messages.getString("draggable.image.exception.notfound"), ex);
        }
    }

    /**
     * Maps an AnchorPosition name to its corner handle and returns null for any other name; the
     * name must not be null, since equals is called on it.
     */
    @Override
    public AnchorHandle getAnchor(String name) {
        if (name.equals(AnchorPosition.UPPER_LEFT.name())) {
            return upperLeftAnchor;
        } else if (name.equals(AnchorPosition.UPPER_RIGHT.name())) {
            return upperRightAnchor;
        } else if (name.equals(AnchorPosition.LOWER_LEFT.name())) {
            return lowerLeftAnchor;
        } else if (name.equals(AnchorPosition.LOWER_RIGHT.name())) {
            return lowerRightAnchor;
        }

        return null;
    }

    /**
     * Attaches the given handle to the corner with the matching name; an unknown name does
     * nothing.
     */
    @Override
    public void setAnchor(String name, AnchorHandle anchor) {
        if (name.equals(AnchorPosition.UPPER_LEFT.name())) {
            upperLeftAnchor.attach(anchor);
        } else if (name.equals(AnchorPosition.UPPER_RIGHT.name())) {
            upperRightAnchor.attach(anchor);
        } else if (name.equals(AnchorPosition.LOWER_LEFT.name())) {
            lowerLeftAnchor.attach(anchor);
        } else if (name.equals(AnchorPosition.LOWER_RIGHT.name())) {
            lowerRightAnchor.attach(anchor);
        }
    }

    @Override
    public AnchorHandle adjustAnchors(Object firstClicked,double firstClickedX,double firstClickedY,double lastClickedX,double lastClickedY) {
        // When one corner is dragged, the two corners sharing its edges are moved with it: for
        // example dragging lower left sets upper left's X and lower right's Y to the clicked
        // point, which keeps the shape rectangular.
        if (firstClicked == lowerLeftAnchor) {
            upperLeftAnchor.setCenterX(firstClickedX);
            lowerRightAnchor.setCenterY(firstClickedY);
        } else if (firstClicked == lowerRightAnchor) {
            upperRightAnchor.setCenterX(firstClickedX);
            lowerLeftAnchor.setCenterY(firstClickedY);
        } else if (firstClicked == upperLeftAnchor) {
            upperRightAnchor.setCenterY(firstClickedY);
            lowerLeftAnchor.setCenterX(firstClickedX);
        } else if (firstClicked == upperRightAnchor) {
            upperLeftAnchor.setCenterY(firstClickedY);
            lowerRightAnchor.setCenterX(firstClickedX);
        }

        // Equal fit width and height mark the image as square, shown by a yellow center handle. If
        // hasAspectMismatch holds, the lower edge, which both lower anchors share, is moved down by
        // the width-height difference, so the height grows to match the width.
        if (imageView.getFitWidth() == imageView.getFitHeight()) {
        	centerHandle.setStroke(Color.YELLOW);
        } else if (hasAspectMismatch(imageView.getFitWidth(), imageView.getFitHeight())) {
    		double change = imageView.getFitWidth() - imageView.getFitHeight();
            centerHandle.setStroke(Color.YELLOW);
        	lowerRightAnchor.setCenterY(lowerRightAnchor.getCenterY() + change);
        } else {
        	centerHandle.setStroke(Color.LIGHTYELLOW);
        }
        
        // The base class finishes the adjustment and picks the handle it returns.
        return super.adjustAnchors(firstClicked, firstClickedX, firstClickedY, lastClickedX, lastClickedY);
    }

    /**
     * Switching the pivot off resets the center handle to its normal light yellow, dropping the
     * yellow square marker set in adjustAnchors.
     */
    @Override
    public void setPivot(boolean yes) {
    	super.setPivot(yes);
    	if (!yes) {
    		this.centerHandle.setStroke(Color.LIGHTYELLOW);
    	}
    }
    
    /**
     * Returns the image view itself, not this group with its handles.
     */
    @Override
    public Node getNode() {
        return imageView;
    }

    /**
     * Captures the current rectangle, the url and the line points; fillDto adds the fields shared
     * with other draggable objects.
     */
    @Override
    public DraggableObjectDto toDto() {
        DraggableImageDto dto = new DraggableImageDto(startXProperty.get(), startYProperty.get(), endXProperty.get(),
                endYProperty.get(), url);
        dto.setDots(dots);
        fillDto(dto);

        return dto;
    }

    /**
     * Builds the animations that move this node from preDto to dto; a DTO of another type yields
     * an empty list.
     */
    @Override
    public List<Animation> createAnimations(DraggableObjectDto preDto, DraggableObjectDto dto, Duration time, int uniqueFrameNum) {
    	List<Animation> tls = new ArrayList<>();
    	
        if (dto instanceof DraggableImageDto) {
        	Pair<Pair<List<KeyValue>,List<Transition>>, Animation> base = createBaseAnimations(preDto, dto, time);
        	List<KeyValue> keyValueList = base.getKey().getKey();
        	// Transitions from the base animations are added as they are.
        	if (base.getKey().getValue() != null) {
        		tls.addAll(base.getKey().getValue());
        	}
        	DraggableImageDto rdto = (DraggableImageDto)dto;
        	
        	List<KeyValue> keyValuePosList = new ArrayList<>();
        	
        	// Corner key values are only made when at least one coordinate differs from the
        	// target, so an unchanged rectangle adds none.
        	if (startXProperty.get() != rdto.getStartX() || startYProperty.get() != rdto.getStartY() || endXProperty.get() != rdto.getEndX() || endYProperty.get() != rdto.getEndY()) {
        		// The targets are the anchors' center properties, with each corner taking the same
        		// pair of coordinates it was built with.
        		keyValuePosList.add(new KeyValue(upperLeftAnchor.centerXProperty(), rdto.getStartX()));
        		keyValuePosList.add(new KeyValue(upperLeftAnchor.centerYProperty(), rdto.getStartY()));
        		keyValuePosList.add(new KeyValue(upperRightAnchor.centerXProperty(), rdto.getEndX()));
        		keyValuePosList.add(new KeyValue(upperRightAnchor.centerYProperty(), rdto.getStartY()));
        		keyValuePosList.add(new KeyValue(lowerLeftAnchor.centerXProperty(), rdto.getStartX()));
        		keyValuePosList.add(new KeyValue(lowerLeftAnchor.centerYProperty(), rdto.getEndY()));
        		keyValuePosList.add(new KeyValue(lowerRightAnchor.centerXProperty(), rdto.getEndX()));
        		keyValuePosList.add(new KeyValue(lowerRightAnchor.centerYProperty(), rdto.getEndY()));
        	}
        	
        	Animation an;
        	// When the base animations return an animation, it is used and the corner key values
        	// are dropped; otherwise the corner moves join the base key values in one timeline.
        	if ((an = base.getValue()) != null) {
        		tls.add(an);
        	} else {
        		keyValueList.addAll(keyValuePosList);
        	}
        	
        	if (keyValueList.size() > 0) {
	            // A single key frame at frameTime reaches all key values; when it is reached, the
	            // DTO's paint is applied as stroke if its stroke flag is 1 and as fill otherwise.
	            Timeline animation = new Timeline(new KeyFrame(frameTime(time, uniqueFrameNum), event -> {
	                if (dto.getStroke() == 1) {
	                    setStrokePaint(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
	                } else {
	                    setFillPaint(Paint.valueOf(dto.getPaint()), dto.getWidth(), false);
	                }
	            }, keyValueList.toArray(new KeyValue[0])));
	            animation.setCycleCount(cycleCount(uniqueFrameNum));
	            tls.add(animation);
        	}
        }
        
        return tls;
    }

    /**
     * The DTO's own property objects are passed in, so the node and the DTO keep sharing the
     * rectangle, and the DTO's point list is used directly.
     */
    public static DraggableImageNode fromDto(ImageEventHandler eventHandler, DraggableImageDto dto) {
        DraggableImageNode node = new DraggableImageNode(eventHandler, dto.getStartXProperty(), dto.getStartYProperty(), dto.getEndXProperty(),
                dto.getEndYProperty(), dto.getUrl());
        node.dots = dto.getDots();
        node.applyDto(dto);

        return node;
    }

    /**
     * Only the image view's translation moves; the handles keep their positions.
     */
    @Override
    public void translate(int offsetX, int offsetY) {
        this.imageView.setTranslateX(this.imageView.getTranslateX() + offsetX);
        this.imageView.setTranslateY(this.imageView.getTranslateY() + offsetY);
    }

    @Override
    public boolean isMovable(int offsetX, int offsetY, int originX, int originY, boolean isDrag) {
        // A drag is allowed only while the upper-left corner, moved by the translate, stays at
        // non-negative coordinates. Otherwise the image's center, pulled in by half the image size
        // plus the anchor radius, must stay strictly inside the positive area.
        if (isDrag) {
            if (this.upperLeftAnchor.getCenterX() + this.imageView.getTranslateX() + offsetX < 0
                    || this.upperLeftAnchor.getCenterY() + this.imageView.getTranslateY() + offsetY < 0) {
                return false;
            } else {
                return true;
            }
        } else {
            // Example: a fit size of 100 by 80 and an anchor radius of 10 need originX above 60
            // and originY above 50.
            double width = this.imageView.getFitWidth() / 2;
            double height = this.imageView.getFitHeight() / 2;
            if (originX - width - this.upperLeftAnchor.getRadius() > 0
                    && originY - height - this.upperLeftAnchor.getRadius() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Tests candidate points in a fixed order, center first, then upper left, upper right, lower
     * left and lower right, and returns the first hit, so the center wins where it overlaps a
     * corner. A null handle in the pair means the body was hit; null means nothing was hit.
     */
    @SuppressWarnings("rawtypes")
    @Override
	Pair<XYDto, AnchorHandle> findHandleAt(double x, double y) {
    	XYDto diff;
    	
    	// The image is hit at its center.
    	diff = offsetFrom(imageView.localToScene(imageView.getX() + imageView.getFitWidth()/2, imageView.getY() + imageView.getFitHeight()/2), x, y);
    	if (diff != null) {
    		return new Pair<>(diff, null);
    	}
    	
    	// Anchor centers are turned into scene coordinates before comparing them with x and y.
    	diff = offsetFrom(upperLeftAnchor.localToScene(upperLeftAnchor.getCenterX(), upperLeftAnchor.getCenterY()), x, y);
    	if (diff != null) {
    		return new Pair<>(diff, upperLeftAnchor);
    	}
    	
    	diff = offsetFrom(upperRightAnchor.localToScene(upperRightAnchor.getCenterX(), upperRightAnchor.getCenterY()), x, y);
    	if (diff != null) {
    		return new Pair<>(diff, upperRightAnchor);
    	}

		diff = offsetFrom(lowerLeftAnchor.localToScene(lowerLeftAnchor.getCenterX(), lowerLeftAnchor.getCenterY()), x, y);
		if (diff != null) {
			return new Pair<>(diff, lowerLeftAnchor);
		}

		diff = offsetFrom(lowerRightAnchor.localToScene(lowerRightAnchor.getCenterX(), lowerRightAnchor.getCenterY()), x, y);
		if (diff != null) {
			return new Pair<>(diff, lowerRightAnchor);
		}

    	return null;
	}

    
    /**
     * Line points for the path animation; they come from a DTO or from the server reply in
     * createPathAnimation.
     */
    List<DrawPoint> dots = new ArrayList<>();
    
    
    /**
     * Set only by the button built in initCropContent and reset each time that content is built,
     * so cropImage acts only after that button was pressed.
     */
    private boolean cropRequested = false;
    
	/**
	 * The button sets the flag and closes the dialog; cropImage then checks the flag.
	 */
	@Override
	protected Pane initCropContent(Dialog<Object> dialog) {
		cropRequested = false;
		Button customize = new Button("裁剪图片");
		customize.setOnAction(event -> {
			cropRequested = true;
			dialog.hide();
		});
		return new VBox(customize);
	}

	@Override
	protected void cropImage() {
		if (cropRequested) {
			// Points from an earlier crop are cleared, since the list is a field shared by every
			// crop dialog.
			cropPoints.clear();
			
			Dialog<Pair<String, XYDto>> dialog = new Dialog<>();
			
			Label message = new Label("在图上画出需要保留的部分");
			message.setStyle("-fx-font-family: 'Microsoft YaHei'; -fx-font-size: 12pt");
			dialog.setTitle(message);

			// The preview shows the same image object as the node, at its natural size.
			final ImageView previewView = new ImageView(imageView.getImage());

			final AnchorPane pane = new AnchorPane(previewView);
			
			final Canvas customizeCanvas = new Canvas();
			final GraphicsContext gcF = customizeCanvas.getGraphicsContext2D();

			// A press starts a stroke and records its first point.
			customizeCanvas.setOnMousePressed(event -> {
				prevX = event.getX();
				prevY = event.getY();
				cropPoints.add(new Point2D(event.getX(), event.getY()));
			});

			// Each drag event draws a line from the previous position to the current one and
			// records the new point.
			customizeCanvas.setOnMouseDragged(event -> {
				lastX = event.getX();
				lastY = event.getY();
				gcF.setLineWidth(2.0);
				gcF.setStroke(Color.YELLOW);
				gcF.strokeLine(prevX, prevY, lastX, lastY);
				prevX = lastX;
				prevY = lastY;
				
				cropPoints.add(new Point2D(lastX, lastY));
			});

			// On release the collected list, the same list object that later feeds the polygon, is
			// shown as a free-draw node, and the temporary canvas strokes are cleared.
			customizeCanvas.setOnMouseReleased(event -> {
				FreeDrawNode freeDraw = new FreeDrawNode(new FreeDrawListener(), cropPoints, false);
				pane.getChildren().add(freeDraw);
				 
				gcF.clearRect(0, 0, customizeCanvas.getWidth(), customizeCanvas.getHeight());
				pane.toFront();
				
				freeDraw.setActive(true);
			});

			// The canvas and the preview pane are stacked in one AnchorPane so that both share one
			// coordinate origin.
			dialog.setContent(new VBox(new AnchorPane(customizeCanvas, pane)));
			
			// The canvas gets the preview's size only once the dialog is shown, so canvas
			// coordinates line up with image pixel coordinates.
			dialog.setOnShown(event -> {
				Bounds bound = previewView.getBoundsInLocal();
				customizeCanvas.setHeight(bound.getHeight());
				customizeCanvas.setWidth(bound.getWidth());
				
				customizeCanvas.toFront();
			});

			Button okButton = new Button("确定");
			okButton.setOnAction(event -> {
				// With no points drawn, the dialog just closes without a result being set.
				if (cropPoints.size() > 0) {
					// The coordinates are truncated to int.
					int minx = Integer.MAX_VALUE;
					int miny = Integer.MAX_VALUE;
					int maxx = 0;
					int maxy = 0;
					
					Polygon polygon = new Polygon();
					for (Point2D p : cropPoints) {
						polygon.getPoints().add(p.getX());
						polygon.getPoints().add(p.getY());
						
						if (p.getX() < minx) {
							minx = (int) p.getX();
						}
						if (p.getX() > maxx) {
							maxx = (int) p.getX();
						}
						if (p.getY() < miny) {
							miny = (int) p.getY();
						}
						if (p.getY() > maxy) {
							maxy = (int) p.getY();
						}
					}
					
					Image image = imageView.getImage();

					// Points dragged outside the canvas are clamped to the image, so reads never
					// leave it. An outline with no width or height left is rejected below.
					if (minx < 0) {
						minx = 0;
					}
					if (miny < 0) {
						miny = 0;
					}
					if (maxx > image.getWidth()) {
						maxx = (int) image.getWidth();
					}
					if (maxy > image.getHeight()) {
						maxy = (int) image.getHeight();
					}
					
					if (maxx <= minx || maxy <= miny) {
						new Toast("所选区域太小，请重新选择").show();
						return;
					}
					
					PixelReader pixelReader = image.getPixelReader();

					// The output covers only the bounding box, so the example gives a 68 by 25
					// image.
					WritableImage cropedImage = new WritableImage(maxx - minx, maxy - miny);
					PixelWriter pixelWriter = cropedImage.getPixelWriter();
			
					for (int y = miny; y < maxy; y++) {
						for (int x = minx; x < maxx; x++) {
							// A pixel is kept when a radius-1 circle at its position overlaps the
							// outline polygon with positive width and height; every other pixel
							// keeps the new image's initial transparent value.
							Circle p = new Circle(x, y, 1.0);
							Shape inter = Shape.intersect(polygon, p);
							if (inter.getLayoutBounds().getHeight() > 0 && inter.getLayoutBounds().getWidth() > 0) {
								Color color = pixelReader.getColor(x, y);
								pixelWriter.setColor(x - minx, y - miny, color);
							}
						}
					}

					previewView.setImage(cropedImage);

					// The file name comes from the current time in milliseconds, and the new node
					// later loads it from the same root directory.
					File file = new File(AnimationApplication.getRootDir(), System.currentTimeMillis() + ".png");
					ImageWriter.write(cropedImage, file);
					
					try {
						ServerConnector.init();
						// The upload is asynchronous: the dialog result with the file name and
						// cropped size is set right away and does not wait for the reply.
						ServerConnector.upload(file.getName(), StreamUtils.readBytes(new FileInputStream(file)), response -> {
							if (response == null) {
								new Toast(messages.getString("response.fail.null")).show();
							} else if (response.status() == ResponseStatus.FAIL) {
								new Toast(response.message()).show();
							} else if (response.status() == ResponseStatus.NOTLOGIN) {
								MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
								new Toast(messages.getString("response.fail.notlogin")).show();
							} else {
								new Toast(response.data()).show();
							}
						});
						dialog.setResult(new Pair<>(file.getName(), new XYDto(maxx - minx, maxy - miny)));
					} catch (Exception ex) {
						ex.printStackTrace();
						dialog.setResult(null);
					}
				}
				
				dialog.hide();
			});

			Button cancelButton = new Button("取消");
			cancelButton.setOnAction(event -> {
				dialog.setResult(null);
				dialog.hide();
			});

			dialog.getButtons().addAll(okButton, cancelButton);
			
			// Blocks until the dialog closes; a new node is only added when there is a result and
			// this node sits directly in an AnchorPane.
			Optional<Pair<String, XYDto>> rs = dialog.showAndWait();
			if (rs.isPresent() && thisNode.getParent() instanceof AnchorPane) {
				XYDto xy = AnimationDto.findTranslateDto(imageView.getTransforms());
				
				// The copy starts 10 units right of and below this node's lower-right corner,
				// shifted by its translate transform; for example end (200, 150), translate (5, 0)
				// and a 68 by 25 crop give start (215, 160) and end (283, 185).
				final DoubleProperty newStartX = new SimpleDoubleProperty(endXProperty.get() + 10 + xy.getX());
				final DoubleProperty newStartY = new SimpleDoubleProperty(endYProperty.get() + 10 + xy.getY());
				final DoubleProperty newEndX = new SimpleDoubleProperty(endXProperty.get() + 10 + xy.getX() + rs.get().getValue().getX());
				final DoubleProperty newEndY = new SimpleDoubleProperty(endYProperty.get() + 10 + xy.getY() + rs.get().getValue().getY());

				DraggableImageNode imageNode = new DraggableImageNode(eventHandler, newStartX, newStartY, newEndX, newEndY, rs.get().getKey() );
				((AnchorPane)thisNode.getParent()).getChildren().add(imageNode);
			}
		}
	}

	/**
	 * Only the four corner anchors are resized with the scale; the center handle keeps its radius.
	 */
	@Override
	public void setScale(double scale) {
		super.setScale(scale);
		
		this.upperLeftAnchor.setRadius(scale * HANDLE_RADIUS);
		this.upperRightAnchor.setRadius(scale * HANDLE_RADIUS);
		this.lowerLeftAnchor.setRadius(scale * HANDLE_RADIUS);
		this.lowerRightAnchor.setRadius(scale * HANDLE_RADIUS);
	}
	
	@Override
	protected void layoutOverlay(XYDto xy) {
		// The overlay canvas is placed over the image, shifted by xy, sized to the image's fit
		// size and cleared; the image itself is hidden while the overlay shows the traced lines.
		overlayCanvas.setLayoutX(imageView.getX() + xy.getX());
		overlayCanvas.setLayoutY(imageView.getY() + xy.getY());
		overlayCanvas.setWidth(imageView.getFitWidth());
		overlayCanvas.setHeight(imageView.getFitHeight());
		overlayCanvas.getGraphicsContext2D().clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
		overlayCanvas.setVisible(true);
		overlayNode.setVisible(true);
		
		this.imageView.setVisible(false);
	};
	
	@Override
	protected boolean isAnimatable() {
		return true;
	}
	
	/**
	 * Returns null, so no animation is made, when the url is null or blank.
	 */
	@Override
	protected Animation createPathAnimation(Duration time, XYDto xy) {
		if (url == null || url.trim().equals("")) {
			return null;
		}
		
		// With no line points yet, the image file's bytes are sent to the server and null is
		// returned; the reply fills the points and reports INIT with this node's id, so a later
		// call can build the animation.
		if (dots == null || dots.size() == 0) {
			try {
				File file = new File(AnimationApplication.getRootDir(), url);
				
				ServerConnector.init();
				
				ServerConnector.requestLines(StreamUtils.readBytes(new FileInputStream(file)), response -> {
					if (response == null) {
						new Toast(messages.getString("response.fail.null")).show();
					} else if (response.status() == ResponseStatus.FAIL) {
						new Toast(response.message()).show();
					} else if (response.status() == ResponseStatus.NOTLOGIN) {
						MobileApplication.getInstance().switchView(MobileApplication.HOME_VIEW);
						new Toast(messages.getString("response.fail.notlogin")).show();
					} else {
				    	dots = new ArrayList<>();
				    	@SuppressWarnings("unchecked")
						GluonObservableList<DrawPoint> allLines = (GluonObservableList<DrawPoint>)response.data();
				    	dots.addAll(allLines);
				    	eventHandler.onStateChanged(getId(), ViewState.INIT);
					}
				});
			} catch (Exception ex) {
				// File read errors and request failures both end in a missing-image message.
				ex.printStackTrace();
				new Toast(messages.getString("draggable.image.exception.notfound")).show();
			}
			return null;
		}
		
		layoutOverlay(xy);

		Path scribePath = new Path();

		// The path starts at the image position plus a fixed 64 on each axis, shifted by xy.
		double x = imageView.getX() + 64.0 + xy.getX();
		double y = imageView.getY() + 64.0 + xy.getY();
		
		for (int i = 0; i < dots.size(); i++) {
			DrawPoint xys = dots.get(i);
			int type = xys.getType();
			
			// Type 0 starts a new stroke with MoveTo; any other type continues the stroke with
			// LineTo.
			if (type == 0) {
				scribePath.getElements().add(new MoveTo(xys.getX() + x, xys.getY() + y));
			} else {
				scribePath.getElements().add(new LineTo(xys.getX() + x, xys.getY() + y));
			}
		}
		
		// Milliseconds per point, for example 2000 ms over 400 points gives 5 ms.
		double perT = time.toMillis() / dots.size();
		
		GraphicsContext gc = overlayCanvas.getGraphicsContext2D();

		// The overlay node follows the whole path over the given time, while the listener draws
		// the strokes reached so far.
		PathTransition pathTransition = new PathTransition(time, scribePath, overlayNode);
		pathTransition.currentTimeProperty().addListener(new ProgressListener(this, gc, perT));
		pathTransition.setOnFinished(event -> {
			onAnimationFinished();
		});
		return pathTransition;
	}
	
	/**
	 * Redraws the overlay as the transition advances so that the lines appear point by point.
	 */
	private class ProgressListener implements ChangeListener<Duration> {
		private DraggableImageNode node;
		private GraphicsContext gc;
		private double perT;
		private int drawnCount;
		
		ProgressListener(DraggableImageNode node, GraphicsContext gc, double perT) {
			this.node = node;
			this.gc = gc;
			this.perT = perT;
			this.drawnCount = 0;
		}
		
		@Override
		public void changed(ObservableValue ov, Duration oldDuration, Duration newDuration) {
			// The first change from time zero only opens a fresh path; nothing is drawn yet.
			if (oldDuration == Duration.ZERO) {
                gc.beginPath();
				return;
			}
			
			// Number of points that should be drawn by now, for example 1003 ms at 5 ms per point
			// gives 200.
			int currentCount = (int)(newDuration.toMillis() / perT);

			if (currentCount != drawnCount) {
	    		gc.setStroke(Color.BLACK);
	    		// The canvas is cleared and the whole path is stroked again; the path opened by
	    		// beginPath keeps every earlier segment, so the old lines reappear with the new
	    		// ones.
	    		gc.clearRect(0, 0, node.overlayCanvas.getWidth(), node.overlayCanvas.getHeight());

	    		for (int i = drawnCount; i < currentCount; i++) {
	            	DrawPoint xys = dots.get(i);
	            	int type = xys.getType();
	            	
	            	if (type == 0) {
	                    // Points are used at their raw coordinates, since the canvas itself was
	                    // placed at the image by layoutOverlay.
	                    gc.moveTo(xys.getX(), xys.getY());
	            	} else {
	                    gc.lineTo(xys.getX(), xys.getY());
	            	}
	    		}
	    		
	    		gc.stroke();

	    		// Remembering the count means the next change adds only the points reached since
	    		// this one.
	    		drawnCount = currentCount;
			}
		}
	}
}
