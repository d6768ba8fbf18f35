package configgui.java.commands.simple;

import configgui.java.Rcc;
import configgui.java.commands.Command;

/**
 * Prints either the whole configuration or a single entry to the terminal. It never changes the
 * configuration.
 */
public class GetOptionCommand extends Command {

    /**
     * Option requested by the user.
     */
    private String option;

    /**
     * Creates a command to retrieve configuration informations with the specified
     * key, or, if key is null, the whole configuration.
     * @param opt  <String> indicating which configuration informations should be returned.
     *             If null is given, the whole configuration will be returned.
     */
    public GetOptionCommand(String opt) {
        this.option = opt;
    }

    /**
     * Execute the command.
     * Retrieve configuration informations according to {@link GetOptionCommand#option}.
     * If option equals null, the whole configuration will be returned.
     */
    @Override
    protected void executeCommand() {
        // Check if the user requested the whole configuration.
        // If so, print the configuration.
        if (this.option == null) {
            // A null option is the only way to get the full configuration, and it is printed as
            // one JSON string.
            String out = Rcc.configuration.getConfigurationAsJson();
            Rcc.out.terminalPrintln(out, 1);
        // Otherwise, print the value of the indicated key.
        } else {
            // A null result from getConfigEntry is treated as an unknown key.
            String out = Rcc.configuration.getConfigEntry(this.option);
            // Print, if option exists.
            if (out != null) {
                // Format.
                String printout = new StringBuilder()
                    .append("\"").append(option).append("\"")
                    .append(": ")
                    .append("\"").append(out).append("\"")
                    .toString();
                // For option "port" with value 8000 this prints "port": "8000", with both sides
                // quoted.
                Rcc.out.terminalPrintln(printout, 1);
            } else {
                // Format.
                String printout = new StringBuilder()
                    .append("No option called ").append(this.option)
                    .append(" available.")
                    .toString();
                Rcc.out.terminalPrintln(printout, 1);
            }
        }
    }

    /**
     * Validate the command.
     * Checks if terminal and configuration are available.
     * @return  <code>true</code>   if everything is ok.
     *          <code>false</code>  if terminal or configuration are not available.
     */
    @Override
    public boolean validate() {
        // executeCommand uses both static fields, so the command is rejected if either is null.
        if (Rcc.out == null || Rcc.configuration == null) return false;
        return true;
    }

}
