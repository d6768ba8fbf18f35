package configgui.java.commands.simple;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.model.configuration.BananaInformation;

import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableList;

/**
 * Sends one command to every node with a nonzero state. It then waits up to two minutes for each
 * of those nodes to report success, error or fail.
 */
public class SendRemoteCommand extends Command {

    private String command;
    private ObservableList<BananaInformation> bananas;

    public SendRemoteCommand(String cmd, ObservableList<BananaInformation> bananas) {
        this.command = cmd;
        this.bananas = bananas;
    }

    @Override
    protected void executeCommand() {
        // this is important for wait function of ControlMessageListener
        if(responseBufferCounter == null) responseBufferCounter = new Semaphore(0);
        // Created before registering below, so they exist once responses can arrive. The loop
        // takes one permit for every entry it removes from responseBuffer.
        if(responseBuffer == null) responseBuffer = new Vector<String[]> ();

        // tells the command if an answer has already been received
        // -> index in the following lists is same for same banana
        Vector<String> busyBananaList = new Vector<String> ();
        // Parallel to busyBananaList: the same index must refer to the same node, so entries are
        // always removed from both lists together.
        Vector<BananaInformation> busyBananaInfoList = new Vector<BananaInformation> ();

        Rcc.ctrlMsgListener.registerCommandThread(getCmdId(), this);

        Rcc.out.terminalPrintln("Sending remote command \"" + command + "\" to nodes", 1);

        // -------------------------------------------------------------------------
        //   send remote command
        // -------------------------------------------------------------------------
        for(BananaInformation banana : bananas) {
            // send command only to nodes that are not disconnected
            // TODO there should be a difference between various operating states later on
            //      e.g. waiting for command output vs. waiting for file upload
            if(banana.getState() == BananaInformation.state_disconnected) continue;

            Rcc.out.bananaOutPrintln(banana, "> " + command);
            // The command id is appended, matching the id this command registered under.
            banana.sendMessage(command + " " + getCmdId());
            busyBananaList.add(banana.getIP());
            busyBananaInfoList.add(banana);
        }
        // update banana states
        for(BananaInformation banana : busyBananaInfoList) {
            // The busy state is set for every node the command went to. Disconnected nodes are left
            // untouched.
            Rcc.out.setState(banana, BananaInformation.state_busy);
        }

        // -------------------------------------------------------------------------
        //   wait for answers with timeout
        // -------------------------------------------------------------------------
        long timeout = System.currentTimeMillis() + 120 * 1000;

        Rcc.out.activateProgressBar();

        // With no busy nodes the bar starts at 0 of 0 and the wait loop is skipped.
        int totalNumberOfBananas = busyBananaList.size();
        Rcc.out.updateProgressBar(0, totalNumberOfBananas);

        // 120 * 1000 ms sets an absolute deadline two minutes ahead. The loop also ends early once
        // every busy node has answered.
        while(System.currentTimeMillis() < timeout && busyBananaList.size() > 0) {

            try {

                if (!responseBufferCounter.tryAcquire(timeout - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                    // leaves the while loop once timed out!
                    // otherwise, responseBufferCounter.acquire() would wait forever
                    continue;
                }
                //singleCmdResponse format: "SRC-IP;CMD//<cmd id>;<response>;<status>;<reason>;// ..."
                //msg[0]: IP
                //msg[1]: <cmd id>;<response>;<status>;<reason>;//
                String[] msg = responseBuffer.get(0);
                // The oldest response is always handled first.
                responseBuffer.remove(0);
                // split whole response into list entries for every command
                String[] items = msg[1].split(";");
                // get index of Response node in the lists
                int index = busyBananaList.indexOf(msg[0]);

                // A reply from a node that is not waiting still uses up its permit and is dropped.
                if(index < 0) continue; // nothing left to do in case the response node is not in the list

                // analyze command status

                switch(items[2]) {
                
                    // Statuses are compared with their surrounding double quotes. Any other status
                    // leaves the node busy until the deadline.
                    case "\"success\"":
                        // set node as free
                        Rcc.out.setState(busyBananaInfoList.get(index), BananaInformation.state_idle);
                        // remove node from lists
                        busyBananaInfoList.remove(index);
                        busyBananaList.remove(index);
                        // Progress is passed as (answered, still waiting). For example, 5 nodes
                        // with 2 answered gives (2, 3).
                        Rcc.out.updateProgressBar(totalNumberOfBananas - busyBananaList.size(), busyBananaList.size());
                        break;

                    case "\"error\"":
                        // Error and fail are handled the same way: the node gets the error state and stops
                        // being waited for.
                        Rcc.out.setState(busyBananaInfoList.get(index), BananaInformation.state_error);
                        busyBananaInfoList.remove(index);
                        busyBananaList.remove(index);
                        Rcc.out.updateProgressBar(totalNumberOfBananas - busyBananaList.size(), busyBananaList.size());
                        break;

                    case "\"fail\"":
                        Rcc.out.setState(busyBananaInfoList.get(index), BananaInformation.state_error);
                        busyBananaInfoList.remove(index);
                        busyBananaList.remove(index);
                        Rcc.out.updateProgressBar(totalNumberOfBananas - busyBananaList.size(), busyBananaList.size());
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                // An exception while handling one response is logged, and the loop keeps waiting.
                Rcc.out.addException(e);
            }

        }

        // Nodes still waiting at the deadline stay busy.
        Rcc.out.unlockTerminal();

        Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
    }

    @Override
    public boolean validate() {
        if (Rcc.out == null || bananas == null) return false;
        if (command == null){
            Rcc.out.terminalPrint("Error: no remote command to be sent.");
            return false;
        }
        return true;
    }

}
