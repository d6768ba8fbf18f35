/*
 * Builds the tab that DockingTabContent shows while docked: its header graphic holds the name
 * label and a clickable undock symbol, and its body is an AnchorPane that stretches whatever node
 * is put in it. A click on the symbol takes the tab out of its TabPane and hands control to the
 * owning DockingTabContent, which sets the content and reinserts the tab when docking again.
 */
package configgui.java.util.tab;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

/**
 * Beinhaltet alles rund um den Tab
 * Namens-Label, Fork-Button
 */
public class ExtendedTab extends Tab {

    Label tabLabel;
    Label undockSymbol;
    Node content;
    AnchorPane pane;
    DockingTabContent dockManager;

    /**
     * Wird im DockingTabContent erzeugt und direkt an diesem zugeordnet
     * @param dockManager Zugeordnete DockingTabContent Klasse
     * @param label Namens-Label des TabItems
     */
    public ExtendedTab(DockingTabContent dockManager, String label, Node content) {
        // The tab text stays empty because the name is shown by tabLabel inside the header
        // graphic.
        super("");
        this.dockManager = dockManager;
        pane = new AnchorPane();
        setContentInsideAnchorPane(content);

        tabLabel      = new Label(label);
        undockSymbol  = new Label("\u21f1");

        tabLabel.getStyleClass().add("customlabel");
        undockSymbol.getStyleClass().add("buttonlabel");

        HBox labelbox = new HBox();
        labelbox.getChildren().add(tabLabel);
        labelbox.getChildren().add(undockSymbol);

        setGraphic(labelbox);
        setClosable(false);

        undockSymbol.setOnMouseClicked(event -> {
            // Removal comes first, so the tab is gone from its pane before undockTab moves the
            // content into the separate stage.
            getTabPane().getTabs().remove(this);
            dockManager.undockTab();
        });
    }

    public void setLabel(String s) {
        tabLabel.setText(s);
    }

    public void setContentInsideAnchorPane(Node content) {
        this.content = content;
        while (pane.getChildren().size() > 0)
            pane.getChildren().remove(0);

        if(content != null) {
            pane.getChildren().add(content);
            AnchorPane.setTopAnchor(content, 0.0);
            AnchorPane.setRightAnchor(content, 0.0);
            AnchorPane.setLeftAnchor(content, 0.0);
            AnchorPane.setBottomAnchor(content, 0.0);
        }

        setContent(pane);
    }

    public DockingTabContent getDockManager() {
        return dockManager;
    }
}
