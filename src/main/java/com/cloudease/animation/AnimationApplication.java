/*
 * Starts the Gluon application with PaintView as its home view and works out the folder where
 * images are kept.
 */
package com.cloudease.animation;

import java.io.File;

import com.cloudease.animation.paint.PaintView;
import com.gluonhq.charm.glisten.application.MobileApplication;

public class AnimationApplication extends MobileApplication {
    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void init() {
        addViewFactory(HOME_VIEW, PaintView::new);
    }

    // the folder of the images, setting animation.root
    public static File getRootDir() {
        // Without the property, the folder is "animation" under the user's home; it is created on
        // each call if absent.
        File dir = new File(System.getProperty("animation.root", System.getProperty("user.home") + File.separator + "animation"));
        dir.mkdirs();
        return dir;
    }
}
