package configgui.java.commands.simple;

import configgui.java.Rcc;
import configgui.java.commands.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javafx.application.Platform;

public class RunExternalBashScript extends Command{
    

    File script;
    String ipfile;

    public RunExternalBashScript(File script, String ipfile) {
        this.script = script;
        this.ipfile = ipfile;
    }

    @Override
    protected void executeCommand() {
        // Terminal updates are queued onto the JavaFX application thread with Platform.runLater.
        Platform.runLater(() -> Rcc.out.getTerminal().deleteInput());
        Platform.runLater(() -> Rcc.out.terminalPrintln("External Script execution started: " + script.getName()));
        try {
            // The script gets ipfile as its argument and the remote password in the environment
            // variable SSHPASS (as sshpass -e reads it), which process listings do not show.
            ProcessBuilder pb = new ProcessBuilder(script.getAbsolutePath(), ipfile);
            pb.environment().put("SSHPASS", Rcc.configuration.getRemotePassword());
            // Standard error joins standard output, so a script writing much to it cannot block.
            pb.redirectErrorStream(true);
            // Running in the script's own folder lets relative paths inside the script resolve
            // there.
            pb.directory(new File(script.getParentFile().getAbsolutePath()));
            Process p = pb.start();

            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = null;
                while ((line = out.readLine()) != null) {
                    // Copied into an effectively final local so the lambda can capture it. The
                    // loop ends when the script closes its output.
                    String outLine = line;
                    Platform.runLater(() -> Rcc.out.terminalPrintln(outLine, 1));
                }
            }
            p.waitFor();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Printed even when starting or reading the script failed.
        Platform.runLater(() -> Rcc.out.terminalPrintln("\nScript execution finished", 1));
    }

    @Override
    public boolean validate() {
        return true;
    }
}
