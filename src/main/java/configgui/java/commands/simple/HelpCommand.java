/*
 * Prints help text to the terminal. The general help file is read when the command is built and
 * printed when no topic is given, while a named topic's readme is read at execution time. Read
 * failures are recorded through Rcc.out rather than thrown.
 */
package configgui.java.commands.simple;

import configgui.java.Rcc;
import configgui.java.commands.Command;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class HelpCommand extends Command {

    private String opt;
    private String helpString;

    public HelpCommand(String opt) {
        this.opt = opt;
        try {
            // The path is relative, so it resolves against the process working directory; if this
            // read fails, helpString stays null.
            helpString = readFile("src/configgui/resources/readmes/help", StandardCharsets.UTF_8);
        } catch (IOException e) {
            Rcc.out.addException(e);
        }
    }

    @Override
    protected void executeCommand() {
        if (opt == null) {
            Rcc.out.terminalPrintln(helpString, 1);
        } else {
            try {
                // The topic name is appended as is, so opt "ntp" reads readmes/ntp; this
                // overwrites the text loaded in the constructor.
                helpString = readFile("src/configgui/resources/readmes/" + opt, StandardCharsets.UTF_8);
                Rcc.out.terminalPrintln(helpString, 1);
            } catch (IOException e) {
                Rcc.out.addException(e);
                String out = new StringBuilder()
                    .append("Missing readme '").append(opt).append("'")
                    .toString();
                Rcc.out.terminalPrintln(out, 1);
            }
        }
    }

    @Override
    public boolean validate() {
        if (Rcc.out == null) return false;
        return true;
    }

    /**
     * Read a text file.
     * @param path - path to file
     * @param encoding - <code>StandardCharsets.UTF_8</code> usually works well
     * @return The contents of path as String if no exception occured.
     * @throws IOException
     */
    static String readFile(String path, Charset encoding)
            throws IOException {
        // The whole file is loaded into memory before it is decoded with the given charset.
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

}
