/*
 * Backs the add-configuration dialog: its add action passes the two entered texts to the owning
 * ConfigWindowController and closes the dialog, so setStage and setTabController must be called
 * before the button is used.
 */
package configgui.java.controller;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class CreateConfigController
{
	private Stage stage;
	private ConfigWindowController tabController;

	@FXML
	private TextField key;

	@FXML
	private TextField value;

	@FXML
	private void add()
	{
		tabController.addConfiguration(key.getText(), value.getText());
		stage.close();
	}

	public void setStage(Stage stage)
	{
		this.stage = stage;
	}

	public void setTabController(ConfigWindowController controller)
	{
		tabController = controller;
	}
}
