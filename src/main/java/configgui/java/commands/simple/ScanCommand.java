package configgui.java.commands.simple;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.model.configuration.BananaInformation;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javafx.collections.ObservableList;

/**
 * Asks the nodes on the target network to report themselves. Replies are not read here.
 */
public class ScanCommand extends Command {

    private ObservableList<BananaInformation> bananas;

    public ScanCommand(ObservableList<BananaInformation> bananas) {
        this.bananas = bananas;
    }

    @Override
    protected void executeCommand() {

        String ip = Rcc.configuration.getTargetNetwork();
        // The target network is expected to be a broadcast address, as the message in validate
        // says.
        sendBroadcast(ip);

        // Set right after sending, without waiting for any answer.
        Rcc.out.statusSetText("Scan finished");
    }

    /**
     * Sends a UDP message with a topology request to the specified IP.
     * This message tells the banana pi to transmit an list of all
     * BPis in its rax network.
     * @param ipString  <String> with IP to which the message should be sent.
     * @return <code>true</code> if no exception occurred.
     */
    private boolean sendBroadcast(String ipString) {
        try (DatagramSocket clientSocket = new DatagramSocket()) {

            InetAddress ip = InetAddress.getByName(ipString);
    
            byte[] topo = new byte[2];
            // concatenated 0x1234
            topo[0] = 0b00010010;
            topo[1] = 0b00110100;
            // Sent to the configured port. UDP gives no delivery confirmation, so true only means
            // that send did not throw.
            DatagramPacket dp = new DatagramPacket(
                topo, topo.length, ip, Rcc.configuration.getPort());

            clientSocket.send(dp);
        } catch (Exception e) {
            Rcc.out.addException(e);
            return false;
        }

        Rcc.out.terminalPrintln("Connection request sent to " + ipString, 1);
        return true;
    }

    @Override
    public boolean validate() {
        if (Rcc.out == null || Rcc.configuration == null) return false;
        if (Rcc.configuration.getTargetNetwork() == null) {
            // Only this check reports its reason on the terminal. The other checks fail silently.
            Rcc.out.terminalPrintln("Please specify broadcast address.", 1);
            return false;
        }
        if (bananas == null) return false;
        return true;
    }

}
