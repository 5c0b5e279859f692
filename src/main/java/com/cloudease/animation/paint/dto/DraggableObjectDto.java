/*
 * Mutable record of the state shared by every draggable item: id, paint as text, stroke flag,
 * width, translation and pivot. DraggableObjectBase.fillDto writes all of them and applyDto reads
 * them back, so a field added here needs both methods.
 */
package com.cloudease.animation.paint.dto;

public class DraggableObjectDto {
    private String id;
    /**
     * Text form of a Paint, parsed back with Paint.valueOf in applyDto.
     */
    private String paint;
    // 1 = the paint is the stroke, anything else = the fill
    private int stroke;
    private double width;
    private double translateX;
    private double translateY;
    private boolean pivot;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPaint() {
        return paint;
    }

    public void setPaint(String paint) {
        this.paint = paint;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getTranslateX() {
        return translateX;
    }

    public void setTranslateX(double translateX) {
        this.translateX = translateX;
    }

    public double getTranslateY() {
        return translateY;
    }

    public void setTranslateY(double translateY) {
        this.translateY = translateY;
    }

    public boolean isPivot() {
        return pivot;
    }

    public void setPivot(boolean pivot) {
        this.pivot = pivot;
    }
}
