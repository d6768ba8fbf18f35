package configgui.java.commands.simple;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.model.configuration.BananaInformation;
import configgui.java.time.TimeC;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Stops the time services on every node and sets their clocks to this machine's time. It then
 * starts synchronisation for the configured clocksyncmode.
 */
public class StartClockSyncCommand extends Command {

    ObservableList<BananaInformation> bananas;

    public StartClockSyncCommand(ObservableList<BananaInformation> bananas) {
        this.bananas = bananas;
    }

    @Override
    protected void executeCommand() {

        String output = null;

        //Switch over mode and send a config message for this mode
        String mode = Rcc.configuration.getConfigEntry("clocksyncmode");

        Rcc.out.terminalPrintln("Start Clock Synchronisation in Mode: " + mode, 1);

        //Send config message to all bananas
        for(BananaInformation banana : bananas) {
            // Before anything new starts, each node gets the mode, and NTP and both ptpd variants
            // are stopped, so none of them is running when the clock is set below.
            Rcc.out.bananaOutPrintln(banana, "> " + "bpi setconfig clocksync " + mode);
            banana.sendMessage("setconfig clocksync " + mode + " " + getCmdId());

            //Stop the NTP service on the bananas
            Rcc.out.bananaOutPrintln(banana, "> " + "bpi ssh service ntp stop");
            banana.sendMessage("ssh service ntp stop " + getCmdId());

            //killall ptpd
            Rcc.out.bananaOutPrintln(banana, "> " + "bpi ssh killall -e /home/user/Banananetwork/PTP/ptpd2");
            banana.sendMessage("ssh killall -e /home/user/Banananetwork/PTP/ptpd2" + " " + getCmdId());
            Rcc.out.bananaOutPrintln(banana, "> " + "bpi ssh killall -e /home/user/Banananetwork/PTP/ptpd");
            banana.sendMessage("ssh killall -e /home/user/Banananetwork/PTP/ptpd" + " " + getCmdId());
        }

        //getting and sending the current time
        TimeC sendingTheTime = new TimeC();
        long[] currenttime    = sendingTheTime.gettingCTime();
        // Index 0 is treated as seconds and index 1 as nanoseconds. For example, 3 s and 500 ns
        // gives 3000000500.
        long currenttimeNS    = currenttime[0]*1000000000+currenttime[1];

        for(BananaInformation banana : bananas) {
            Rcc.out.bananaOutPrintln(banana, "> " + "bpi setsystemclock " + currenttimeNS);
            // Every node gets the same value, and the time spent sending is not accounted for.
            banana.sendMessage("setsystemclock " + currenttimeNS + " " + getCmdId());
        }
        //Switch over mode
        switch (mode) {
            
            // SYSTEM ends after the clock set above.
            case  "SYSTEM":  {
                //No more synchronisation needed
                break;
            }
            case "NTP":   {
                //Get bpi-server
                BananaInformation bpi_server;

                //Get first banana from list
                try {
                    // The first node in the list becomes the NTP server. With an empty list, get
                    // throws and the NTP setup is skipped.
                    bpi_server = bananas.get(0);
                } catch (Exception e) {
                    Rcc.out.addException(e);
                    break;
                }

                //Change ntp config file in NTP folder
                List<String> lines = new ArrayList<>();
                List<String> newLines = new ArrayList<>();

                // The NTP folder of the source path, which is the one uploaded below.
                Path pathToFile = Paths.get(Rcc.configuration.getSourcePath(), "NTP", "ntp_client.conf");

                try {
                    lines = Files.readAllLines(pathToFile, StandardCharsets.UTF_8);


                    for (String line : lines) {
                        // Each line holding the marker is replaced whole by "server <server IP>
                        // #BpiServerIP". The marker stays in the line, so the next run finds it
                        // again.
                        if (line.contains("#BpiServerIP")) {
                            newLines.add(line.replace(line, "server " + bpi_server.getIP() + " #BpiServerIP"));
                            continue;
                        }

                        newLines.add(line);
                    }

                    // Written back only after a successful read, so a failed read leaves the file
                    // as it is.
                    Files.write(pathToFile, newLines, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    Rcc.out.addException(e);
                }

                //upload <sourcepath>/NTP to all Bananas
                new UploadCommand(bananas, "NTP").exec().waitForTermination();
                //Change ntp config with "cp /home/user/Banananetwork/NTP/<conf> /etc/ntp.conf"
                for (BananaInformation banana : bananas) {
                    // These copies rely on the upload above having finished, which
                    // waitForTermination ensures. The node whose IP equals the server's gets the
                    // server config, and all others get the client config.
                    String conf = banana.getIP().compareTo(bpi_server.getIP()) == 0 ? "ntp_server.conf" : "ntp_client.conf";
                    banana.sendMessage("ssh cp /home/user/Banananetwork/NTP/" + conf + " /etc/ntp.conf" + " " + getCmdId());
                }

                //Start ntp on every banana
                for (BananaInformation banana : bananas) {
                    // Sent only after the cp messages have gone to every node.
                    banana.sendMessage("ssh service ntp start " + getCmdId());
                }

                //TODO: Check NTP status
                break;
            }
            case  "PTP":  {

                //upload PTP folder to all Bananas
                for (BananaInformation banana : bananas) {
                    Rcc.out.bananaOutPrintln(banana, "> "+"put PTP");
                }
                // Blocks until the upload ends, so the chmod below finds the files.
                new UploadCommand(bananas, "PTP").exec().waitForTermination();

                //change permissions on ptpd files (ptpd + ptpd2)
                for (BananaInformation banana : bananas) {
                    Rcc.out.bananaOutPrintln(banana, "> " + "bpi ssh chmod 744 /home/user/Banananetwork/PTP/ptpd");
                    Rcc.out.bananaOutPrintln(banana, "> " + "bpi ssh chmod 744 /home/user/Banananetwork/PTP/ptpd2");
                    banana.sendMessage("ssh chmod 744 /home/user/Banananetwork/PTP/ptpd" + " " + getCmdId());
                    banana.sendMessage("ssh chmod 744 /home/user/Banananetwork/PTP/ptpd2" + " " + getCmdId());
                }
                
                //start ptp on every banana
                //in this sleep we are waiting for the permission change of the files
                try{
                    // A fixed one-second pause. Nothing confirms that the chmod messages have
                    // taken effect.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Rcc.out.addException(e);
                }
                for(BananaInformation banana : bananas) {
                    Rcc.out.bananaOutPrintln(banana, "> " + "bpi ssh /home/user/Banananetwork/PTP/ptpd2 -c /home/user/Banananetwork/PTP/bpi_ptp2.conf");
                    banana.sendMessage("ssh /home/user/Banananetwork/PTP/ptpd2 -c /home/user/Banananetwork/PTP/bpi_ptp2.conf" + " " + getCmdId());
                }
                Rcc.out.terminalPrintln("Clock Synchronisation is now active!", 1);
                //TODO: Check PTP status
                break;
            }
            // CUSTOM, like any unknown mode, leaves only the common steps above done.
            case  "CUSTOM": {
                //TODO: Add a way to specify a custom synchronization
                //Start this synch procedure instead
                break;
            }

            default:
        }
    }

    @Override
    protected boolean validate() {
        if (Rcc.out == null) return false;
        return true;
    }

}
