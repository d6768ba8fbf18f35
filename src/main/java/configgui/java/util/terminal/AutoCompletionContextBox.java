package configgui.java.util.terminal;

import java.util.ArrayList;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;

/**
 * Erzeugt eine Liste der verfügbaren Commands auf dem Kalium unter Berichtigung des im Terminal
 * zu dem Zeitpunkt eingetragenen Textes
 *
 */
public class AutoCompletionContextBox {
    private ArrayList<String> cmds;
    private ContextMenu popUp;
    private Terminal terminal;

    public ArrayList<String> getCmds() { return cmds; }
    public void setCmds(ArrayList<String> cmds) { this.cmds = cmds; }
    public ContextMenu getPopUp() { return popUp; }
    public void setPopUp(ContextMenu popUp) { this.popUp = popUp; }

    public Terminal getTerminal() {
        return terminal;
    }

    /**
     * Konstruktor mit zugewiesenem Terminal (nutzt Terminal.sendCompletedCmd() zur Ausgabe der Commandliste)
     * @param cmds Liste mit allen möglichen aktuellen Commandvorschlägen
     * @param owner Dem AutoCompletionBox hinzugefügtes Terminal
     */
    public AutoCompletionContextBox(ArrayList<String> cmds, Terminal owner) {
        // The given list is kept, not copied, so the caller's later changes show up in the next
        // show().
        this(owner);
        this.cmds = cmds;
    }

    /**
     * Konstruktor mit zugewiesenem Terminal
     * @param owner Dem AutoCompletionBox hinzugefügtes Terminal
     */
    public AutoCompletionContextBox(Terminal owner) {
        terminal = owner;
        cmds = new ArrayList<>();
        popUp = new ContextMenu();
    }

    /**
     * Öffnet die Autocomplete-Liste
     * @param startedCommand Befehl, bei dem eingetragene Werte berichtigt werden sollen
     */
    public void show(String startedCommand) {
        // Items are rebuilt on every call. Only commands starting with the given text
        // (case-sensitive) are listed, and "" lists all of them. The menu opens even when nothing
        // matches.
        popUp.getItems().clear();
        for(String cmd : cmds) {
            if(cmd.startsWith(startedCommand)) {
                MenuItem item = new MenuItem(cmd);
                // Choosing an item passes the full command text to the terminal and closes the
                // menu.
                item.setOnAction(event -> {
                    terminal.sendCompletedCmd(item.getText());
                    popUp.hide();
                });
                popUp.getItems().add(item);
            }
        }
        popUp.show(terminal.getController().getPrimaryStage());
    }

    /**
     * Schließt die Autocomplete-Liste
     */
    public void hide() {
        popUp.getItems().clear();
        popUp.hide();
    }
}
