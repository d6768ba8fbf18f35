package configgui.java.util.tab;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Verwaltet ein Tabitem, welches entweder docked oder als eigene Scene angezeigt werden kann
 *
 */
public class DockingTabContent {
    /**
     * Shared by all instances. Each new instance takes the next number, and dockTab uses that
     * number to keep tabs in creation order.
     */
    static int globalindex = 0;
    TabPane parentPane;
    String label;
    Parent content;
    ExtendedTab tab;
    Stage sepStage;
    AnchorPane pane;

    boolean docked = true;
    int myIndex;
    double width =  800;
    double height = 450;
    /**
     * -1 means no position has been saved yet, so undockTab leaves the window position to the
     * platform. A window really at -1,-1 is treated the same way.
     */
    double xPos   = -1;
    double yPos   = -1;

    /**
     * Neuer DockingTabContent mit leerem content
     * @param parentPane TabPane, in dem der Tab gefüllt werden soll
     * @param label      Labeltext für den Tabs
     */
    public DockingTabContent(TabPane parentPane, String label) {
        this.parentPane = parentPane;
        this.label = label;
        this.content = null;
        myIndex = globalindex++;
        create();
    }

    /**
     * Neuer DockingTabContent
     * @param parentPane TabPane, in dem der Tab gefüllt werden soll
     * @param label      Labeltext für den Tabs
     * @param content    Inhalt, der im Tab angezeigt werden soll
     */
    public DockingTabContent(TabPane parentPane, String label, Parent content) {
        this.parentPane = parentPane;
        this.label = label;
        this.content = content;
        myIndex = globalindex++;
        create();
    }

    /**
     * Erzeugt einen neuen Docking Tab Content
     */
    private void create() {
        sepStage = new Stage();
        // Closing the separate window only hides it. Its size and position are kept for the next
        // undock, and the content goes back into the tab.
        sepStage.setOnCloseRequest(event -> {
            height = sepStage.getHeight();
            width  =  sepStage.getWidth();
            xPos   = sepStage.getX();
            yPos = sepStage.getY();
            dockTab();
        });
        //Stage zugewiesen, der sich erstmal versteckt (visible = false)
        pane = new AnchorPane();
        Scene sepScene = new Scene(pane, width, height);
        sepScene.getStylesheets().add("/configgui/resources/css/mainstyle.css");
        sepScene.getStylesheets().add("/configgui/resources/css/syntax.css");
        sepStage.setScene(sepScene);
        sepStage.setTitle(label);

        tab = new ExtendedTab(this, label, content);
        dockTab();
    }

    /**
     * Tab wird als eigene Scene angezeigt
     */
    public void undockTab() {
        docked = false;
        // The window pane holds at most one child. A JavaFX node has only one parent, so adding
        // content here also takes it out of the tab's pane.
        if(pane.getChildren().size() > 0) {
            pane.getChildren().remove(0);
        }
        pane.getChildren().add(content);
        if(xPos != -1 && yPos != -1) {
            sepStage.setX(xPos);
            sepStage.setY(yPos);
        }
        sepStage.setWidth(width);
        sepStage.setHeight(height);
        sepStage.show();

    }

    /**
     * Tab wird gedockt und an TabPane hinzugefügt
     */
    public void dockTab() {
        docked = true;
        tab.setContentInsideAnchorPane(content);
        // Inserts before the first tab with a higher index. With tabs 0 and 2 present, redocking 1
        // puts it between them. Every tab in the pane must be an ExtendedTab or the cast fails.
        for(int i = 0; i < parentPane.getTabs().size(); i++) {
            if(myIndex < ((ExtendedTab) parentPane.getTabs().get(i)).getDockManager().getIndex()) {
                parentPane.getTabs().add(i, tab);
                return;
            }
        }
        parentPane.getTabs().add(tab);
    }

    /**
     * Aktualisiert den Inhalt
     * @param content Neuer Inhalt
     */
    public void refreshContent(Parent content) {
        // While docked the content lives in the tab; otherwise it lives in the separate window's
        // pane.
        if(docked) {
            tab.setContentInsideAnchorPane(content);
        } else {
            pane.getChildren().remove(this.content);
            pane.getChildren().add(content);
        }
        this.content = content;
    }

    // INFO: Getter /////////////////////////////////
    public ExtendedTab getTab() {
        return tab;
    }

    public int getIndex() {
        return myIndex;
    }
}
