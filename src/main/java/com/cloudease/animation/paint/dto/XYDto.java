/*
 * Immutable x, y pair used both for positions and for offsets, such as the result of offsetFrom.
 */
package com.cloudease.animation.paint.dto;

public class XYDto {
    private final double x;
    private final double y;

    public XYDto(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
