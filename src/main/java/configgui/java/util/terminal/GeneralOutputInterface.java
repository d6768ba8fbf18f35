package configgui.java.util.terminal;

import configgui.java.controller.BananaController;
import configgui.java.model.configuration.BananaInformation;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

/**
 * Terminal wird in Terminal-Objekt geschrieben und analysiert.
 *
 */
public class GeneralOutputInterface implements Runnable {
    /**
     * Writers fill stringBuffer, which is a synchronized StringBuffer. run() moves it to the
     * terminal on the FX thread every refreshInterval ms, along with the status text and progress.
     */
    public boolean active = true;
    /**
     * Caps both a single flush and the total text kept in the terminal.
     */
    public int charLimit = 10000;
    public int refreshInterval = 10;
    private Terminal terminal;
    StringBuffer stringBuffer = new StringBuffer();
    private Label statusTextField;
    private String statusText;
    private ProgressBar progressBar;
    private double progress;
    private BananaController bc;

    public GeneralOutputInterface(Terminal terminal, BananaController bc) {
        this.terminal = terminal;
        statusTextField = bc.getStatusTextField();
        progressBar = bc.getProgressBar();
        this.bc = bc;
    }

    public Terminal getTerminal() { return terminal; }

    /**
     * Fügt einen String ins Terminal hinein
     * @param s String, welcher ausgegeben werden soll
     * @param indent Einrückungstiefe
     */
    public void terminalPrint(String s, int indent) {
        // Each line gets two spaces per indent level, blank lines included. The trailing newline is
        // kept only if s ended with one: "a\n\nb\n" with indent 1 gives "  a\n  \n  b\n".
        if(indent > 0) {
            String[] line = s.split("\n", -1);
            for (int i = 0; i < line.length; i++) {
                // the empty piece after a final newline gets no indent
                if (i == line.length - 1 && line[i].isEmpty())
                    break;
                line[i] = getIndentString(indent) + line[i];
                stringBuffer.append(line[i] + (i == line.length - 1 ? "" : "\n"));
            }
            return;
        }
        stringBuffer.append(s);
    }

    /**
     * /n wird, eine Zeile tiefer fortgesetzt
     * @param s String, welcher ausgegeben werden soll
     * @param indent Einrückungstiefe
     */
    public void terminalPrintln(String s, int indent) {
        terminalPrint(s + "\n", indent);
    }

    /**
     * Fehler ([ERR]) wird, eine Zeile tiefer fortgesetzt
     * @param s String, welcher ausgegeben werden soll
     * @param indent Einrückungstiefe
     */
    public void terminalPrintErrln(String s, int indent) {
        terminalPrint("[ERR] " + s + "\n", indent);
    }

    public void terminalPrint(String s) { terminalPrint(s, 0); }

    public void terminalPrintln(String s) { terminalPrintln(s, 0); }

    /**
     * Setter für StatusTextfeld
     * @param s String
     */
    public void statusSetText(String s) { statusText = s; }

    public void activateProgressBar() { progressBar.setVisible(true); }

    /**
     * full of 0 gives Infinity or NaN.
     */
    public void updateProgressBar(double act, double full) { progress = (act / full); }

    public void lockTerminal() { terminal.setEditable(false); }

    public void unlockTerminal() { terminal.setEditable(true); }

    /**
     * Gibt eine Zeile in der Ausgabe der Banane aus
     * @param banana Banane BananaInformation banana
     * @param s String, welcher ausgegeben werden soll
     * @return false, wenn keine Banane angegeben ist
     */
    public boolean bananaOutPrintln(BananaInformation banana, String s) {
        if(banana == null) {
            return false;
        }
        String out = "[N<   RCC>]" + s + "\n";
        banana.appendText(out);
        return true;
    }

    /**
     * Wird zum Clearen des StatusTextfeldes verwendet
     */
    public void statusClear() {
        statusSetText("");
        progressBar.setVisible(false);
    }

    public void addException(Exception e) {
        bc.reportNewException();
        bc.getExceptionTabController().addException(e);
    }

    public void setState(BananaInformation b, int state) {
        Platform.runLater(() -> b.setState(state));
    }

    /**
     * Holt den gepufferten Text, leert den StringBuffer und kürzt den Text auf charLimit Zeichen
     * @return gepufferter Text
     */
    private String getStringFromBuffer() {
        // Reads and empties the buffer. Text over charLimit keeps only its last charLimit
        // characters, then drops a cut first line. Example with limit 6: "abc\ndefgh" becomes
        // "\ndefgh"; the character before the cut is 'c', so the result is "defgh".
        // One lock for the read and the delete, so no text appended in between is lost.
        String s;
        synchronized (stringBuffer) {
            s = stringBuffer.toString();
            stringBuffer.delete(0, stringBuffer.length());
        }
        // String begrenzen
        if(s.length() > charLimit) {
            char lastChar = s.charAt(s.length() - charLimit - 1);
            s = s.substring(Math.max(0, s.length() - charLimit), s.length());
            if(lastChar != '\n')
                s = s.substring(s.indexOf('\n') + 1, s.length());
        }
        return s;
    }

    /**
     * String wird eingerückt
     * @param n n mal eingerückt
     * @return String wird eingerückt
     */
    private String getIndentString(int n) {
        String s = "";
        for(int i = 0; i < n; i++)
            s += Terminal.CMD_INDENT_CHARS;
        return s;
    }

    public void startCommand() { terminalPrint("\n" + Terminal.CMD_START); }

    public void startCommand(int indent) { terminalPrint("\n" + getIndentString(indent) + Terminal.CMD_START); }

    public boolean executeCommand(String cmd) {
        // A null input means a command is still running: an error is printed and nothing is
        // dispatched. Empty input is left as it is.
        if(terminal.getInput() != null && terminal.getInput().length() > 0) {
            terminal.deleteInput();
        } else if(terminal.getInput() == null) {
            terminalPrintErrln("Wait until command execution terminates", 1);
            return false;
        }
        terminalPrintln(cmd);
        bc.dispatchCommand(cmd);
        return true;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("GeneralOutputInterface");
        synchronized (this) {
            while(active) {
                try {
                    // Any exception, including interruption of the sleep, is ignored, and the loop
                    // runs until active is false.
                    Thread.sleep(refreshInterval);

                    String stringFromBuffer = getStringFromBuffer();
                    if(!stringFromBuffer.isEmpty()) {
                            Platform.runLater(() -> {
                               // Trims the terminal so old plus new text stays within charLimit.
                               // Example: 9990 chars held, 30 new, limit 10000 gives free 10 and
                               // overflow 20. The first 20 chars go, and if char 19 is not a
                               // newline, the rest of that line goes too.
                               int free    = charLimit - terminal.getText().length();
                               int overflow = stringFromBuffer.length() - free;
                               char lastChar = '\n';
                               if(overflow > 0) {
                                   lastChar = terminal.getText().charAt(overflow - 1);
                               }

                               terminal.deleteText(0, Math.max(0, overflow));

                               if(lastChar != '\n') {
                                   terminal.deleteText(0, terminal.getText().indexOf('\n') + 1);
                               }

                               terminal.appendText(stringFromBuffer);
                               terminal.requestFollowCaret();
                            });
                    }
                    // The empty text of statusClear is pushed too, so the label is cleared.
                    if(statusText != null)
                        Platform.runLater(() -> statusTextField.setText(statusText));
                    if(progressBar.getProgress() != progress)
                        Platform.runLater(() -> progressBar.setProgress(progress));

                } catch(Exception e) { }
            }
        }
    }
}
