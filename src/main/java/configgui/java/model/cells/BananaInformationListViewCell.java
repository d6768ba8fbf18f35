/*
 * Renders each BananaInformation in a list as a row loaded from an FXML fragment, with this cell
 * as the fragment's controller so the @FXML fields below are injected from it. The row shows the
 * item's IP, a status circle filled by the item's state code, and its CPU load as a whole
 * percentage. Its disconnect action either stops the item's client thread or removes the item from
 * the connected node list.
 */
package configgui.java.model.cells;

import configgui.java.model.configuration.BananaInformation;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class BananaInformationListViewCell extends ListCell<BananaInformation> {

    @FXML
    Label labelIP;

    @FXML
    Circle circleStatus;

    @FXML
    GridPane gpRoot;

    @FXML
    Button disconnect2;

    @FXML
    Label cpuLoad;

    /**
     * Created and loaded only on the first non-empty update of this cell; later updates reuse the
     * same injected nodes.
     */
    private FXMLLoader fxmlLoader;
    /**
     * The item from the last updateItem call, which disconnect acts on.
     */
    private BananaInformation banana;

    @Override
    protected void updateItem(BananaInformation bananaInformation, boolean empty) {

        super.updateItem(bananaInformation, empty);
        banana = bananaInformation;

        if (empty || bananaInformation == null) {

            setText(null);
            setGraphic(null);

        } else {

            if (fxmlLoader == null) {
                fxmlLoader = new FXMLLoader(getClass().getResource("../../../view/fragments/BananaInformationListCell.fxml"));
                fxmlLoader.setController(this);

                try {
                    fxmlLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            labelIP.setText(bananaInformation.getIP());

            // A state outside the four constants sets no fill, so the circle keeps the colour of
            // whatever item this cell showed before.
            switch (bananaInformation.getState()) {
                case BananaInformation.state_idle:
                    circleStatus.setFill(Color.rgb(152, 251, 152));
                    break;
                case BananaInformation.state_busy:
                    circleStatus.setFill(Color.rgb(255, 232, 142));
                    break;
                case BananaInformation.state_disconnected:
                    circleStatus.setFill(Color.rgb(75, 75, 75));
                    break;
                case BananaInformation.state_error:
                    circleStatus.setFill(Color.rgb(240, 128, 128));
                    break;
            }

            setText(null);
            setGraphic(gpRoot);

            cpuLoad.setText(bananaInformation.load().intValue()+" %");
        }
    }

    @FXML
    private void disconnect(){
        if (banana.getClientThread() == null){
            banana.removeFromList();
        }
        else {
            banana.stopClientThread();
        }
    }
}
