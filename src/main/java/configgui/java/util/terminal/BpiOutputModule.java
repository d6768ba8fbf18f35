/*
 * Builds a panel with a combo box of BananaInformation entries above a header-less table of their
 * OutputEvent lines. Choosing an entry makes the table show that entry's table data list and moves
 * one listener from the old list to the new one, so each later change to the shown list refreshes
 * the table and scrolls to its last row. The cell factories style the message by the event source
 * and give the time cell a tooltip. An index given at construction is selected once the items are
 * set, and updateDefaultValue selects it again.
 */
package configgui.java.util.terminal;

import configgui.java.model.configuration.BananaInformation;
import configgui.java.model.configuration.OutputEvent;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class BpiOutputModule {
    public VBox detPair;
    public ComboBox<BananaInformation> selectedNode;
    public CustomTableView eventTable;
    /**
     * Fixed widths of the source and time columns; the message column takes the rest of the table
     * width.
     */
    int srcwidth  = 80;
    int timewidth = 60;
    /**
     * Index selected by updateDefaultValue; it stays -1 unless the index constructor sets it.
     */
    int defaultValue = -1;
    /**
     * Refreshes the table on changes of the shown node's list; moved along when another node is
     * chosen.
     */
    private ListChangeListener<OutputEvent> tableDataListener;

    public BpiOutputModule() {
        // With no list the combo box is empty until initBananas supplies items.
        this(null);
    }

    public BpiOutputModule(ObservableList<BananaInformation> list) {
        // Banane auswählen
        selectedNode = new ComboBox<>();
        selectedNode.setPrefWidth(10000.0);
        selectedNode.setItems(list);

        // VBox erzeugen
        detPair = new VBox();
        detPair.setStyle("-fx-padding: 0;" +
                "-fx-border-style: solid inside;" +
                "-fx-border-width: 1;" +
                "-fx-border-insets: 0;" +
                "-fx-border-radius: 0;" +
                "-fx-border-color: rgb(211,215,207);");
        detPair.setFillWidth(true);
        detPair.getChildren().add(selectedNode);

        // Ausgabe-Table rein
        eventTable = new CustomTableView();
        eventTable.setPrefHeight(10000.0);

        TableColumn<OutputEvent, String> tcSrc = new TableColumn<>("Source");
        TableColumn<OutputEvent, String> tcTim = new TableColumn<>("Time");
        TableColumn<OutputEvent, String> tcMsg = new TableColumn<>("Message");

        // Cells are reused for other rows, so the empty branch clears text, graphic, tooltip and
        // style left from earlier content.
        tcTim.setCellFactory(param -> new TableCell<OutputEvent, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    Text text = new Text(item);

                    text.getStyleClass().add("time");

                    if (getTableRow() != null && getTableRow().getItem() != null) {
                        // The cell shows the short time value, while the tooltip text comes from
                        // the row item's full time.
                        setTooltip(new Tooltip(generateTimeTooltip(getTableRow().getItem().getTime())));
                    }
                    setGraphic(text);
                } else {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                    setStyle("");
                }
            }
        });

        tcMsg.setCellFactory(param -> new TableCell<OutputEvent, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    Text text = new Text(item);

                    if(getTableRow() != null && getTableRow().getItem() != null)
                        if(getTableRow().getItem().getSrc() != null && getTableRow().getItem().getSrc().length() >= 8) {
                            // Characters 1 to 6 of the source, trimmed and lower-cased, name the
                            // style class: a source "xAbCdEf!" gives "BPIabcdef". CustomTableView
                            // puts the same class on the whole row.
                            String stCl = ("BPI" + getTableRow().getItem().getSrc().substring(1, 7).trim().toLowerCase());
                            text.getStyleClass().removeIf(s -> s.startsWith("BPI")); // INFO: Wird eigentlich nicht gebraucht, weil es hier nie ein Update gibt
                            text.getStyleClass().add(stCl);
                        }

                    // Wrapping follows the column's preferred width less 35 pixels, so long
                    // messages break into several lines.
                    text.setWrappingWidth(param.getPrefWidth() - 35.0);
                    setGraphic(text);

                } else {
                    setText(null);
                    setGraphic(null);
                    setTooltip(null);
                    setStyle("");
                }
            }
        });

        tcSrc.setPrefWidth(srcwidth);
        tcTim.setPrefWidth(timewidth);

        tcSrc.setResizable(false);
        tcMsg.setResizable(false);
        // Message width = table width - (80 + 60 + 2); an 800 pixel table gives a 658 pixel
        // column. Of the three columns only the time column stays resizable.
        tcMsg.prefWidthProperty().bind(eventTable.widthProperty().add(-1*(srcwidth+timewidth+2)));

        tcSrc.setCellValueFactory(new PropertyValueFactory<OutputEvent, String>("src"));
        tcTim.setCellValueFactory(new PropertyValueFactory<OutputEvent, String>("timeshort"));
        tcMsg.setCellValueFactory(new PropertyValueFactory<OutputEvent, String>("msg"));
        // Columns appear in the order source, message, time, unlike the order in which they were
        // created.
        eventTable.getColumns().addAll(tcSrc, tcMsg, tcTim);
        eventTable.setEditable(false);

        detPair.getChildren().add(eventTable);

        // ComboBox
        selectedNode.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<BananaInformation>() {
            @Override
            public void changed(ObservableValue<? extends BananaInformation> observable, BananaInformation oldValue, BananaInformation newValue) {
                // Detaching from the old list keeps it from refreshing the table after another
                // node is chosen.
                if (oldValue != null) {
                    oldValue.getTableData().removeListener(tableDataListener);
                }
                if (newValue != null) {
                    eventTable.setItems(newValue.getTableData());
                    eventTable.getItems().addListener(tableDataListener = new ListChangeListener<OutputEvent>() {

                        @Override
                        public void onChanged(Change<? extends OutputEvent> c) {
                            // Each sub-change that adds, removes, replaces or updates schedules
                            // its own refresh and scroll.
                            while(c.next()) {
                                if (c.wasUpdated() || c.wasAdded() || c.wasRemoved() || c.wasReplaced()) {
                                    // Deferred, so the refresh runs after the change has been
                                    // handled.
                                    Platform.runLater(() -> {
                                        eventTable.refresh();
                                        // Scrolling to the last row keeps the newest output in
                                        // view.
                                        eventTable.scrollTo(c.getList().size()-1);
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Mit default indizierter Auswahl einer Banana
     * @param list
     * @param index indizierte Banana
     */
    public BpiOutputModule(ObservableList<BananaInformation> list, int index) {
        this(list);
        // Stored before selecting, so updateDefaultValue uses this index and not -1.
        defaultValue = index;
        updateDefaultValue();
    }

    public void updateDefaultValue() {
        selectedNode.getSelectionModel().select(defaultValue);
    }

    public void initBananas(ObservableList<BananaInformation> list) {
        // Only replaces the items; the stored index is not selected again until updateDefaultValue
        // runs.
        selectedNode.setItems(list);
    }

    /**
     * Refresh
     */
    public void refresh() {
        eventTable.refresh();
    }

    private String generateTimeTooltip(String full_time) {
        // TODO: Zeit-Tooltip implementieren
        return full_time;
    }
}
