/*
 * Turns the highlighting area into an interactive console whose last line starts with the prompt
 * "> ", and the text after that prompt is the current input. Key filters run before the area's own
 * handling. They keep edits inside the input, send the input to the controller on Enter, browse a
 * command history with Up and Down, and open an autocompletion popup on Tab or Ctrl+Space. The
 * history always ends with a draft slot for the line being typed, and a pointer walks over it.
 */
package configgui.java.util.terminal;

import configgui.java.controller.BananaController;

import java.util.ArrayList;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class Terminal extends ShCodeArea {
    public static final String CMD_START = "> ";
    public static final String CMD_INDENT_CHARS = "  ";
    /**
     * Largest number of history entries, draft slot included.
     */
    public static final int CMD_HISTORY_LENGTH = 1000;

    // to access commands
    private BananaController controller;

    // autocompletion popup
    private AutoCompletionContextBox acPopup;

    /**
     * Starts with one empty draft slot and does not drop below one entry, since an entry is
     * removed only right before an add; the last entry is the draft of the line being typed.
     */
    private ArrayList<String> commandHistory = new ArrayList<String>();
    /**
     * Index of the entry Up and Down show; Enter and ordinary keys put it back on the draft slot.
     */
    private int commandHistoryPointer = 0;
    private boolean locked = false;

    public BananaController getController() {
        return controller;
    }

    public void setController(BananaController controller) {
        this.controller = controller;
    }

    public void setCompleteCmds(ArrayList<String> cmds) {
        acPopup.setCmds(cmds);
    }

    public Terminal() {
        super();
        this.acPopup =  new AutoCompletionContextBox(this);
        commandHistory.add("");

        setOnMouseReleased(event -> {
            if (getInput() != null) {
                int minPos = getText().length() - getInput().length();
                if (getCaretPosition() < minPos) {
                    insertText(minPos, "");
                }
            }
        });

        setOnKeyReleased(event -> {
            if (getInput() != null) {
                int minPos = getText().length() - getInput().length();
                if (getCaretPosition() < minPos) {
                    insertText(minPos, "");
                }
            }
        });


        // Filters, so that they run before the key handling of the code area itself.
        addEventFilter(KeyEvent.KEY_TYPED, event -> {
            // Typing passes only while unlocked, with an open prompt, and when the selected text
            // occurs in the input; with no selection the selected text is empty and always
            // contained, so plain typing passes.
            if (!(!this.locked && (getInput() != null) && getInput().contains(getSelectedText()))) {
                event.consume();
            }
        });

        addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode().equals(KeyCode.C) && event.isControlDown()) {
                // Handled even when locked or with no prompt: it opens a fresh prompt line and
                // makes the area editable, without consuming the event.
                appendText("\n" + CMD_START);
                setEditable(true);
            } else if (getInput() != null) {
                if (new KeyCodeCombination(KeyCode.SPACE, KeyCombination.CONTROL_DOWN).match(event) || event.getCode().equals(KeyCode.TAB) ) {

                    //makes contextbox appear when tab or ctrl+space is pressed
                    final int curpos = getCaretPosition();
                    // Stepping the caret away and back leaves it in place; at offset 0 it steps
                    // forward instead, as there is no offset -1.
                    if(curpos!=0)
                    {
                        moveTo(curpos-1);
                        moveTo(curpos);
                    }
                    else
                    {
                        moveTo(curpos+1);
                        moveTo(curpos);
                    }

                    // The popup opens at the caret's lower left corner, and consuming the event
                    // keeps Tab out of the text.
                    getCaretBounds().ifPresent(b -> {
                        acPopup.getPopUp().setAnchorX(b.getMinX());
                        acPopup.getPopUp().setAnchorY(b.getMaxY());
                    });
                    acPopup.show(getInput());
                    event.consume();
                } else if (event.getCode().equals(KeyCode.ENTER)) {

                    // The input must be read before the newline is appended, because after it the
                    // last line has no prompt and getInput returns null. The controller must be
                    // set by then.
                    String cmd = getInput();
                    appendText("\n");
                    controller.dispatchCommand(cmd);
                    // The finished command overwrites the draft slot and a new empty draft slot
                    // follows, so empty and repeated commands are stored too.
                    commandHistory.set(commandHistory.size() - 1, cmd);
                    addCommandToHistory("");
                    resetCommandHistoryPointer();
                    event.consume();
                } else if (event.getCode().equals(KeyCode.BACK_SPACE)) {
                    // A caret column within the prompt's two characters is blocked so "> " cannot
                    // be erased, as is a selection that is not part of the input.
                    if ((getCaretColumn() <= CMD_START.length()) || (!getInput().contains(getSelectedText()))) {
                            event.consume();
                    }
                } else if (event.getCode().equals(KeyCode.DELETE)) {
                    if (!getInput().contains(getSelectedText())) {
                            event.consume();
                    }
                } else if (event.getCode().equals(KeyCode.UP)) {
                    if (!commandHistory.isEmpty()) {
                        // Leaving the draft slot saves the typed text into it so Down can restore
                        // it: with history [status, ""] and "ge" typed, Up saves "ge" and shows
                        // "status", and Down shows "ge" again. Both moves are clamped to the list
                        // ends.
                        if (commandHistoryPointer == (commandHistory.size() - 1)) {
                            commandHistory.set(commandHistory.size() - 1, getInput());
                        }
                        deleteInput();
                        commandHistoryPointer = Math.max(0, commandHistoryPointer - 1);
                        appendText(getCommandFromHistory(commandHistoryPointer));
                    }
                    event.consume();
                } else if (event.getCode().equals(KeyCode.DOWN)) {
                    if (!commandHistory.isEmpty()) {
                        if (commandHistoryPointer == (commandHistory.size() - 1)) {
                            commandHistory.set(commandHistory.size() - 1, getInput());
                        }
                        deleteInput();
                        commandHistoryPointer = Math.min(commandHistory.size() - 1, commandHistoryPointer + 1);
                        appendText(getCommandFromHistory(commandHistoryPointer));
                    }
                    event.consume();
                } else {
                    // The typed character is not in the text yet, so it is added to the input for
                    // the popup check.
                    refreshPopup(getInput() + event.getText());
                    resetCommandHistoryPointer();
                }
            }
        });
    }

    /**
     * get current input to the console
     *
     * @return the text after the last prompt, or null if the last line is not a prompt
     */
    public String getInput() {
        String completeText = getText();
        // The prompt is the first one on the last line, so a "> " typed in the input stays input.
        int beginOfCommand = completeText.indexOf(Terminal.CMD_START, completeText.lastIndexOf('\n') + 1);
        if (beginOfCommand >= 0) {
            // A bare prompt gives an empty string, not null.
            return getText(beginOfCommand + Terminal.CMD_START.length(), getText().length()).trim();
        }
        return null;
    }

    /**
     * Delete current command inputs in textbox. Remember to save them first.
     */
    public void deleteInput() {
        // Requires an open prompt, since getInput() must not be null. Deletes from the prompt on,
        // including blanks that getInput() trims.
        deleteText(getText().indexOf(CMD_START, getText().lastIndexOf('\n') + 1) + CMD_START.length(), getText().length());
    }

    /**
     * Add command to list of commands
     *
     * @param command the command to store
     */

    private void addCommandToHistory(String command) {
        // When the history is full the oldest entry goes first, so the size stays at most
        // CMD_HISTORY_LENGTH.
        if (commandHistory.size() == (CMD_HISTORY_LENGTH)) {
            commandHistory.remove(0);
        }
        commandHistory.add(command);
        commandHistoryPointer = commandHistory.size() - 1;
    }

    /**
     * Get command from history
     *
     * @return the command at the given position
     */
    private String getCommandFromHistory(int pointer) {
        return commandHistory.get(pointer);
    }

    /**
     * If part of command still valid, show hint otherwise don't
     */
    private void refreshPopup(String fullInput) {
        boolean stillValidInput=false;
        // Only hides: the popup closes when the input equals a command exactly or when no command
        // contains it; a match may lie mid-word, so "art" keeps it open for "start".
        for (String cmd:acPopup.getCmds() ) {
            if (cmd.equals(fullInput)) {
                acPopup.hide();
            }
            if (cmd.contains(fullInput)) {
                stillValidInput = true;
            }
        }
        if (!stillValidInput) {
            acPopup.hide();
        }
    }

    private void resetCommandHistoryPointer() {
        commandHistoryPointer=commandHistory.size()-1;
    }

    public void sendCompletedCmd(String cmd){
        // Replaces the current input with the chosen completion and needs an open prompt on the
        // last line.
        deleteInput();
        appendText(cmd);
    }
    
    public boolean isLocked() {
        return locked;
    }
    
    /**
     * Within this class only the KEY_TYPED filter reads this flag, so Enter, arrows, Backspace and
     * Ctrl+C still act while locked.
     */
    public synchronized void lockTerminal() {
        locked = true;
    }
    
    public synchronized void unlockTerminal() {
        locked = false;
    }
}
