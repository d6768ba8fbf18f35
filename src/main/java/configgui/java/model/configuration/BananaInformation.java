/*
 * Holds the live state of one networked node: its IP, a state code, its CPU load and the
 * ClientThread serving it, mostly as JavaFX properties that tables and cells can bind to. Output
 * text for the node goes through appendText, which strips sender and timestamp markers from each
 * line and turns the lines into OutputEvent rows. Rows are added to tableData on the FX thread,
 * and the list is trimmed to the TableViewMaxSize configuration entry read in the constructor.
 * stopClientThread ends the node's connection, and removeFromList drops it from
 * Rcc.connectedNodes.
 */
package configgui.java.model.configuration;

import configgui.java.Rcc;
import configgui.java.util.network.ClientThread;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Callback;

public class BananaInformation {

    public static final int state_disconnected = 0;
    public static final int state_idle = 1;
    public static final int state_busy = 2;
    public static final int state_error = 3;

    private StringProperty  IP;
    private IntegerProperty state;
    private IntegerProperty cpuLoad;
    private ClientThread    clientThread;

    private StringProperty                 output;
    private StringProperty                 lastSender;
    private StringProperty                 lastTimestamp;
    private ObservableList<OutputEvent>    tableData;
    /**
     * The row that a continuation line joins: the last one created, even before the FX thread
     * has added it to tableData.
     */
    private OutputEvent                    lastEvent;
    /**
     * Upper bound on both the rows kept in tableData and the lines taken from one appendText call;
     * 10 unless the configuration gives a positive number.
     */
    private int                            outputMaxNumberOfLinesConst = 10;
    private String                         tsRegEx = "\\[([a-zA-Z])*( )*([a-zA-Z])*( )*(\\d)*( )*(\\d)*:(\\d)*:(\\d)*( )*(\\d)*\\]:(.)*";


    public void setIP(String IP){
        this.IP.set(IP);
    }

    public void setState(int state){
        this.state.set(state);
    }

    public int getState(){
        return this.state.get();
    }

    public void setClientThread(ClientThread t){
        this.clientThread = t;
    }

    public ClientThread getClientThread(){
        return this.clientThread;
    }

    public String getIP(){
        return this.IP.get();
    }

    public StringProperty getOutputProperty() {
        return output;
    }

    public String getOutput() {
        return output.get();
    }

    public ObservableList<OutputEvent> getTableData() {
        synchronized (tableData){
            return tableData;
        }
    }

    public BananaInformation(String IP, int state) {
        this.IP             = new SimpleStringProperty(IP);

        this.output         = new SimpleStringProperty("");
        this.lastSender     = new SimpleStringProperty("");
        this.lastTimestamp  = new SimpleStringProperty("");
        this.state          = new SimpleIntegerProperty(state);
        this.cpuLoad        = new SimpleIntegerProperty(0);

        // get the TableViewMaxSize from the configuration
        String s = Rcc.configuration.getConfigEntry("TableViewMaxSize");
        // Configuration lowercases keys, so this reads the tableviewmaxsize entry. A missing
        // entry, or the text "null", writes the default 10 back to the configuration; a
        // non-numeric value makes parseInt throw, and zero or a negative value keeps 10.
        if (s != null && !s.equals("null")) {
            int maxOut = Integer.parseInt(s);
            if (maxOut > 0) {
                outputMaxNumberOfLinesConst = maxOut;
            }
        } else {
            Rcc.configuration.setConfigEntry("TableViewMaxSize",outputMaxNumberOfLinesConst+"");
        }

        // The extractor makes the list report an update when a row's src or msg changes, so appMsg
        // on a row already in the list refreshes the tables showing it.
        this.tableData = FXCollections.observableArrayList(new Callback<OutputEvent, Observable[]>() {
            @Override
            public Observable[] call(OutputEvent param) {
                return new Observable[] {param.srcProperty(), param.msgProperty()};
            }
        });
    }

    public void appendText(String s) {
        String[] sLines = s.split("\n");

        // Only the last outputMaxNumberOfLinesConst lines are parsed: with the limit 10 and 25
        // lines, i starts at 15; with 4 lines it starts at 0.
        for (int i = Math.max(0, sLines.length - outputMaxNumberOfLinesConst); i < sLines.length; i++) {
            String line = sLines[i];

            // get output string without the sender
            String sender = "NA";
            // A sender marker [N<x>] is cut out of the line and kept as [x]: for "[N<7>]up" posNA
            // is 0 and posNB is 4, so sender becomes "[7]" and the line "up". Searching the end
            // marker from posNA skips any ">]" before the start marker.
            int posNA = line.indexOf("[N<");
            int posNB = line.indexOf(">]",posNA);
            if (posNA < posNB && posNA >=0 && posNB < line.length()) {
                sender = "["+line.substring(posNA + 3, posNB)+"]";
                line = ((posNA == 0) ? "" : line.substring(0,posNA))
                        +(((posNB + 2) == line.length()) ? "" : line.substring(posNB + 2, line.length()));
            } else {
                // Tried only when no bracketed sender marker was found; the same cut, keeping the
                // ⁅ ⁆ brackets in the sender.
                posNA = line.indexOf("⁅N<");
                posNB = line.indexOf(">⁆",posNA);
                if (posNA < posNB && posNA >=0 && posNB < line.length()) {
                    sender = "⁅"+line.substring(posNA + 3, posNB)+"⁆";
                    line = ((posNA == 0) ? "" : line.substring(0,posNA))
                            +(((posNB + 2) == line.length()) ? "" : line.substring(posNB + 2, line.length()));
                }
            }

            // get output string without the timestamp
            int posTA = line.indexOf("[T<");
            // The timestamp between [T< and >] is kept raw, without brackets: "[T<123>]up" gives
            // timestamp "123" and line "up". A line without this marker gets an empty timestamp.
            int posTB = line.indexOf(">]",posTA);
            String timestamp = "";
            if (posTA < posTB && posTA >=0 && posTB < line.length()) {
                timestamp = line.substring(posTA +3,posTB);
                line = ((posTA == 0) ? "" : line.substring(0,posTA))
                        +(((posTB + 2) == line.length()) ? "" : line.substring(posTB + 2, line.length()));
            }

            // A line left empty after the cuts, such as one holding only markers, adds no row and
            // leaves lastSender and lastTimestamp unchanged.
            if ((line != null) && !line.equals("")) {
                // A line with the same sender and timestamp as the previous one joins the row of
                // that line. Sender is never empty, so the first line always takes the else branch.
                // tableData is shown by tables, so it changes on the FX thread only, in the order
                // of the lines.
                if (sender.equals(lastSender.get()) && timestamp.equals(lastTimestamp.get())) {
                    String l = line;
                    // Captured now, because lastEvent may point to a newer row before the FX
                    // thread runs this task.
                    OutputEvent row = lastEvent;
                    synchronized (tableData){
                        Platform.runLater(() -> {
                            row.appMsg(l);
                        });
                    }
                } else {
                    lastSender.set(sender);
                    lastTimestamp.set(timestamp);
                    OutputEvent row = lastEvent = new OutputEvent(sender, timestamp, line);
                    Platform.runLater(() -> {
                        synchronized (tableData) {
                            // Removing from the front before adding keeps at most
                            // outputMaxNumberOfLinesConst rows, dropping the oldest first.
                            while (tableData.size() >= outputMaxNumberOfLinesConst) {
                                tableData.remove(0);
                            }
                            tableData.add(row);
                        }
                    });
                }
            }
        }
    }

    public BananaInformation() {
        // Null IP, disconnected.
        this(null, state_disconnected);
    }

    public void sendMessage(String m){
        if (clientThread == null) return;
        clientThread.sendMessage(m);
    }

    public StringProperty IP(){
        return this.IP;
    }

    public void stopClientThread(){
        if(getClientThread() != null) {
            clientThread.stopClient();
            // With the field cleared, the next disconnect from the list cell removes this node
            // instead of stopping a thread again, and sendMessage does nothing.
            clientThread = null;
        }
    }

    public IntegerProperty state(){
        return this.state;
    }

    public IntegerProperty load(){ return this.cpuLoad; }

    public String getId(){ return this.getIP().split("\\.")[3]; }

    public void updateCpuLoad(int cpuload){
        this.cpuLoad.set(cpuload);
    }

    public void removeFromList(){
        Rcc.connectedNodes.remove(this);
    }

    @Override
    public String toString(){
        return this.getIP();
    }
}
