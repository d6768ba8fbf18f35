package configgui.java.commands.simple;

import configgui.java.Rcc;
import configgui.java.commands.Command;

import java.util.Optional;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.scene.control.TextInputDialog;

/**
 * Stores one configuration entry. The value comes from the constructor or, if that is null, from a
 * dialog.
 */
public class SetOptionCommand extends Command {

    private String key;
    private String stringValue;

    public SetOptionCommand(String opt, String val) {
        this.key = opt;
        this.stringValue = val;
    }

    /**
     * Executes the command.
     * If a value was specified, the key will be set to the value specified.
     * Otherwise a dialog will open that will prompt for the value.
     */
    @Override
    protected void executeCommand() {

        // If no value was passed to the the constructor
        // we will use a dialog to get that value.
        if (stringValue == null){

            // We will use a Semaphore to synchronously wait for the Dialog.
            Semaphore done = new Semaphore(0);

            // The dialog is built and shown on the JavaFX application thread while this thread
            // blocks until it closes. executeCommand must therefore not run on the JavaFX thread
            // itself, or it would wait forever.
            Platform.runLater(() -> {
                String value = openValueDialog(this.key);
                // ValueDialog now returned value.
                // Check if Value is still empty.
                if (value == null || value.isEmpty()) {
                    // A closed dialog yields null and an empty entry is refused. In both cases
                    // nothing is saved.
                    Rcc.out.terminalPrintln("Please specify a value", 1);
                } else {
                    // Save value in configuration.
                    Rcc.configuration.setConfigEntry(key, value);
                    // We need to format.
                    String printout = new StringBuilder()
                        .append("Configuration saved: ")
                        .append("\"").append(key).append("\"")
                        .append(": ")
                        .append("\"").append(value).append("\"")
                        .toString();
                    Rcc.out.terminalPrintln(printout, 1);
                }
                // Released on both branches, so the wait below returns once the dialog closes.
                done.release();
            });

            // Wait for the Dialog to return.
            try {
                // If this wait is interrupted, the dialog can still save the value after this
                // method has returned.
                done.acquire();
            } catch (Exception e) {
                Rcc.out.addException(e);
            }

        // If there was a value passed to the constructor, set it.
        } else {
            // We need to format.
            String printout = new StringBuilder()
                .append("Configuration saved: ")
                .append("\"").append(key).append("\"")
                .append(": ")
                .append("\"").append(stringValue).append("\"")
                .toString();
            // Without the dialog an empty string is accepted and saved as is. Only null leads to
            // the prompt.
            Rcc.out.terminalPrintln(printout, 1);

            Rcc.configuration.setConfigEntry(key, stringValue);
        }

    }

    /**
     * Validates that the command should/ can be executed.
     * Check if everything that is needed to execute the command
     * is available.
     * @return  <code>true</code>   If the command should/ can be executed.
     *          <code>false</code>  If the command should not/ can not be executed.
     */
    @Override
    public boolean validate() {
        // A null value is allowed here because it selects the dialog path.
        if (Rcc.out == null || Rcc.configuration == null || key == null) return false;
        return true;
    }

    /**
     * Opens a dialog to get input from the user and returns the users inout.
     * @param key   Key to be displayed in the dialog.
     * @return      String with users input.
     */
    private String openValueDialog(String key) {
        // Create an input dialog,
        // with the currently set value as pre populated input.
        TextInputDialog dialog = new TextInputDialog(Rcc.configuration.getConfigEntry(key));
        // The field starts with the key's current value, so confirming it unchanged saves the same
        // value again.
        dialog.setTitle("Set Value for \"" + key + "\"");
        dialog.setHeaderText("Specify a value for the option \"" + key + "\"");
        dialog.setContentText("Value:");
        // Show the dialog and wait for the user to enter input and close the dialog.
        Optional<String> result = dialog.showAndWait();
        // Return either the result of the dialog, or null if the user has simply closed it.
        return result.orElse(null);
    }

}
