package configgui.fi_jn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.commands.simple.SendRemoteCommand;
import configgui.java.model.configuration.BananaInformation;

import java.awt.Button;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.util.Callback;

public class FaultInjectionController{

	JsonObject current;

	@FXML	ChoiceBox<String> cbProtocolList;
	@FXML Button button_jn;
	@FXML Button button_save;
	@FXML Button button_load;
	@FXML
	TableView<FaultInjectionTableEntry> table;

	@FXML
	TableColumn<FaultInjectionTableEntry,String> BananaIPColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,Double> BFPercentageColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,String> BFDistributionColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,Double> WFPercentageColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,String> WFPortSet;
	@FXML
	TableColumn<FaultInjectionTableEntry,Double> DuplicationPercentageColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,String> DuplicationDistributionColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,Double> OmissionPercentageColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,Double> CrashPercentageColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,Double> DelayPercentageColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,String> DelayDistributionColumn;
	@FXML
	TableColumn<FaultInjectionTableEntry,Boolean> ByzantineBehaviourColumn;



	/**
	 * U(lower, upper) with whole numbers and optional blanks around the comma only.
	 */
	String regexUniformDist = "U\\((\\d*)(\\p{Blank})*"
			+",(\\p{Blank})*(\\d*)\\)";


	/**
	 * N(mean, deviation) or N(mean, deviation, lower, upper); mean and deviation may have
	 * decimals, the bounds are whole numbers.
	 */
	String regexNormalDist = "N\\((\\d+)(\\.\\d+)?(\\p{Blank})*"
			+",(\\p{Blank})*(\\d+)(\\.\\d+)?(\\p{Blank})*"
			+"(,(\\p{Blank})*(\\d+)(\\p{Blank})*"
			+",(\\p{Blank})*(\\d+)(\\p{Blank})*)?\\)";


	/**
	 * Exp(lambda, upper); lambda may have decimals, the upper bound is a whole number.
	 */
	String regexExpDist = "Exp\\((\\d+)(\\.\\d+)?(\\p{Blank})*"
			+",(\\p{Blank})*(\\d+)\\)";

	/**
	 * Port sets of ports 1 to 4, written without spaces and in ascending order with no repeats,
	 * for example "{2,4}" or "{1,2,3}"; "{3,1}" and "{ 1 }" do not match.
	 */
	String regexPortSet = "(\\{1\\})|(\\{(1,)?2\\})|(\\{(1,)?(2,)?3\\})|(\\{(1,)?(2,)?(3,)?4\\})";


	/**
	 * Accepts 0 to 99.99 with at most two decimals, or 100 followed by zeros; e.g. "50.0" and
	 * "100.0" match, "100.5" and "150.0" do not.
	 */
	String regex0_100 = "((^([0-9]{1,2}){1}(\\.[0-9]{1,2})?$)|100|100\\.[0]+)";
	/**
	 * Only non-negative plain decimals; a sign or exponent does not match.
	 */
	String regexDoubleNumbers = "(([0-9]+)|[0-9]+\\.[0-9]+)";



	/**
	 * Starts with one placeholder row; fillTable replaces it once the connected-node list is
	 * non-empty.
	 */
	ObservableList<FaultInjectionTableEntry> bananalist= FXCollections.observableArrayList(
			new FaultInjectionTableEntry("No Node Connected!")
			);

  Rcc main;



	//protocols

	String fiTargetProtocol = "";


	/**
	 * Writes only to the item returned by getSelectedItem, even when several rows are selected.
	 */
	public void changeBFPercentageColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		FI_selected.setBFPercentage((Double)edditedCell.getNewValue());
	}
	public void changeBFDistributionColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexUniformDist)) {
			// Drops the leading "U"; e.g. "U(3, 8)" becomes "3, 8", splits into ["3","8"] and
			// gives range "3-8".
			input = input.substring(1);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			// Splits on a comma with any surrounding blanks, so "3,8" and "3 , 8" give the same
			// two parts.
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setBFDistribution("discrete_equal_distribution");
			FI_selected.setBFRange(inputarray[0]+"-"+inputarray[1]);
		}
		else if (input.matches(regexNormalDist)){
			input = input.substring(1);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setBFDistribution("Gaussian_distribution");
			FI_selected.setBFMean(Integer.parseInt(inputarray[0]));
			FI_selected.setBFStandardDeviation(Double.parseDouble(inputarray[1]));
			// Without explicit bounds the range becomes "0-1234567"; e.g. "N(50, 5, 10, 90)" gives
			// mean 50, deviation 5.0 and range "10-90".
			FI_selected.setBFRange((inputarray.length > 2 ? inputarray[2] : 0)+"-"+(inputarray.length >2 ? inputarray[3] : 1234567));
		}
		else if (input.matches(regexExpDist)){
			// Drops the three letters "Exp"; e.g. "Exp(0.5, 100)" gives lambda 0.5 and range
			// "0-100", so the lower bound is always 0.
			input = input.substring(3);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setBFDistribution("Exponential_distribution");
			FI_selected.setBFLambda(Double.parseDouble(inputarray[0]));
			FI_selected.setBFRange("0-"+inputarray[1]);
		}

		// The entered text is always stored for display; when no pattern matched, the
		// distribution, mean, deviation, lambda and range keep their previous values.
		FI_selected.setBFDistributionInput(edditedCell.getNewValue().toString());
	}
	public void changeWFPercentageColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		FI_selected.setWFPercentage((Double)edditedCell.getNewValue());
	}
	public void changeWFPortSetCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexPortSet)) {
			input = input.replace("{","");
			input = input.replace("}","");
			String[] inputarray = input.split(",");
			int tempResult = 0;
			for (String part : inputarray) {
				// Each listed port n adds 2^(n-1) to a bitmask; e.g. "{1,3}" gives 1 + 4 = 5 and
				// "{1,2,3,4}" gives 15.
				tempResult += Math.pow(2,(Double.parseDouble(part)-1));
			}
			FI_selected.setWFPortSetInt(tempResult);
		}
		// The raw text is stored even when it fails regexPortSet, but the mask is only updated on
		// a match, so an invalid entry keeps the previous mask.
		FI_selected.setWFPortSet(edditedCell.getNewValue().toString());
	}
	public void changeDuplicationPercentageColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		FI_selected.setDuplicationPercentage((Double)edditedCell.getNewValue());
	}
	/**
	 * Parses the same three patterns as changeBFDistributionColumnCellEvent but writes the
	 * Duplication fields.
	 */
	public void changeDuplicationDistributionColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexUniformDist)) {
			input = input.substring(1);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDuplicationDistribution("discrete_equal_distribution");
			FI_selected.setDuplicationRange(inputarray[0]+"-"+inputarray[1]);
		}
		else if (input.matches(regexNormalDist)){
			input = input.substring(1);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDuplicationDistribution("Gaussian_distribution");
			FI_selected.setDuplicationMean(Integer.parseInt(inputarray[0]));
			FI_selected.setDuplicationStandardDeviation(Double.parseDouble(inputarray[1]));
			FI_selected.setDuplicationRange((inputarray.length > 2 ? inputarray[2]: 0)+"-"+(inputarray.length >2 ? inputarray[3] : 1234567));
		}
		else if (input.matches(regexExpDist)){
			input = input.substring(3);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDuplicationDistribution("Exponential_distribution");
			FI_selected.setDuplicationLambda(Double.parseDouble(inputarray[0]));
			FI_selected.setDuplicationRange("0-"+inputarray[1]);
		}

		FI_selected.setDuplicationDistributionInput(edditedCell.getNewValue().toString());
	}
	public void changeOmissionPercentageColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		FI_selected.setOmissionPercentage((Double)edditedCell.getNewValue());
	}
	public void changeCrashPercentageColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		FI_selected.setCrashPercentage((Double)edditedCell.getNewValue());
	}
	/**
	 * Sets the value on every selected row, so one edit fills the delay percentage for a multi-row
	 * selection.
	 */
	public void changeDelayPercentageColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		double temp = (Double)edditedCell.getNewValue();
		for (FaultInjectionTableEntry selectedFI : table.getSelectionModel().getSelectedItems()) {

			selectedFI.setDelayPercentage(temp);
		}

	}
	/**
	 * Parses the same three patterns as changeBFDistributionColumnCellEvent but writes the Delay
	 * fields.
	 */
	public void changeDelayDistributionColumnCellEvent(TableColumn.CellEditEvent edditedCell){
		FaultInjectionTableEntry FI_selected = table.getSelectionModel().getSelectedItem();
		String input = edditedCell.getNewValue().toString();
		if (input.matches(regexUniformDist)) {
			input = input.substring(1);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDelayDistribution("discrete_equal_distribution");
			FI_selected.setDelayRange(inputarray[0]+"-"+inputarray[1]);
		}
		else if (input.matches(regexNormalDist)){
			input = input.substring(1);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDelayDistribution("Gaussian_distribution");
			FI_selected.setDelayMean(Integer.parseInt(inputarray[0]));
			FI_selected.setDelayStandardDeviation(Double.parseDouble(inputarray[1]));
			FI_selected.setDelayRange((inputarray.length >2 ? inputarray[2] : 0)+"-"+(inputarray.length > 2 ? inputarray[3] : 1234567));
		}
		else if (input.matches(regexExpDist)){
			input = input.substring(3);
			input = input.replace("(","");
			input = input.replace(")","");
			input.trim();
			String[] inputarray = input.split("(\\p{Blank})*,(\\p{Blank})*");
			FI_selected.setDelayDistribution("Exponential_distribution");
			FI_selected.setDelayLambda(Double.parseDouble(inputarray[0]));
			FI_selected.setDelayRange("0-"+inputarray[1]);
		}

		FI_selected.setDelayDistributionInput(edditedCell.getNewValue().toString());
	}


	public void initialize(){
    	//Read installed protocols:
    	if(Rcc.configuration.getConfigEntry("protocollist") != null){
    		//Fill the protocol choicebox:
    		for(String protocol : Rcc.configuration.getConfigEntry("protocollist").split(",")) {
    			// "".split(",") yields one empty string, so an empty protocollist adds a single
    			// blank entry.
    			cbProtocolList.getItems().add(protocol);
    		}
    		//Select the first protocol in the list:
    		cbProtocolList.getSelectionModel().select(0);
    		//Select the first protocol
    		fiTargetProtocol = cbProtocolList.getSelectionModel().getSelectedItem();
    	}
		else
			//There is currently no protocol loaded. no protocols have been installed
		 {
			// Stores an empty list so the key exists from now on; fiTargetProtocol stays "" and
			// sent commands then start with a space.
			Rcc.configuration.setConfigEntry("protocollist", "");
		}
    	//Add listener for changing a newly selected protocol.
    	cbProtocolList.getSelectionModel().selectedIndexProperty().addListener((obj,oldIndex,newIndex) -> fiTargetProtocol = cbProtocolList.getItems().get(newIndex.intValue()));
    	//initialize table colums: Every column will be bound to the var of the class FaultInjectionTableEntry.
    	BananaIPColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,String>("BananaIP"));
    	BFPercentageColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,Double>("BFPercentage"));
    	BFDistributionColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,String>("BFDistributionInput"));
    	WFPercentageColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,Double>("WFPercentage"));
    	WFPortSet.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,String>("WFPortSet"));
    	DuplicationPercentageColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,Double>("DuplicationPercentage"));
    	DuplicationDistributionColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,String>("DuplicationDistributionInput"));
    	OmissionPercentageColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,Double>("OmissionPercentage"));
    	CrashPercentageColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,Double>("CrashPercentage"));
    	DelayPercentageColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,Double>("DelayPercentage"));
    	DelayDistributionColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,String>("DelayDistributionInput"));
    	ByzantineBehaviourColumn.setCellValueFactory(new PropertyValueFactory<FaultInjectionTableEntry,Boolean>("ByzantineBehaviour"));

    	table.setItems(bananalist);

    	// Multiple selection is what lets the delay percentage edit and the reset button act on
    	// several rows at once.
    	table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    	table.setEditable(true);


    	// Each cell keeps one TextField that is reused for every edit. Tab and Enter commit only
    	// text matching regexDoubleNumbers, and any other text leaves the old value. A committed
    	// value outside 0 to 100 is kept but drawn in red.
    	BFPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, Double> call(TableColumn<FaultInjectionTableEntry, Double> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {

                        	setText(item.toString());
                        	setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        // setOnKeyPressed replaces the handler from the previous edit, so each
                        // cell has only one active handler.
                        tf.setOnKeyPressed(e ->
                        {

                    		if (e.getCode().equals(KeyCode.TAB)){
                    			if (tf.getText().matches(regexDoubleNumbers)){
                            		commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                    			// Tab moves editing to the next column of the same row. The order
                    			// is BF percentage, BF distribution, WF percentage, WF port set,
                    			// duplication percentage, duplication distribution, omission,
                    			// crash, delay percentage, delay distribution.
                    			getTableView().edit(getIndex(), BFDistributionColumn);
                    			//set the content back to normal
                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
                    			if (tf.getText().matches(regexDoubleNumbers)){
                    				commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        // The text field replaces the label while editing; every commit path and
                        // cancelEdit switch back to TEXT_ONLY.
                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(String.valueOf(getItem()));

                        //place cursor in textfield immediately
                        tf.requestFocus();

                    }


                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();

                        // Restores the label from the stored value, since the typed text was not
                        // committed.
                        setText(String.valueOf(getItem()));

                        //set the content back to normal
                        setContentDisplay(ContentDisplay.TEXT_ONLY);
                    }
                };
            }
        });

    	// Any text is committed; updateItem draws it in red when none of the three distribution
    	// patterns matches.
    	BFDistributionColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, String> call(TableColumn<FaultInjectionTableEntry, String> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item);
                        	setTextFill(
								item.matches(regexExpDist) ||
                        		item.matches(regexNormalDist) ||
                        		item.matches(regexUniformDist) ?
                        		Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {
                    		if (e.getCode().equals(KeyCode.TAB))
                    		{
                    			commitEdit(tf.getText());

                    			setContentDisplay(ContentDisplay.TEXT_ONLY);


                    			getTableView().edit(getIndex(), WFPercentageColumn);


                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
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
                    public void cancelEdit() {
                        super.cancelEdit();
                        setText(String.valueOf(getItem()));
                        setContentDisplay(ContentDisplay.TEXT_ONLY);
                    }
                };
            }
        });

    	WFPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, Double> call(TableColumn<FaultInjectionTableEntry, Double> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item.toString());
                        	setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {

                    		if (e.getCode().equals(KeyCode.TAB)){
                    			if (tf.getText().matches(regexDoubleNumbers)){
                            		commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                    			getTableView().edit(getIndex(), WFPortSet);
                    			//set the content back to normal
                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
                    			if (tf.getText().matches(regexDoubleNumbers)){
                    				commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(String.valueOf(getItem()));

                        //place cursor in textfield immediately
                        tf.requestFocus();

                    }

                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();

                        setText(String.valueOf(getItem()));

                        //set the content back to normal
                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    }
                };
            }
        });

    	// Any text is committed; updateItem draws it in red when it does not match regexPortSet.
    	WFPortSet.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, String> call(TableColumn<FaultInjectionTableEntry, String> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item);
                        	setTextFill(
                        		item.matches(regexPortSet)
                        		? Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {
                    		if (e.getCode().equals(KeyCode.TAB))
                    		{
                    			commitEdit(tf.getText());

                    			setContentDisplay(ContentDisplay.TEXT_ONLY);


                    			getTableView().edit(getIndex(), DuplicationPercentageColumn);


                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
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
                    public void cancelEdit() {
                        super.cancelEdit();

                        setText(String.valueOf(getItem()));

                        //set the content back to normal
                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    }
                };
            }
        });

    	DuplicationPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, Double> call(TableColumn<FaultInjectionTableEntry, Double> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item.toString());
                        	setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {

                    		if (e.getCode().equals(KeyCode.TAB)){
                    			if (tf.getText().matches(regexDoubleNumbers)){
                            		commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                    			getTableView().edit(getIndex(), DuplicationDistributionColumn);
                    			//set the content back to normal
                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
                    			if (tf.getText().matches(regexDoubleNumbers)){
                    				commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(String.valueOf(getItem()));

                        //place cursor in textfield immediately
                        tf.requestFocus();

                    }



                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();

                        setText(String.valueOf(getItem()));

                        //set the content back to normal
                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    }
                };
            }
        });

    	DuplicationDistributionColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, String> call(TableColumn<FaultInjectionTableEntry, String> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item);
                        	setTextFill(
								item.matches(regexExpDist) ||
                        		item.matches(regexNormalDist) ||
                        		item.matches(regexUniformDist) ?
                        		Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {
                    		if (e.getCode().equals(KeyCode.TAB))
                    		{
                    			commitEdit(tf.getText());

                    			setContentDisplay(ContentDisplay.TEXT_ONLY);


                    			getTableView().edit(getIndex(), OmissionPercentageColumn);


                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
                    			commitEdit(tf.getText());

                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(getItem());

                        //place cursor in textfield immediately
                        tf.requestFocus();

                    }



                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();
                        setText(String.valueOf(getItem()));
                        setContentDisplay(ContentDisplay.TEXT_ONLY);
                    }
                };
            }
        });

    	OmissionPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, Double> call(TableColumn<FaultInjectionTableEntry, Double> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item.toString());
                        	setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {

                    		if (e.getCode().equals(KeyCode.TAB)){
                    			if (tf.getText().matches(regexDoubleNumbers)){
                            		commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                    			getTableView().edit(getIndex(), CrashPercentageColumn);
                    			//set the content back to normal
                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
                    			if (tf.getText().matches(regexDoubleNumbers)){
                    				commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(String.valueOf(getItem()));

                        //place cursor in textfield immediately
                        tf.requestFocus();

                    }



                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();

                        setText(String.valueOf(getItem()));

                        //set the content back to normal
                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    }
                };
            }
        });

    	CrashPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, Double> call(TableColumn<FaultInjectionTableEntry, Double> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item.toString());
                        	setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {

                    		if (e.getCode().equals(KeyCode.TAB)){
                    			if (tf.getText().matches(regexDoubleNumbers)){
                            		commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                    			getTableView().edit(getIndex(), DelayPercentageColumn);
                    			//set the content back to normal
                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
                    			if (tf.getText().matches(regexDoubleNumbers)){
                    				commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(String.valueOf(getItem()));


                        tf.requestFocus();

                    }


                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();

                        setText(String.valueOf(getItem()));


                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    }
                };
            }
        });

    	DelayPercentageColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, Double>, TableCell<FaultInjectionTableEntry, Double>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, Double> call(TableColumn<FaultInjectionTableEntry, Double> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, Double>() {
                    @Override
                    protected void updateItem(Double item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item.toString());
                        	setTextFill(item.toString().matches(regex0_100) ? Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {

                    		if (e.getCode().equals(KeyCode.TAB)){
                    			if (tf.getText().matches(regexDoubleNumbers)){
                            		commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                    			getTableView().edit(getIndex(), DelayDistributionColumn);
                    			//set the content back to normal
                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {
                    			if (tf.getText().matches(regexDoubleNumbers)){
                    				commitEdit(Double.valueOf(tf.getText()));
                    			}
                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(String.valueOf(getItem()));


                        tf.requestFocus();

                    }



                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();

                        setText(String.valueOf(getItem()));



                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    }
                };
            }
        });

    	DelayDistributionColumn.setCellFactory(new Callback<TableColumn<FaultInjectionTableEntry, String>, TableCell<FaultInjectionTableEntry, String>>() {
            @Override
            public TableCell<FaultInjectionTableEntry, String> call(TableColumn<FaultInjectionTableEntry, String> param) {
                final TextField tf= new TextField();

                return new TableCell<FaultInjectionTableEntry, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                        	setText(item);
                        	setTextFill(
								item.matches(regexExpDist) ||
                        		item.matches(regexNormalDist) ||
                        		item.matches(regexUniformDist) ?
                        		Color.BLACK : Color.RED);
						}
                        else
                        {
                            setText(null);
                            setStyle("");
                        }
                    }

                    @Override
                    public void startEdit() {
                        super.startEdit();

                        tf.setOnKeyPressed(e ->
                        {


                    		if (e.getCode().equals(KeyCode.TAB))
                    		{

                    			commitEdit(tf.getText());


                    			setContentDisplay(ContentDisplay.TEXT_ONLY);


                    			// The last column in the Tab order wraps back to
                    			// BFPercentageColumn.
                    			getTableView().edit(getIndex(), BFPercentageColumn);

                            }
                            else if (e.getCode().equals(KeyCode.ENTER))
                            {

                    			commitEdit(tf.getText());

                    			setContentDisplay(ContentDisplay.TEXT_ONLY);

                            }
                        });
                        setGraphic(tf);

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        tf.setText(getItem());

                        //place cursor in textfield immediately
                        tf.requestFocus();

                    }



                    @Override
                    public void cancelEdit() {
                        super.cancelEdit();

                        setText(String.valueOf(getItem()));

                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    }
                };
            }
        });

    	table.setOnKeyPressed(e ->
        {
    		// Ctrl+S on the table opens the save dialog; any exception from saveTable is discarded
    		// here.
    		if (new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN).match(e)){
    			try{
    			saveTable();
    			}catch(Exception e1){};
    		}
        });
	}


	public void ButtonpressTableReset(ActionEvent event) throws  Exception{
		// The selection is copied first because removing rows changes the live selection list
		// during the loop.
		ObservableList<FaultInjectionTableEntry> FI_selected = FXCollections.observableArrayList(table.getSelectionModel().getSelectedItems());
		bananalist.removeAll(FI_selected);
		for (FaultInjectionTableEntry faultInjectionTableEntry : FI_selected) {
			// Each reset row is replaced by a default entry with the same IP; the new entries are
			// added at the end of the list.
			bananalist.add(new FaultInjectionTableEntry(faultInjectionTableEntry.getBananaIP()));
		}
	}

	public void ButtonpressSave(ActionEvent event) throws Exception{
		saveTable();
	}
	public void ButtonpressLoad(ActionEvent event) throws Exception{

		if (Rcc.out.getTerminal().getInput() == null) {return;}
		if(Rcc.out.getTerminal().getInput().length()>0){
			Rcc.out.getTerminal().deleteInput();
		}

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Json FaultInjection Table file");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("json", "*.json"));
		// The start directory is resolved against the working directory.
		fileChooser.setInitialDirectory(Paths.get("FISavedFiles").toFile());
		File filename = fileChooser.showOpenDialog(null);


		if(filename != null) {
			Rcc.out.terminalPrintln("Info: Loading local saved table entries from json file \""+filename.getName()+"\"");
			try{
					FileReader reader = new FileReader(filename);
					JsonParser parser = new JsonParser();
					// The top level must be a JSON array; anything else throws here and is
					// reported by the catch below.
					JsonArray jsonObject = (JsonArray) parser.parse(reader);

					//Build the table entries from the json file without changing the current Table
					boolean InTableList;
					ObservableList<FaultInjectionTableEntry> ListToAdd = FXCollections.observableArrayList();
					ObservableList<FaultInjectionTableEntry> ListToDelete = FXCollections.observableArrayList();
					// The file is consistent only if every IP in it is already in the table and
					// the matched rows number as many as the table; e.g. table {A,B} with file {A}
					// fails on the count, and file {A,B,C} fails on C.
					boolean listIsConsistent =true;
					for (JsonElement jsonElement : jsonObject) {
						 InTableList = false;
						for (FaultInjectionTableEntry bananalistentry : bananalist) {
						// The key must be spelled exactly as saveTable writes it; a missing key
						// makes get return null and the lookup throws.
						if((bananalistentry.getBananaIP()).equals(jsonElement.getAsJsonObject().get("bannanaip").getAsString())){
								ListToDelete.add(bananalistentry);
								InTableList = true;
						}
						}
						if (!InTableList) {
							//a id from the file is not present in the table you are loading in
							listIsConsistent = false;
						}

						// saveTable writes numbers as strings, and Gson's getAsDouble and getAsInt
						// parse such string values back.
						ListToAdd.add(new FaultInjectionTableEntry(
								jsonElement.getAsJsonObject().get("bannanaip").getAsString(),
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

								));

					}

					// check if table and filelist are consistent
					 if(listIsConsistent && ListToDelete.size() == bananalist.size()){
							//Replace the old table list with the one loaded from localfile

							bananalist.removeAll(ListToDelete);
							// Loaded rows are appended, so they come after any table rows the file
							// did not cover.
							bananalist.addAll(ListToAdd);
							Rcc.out.terminalPrintln("File loaded successfully!",1);
				} else {
					Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
					alert.setTitle("Warning");
					alert.setHeaderText("The selected file and the current connected nodes do not match! \nThe upload will cause the Table to be in a inconsistent state.");
					alert.setContentText("Do you want to upload anyway?");

					Optional<ButtonType> result = alert.showAndWait();
					// On confirmation, table rows not in the file stay, and file rows whose IP is
					// not in the table are added as well.
					if (result.get() == ButtonType.OK){
					    bananalist.removeAll(ListToDelete);
						bananalist.addAll(ListToAdd);
						Rcc.out.terminalPrintln("File loaded successfully!",1);
					} else {
						Rcc.out.terminalPrintln("Loading the file failed! Please choose a correct file!",1);
						// ... user chose CANCEL or closed the dialog
					}
				}

			}catch(Exception e){
				// Parsing finishes before bananalist is changed, so a malformed file leaves the
				// table as it was.
				Rcc.out.addException(e);
				Rcc.out.terminalPrintln(" Please check if the JSON File has the correct format! \n For additional information see the Exceptions Tab.");
			}

		}else
		{
			Rcc.out.terminalPrintln("No File has been choosen!");
		}
		Rcc.out.startCommand();
	}



	public void Buttonpressapply(ActionEvent event) throws Exception{
		// Runs on its own thread so the chain of waitForTermination calls does not hold the JavaFX
		// application thread.
		Thread t = new Thread(){
			@Override
			public void run(){
			    if (Rcc.out.getTerminal().getInput() == null) {return;}
			    if(Rcc.out.getTerminal().getInput().length()>0){
			    		Rcc.out.getTerminal().deleteInput();
			    }
			    //Give hint for end of configuration process:
			    Rcc.out.terminalPrintln("Injecting faults into nodes ...");
			    //Block terminal
			    Rcc.out.lockTerminal();

				for (FaultInjectionTableEntry fi_temp: bananalist) {

					Rcc.out.terminalPrintln("");
					Rcc.out.terminalPrintln("INJECTING INTO "+fi_temp.getBananaIP() ,1);

					//create List with BananaInfo
					ObservableList<BananaInformation> sendToBananaInformation = FXCollections.observableArrayList();
					// Commands go only to connected nodes whose IP equals the row's IP; if none
					// match, the list is empty.
					for (BananaInformation bananaInformation : Rcc.connectedNodes) {
						if (bananaInformation.getIP().equals(fi_temp.getBananaIP())){
							sendToBananaInformation.add(bananaInformation);
						}
					}
				    // Each fault type is sent as its own command in this fixed order: BF, WF,
				    // Duplication, Omission, Crash, Delay, Byzantine. Each command is preceded by
				    // appendNextCommandToCommandchain and followed by a 50 ms pause. A
				    // distribution name other than the three known ones sends no command for that
				    // type, but the chain step and pause still happen.
				    Command.appendNextCommandToCommandchain();

	    				//BF-------------------------------------------------------------------------------------------------------

	    				if (fi_temp.getBFDistribution().equals("discrete_equal_distribution")) {
	    					//example: [protocol] fi_jn_bf discrete_equal_distribution [percentage] [lower]-[upper]
	    					Command c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_bf discrete_equal_distribution "+fi_temp.getBFPercentage()+" "+fi_temp.getBFRange(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				} else if (fi_temp.getBFDistribution().equals("Gaussian_distribution")){
	    					//example: [protocol] fi_jn_bf Gaussian_distribution [percentage] [lower]-[upper] [mu] [sigma]
	    					Command c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_bf Gaussian_distribution "+fi_temp.getBFPercentage()+" "+fi_temp.getBFRange()+" "+fi_temp.getBFMean()+" "+fi_temp.getBFStandardDeviation(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				}
	    				else if (fi_temp.getBFDistribution().equals("Exponential_distribution")){
	    					//example: [protocol] fi_jn_bf Exponential_distribution [percentage] [lambda] [lower]-[upper]
	    					Command c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_bf Exponential_distribution "+fi_temp.getBFPercentage()+" "+fi_temp.getBFLambda()+" "+fi_temp.getBFRange(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				}
	    				try {//Todo Check why this Statment is necessary
							Thread.currentThread().sleep(50);
						} catch (Exception e) {
							Rcc.out.addException(e);
						}

	    				// The WF command carries the integer mask from changeWFPortSetCellEvent,
	    				// not the entered set text; e.g. "{1,3}" is sent as 5.
	    				Command.appendNextCommandToCommandchain();
	    				//WF-------------------------------------------------------------------------------------------------------

	    				//example: [protocol] fi_jn_wf [percentage] [portset decimal]
	    				Command c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_wf "+fi_temp.getWFPercentage()+" "+fi_temp.getWFPortSetInt(), sendToBananaInformation).exec();
						c.waitForTermination();
						try {
							Thread.currentThread().sleep(50);
						} catch (Exception e) {
							Rcc.out.addException(e);
						}
						Command.appendNextCommandToCommandchain();
						//Duplication-------------------------------------------------------------------------------------------------------
						if (fi_temp.getDuplicationDistribution().equals("discrete_equal_distribution")) {
	    					//example: [protocol] fi_jn_duplication discrete_equal_distribution [percentage] [lower]-[upper]
	    					 c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_duplication discrete_equal_distribution "+fi_temp.getDuplicationPercentage()+" "+fi_temp.getDuplicationRange(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				} else if (fi_temp.getDuplicationDistribution().equals("Gaussian_distribution")){
	    					//example: [protocol] fi_jn_duplication Gaussian_distribution [percentage] [lower]-[upper] [mu] [sigma]
	    					 c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_duplication Gaussian_distribution "+fi_temp.getDuplicationPercentage()+" "+fi_temp.getDuplicationRange()+" "+fi_temp.getDuplicationMean()+" "+fi_temp.getDuplicationStandardDeviation(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				}
						else if (fi_temp.getDuplicationDistribution().equals("Exponential_distribution")){
	    					//example: [protocol] fi_jn_duplication Exponential_distribution [percentage] [lambda] [lower]-[upper]
	    					 c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_duplication Exponential_distribution "+fi_temp.getDuplicationPercentage()+" "+fi_temp.getDuplicationLambda()+" "+fi_temp.getDuplicationRange(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				}
						try {//Todo Check why this Statment is necessary
							Thread.currentThread().sleep(50);
						} catch (Exception e) {
							Rcc.out.addException(e);
						}
						Command.appendNextCommandToCommandchain();
						//OmissionPercentage----------------------------------------------------------------------------------------------------
    					//example: [protocol] fi_jn_omissionPercentage [percentage]
    					c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_omissionPercentage "+fi_temp.getOmissionPercentage(), sendToBananaInformation).exec();
    					c.waitForTermination();
						try {//Todo Check why this Statment is necessary
							Thread.currentThread().sleep(50);
						} catch (Exception e) {
							Rcc.out.addException(e);
						}
						Command.appendNextCommandToCommandchain();
						//CrashPercentage---------------------------------------------------------------------------------------------------------
				    	//example: [protocol] fi_jn_crashPercentage [percentage]
						c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_crashPercentage "+fi_temp.getCrashPercentage(), sendToBananaInformation).exec();
						c.waitForTermination();
						try {//Todo Check why this Statment is necessary
							Thread.currentThread().sleep(50);
						} catch (Exception e) {
							Rcc.out.addException(e);
						}
						Command.appendNextCommandToCommandchain();
						//Delay---------------------------------------------------------------------------------------------------

	    				if (fi_temp.getDelayDistribution().equals("discrete_equal_distribution")) {
	    					//example: [protocol] fi_jn_delay discrete_equal_distribution [percentage] [lower]-[upper]
	    					 c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_delay discrete_equal_distribution "+fi_temp.getDelayPercentage()+" "+fi_temp.getDelayRange(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				} else if (fi_temp.getDelayDistribution().equals("Gaussian_distribution")){
	    					//example: [protocol] fi_jn_delay Gaussian_distribution [percentage] [lower]-[upper] [mu] [sigma]
	    					 c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_delay Gaussian_distribution "+fi_temp.getDelayPercentage()+" "+fi_temp.getDelayRange()+" "+fi_temp.getDelayMean()+" "+fi_temp.getDelayStandardDeviation(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				}
	    				else if (fi_temp.getDelayDistribution().equals("Exponential_distribution")){
	    					//example: [protocol] fi_jn_delay Exponential_distribution [percentage] [lambda] [lower]-[upper]
	    					 c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_delay Exponential_distribution "+fi_temp.getDelayPercentage()+" "+fi_temp.getDelayLambda()+" "+fi_temp.getDelayRange(), sendToBananaInformation).exec();
	    					c.waitForTermination();
	    				}
	    				try {//Todo Check why this Statment is necessary
							Thread.currentThread().sleep(50);
						} catch (Exception e) {
							Rcc.out.addException(e);
						}
						// The Byzantine state is sent as the text "true" or "false", taken from
						// isSelected().
						Command.appendNextCommandToCommandchain();
	    				//ByzantineBehaviour---------------------------------------------------------------------------------------------------

    					//example: [protocol] fi_jn_byzantineBehavior  [Boolean]
    					c = new SendRemoteCommand(fiTargetProtocol+" fi_jn_byzantineBehavior "+fi_temp.getByzantineBehaviour().isSelected(), sendToBananaInformation).exec();
    					c.waitForTermination();
						try {//Todo Check why this Statment is necessary
							Thread.currentThread().sleep(50);
						} catch (Exception e) {
							Rcc.out.addException(e);
						}
						sendToBananaInformation.clear();
			    }//For Loop End

				// Runs once after every row has been sent, and the terminal is only unlocked after
				// that.
				Rcc.out.startCommand();
				Rcc.out.unlockTerminal();
			}

		};
		t.start();
	}


	public void setMain(Rcc main){
    	this.main = main;
    	Rcc.connectedNodes.addListener(new ListChangeListener<BananaInformation>(){
    		@Override
    		public void onChanged(ListChangeListener.Change<? extends BananaInformation> c) {
    			while (c.next()){
    				// Only additions, removals and permutations refill the table; changes reported
    				// as updates do not.
    				if(c.getAddedSize()>0 || c.getRemovedSize() >0 || c.wasPermutated()){
        				fillTable(Rcc.connectedNodes);
    				}
    			}
    		}
    	});
    }

    /**
     * Rebuilds the table in the order of the given node list. Rows whose IP is still present keep
     * their settings, new IPs get default rows, and rows for IPs no longer present are dropped.
     */
    void fillTable(ObservableList<BananaInformation> b){
    	boolean InTableList;
    	ObservableList<FaultInjectionTableEntry> temp = FXCollections.observableArrayList();
    	for ( BananaInformation bananaInformation : b) {
    		InTableList = false;
    		for (FaultInjectionTableEntry bananalistentry : bananalist) {
				if((bananalistentry.getBananaIP()).equals(bananaInformation.getIP())){
					InTableList = true;
					temp.add(bananalistentry);
				}
			}
    		if(!InTableList){
    			temp.add(new FaultInjectionTableEntry(bananaInformation.getIP()));
    		}
		}
    	// An empty node list leaves the table untouched; e.g. the "No Node Connected!" row stays
    	// until the first node appears, and the old rows stay after all nodes are gone.
    	if (b.size() != 0) {
        	bananalist.clear();
        	bananalist.addAll(temp);
		}
    }

	/**
	 * Writes every row as one JSON object into a single array. Only the keys below are written, so
	 * the entered distribution text, the lambdas, the port-set mask and the Byzantine state are
	 * not stored.
	 */
	void saveTable() throws Exception{

		JsonArray JsonEntireArray = new JsonArray();

		for (FaultInjectionTableEntry fitemp : bananalist) {
			JsonObject jsonObject = new JsonObject();
			// These keys must stay identical to the ones read in ButtonpressLoad.
			jsonObject.addProperty("bannanaip", (fitemp.getBananaIP()));
			jsonObject.addProperty("bfpercentage", (Double.toString(fitemp.getBFPercentage())));
			jsonObject.addProperty("bfdistribution", (fitemp.getBFDistribution()));
			jsonObject.addProperty("bfrange", (fitemp.getBFRange()));
			jsonObject.addProperty("bfMean", (Integer.toString(fitemp.getBFMean())));
			jsonObject.addProperty("bfstandarddeviation", (Double.toString(fitemp.getBFStandardDeviation())));
			jsonObject.addProperty("wfpercentage", (Double.toString(fitemp.getWFPercentage())));
			jsonObject.addProperty("wfportset", (fitemp.getWFPortSet()));
			jsonObject.addProperty("duplicationpercentage", (Double.toString(fitemp.getDuplicationPercentage())));
			jsonObject.addProperty("duplicationdistribution", (fitemp.getDuplicationDistribution()));
			jsonObject.addProperty("duplicationrange", (fitemp.getDuplicationRange()));
			jsonObject.addProperty("duplicationMean", (Integer.toString(fitemp.getDuplicationMean())));
			jsonObject.addProperty("duplicationstandarddeviation", (Double.toString(fitemp.getDuplicationStandardDeviation())));
			jsonObject.addProperty("omissionPercentage", (Double.toString(fitemp.getOmissionPercentage())));
			jsonObject.addProperty("crashpercentage", (Double.toString(fitemp.getCrashPercentage())));
			jsonObject.addProperty("delaypercentage", (Double.toString(fitemp.getDelayPercentage())));
			jsonObject.addProperty("delaydistribution", (fitemp.getDelayDistribution()));
			jsonObject.addProperty("delayrange", (fitemp.getDelayRange()));
			jsonObject.addProperty("delayMean", (Integer.toString(fitemp.getDelayMean())));
			jsonObject.addProperty("delaystandarddeviation", (Double.toString(fitemp.getDelayStandardDeviation())));


			JsonEntireArray.add(jsonObject);
		}




		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save FaultInjection Table json File");

		fileChooser.setInitialDirectory(Paths.get("FISavedFiles").toFile());
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("json", "*.json"));


		// The suggested file name is the current time followed by "_fi_jn_table.json".
		fileChooser.setInitialFileName( new SimpleDateFormat("yyyyMMDD_HH_mm_ss")
				.format(new Date())+"_fi_jn_table"+ ".json");
		File file = fileChooser.showSaveDialog(null);

		if ( file != null) {
			// An existing file with this name is overwritten.
			PrintWriter writer = new PrintWriter(file);
			writer.println(JsonEntireArray);
			writer.close();
			Rcc.out.terminalPrintln("Info: \"" +file.getName()+"\""+ " has been saved successfully");
		}else
		{
			// This is also printed when the dialog is closed without choosing a file.
			Rcc.out.terminalPrintln("Saving the table failed!");
		}
		Rcc.out.startCommand();
	}



}
