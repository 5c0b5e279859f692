// Stand-in for Gluon Mobile's Dialog (not served here): a modal Stage with a title, content and buttons.
package com.gluonhq.charm.glisten.control;

import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Dialog<T> {
    private final Stage stage = new Stage();
    private final BorderPane root = new BorderPane();
    private final HBox buttons = new HBox(10);
    private T result;

    public Dialog() {
        root.setPadding(new Insets(10));
        root.setBottom(buttons);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setScene(new Scene(root));
    }

    public void setTitle(Node title) {
        root.setTop(title);
    }

    public void setContent(Node content) {
        root.setCenter(content);
    }

    public ObservableList<Node> getButtons() {
        return buttons.getChildren();
    }

    public void setOnShown(EventHandler<WindowEvent> handler) {
        stage.setOnShown(handler);
    }

    public void setResult(T result) {
        this.result = result;
    }

    public void hide() {
        stage.hide();
    }

    public Optional<T> showAndWait() {
        stage.showAndWait();
        return Optional.ofNullable(result);
    }
}
