// Stand-in for Gluon Mobile's MobileApplication (not served here): one scene whose root is the current view.
package com.gluonhq.charm.glisten.application;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Views here are Parents and switchView returns void; Gluon's factories supply View objects and
 * its switchView returns an Optional.
 */
public abstract class MobileApplication extends Application {
    public static final String HOME_VIEW = "home";
    private static MobileApplication instance;
    private final Map<String, Supplier<Parent>> factories = new HashMap<>();
    private final Map<String, Parent> views = new HashMap<>();
    private final Scene scene = new Scene(new Pane(), 1000, 700);

    protected MobileApplication() {
        instance = this;
    }

    public static MobileApplication getInstance() {
        return instance;
    }

    public void addViewFactory(String name, Supplier<Parent> factory) {
        factories.put(name, factory);
    }

    public void switchView(String name) {
        scene.setRoot(views.computeIfAbsent(name, key -> factories.get(key).get()));
    }

    @Override
    public void start(Stage stage) {
        switchView(HOME_VIEW);
        stage.setScene(scene);
        stage.show();
    }
}
