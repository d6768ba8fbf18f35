/*
 * Wraps an exception with a one-row GridPane for display: column 0 holds the moment of
 * construction in red, formatted as [yy/MM/dd - HH:mm:ss], and column 1 holds the exception
 * message.
 */
package configgui.java.model.cells;

import java.text.SimpleDateFormat;
import java.util.Date;

import javafx.geometry.Pos;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public class ExceptionInformationCell {
    private GridPane detailsPane;
    private Exception excep;

    public ExceptionInformationCell(Exception excep){
        this.excep = excep;
        detailsPane = new GridPane();
        detailsPane.setAlignment(Pos.CENTER_LEFT);
        detailsPane.setHgap(8);
        Text timeText = new Text();
        timeText.setFill(Color.RED);
        Date currentTime = new Date();
        currentTime.setTime(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("[yy/MM/dd - HH:mm:ss]");

        timeText.setText(sdf.format(currentTime));

        Text excepText = new Text(excep.getMessage());
        excepText.setText(excep.getMessage());
        detailsPane.add(timeText  , 0,0);
        detailsPane.add(excepText , 1,0);
    }

    /**
     * The same pane on every call, built once in the constructor.
     */
    public GridPane getDetailsPane(){
        return detailsPane;
    }

    public Exception getException(){
        return excep;
    }
}
