/*
 * Recorded state of one image item: its start and end corners, a url string and the line points
 * fetched for it, on top of the shared fields of DraggableObjectDto. PaintView keeps these in
 * frames and rebuilds items from them. Dots is the only field that can change after construction.
 */
package com.cloudease.animation.paint.dto;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import remote.DrawPoint;

public class DraggableImageDto extends DraggableObjectDto {
    private final double startX;
    private final double startY;
    private final double endX;
    private final double endY;
    private final String url;
    /**
     * Null until setDots runs; PaintView sets it from an item whose lines have arrived.
     */
    private List<DrawPoint> dots;

    public DraggableImageDto(double startX, double startY, double endX, double endY, String url) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.url = url;
    }

    public double getStartX() {
        return startX;
    }

    public double getStartY() {
        return startY;
    }

    public double getEndX() {
        return endX;
    }

    public double getEndY() {
        return endY;
    }

    // each call gives a new property, so a node made from this dto never changes it
    public DoubleProperty getStartXProperty() {
        return new SimpleDoubleProperty(startX);
    }

    public DoubleProperty getStartYProperty() {
        return new SimpleDoubleProperty(startY);
    }

    public DoubleProperty getEndXProperty() {
        return new SimpleDoubleProperty(endX);
    }

    public DoubleProperty getEndYProperty() {
        return new SimpleDoubleProperty(endY);
    }

    public String getUrl() {
        return url;
    }

    public List<DrawPoint> getDots() {
        return dots;
    }

    /**
     * The list is stored as given, not copied.
     */
    public void setDots(List<DrawPoint> dots) {
        this.dots = dots;
    }
}
