/*
 * Lists collected exceptions and shows a formatted stack trace for whichever entry is selected.
 * Each exception is wrapped in a cell whose pane serves both as the list item and as the key in
 * map, so the selection listener can get the exception back from the selected pane.
 */
package configgui.java.controller;

import configgui.java.model.cells.ExceptionInformationCell;
import configgui.java.util.terminal.DetailsTextArea;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;

public class ExceptionTabController 
{
	@FXML
	private ListView<GridPane> nodes;
	@FXML
	private GridPane gp;
	private DetailsTextArea details;
	private HashMap<GridPane, ExceptionInformationCell> map;
	
	public void initialize()
	{
		details = new DetailsTextArea();
		gp.add(details, 0, 0);
		
		map = new HashMap<GridPane, ExceptionInformationCell>();
		
		nodes.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<GridPane>()
		{

			@Override
			public void changed(ObservableValue<? extends GridPane> observable, GridPane oldValue,
					GridPane newValue)
			{
				// Format stacktrace
				if (map.get(newValue).getException() != null)
				{
					String stackTrace = map.get(newValue).getException().toString();
					for (StackTraceElement stackElement : map.get(newValue).getException().getStackTrace())
					{
						stackTrace += "\n";
						stackTrace += "\tat ";
						stackTrace += stackElement.getClassName() + "." + stackElement.getMethodName();
						stackTrace += " line: " + stackElement.getLineNumber();
					}
					
					details.setText(stackTrace);
				}
			}	
		});
	}

	/**
	 * Adds the Exception e to the current list of all exceptions.
	 * 
	 * @param e Exception to be added
	 */
	public void addException(Exception e) 
	{
		ExceptionInformationCell cell = new ExceptionInformationCell(e);
		// The map entry is added at once while the list change is queued with runLater, so callers
		// on any thread reach the list only through the JavaFX application thread, and the pane is
		// already in the map when it can be selected.
		map.put(cell.getDetailsPane(), cell);

		Platform.runLater(() -> nodes.getItems().add(cell.getDetailsPane()));
	}
}
