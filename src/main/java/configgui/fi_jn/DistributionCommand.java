/*
 * Prints a help text about distributions to the terminal. The constructor reads that text once
 * from a fixed relative path; if the read fails, the exception goes to Rcc.out and the text stays
 * null. executeCommand prints it only when no option was given, and validate passes only while
 * Rcc.out is set.
 */
package configgui.fi_jn;

import configgui.java.Rcc;
import configgui.java.commands.Command;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DistributionCommand extends Command{
    private String opt;
    private String helpString;

    public DistributionCommand(String opt) {
        this.opt = opt;
        try {
            // The relative path is resolved against the process working directory, not the
            // classpath.
            helpString = readFile("src/configgui/resources/readmes/distributions", StandardCharsets.UTF_8);
        } catch (IOException e) {
            Rcc.out.addException(e);
        }
    }

    @Override
    protected void executeCommand() {
        if (opt == null) {
            Rcc.out.terminalPrintln(helpString , 1);
        }
    }

    @Override
    public boolean validate() {
        if (Rcc.out != null) {
            return true;
        }
        return false;
    }
    static String readFile(String path, Charset encoding)
            throws IOException
    {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }
}
