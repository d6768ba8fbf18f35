/*
 * Shows the configuration map as an editable grid with a key, a value and a delete button per row,
 * and writes the grid back into the shared configuration on save. Each row adds its three nodes in
 * that order, so save and the delete button treat the grid's child list as triples and address row
 * r at index r*3. configNumber holds the next free row: setTableContent sets it and each added row
 * raises it. New keys come in through a separate dialog whose controller calls addConfiguration.
 */
package configgui.java.controller;

import configgui.java.Rcc;
import configgui.java.model.configuration.Configuration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Optional;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class ConfigWindowController
{
	private int configNumber;

	@FXML
	private GridPane configPane;
	@FXML
	private ScrollPane scrollPane;

	@FXML
	private void initialize()
	{
		scrollPane.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, null, null)));
	}

	/**
	 * With the configuration currently saved in RCC, the
	 * configPane's contents are set. Every Config-Item has
	 * an index of i
	 */
	private void setTableContent()
	{
		Configuration config = Rcc.configuration;

		int i = 0;
		for (String key : config.getMap().keySet())
		{
			showConfiguration(key, config.getMap().get(key), i);
			i++;
		}

		configNumber = config.getMap().size();
	}

	@FXML
	private void save()
	{
		ObservableList<Node> children = configPane.getChildren();
		HashMap<String, String> configuration = new HashMap<>();

		// Child i is the label and i+1 the text field of one row, and the button at i+2 is
		// skipped; if two labels share a text, the later value wins.
		for (int i = 0; i < children.size(); i += 3)
		{
			configuration.put(((Label) children.get(i)).getText(), ((TextField) children.get(i + 1)).getText());
		}
		Rcc.configuration.setMap(configuration);
		Rcc.out.statusSetText("Coniguration saved!");
	}

	@FXML
	public void refresh()
	{
		// Removing the range from 0 to size clears the grid before it is rebuilt from the stored
		// configuration, which discards unsaved edits.
		configPane.getChildren().remove(0, configPane.getChildren().size());
		setTableContent();
	}

	@FXML
	private void add()
	{
		Stage addStage = new Stage();
		addStage.setTitle("Add Configuration");
		FXMLLoader loader = new FXMLLoader();
		// The fragment is resolved relative to this class's package, and the dialog's controller
		// is fetched only after load, which creates it.
		loader.setLocation(getClass().getResource("../../view/fragments/CreateConfiguration.fxml"));

		try
		{
			Parent root = loader.load();
			addStage.setScene(new Scene(root));
		} catch (IOException e)
		{
			Rcc.out.addException(e);
		}
		addStage.show();

		CreateConfigController controller = loader.getController();

		controller.setStage(addStage);
		controller.setTabController(this);
	}

	public void addConfiguration(String key, String value)
	{
		// Keys are lower-cased before the duplicate check, so "Port" and "port" collide.
		key = key.toLowerCase();
		boolean valid = checkKey(key);
		if (!valid)
		{
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.setTitle("Replace Configuration");
			alert.setHeaderText("The new configuration already exists");
			alert.setContentText("Do you want to replace the old one?");
			Optional<ButtonType> result = alert.showAndWait();

			if (result.get() == ButtonType.OK)
			{
				ObservableList<Node> nodes = configPane.getChildren();
				for (Node node : nodes)
				{
					// On replace, only the text field next to the matching label is updated;
					// nothing reaches the stored configuration until save runs.
					if (node instanceof Label && ((Label) node).getText().equals(key))
					{
						((TextField) configPane.getChildren().get(configPane.getChildren().indexOf(node) + 1)).setText(value);
					}
				}
				Rcc.out.statusSetText("Configuration " + key + " set to " + value);
			}
		} else
		{
			showConfiguration(key, value, configNumber);
			configNumber++;
			Rcc.out.statusSetText("Configuration saved: '" + key + "' '" + value + "'");
		}

	}

	private boolean checkKey(String key)
	{
		boolean valid = true;
		for (Node label : configPane.getChildren())
		{
			if (label instanceof Label)
			{
				if (key.equals(((Label) label).getText()))
				{
					valid = false;
				}
			}
		}
		return valid;
	}

	/**
	 * Current configuration is set into the configPane
	 * @param key the current key
	 * @param value the value for the pair
	 * @param row the overall index of the current item
	 */
	private void showConfiguration(String key, String value, int row)
	{
		configPane.add(new Label(key), 0, row);
		configPane.add(new TextField(value), 1, row);
		Button destroy = new Button("X");
		destroy.getStyleClass().add("small-cross-button");
		configPane.add(destroy, 2, row);
		destroy.setOnAction(e -> {
			// Removing at row*3 three times takes the label, the field and the button in turn,
			// because each removal shifts the next node down. The captured row only matches while
			// the grid is laid out as built, so the grid is saved and rebuilt at once, which
			// renumbers every row.
			configPane.getChildren().remove(row * 3);
			configPane.getChildren().remove(row * 3);
			configPane.getChildren().remove(row * 3);
			save();
			configPane.getChildren().remove(0, configPane.getChildren().size());
			setTableContent();
		});
	}

}
