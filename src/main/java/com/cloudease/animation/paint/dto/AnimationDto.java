/*
 * Sums the offsets of all Translate transforms in a list, ignoring every other kind and their
 * order: Translate(5, 0), a Scale and Translate(2, 3) give (7, 3), and an empty list gives (0, 0).
 */
package com.cloudease.animation.paint.dto;

import java.util.List;

import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

public final class AnimationDto {
    public static XYDto findTranslateDto(List<Transform> transforms) {
        double x = 0;
        double y = 0;
        for (Transform transform : transforms) {
            if (transform instanceof Translate translate) {
                x += translate.getX();
                y += translate.getY();
            }
        }
        return new XYDto(x, y);
    }
}
