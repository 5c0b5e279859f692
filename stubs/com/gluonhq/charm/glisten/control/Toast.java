// Stand-in for Gluon Mobile's Toast (not served here): a short text in a Popup on the showing window.
package com.gluonhq.charm.glisten.control;

import javafx.animation.PauseTransition;
import javafx.scene.control.Label;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class Toast {
    private final String text;

    public Toast(String text) {
        this.text = text;
    }

    public void show() {
        Window.getWindows().stream().filter(window -> window instanceof Stage && window.isShowing()).findFirst().ifPresent(window -> {
            Label label = new Label(text);
            label.setStyle("-fx-background-color: #333333cc; -fx-text-fill: white; -fx-padding: 8 16; -fx-background-radius: 16");
            Popup popup = new Popup();
            popup.getContent().add(label);
            popup.show(window, window.getX() + 20, window.getY() + window.getHeight() - 80);
            PauseTransition wait = new PauseTransition(Duration.seconds(3));
            wait.setOnFinished(event -> popup.hide());
            wait.play();
        });
    }
}
