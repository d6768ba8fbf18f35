/*
 * A TableView for OutputEvent rows whose row factory sets CSS classes from each row's source, and
 * whose resize hides the column header each time the table is resized.
 */
package configgui.java.util.terminal;

import configgui.java.model.configuration.OutputEvent;

import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

public class CustomTableView extends TableView<OutputEvent> {

    /**
     * TabelleninhaltZeilen werden neu eingefärbt
     */
    public CustomTableView() {
        this.setRowFactory(new Callback<TableView<OutputEvent>, TableRow<OutputEvent>>() {
           @Override
           public TableRow<OutputEvent> call(TableView<OutputEvent> param) {
               return new TableRow<OutputEvent>() {
                   @Override
                   protected void updateItem(OutputEvent row, boolean empty) {
                       super.updateItem(row, empty);
                       // Rows are reused, so classes from the row's earlier item are dropped
                       // first; empty rows and sources shorter than 8 characters end up with none.
                       getStyleClass().removeIf(s -> s.startsWith("BPI"));
                       if(!empty && row != null && row.getSrc() != null && row.getSrc().length() >= 8) {
                           String name = row.getSrc().substring(1, 7).trim().toLowerCase();
                           getStyleClass().add("BPI" + name);

                           // A first source character of U+2045 adds BPIerror on top of the name
                           // class.
                           if (row.getSrc().charAt(0) == '\u2045') { // INFO: Error
                                getStyleClass().add("BPIerror");
                           }
                       }
                   }
               };
           }
       });
    }

    // Blendet die Kopfzeile der Tabelle aus
    @Override
    public void resize(double width, double height) {
        super.resize(width, height);
        // The header's height is forced to zero as well as hidden, so it takes no space above the
        // rows.
        Pane header = (Pane) lookup("TableHeaderRow");
        header.setMinHeight(0);
        header.setPrefHeight(0);
        header.setMaxHeight(0);
        header.setVisible(false);
    }
}
