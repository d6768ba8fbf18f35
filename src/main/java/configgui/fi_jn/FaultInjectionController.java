/*
 * Drives a JavaFX table that holds one row of fault-injection settings for each connected node,
 * keyed by the node's IP, and sends those settings to the nodes as remote commands. Text typed
 * into a cell is checked against the regex fields. The change...CellEvent handlers parse
 * distribution text such as U(a,b), N(m,s[,lo,hi]) or Exp(l,hi), and port sets such as {1,3}, into
 * fields of the row entry, while the cells colour values that fail the checks red. setMain hooks
 * the connected-node list so that fillTable rebuilds bananalist and keeps the settings of IPs
 * already present. saveTable and ButtonpressLoad write and read the rows as a JSON array with
 * fixed keys. Buttonpressapply sends each row's settings from a background thread, prefixed with
 * the protocol chosen in cbProtocolList.
 */
package configgui.fi_jn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.commands.simple.SendRemoteCommand;
import configgui.java.model.configuration.BananaInformation;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;

/**
 * Each row is a FaultInjectionTableEntry. A distribution setting lives in two forms on that entry:
 * the text the user typed (the ...DistributionInput property, which the column shows) and the
 * parsed distribution name, range, mean, deviation and lambda, which are the values that get saved
 * and sent.
 */
public class FaultInjectionController {

	JsonObject current;

	/**
	 * Filled in initialize from the comma-separated protocollist config entry; its selection is
	 * copied into fiTargetProtocol.
	 */
	@FXML
	ChoiceBox <String> cbProtocolList;
	@FXML
	Button button_jn, button_save, button_load;
	/**
	 * Shows bananalist and allows multiple selection. Nine of the ten change handlers act on
	 * getSelectedItem alone; the delay-percentage handler acts on every selected row.
	 */
	@FXML
	TableView <FaultInjectionTableEntry> table;
	/**
	 * The columns bind by name through PropertyValueFactory in initialize. The three distribution
	 * columns show the typed input text, not the parsed distribution name.
	 */
	@FXML
	TableColumn <FaultInjectionTableEntry,String> BananaIPColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,Double> BFPercentageColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,String> BFDistributionColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,Double> WFPercentageColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,String> WFPortSet;
	@FXML
	TableColumn <FaultInjectionTableEntry,Double> DuplicationPercentageColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,String> DuplicationDistributionColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,Double> OmissionPercentageColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,Double> CrashPercentageColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,Double> DelayPercentageColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,String> DelayDistributionColumn;
	@FXML
	TableColumn <FaultInjectionTableEntry,Boolean> ByzantineBehaviourColumn;

	/**
	 * Uniform text U(a,b): each bound is digits only and may be empty, with blanks allowed around
	 * the comma, e.g. "U(2, 7)". No fraction is accepted.
	 */
	String regexUniformDist = "U\\((\\d*)(\\p{Blank})*,(\\p{Blank})*(\\d*)\\)";
	/**
	 * Normal text: a mean and a deviation, each digits with an optional fraction, plus an optional
	 * pair of whole-number bounds, e.g. "N(10.6, 2.5)" or "N(10.6, 2.5, 5, 20)".
	 */
	String regexNormalDist = "N\\((\\d+)(\\.\\d+)?(\\p{Blank})*,(\\p{Blank})*(\\d+)(\\.\\d+)?(\\p{Blank})*(,(\\p{Blank})*(\\d+)(\\p{Blank})*,(\\p{Blank})*(\\d+)(\\p{Blank})*)?\\)";
	/**
	 * Exponential text Exp(lambda, upper): lambda may have a fraction and the upper bound is
	 * whole, e.g. "Exp(0.5, 100)".
	 */
	String regexExpDist = "Exp\\((\\d+)(\\.\\d+)?(\\p{Blank})*,(\\p{Blank})*(\\d+)\\)";
	/**
	 * Ascending sets of ports 1 to 4 written without spaces. "{1,3}" and "{4}" match; "{3,1}",
	 * "{1, 3}" and "{5}" do not.
	 */
	String regexPortSet = "(\\{1\\})|(\\{(1,)?2\\})|(\\{(1,)?(2,)?3\\})|(\\{(1,)?(2,)?(3,)?4\\})";
	/**
	 * Checks a percentage as Double.toString prints it: one or two whole digits with up to two
	 * fraction digits, or 100 followed by zeros after the point. "12.5" and "100.0" pass; "150.0"
	 * and "5.125" fail. It is used only to colour cells, so a failing value is still committed and
	 * kept.
	 */
	String regex0_100 = "((^([0-9]{1,2}){1}(\\.[0-9]{1,2})?$)|100|100\\.[0]+)";
	/**
	 * Unsigned number with an optional fraction, such as "7" or "7.25". Numeric cells commit only
	 * text that matches, so "-1", "1e3" or an empty field leave the old value in place.
	 */
	String regexDoubleNumbers = "(([0-9]+)|[0-9]+\\.[0-9]+)";

	/**
	 * Backs the table. It starts with one placeholder row whose IP is the text "No Node
	 * Connected!", and fillTable replaces that row once it receives a non-empty node list.
	 */
	ObservableList <FaultInjectionTableEntry> bananalist = FXCollections.observableArrayList(
			new FaultInjectionTableEntry("No Node Connected!"));

	Rcc main;
	/**
	 * Prefix of every remote command that Buttonpressapply builds. It stays empty when no protocol
	 * list is configured. The apply thread reads it afresh for each command, so changing the
	 * selection during a run affects the commands still to come.
	 */
	String fiTargetProtocol="";

	// event handlers
	public void changeBFPercentageColumnCellEvent(CellEditEvent edditedCell) {
		// Only the row returned by getSelectedItem changes. The new value is a Double because the
		// cell commits only text that matched regexDoubleNumbers.
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		FI_selected.setBFPercentage((double) edditedCell.getNewValue());
	}

	/**
	 * Parses typed distribution text into the selected row. At most one branch can match, since
	 * the three patterns start with U, N and Exp. Text that matches none is still stored as the
	 * shown input, but the parsed distribution, range, mean, deviation and lambda keep their old
	 * values.
	 */
	public void changeBFDistributionColumnCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexUniformDist)) {
			// Dropping the leading letter and both parentheses turns "U(2, 7)" into "2, 7". The
			// split then gives ["2","7"] and the range "2-7".
			input = input.substring(1);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			// -1 keeps an empty upper bound, which the pattern allows: "U(2,)" gives range "2-".
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*", -1);
			FI_selected.setBFDistribution("discrete_equal_distribution");
			FI_selected.setBFRange(inputarray[0] + "-" + inputarray[1]);
		} else if (input.matches(regexNormalDist)) {
			input = input.substring(1);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setBFDistribution("Gaussian_distribution");
			// The mean is kept as a whole number; a mean with a fraction is rounded.
			FI_selected.setBFMean((int) Math.round(Double.parseDouble(inputarray[0])));
			FI_selected.setBFStandardDeviation(Double.parseDouble(inputarray[1]));
			// Bounds come only as a pair, so more than two parts means four. "N(10.6, 2.5, 5, 20)"
			// gives deviation 2.5 and range "5-20"; "N(10.6, 2.5)" gives range "0-1234567".
			FI_selected.setBFRange((inputarray.length > 2 ? inputarray[2] : 0) + "-" + (inputarray.length > 2 ? inputarray[3] : 1234567));
		} else if (input.matches(regexExpDist)) {
			// substring(3) removes the three letters "Exp". The lower end of the range is fixed at
			// 0, so "Exp(0.5, 100)" gives lambda 0.5 and range "0-100".
			input = input.substring(3);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setBFDistribution("Exponential_distribution");
			FI_selected.setBFLambda(Double.parseDouble(inputarray[0]));
			FI_selected.setBFRange("0" + "-" + inputarray[1]);
		}
		// Taken from the raw event value rather than the trimmed copy, so the cell shows exactly
		// what was typed, blanks included.
		FI_selected.setBFDistributionInput(edditedCell.getNewValue().toString());
	}

	/**
	 * Follows the same single-row rule as the other percentage handlers: only the row from
	 * getSelectedItem changes.
	 */
	public void changeWFPercentageColumnCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();

		FI_selected.setWFPercentage((double) edditedCell.getNewValue());
	}

	/**
	 * Turns a port set into a bit mask that is stored next to the typed text. Text that fails
	 * regexPortSet keeps the previous mask, while the text itself is still stored and shown in
	 * red.
	 */
	public void changeWFPortSetCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexPortSet)) {
			input = input.replace("{", "");
			input = input.replace("}", "");
			String[] inputarray = input.split(",");
			int tempResult = 0;
			// each port n sets bit n-1 of the port mask
			for (String port : inputarray) {
				tempResult += Math.pow(2, Double.parseDouble(port) - 1);
			}
			// For "{1,3}" the loop adds 2^0 + 2^2, so the mask is 5; "{1,2,3,4}" gives 15, the
			// largest value the pattern allows. Math.pow returns a double, and the compound +=
			// narrows the sum back to int.
			FI_selected.setWFPortSetInt(tempResult);
		}
		FI_selected.setWFPortSet(edditedCell.getNewValue().toString());
	}

	/**
	 * Sets the duplication percentage on the single selected row.
	 */
	public void changeDuplicationPercentageColumnCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();

		FI_selected.setDuplicationPercentage((double) edditedCell.getNewValue());
	}

	/**
	 * Mirrors the BF distribution parser field for field, calling the duplication setters instead,
	 * so the same text yields the same name, range, rounded mean, deviation and lambda.
	 */
	public void changeDuplicationDistributionColumnCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexUniformDist)) {
			input = input.substring(1);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*", -1);
			FI_selected.setDuplicationDistribution("discrete_equal_distribution");
			FI_selected.setDuplicationRange(inputarray[0] + "-" + inputarray[1]);
		} else if (input.matches(regexNormalDist)) {
			input = input.substring(1);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDuplicationDistribution("Gaussian_distribution");
			FI_selected.setDuplicationMean((int) Math.round(Double.parseDouble(inputarray[0])));
			FI_selected.setDuplicationStandardDeviation(Double.parseDouble(inputarray[1]));
			FI_selected.setDuplicationRange((inputarray.length > 2 ? inputarray[2] : 0) + "-" + (inputarray.length > 2 ? inputarray[3] : 1234567));
		} else if (input.matches(regexExpDist)) {
			input = input.substring(3);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDuplicationDistribution("Exponential_distribution");
			FI_selected.setDuplicationLambda(Double.parseDouble(inputarray[0]));
			FI_selected.setDuplicationRange("0" + "-" + inputarray[1]);
		}
		FI_selected.setDuplicationDistributionInput(edditedCell.getNewValue().toString());
	}

	/**
	 * Sets the omission percentage on the single selected row only.
	 */
	public void changeOmissionPercentageColumnCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();

		FI_selected.setOmissionPercentage((double) edditedCell.getNewValue());
	}

	/**
	 * Sets the crash percentage on the single selected row only.
	 */
	public void changeCrashPercentageColumnCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();

		FI_selected.setCrashPercentage((double) edditedCell.getNewValue());
	}

	public void changeDelayPercentageColumnCellEvent(CellEditEvent edditedCell) {
		double delayPercentage = (double) edditedCell.getNewValue();

		// Unlike the other handlers this loops over getSelectedItems, so a single commit gives
		// every selected row the same value. With three rows selected, entering 30 sets all three
		// to 30.0.
		for (FaultInjectionTableEntry selectedFI : table.getSelectionModel().getSelectedItems()) {
			selectedFI.setDelayPercentage(delayPercentage);
		}
	}

	/**
	 * Delay counterpart of the BF distribution parser. For "Exp(2, 50)" it stores lambda 2.0 and
	 * the delay range "0-50".
	 */
	public void changeDelayDistributionColumnCellEvent(CellEditEvent edditedCell) {
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexUniformDist)) {
			input = input.substring(1);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*", -1);
			FI_selected.setDelayDistribution("discrete_equal_distribution");
			FI_selected.setDelayRange(inputarray[0] + "-" + inputarray[1]);
		} else if (input.matches(regexNormalDist)) {
			input = input.substring(1);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDelayDistribution("Gaussian_distribution");
			FI_selected.setDelayMean((int) Math.round(Double.parseDouble(inputarray[0])));
			FI_selected.setDelayStandardDeviation(Double.parseDouble(inputarray[1]));
			FI_selected.setDelayRange((inputarray.length > 2 ? inputarray[2] : 0) + "-" + (inputarray.length > 2 ? inputarray[3] : 1234567));
		} else if (input.matches(regexExpDist)) {
			input = input.substring(3);
			input = input.replace("(", "");
			input = input.replace(")", "");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDelayDistribution("Exponential_distribution");
			FI_selected.setDelayLambda(Double.parseDouble(inputarray[0]));
			FI_selected.setDelayRange("0" + "-" + inputarray[1]);
		}
		FI_selected.setDelayDistributionInput(edditedCell.getNewValue().toString());
	}

	/** Is called, when GUI is initialized. */
	public void initialize(){
		// Without a protocollist entry the selector stays empty, fiTargetProtocol keeps its empty
		// initial value, and the config entry is written as an empty string.
		if(Rcc.configuration.getConfigEntry("protocollist")!=null)
		{
			for(String protocol : Rcc.configuration.getConfigEntry("protocollist").split(","))
			{
				cbProtocolList.getItems().add(protocol);
			}
			// The first protocol is selected before the listener below is attached, so it has to
			// be copied into fiTargetProtocol by hand here.
			cbProtocolList.getSelectionModel().select(0);
			fiTargetProtocol=cbProtocolList.getSelectionModel().getSelectedItem();
		}
		else
			Rcc.configuration.setConfigEntry("protocollist", "");

		// Looks up the newly selected index in the item list and stores that protocol as the
		// target for later commands.
		cbProtocolList.getSelectionModel().selectedIndexProperty().addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) ->{
				fiTargetProtocol=cbProtocolList.getItems().get(newValue.intValue());
		});

		// table configuration
		this.BananaIPColumn.setCellValueFactory(new PropertyValueFactory<>("BananaIP"));
		// PropertyValueFactory resolves each name to a property method or getter on the entry, so
		// renaming one on the entry side leaves that column empty.
		this.BFPercentageColumn.setCellValueFactory(new PropertyValueFactory<>("BFPercentage"));
		this.BFDistributionColumn.setCellValueFactory(new PropertyValueFactory<>("BFDistributionInput"));
		this.WFPercentageColumn.setCellValueFactory(new PropertyValueFactory<>("WFPercentage"));
		this.WFPortSet.setCellValueFactory(new PropertyValueFactory<>("WFPortSet"));
		this.DuplicationPercentageColumn.setCellValueFactory(new PropertyValueFactory<>("DuplicationPercentage"));
		this.DuplicationDistributionColumn.setCellValueFactory(new PropertyValueFactory<>("DuplicationDistributionInput"));
		this.OmissionPercentageColumn.setCellValueFactory(new PropertyValueFactory<>("OmissionPercentage"));
		this.CrashPercentageColumn.setCellValueFactory(new PropertyValueFactory<>("CrashPercentage"));
		this.DelayPercentageColumn.setCellValueFactory(new PropertyValueFactory<>("DelayPercentage"));
		this.DelayDistributionColumn.setCellValueFactory(new PropertyValueFactory<>("DelayDistributionInput"));
		this.ByzantineBehaviourColumn.setCellValueFactory(new PropertyValueFactory<>("ByzantineBehaviour"));

		// The table displays bananalist itself, so fillTable, the reset handler and the load
		// handler change the visible rows by editing this list.
		table.setItems(bananalist);
		// Multiple selection lets the reset button and the delay-percentage edit act on several
		// rows at once.
		table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		table.setEditable(true);

		// All ten editable columns below share one cell design. While editing, a TextField is
		// shown as the cell graphic. TAB commits and starts editing the next column of the same
		// row; ENTER commits and stays. The TAB chain runs BF %, BF distribution, WF %, WF ports,
		// duplication %, duplication distribution, omission %, crash %, delay %, delay
		// distribution, then wraps back to BF %.
		BFPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, Double> call(
					TableColumn<FaultInjectionTableEntry, Double> param) {

				// One TextField per created cell, reused for every edit of that cell. startEdit
				// replaces its key handler each time, so handlers do not accumulate.
				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, Double>(){
					@Override
					protected void updateItem(Double item, boolean empty){
						super.updateItem(item, empty);
						// Values outside regex0_100, such as 150.0, are still shown, only in red.
						if(item!=null&&!empty){

							setText(item.toString());
							setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);

						}else{
							// Cells are reused for other rows as the table scrolls, so an empty
							// cell must clear the text left by a previous row.
							setText(null);
							setStyle("");
						}
					}

					// Swaps the label for the field, loads the current value into it and gives it
					// focus, so typing starts straight away.
					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{
							if(e.getCode().equals(KeyCode.TAB)){

								// Text that is not numeric is not committed, so the row keeps its
								// old value; the move to the next column happens anyway.
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								// Starts editing the BF distribution cell at the same row index,
								// which is how TAB walks across a row.
								getTableView().edit(getIndex(), BFDistributionColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						// String.valueOf turns a null value into the text "null", which
						// regexDoubleNumbers then rejects on commit.
						tf.setText(String.valueOf(getItem()));
						tf.requestFocus();
					}

					// Restores the label from the committed value, so a discarded draft does not
					// stay visible.
					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Distribution cells commit any text, even text no pattern accepts. Validity is judged by
		// the change handler and shown only through the text colour.
		BFDistributionColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, String> call(
					TableColumn<FaultInjectionTableEntry, String> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, String>(){

					@Override
					protected void updateItem(String item, boolean empty){
						super.updateItem(item, empty);

						if(item!=null&&!empty){
							setText(item);
							// Black only when the text fits one of the three distribution
							// patterns. "U(2.5,3)" is red because the uniform pattern allows no
							// fractions.
							setTextFill( (item.matches(regexExpDist)||item.matches(regexNormalDist)||item.matches(regexUniformDist)) ? Color.BLACK : Color.RED);
						}
						else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{

							if(e.getCode().equals(KeyCode.TAB)){
								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								// TAB continues with the WF percentage of the same row.
								getTableView().edit(getIndex(), WFPercentageColumn);

							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(getItem());
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Same numeric cell as the BF percentage column; TAB leads on to the port-set column.
		WFPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, Double> call(
					TableColumn<FaultInjectionTableEntry, Double> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, Double>(){
					@Override
					protected void updateItem(Double item, boolean empty){
						super.updateItem(item, empty);
						if(item!=null&&!empty){

							setText(item.toString());
							setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);

						}else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{
							if(e.getCode().equals(KeyCode.TAB)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								getTableView().edit(getIndex(), WFPortSet);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(String.valueOf(getItem()));
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Port-set cells commit any text. The port-set handler updates the mask only when the text
		// fits regexPortSet.
		WFPortSet.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, String> call(
					TableColumn<FaultInjectionTableEntry, String> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, String>(){

					@Override
					protected void updateItem(String item, boolean empty){
						super.updateItem(item, empty);
						if(item!=null&&!empty){
							setText(item);
							// Red for sets such as "{1, 2}" with a space, or "{5}", which is
							// outside ports 1 to 4.
							setTextFill(item.matches(regexPortSet) ? Color.BLACK : Color.RED);
						}
						else {
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{
							if(e.getCode().equals(KeyCode.TAB)){

								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								getTableView().edit(getIndex(), DuplicationPercentageColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(getItem());
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Numeric cell for the duplication percentage; TAB moves on to the duplication
		// distribution.
		DuplicationPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, Double> call(
					TableColumn<FaultInjectionTableEntry, Double> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, Double>(){
					@Override
					protected void updateItem(Double item, boolean empty){
						super.updateItem(item, empty);
						if(item!=null&&!empty){

							setText(item.toString());
							setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);

						}else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{

							if(e.getCode().equals(KeyCode.TAB)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								getTableView().edit(getIndex(), DuplicationDistributionColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(String.valueOf(getItem()));
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Distribution cell for duplication, coloured by the same three patterns; TAB moves on to
		// the omission percentage.
		DuplicationDistributionColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, String> call(
					TableColumn<FaultInjectionTableEntry, String> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, String>(){

					@Override
					protected void updateItem(String item, boolean empty){
						super.updateItem(item, empty);

						if(item!=null&&!empty){

							setText(item);
							setTextFill( (item.matches(regexExpDist)||item.matches(regexNormalDist)||item.matches(regexUniformDist)) ? Color.BLACK : Color.RED);
						}else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{

							if(e.getCode().equals(KeyCode.TAB)){
								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								getTableView().edit(getIndex(), OmissionPercentageColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(getItem());
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Numeric cell for the omission percentage; TAB moves on to the crash percentage.
		OmissionPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, Double> call(
					TableColumn<FaultInjectionTableEntry, Double> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, Double>(){
					@Override
					protected void updateItem(Double item, boolean empty){
						super.updateItem(item, empty);
						if(item!=null&&!empty){

							setText(item.toString());
							setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);

						}else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{

							if(e.getCode().equals(KeyCode.TAB)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								getTableView().edit(getIndex(), CrashPercentageColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(String.valueOf(getItem()));
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Numeric cell for the crash percentage; TAB moves on to the delay percentage.
		CrashPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, Double> call(
					TableColumn<FaultInjectionTableEntry, Double> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, Double>(){
					@Override
					protected void updateItem(Double item, boolean empty){
						super.updateItem(item, empty);
						if(item!=null&&!empty){

							setText(item.toString());
							setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);

						}else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{

							if(e.getCode().equals(KeyCode.TAB)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								getTableView().edit(getIndex(), DelayPercentageColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(String.valueOf(getItem()));
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Numeric cell for the delay percentage; TAB moves on to the delay distribution.
		DelayPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, Double> call(
					TableColumn<FaultInjectionTableEntry, Double> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, Double>(){
					@Override
					protected void updateItem(Double item, boolean empty){
						super.updateItem(item, empty);
						if(item!=null&&!empty){
							setText(item.toString());
							setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);

						}else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{

							if(e.getCode().equals(KeyCode.TAB)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								getTableView().edit(getIndex(), DelayDistributionColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								if(tf.getText().matches(regexDoubleNumbers))
									commitEdit(Double.valueOf(tf.getText()));
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(String.valueOf(getItem()));
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Distribution cell for delay, the last column in the TAB chain.
		DelayDistributionColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {

			@Override
			public TableCell<FaultInjectionTableEntry, String> call(
					TableColumn<FaultInjectionTableEntry, String> param) {

				final TextField tf = new TextField();

				return new TableCell<FaultInjectionTableEntry, String>(){

					@Override
					protected void updateItem(String item, boolean empty){
						super.updateItem(item, empty);

						if(item!=null&&!empty){

							setText(item);
							setTextFill( (item.matches(regexExpDist)||item.matches(regexNormalDist)||item.matches(regexUniformDist)) ? Color.BLACK : Color.RED);
						}else{
							setText(null);
							setStyle("");
						}
					}

					@Override
					public void startEdit(){
						super.startEdit();
						tf.setOnKeyPressed((KeyEvent e) ->{

							if(e.getCode().equals(KeyCode.TAB)){
								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
								// TAB from the last column wraps back to the BF percentage of the
								// same row, so the chain never leaves the row.
								getTableView().edit(getIndex(), BFPercentageColumn);
							}
							else if(e.getCode().equals(KeyCode.ENTER)){
								commitEdit(tf.getText());
								setContentDisplay(ContentDisplay.TEXT_ONLY);
							}
						});
						setGraphic(tf);
						setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						tf.setText(getItem());
						tf.requestFocus();
					}

					@Override
					public void cancelEdit(){
						super.cancelEdit();
						setText(String.valueOf(getItem()));
						setContentDisplay(ContentDisplay.TEXT_ONLY);
					}
				};
			}
		});

		// Ctrl+S while the table has focus saves through the same dialog as the Save button. A
		// failure is passed to Rcc.out.addException and reported in the terminal rather than
		// rethrown, because the key handler cannot throw checked exceptions.
		table.setOnKeyPressed((KeyEvent e)->{

			if (new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN).match(e)) {
				try {
					saveTable();
				}
				catch(Exception e1) {
					Rcc.out.addException(e1);
					Rcc.out.terminalPrintln("Saving the table failed!");
				}
			}
		});

	}

	/**
	 * Resets each selected row to a fresh entry with the same IP and discards its settings. Reset
	 * rows end up at the bottom of the table, because they are re-added rather than replaced in
	 * place.
	 */
	public void ButtonpressTableReset(ActionEvent event) throws Exception {

		// The selection is copied first, because removing rows from bananalist changes the live
		// selection list that the loop would otherwise read.
		ObservableList <FaultInjectionTableEntry> FI_selected = FXCollections.observableArrayList(table.getSelectionModel().getSelectedItems());
		bananalist.removeAll(FI_selected);

		for (FaultInjectionTableEntry faultInjectionTableEntry : FI_selected) {
			bananalist.add(new FaultInjectionTableEntry(faultInjectionTableEntry.getBananaIP()));
		}

	}

	/**
	 * Takes the same path as Ctrl+S, except that exceptions propagate to the caller instead of
	 * being logged here.
	 */
	public void ButtonpressSave(ActionEvent event) throws Exception {
		saveTable();
	}

	/**
	 * Replaces rows with entries read from a saved JSON array, matching them to existing rows by
	 * IP.
	 */
	public void ButtonpressLoad(ActionEvent event) throws Exception {

		// A null terminal input ends the load before any dialog opens; otherwise any pending input
		// is deleted first.
		if (Rcc.out.getTerminal().getInput() == null) {
			return;
		}

		if (Rcc.out.getTerminal().getInput().length() > 0) {
			Rcc.out.getTerminal().deleteInput();
		}

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Json FaultInjection Table file");
		fileChooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter("json", "*.json"));
		// Opens in the FISavedFiles folder relative to the working directory, the same folder that
		// saveTable offers.
		fileChooser.setInitialDirectory(Paths.get("FISavedFiles").toFile());

		File filename = fileChooser.showOpenDialog(null);

		if (filename != null) {
			Rcc.out.terminalPrintln("Info: Loading local saved table entries from json file" + " \"" + filename.getName() + "\"");
			try (FileReader reader = new FileReader(filename)) {
				JsonParser parser = new JsonParser();
				// The cast throws if the top level of the file is not an array, and a missing key
				// makes get return null. Either way control reaches the catch block, and
				// bananalist is left untouched because it is changed only after the loop.
				JsonArray savedEntries = (JsonArray) parser.parse(reader);
				ObservableList <FaultInjectionTableEntry> ListToAdd = FXCollections.observableArrayList();
				ObservableList <FaultInjectionTableEntry> ListToDelete = FXCollections.observableArrayList();
				boolean listIsConsistent = true;
				// First pass for each saved object: every table row with the same IP is marked for
				// removal, and an IP with no matching row marks the file as inconsistent.
				for (JsonElement jsonElement : savedEntries) {
					boolean isInList = false;
					for(FaultInjectionTableEntry bananalistentry: bananalist) {
						if(bananalistentry.getBananaIP().equals(jsonElement.getAsJsonObject().get("bannanaip").getAsString())) {
							ListToDelete.add(bananalistentry);
							isInList = true;
						}
					}
					if(!isInList) {
						listIsConsistent = false;
					}


					// Numbers that saveTable wrote as JSON strings still load, because Gson's
					// getAsDouble and getAsInt parse string values.
					FaultInjectionTableEntry loaded = new FaultInjectionTableEntry(jsonElement.getAsJsonObject().get("bannanaip").getAsString(),
							jsonElement.getAsJsonObject().get("bfpercentage").getAsDouble(),
							jsonElement.getAsJsonObject().get("bfdistribution").getAsString(),
							jsonElement.getAsJsonObject().get("bfrange").getAsString(),
							jsonElement.getAsJsonObject().get("bfMean").getAsInt(),
							jsonElement.getAsJsonObject().get("bfstandarddeviation").getAsDouble(),
							jsonElement.getAsJsonObject().get("wfpercentage").getAsDouble(),
							jsonElement.getAsJsonObject().get("wfportset").getAsString(),
							jsonElement.getAsJsonObject().get("duplicationpercentage").getAsDouble(),
							jsonElement.getAsJsonObject().get("duplicationdistribution").getAsString(),
							jsonElement.getAsJsonObject().get("duplicationrange").getAsString(),
							jsonElement.getAsJsonObject().get("duplicationMean").getAsInt(),
							jsonElement.getAsJsonObject().get("duplicationstandarddeviation").getAsDouble(),
							jsonElement.getAsJsonObject().get("omissionPercentage").getAsDouble(),
							jsonElement.getAsJsonObject().get("crashpercentage").getAsDouble(),
							jsonElement.getAsJsonObject().get("delaypercentage").getAsDouble(),
							jsonElement.getAsJsonObject().get("delaydistribution").getAsString(),
							jsonElement.getAsJsonObject().get("delayrange").getAsString(),
							jsonElement.getAsJsonObject().get("delayMean").getAsInt(),
							jsonElement.getAsJsonObject().get("delaystandarddeviation").getAsDouble()
							);
					// The lambdas and the port mask, which files saved before them lack.
					JsonObject saved = jsonElement.getAsJsonObject();
					if (saved.has("bflambda")) {
						loaded.setBFLambda(saved.get("bflambda").getAsDouble());
						loaded.setDuplicationLambda(saved.get("duplicationlambda").getAsDouble());
						loaded.setDelayLambda(saved.get("delaylambda").getAsDouble());
						loaded.setWFPortSetInt(saved.get("wfportsetint").getAsInt());
					}
					ListToAdd.add(loaded);
				}
				// Asks before loading when the file names an IP the table lacks, or when the
				// number of matched rows differs from the table size. A table of three nodes and a
				// file with two of them gives two matches against a size of three, so the dialog
				// appears.
				if(!listIsConsistent || ListToDelete.size()!=bananalist.size()){
					Alert alert = new Alert(AlertType.CONFIRMATION);
					alert.setTitle("Warning");
					alert.setHeaderText("The selected file and the current connected nodes do not match! \nThe upload will cause the Table to be in a inconsistent state.");
					alert.setContentText("Do you want to upload anyway?");

					Optional<ButtonType> result = alert.showAndWait();
					// On OK the matched rows are removed and every loaded entry is appended at the
					// end, including entries whose IP had no row in the table.
					if (result.get() == ButtonType.OK){
						bananalist.removeAll(ListToDelete);
						bananalist.addAll(ListToAdd);
						Rcc.out.terminalPrintln("File loaded successfully!", 1);
					} else {
						Rcc.out.terminalPrintln("Loading the file failed! Please choose a correct file!", 1);
					}
				} else{
					// Consistent case: the same swap is done without asking.
					bananalist.removeAll(ListToDelete);
					bananalist.addAll(ListToAdd);
					Rcc.out.terminalPrintln("File loaded successfully!", 1);
				}

			} catch (Exception e1) {
				Rcc.out.addException(e1);
				Rcc.out.terminalPrintln(
						" Please check if the JSON File has the correct format! \n"
								+ " For additional information see the Exceptions Tab.");
			}

		}
		else {
			Rcc.out.terminalPrintln("No File has been choosen!");
		}

		// Reached whether the file loaded, failed or was not chosen, but not after the early
		// return above.
		Rcc.out.startCommand();
	}

	/**
	 * Sends each row's settings to the nodes with a matching IP as up to seven remote commands in
	 * a fixed order: bf, wf, duplication, omission, crash, delay and byzantine behaviour.
	 */
	public void Buttonpressapply(ActionEvent event) throws Exception {

		// Runs on a separate thread so the waits and one-second pauses below do not block the
		// JavaFX thread. The terminal stays locked until every entry has been sent. The thread
		// works on copies of the table and of the connected nodes, which the JavaFX thread may
		// change meanwhile.
		List <FaultInjectionTableEntry> rows = new ArrayList<>(bananalist);
		List <BananaInformation> nodes = new ArrayList<>(Rcc.connectedNodes);
		Thread t = new Thread() {

			@Override
			public void run() {
				// This check runs on the new thread. If it returns here the terminal is never
				// locked and nothing is sent.
				if (Rcc.out.getTerminal().getInput() == null) {
					return;
				}
				if (Rcc.out.getTerminal().getInput().length() > 0) {
					Rcc.out.getTerminal().deleteInput();
				}

				Rcc.out.terminalPrintln("Injecting faults into nodes ...");
				Rcc.out.lockTerminal(); // blocks terminal input while the faults are injected
				Command c;
				for (FaultInjectionTableEntry entry : rows) {
					Rcc.out.terminalPrintln("");
					Rcc.out.terminalPrintln("INJECTING INTO " + entry.getBananaIP(), 1);
					// Builds a target list for each row from the copied nodes, by IP. A row whose
					// IP matches no node, such as the placeholder row, gets an empty list.
					ObservableList <BananaInformation> sendToBananaInformation = FXCollections.observableArrayList();
					for (BananaInformation bananaInformation : nodes) {
						if (bananaInformation.getIP().equals(entry.getBananaIP())) {
							sendToBananaInformation.add(bananaInformation);
						}
					}

					// Called before each step, including a distribution step whose name matches
					// none of the three branches and therefore sends nothing.
					Command.appendNextCommandToCommandchain();
					// The argument order differs by distribution: uniform sends percentage and
					// range; Gaussian sends percentage, range, mean and deviation; exponential
					// sends percentage, lambda and range. With protocol "p", 20.0 %, range "5-20",
					// mean 11 and deviation 2.5, the Gaussian command is "p fi_jn_bf
					// Gaussian_distribution 20.0 5-20 11 2.5".
					if(entry.getBFDistribution().equals("discrete_equal_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_bf discrete_equal_distribution " +
								entry.getBFPercentage() + " " + entry.getBFRange(), sendToBananaInformation).exec();
						c.waitForTermination();
					}else if(entry.getBFDistribution().equals("Gaussian_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_bf Gaussian_distribution " +
								entry.getBFPercentage() + " " + entry.getBFRange() + " " + entry.getBFMean() + " "
								+ entry.getBFStandardDeviation(), sendToBananaInformation).exec();
						c.waitForTermination();
					}else if(entry.getBFDistribution().equals("Exponential_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_bf Exponential_distribution " +
								entry.getBFPercentage() + " " + entry.getBFLambda() + " " + entry.getBFRange(), sendToBananaInformation).exec();
						c.waitForTermination();
					}

					// A one-second pause follows each step. An interrupt is only logged, and the
					// run continues with the next command.
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Rcc.out.addException(e);
					}

					Command.appendNextCommandToCommandchain();
					// The WF step sends the numeric port mask, not the typed set, so "{1,3}" goes
					// out as 5.
					c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_wf " + entry.getWFPercentage() + " " + entry.getWFPortSetInt(), sendToBananaInformation).exec();
					c.waitForTermination();

					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Rcc.out.addException(e);
					}

					Command.appendNextCommandToCommandchain();
					if(entry.getDuplicationDistribution().equals("discrete_equal_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_duplication discrete_equal_distribution " +
								entry.getDuplicationPercentage() + " " + entry.getDuplicationRange(), sendToBananaInformation).exec();
						c.waitForTermination();
					}else if(entry.getDuplicationDistribution().equals("Gaussian_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_duplication Gaussian_distribution " +
								entry.getDuplicationPercentage() + " " + entry.getDuplicationRange() + " " + entry.getDuplicationMean() + " "
								+ entry.getDuplicationStandardDeviation(), sendToBananaInformation).exec();
						c.waitForTermination();
					}else if(entry.getDuplicationDistribution().equals("Exponential_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_duplication Exponential_distribution " +
								entry.getDuplicationPercentage() + " " + entry.getDuplicationLambda() + " " + entry.getDuplicationRange(), sendToBananaInformation).exec();
						c.waitForTermination();
					}


					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Rcc.out.addException(e);
					}

					Command.appendNextCommandToCommandchain();
					// Omission and crash steps send only their percentage, with no distribution.
					c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_omissionPercentage " + entry.getOmissionPercentage(), sendToBananaInformation).exec();
					c.waitForTermination();

					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Rcc.out.addException(e);
					}

					Command.appendNextCommandToCommandchain();
					c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_crashPercentage " + entry.getCrashPercentage(), sendToBananaInformation).exec();
					c.waitForTermination();

					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Rcc.out.addException(e);
					}

					Command.appendNextCommandToCommandchain();

					// Same three-way choice as the bf step, using the delay fields; a name outside
					// the three sends no delay command.
					if(entry.getDelayDistribution().equals("discrete_equal_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_delay discrete_equal_distribution " +
								entry.getDelayPercentage() + " " + entry.getDelayRange(), sendToBananaInformation).exec();
						c.waitForTermination();
					}else if(entry.getDelayDistribution().equals("Gaussian_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_delay Gaussian_distribution " +
								entry.getDelayPercentage() + " " + entry.getDelayRange() + " " + entry.getDelayMean() + " "
								+ entry.getDelayStandardDeviation(), sendToBananaInformation).exec();
						c.waitForTermination();
					}else if(entry.getDelayDistribution().equals("Exponential_distribution")) {
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_delay Exponential_distribution " +
								entry.getDelayPercentage() + " " + entry.getDelayLambda() + " " + entry.getDelayRange(), sendToBananaInformation).exec();
						c.waitForTermination();
					}


					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Rcc.out.addException(e);
					}

					Command.appendNextCommandToCommandchain();
					// isSelected() yields a boolean, so the command ends in the text "true" or
					// "false".
					c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_byzantineBehavior " + entry.getByzantineBehaviour().isSelected(), sendToBananaInformation).exec();
					c.waitForTermination();

					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Rcc.out.addException(e);
					}
					sendToBananaInformation.clear();
				}
				// Released only after the last row. The seven pauses alone keep the terminal
				// locked for at least seven seconds per row.
				Rcc.out.startCommand();
				Rcc.out.unlockTerminal();
			}
		};

		t.start();
	}

	// other methods
	/** Stores the main application and refreshes the table whenever the connected nodes change. */
	public void setMain(Rcc main) {
		this.main = main;

		// add list listener to connectedNodes to fillTable if changes
		Rcc.connectedNodes.addListener(new ListChangeListener <BananaInformation> () {
			public void onChanged(ListChangeListener.Change <? extends BananaInformation> c) {
				while (c.next()) {
					// Only adds, removes and permutations trigger a rebuild, and the whole
					// connected list is passed each time. A change carrying several sub-changes
					// can run fillTable more than once.
					if (c.getAddedSize() > 0 || c.getRemovedSize() > 0 || c.wasPermutated()) {
						fillTable(Rcc.connectedNodes);
					}
				}
			}
		});
	}

	/**
	 * Rebuilds bananalist in node order. A node whose IP already has rows keeps them with their
	 * settings, a new IP gets a default entry, and rows for IPs no longer connected are dropped.
	 */
	void fillTable(ObservableList <BananaInformation> b) {

		ObservableList <FaultInjectionTableEntry> newEntries = FXCollections.observableArrayList();

		for (BananaInformation bananaInformation : b) {
			boolean InTableList = false;
			for(FaultInjectionTableEntry bananalistentry: bananalist) {
				if(bananalistentry.getBananaIP().equals(bananaInformation.getIP())) {
					InTableList=true;
					// Every row with a matching IP is kept, so duplicate rows for one IP survive
					// the rebuild.
					newEntries.add(bananalistentry);
				}
			}
			if(!InTableList) {
				newEntries.add(new FaultInjectionTableEntry(bananaInformation.getIP()));
			}
		}
		// An empty node list leaves the table as it was, so the placeholder row, or the rows of
		// the last connected nodes, stay visible.
		if(b.size()!=0){
			bananalist.clear();
			bananalist.addAll(newEntries);
		}

	}

	/**
	 * Writes each row as one JSON object of string-valued fields to a file chosen in a save
	 * dialog.
	 */
	void saveTable() throws Exception{

		JsonArray JsonEntireArray = new JsonArray();
		for(FaultInjectionTableEntry entry:bananalist) {
			JsonObject jsonObject = new JsonObject();
			// Key names, including the spelling "bannanaip", must match the keys ButtonpressLoad
			// reads, or saved files will no longer load.
			jsonObject.addProperty("bannanaip", entry.getBananaIP());
			// Numbers are stored as strings through toString; the load handler reads them back
			// with getAsDouble and getAsInt.
			jsonObject.addProperty("bfpercentage",Double.toString(entry.getBFPercentage()));
			jsonObject.addProperty("bfdistribution", entry.getBFDistribution());
			jsonObject.addProperty("bfrange", entry.getBFRange());
			jsonObject.addProperty("bfMean", Integer.toString(entry.getBFMean()));
			jsonObject.addProperty("bfstandarddeviation", Double.toString(entry.getBFStandardDeviation()));
			// The load handler uses the presence of "bflambda" to decide whether to read the three
			// lambdas and "wfportsetint", so these keys must be written together.
			jsonObject.addProperty("bflambda", Double.toString(entry.getBFLambda()));
			jsonObject.addProperty("wfpercentage", Double.toString(entry.getWFPercentage()));
			jsonObject.addProperty("wfportset", entry.getWFPortSet());
			jsonObject.addProperty("wfportsetint", Integer.toString(entry.getWFPortSetInt()));
			jsonObject.addProperty("duplicationpercentage", Double.toString(entry.getDuplicationPercentage()));
			jsonObject.addProperty("duplicationdistribution", entry.getDuplicationDistribution());
			jsonObject.addProperty("duplicationrange", entry.getDuplicationRange());
			jsonObject.addProperty("duplicationMean", Integer.toString(entry.getDuplicationMean()));
			jsonObject.addProperty("duplicationstandarddeviation", Double.toString(entry.getDuplicationStandardDeviation()));
			jsonObject.addProperty("duplicationlambda", Double.toString(entry.getDuplicationLambda()));
			jsonObject.addProperty("omissionPercentage", Double.toString(entry.getOmissionPercentage()));
			jsonObject.addProperty("crashpercentage", Double.toString(entry.getCrashPercentage()));
			jsonObject.addProperty("delaypercentage", Double.toString(entry.getDelayPercentage()));
			jsonObject.addProperty("delaydistribution", entry.getDelayDistribution());
			jsonObject.addProperty("delayrange", entry.getDelayRange());
			jsonObject.addProperty("delayMean", Integer.toString(entry.getDelayMean()));
			jsonObject.addProperty("delaystandarddeviation", Double.toString(entry.getDelayStandardDeviation()));
			jsonObject.addProperty("delaylambda", Double.toString(entry.getDelayLambda()));
			JsonEntireArray.add(jsonObject);
		}
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save FaultInjection Table json File");
		fileChooser.setInitialDirectory(Paths.get("FISavedFiles").toFile());
		fileChooser.getExtensionFilters().add(
				new FileChooser.ExtensionFilter("json", "*.json"));
		// The default name is the current time in yyyyMMdd_HH_mm_ss form followed by
		// _fi_jn_table.json, so repeated saves get distinct names down to the second.
		fileChooser.setInitialFileName(new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date())
				+ "_fi_jn_table" + ".json");
		File file = fileChooser.showSaveDialog(null);
		if (file != null) {
			// PrintWriter creates or truncates the chosen file and throws if it cannot be opened;
			// that exception leaves the method before the success message.
			PrintWriter writer = new PrintWriter(file);
			writer.println(JsonEntireArray);
			writer.close();
			Rcc.out.terminalPrintln("Info: " + "\"" + file.getName() + "\""+
					" has been saved successfully");
		} else {
			// A cancelled dialog is reported as a failed save.
			Rcc.out.terminalPrintln("Saving the table failed!");
		}
		// Runs after both outcomes of the dialog; an exception while opening the file skips it.
		Rcc.out.startCommand();
	}

}
