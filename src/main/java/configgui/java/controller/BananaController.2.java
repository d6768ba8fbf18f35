package configgui.java.controller;

import static configgui.java.Rcc.configuration;
import static configgui.java.Rcc.connectedNodes;
import static configgui.java.Rcc.out;

import configgui.fi_jn.DistributionCommand;
import configgui.fi_jn.FaultInjectionController;
import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.commands.chains.DiscoverTopologyCommand;
import configgui.java.commands.chains.UpdateLib;
import configgui.java.commands.chains.UpdateProtocol;
import configgui.java.commands.simple.GetOptionCommand;
import configgui.java.commands.simple.HelpCommand;
import configgui.java.commands.simple.RunExternalBashScript;
import configgui.java.commands.simple.ScanCommand;
import configgui.java.commands.simple.SendRemoteCommand;
import configgui.java.commands.simple.SetOptionCommand;
import configgui.java.commands.simple.StartClockSyncCommand;
import configgui.java.commands.simple.UploadCommand;
import configgui.java.model.cells.BananaInformationListViewCell;
import configgui.java.model.configuration.BananaInformation;
import configgui.java.util.tab.DockingTabContent;
import configgui.java.util.terminal.BpiOutputModule;
import configgui.java.util.terminal.GeneralOutputInterface;
import configgui.java.util.terminal.Terminal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * This class implements the controller of the main UI window. Additionally,
 * many functions of the FAIBAN suite are also initiated here.
 * <p>
 *	The methods implemented below are used for interaction with the FXML view.
 *
 */
public class BananaController {

	@FXML
	private Label uiStatusBar;
	
	@FXML
	private ProgressBar progressBar;
	
	@FXML
	private MenuItem fileConfig;
	
	@FXML
	private MenuItem fileExit;
	
	@FXML
	private MenuItem viewOutputGrid;
	
	@FXML
	private Menu runMenu;
	
	@FXML
	private MenuItem runRefresh;
	
	@FXML
	private MenuItem runFind;
	
	@FXML
	private TextField ipfield;
	
	@FXML
	private ListView<BananaInformation> connectedNodeList;
	
	@FXML
	private SplitPane ttSplitPane;
	
	// Main instance
	private Rcc					main;
	
	// Attributes for the terminal
	private Terminal			terminal;
	private TabPane 			ovTabPane;			// reference to the tab pane containing all output tables
	private boolean 			mouseDragOnDivider = false;
	private double              terminalWidthPortion = 0.4;
	
	// Attributes for dynamic run menu
	ArrayList<javafx.scene.control.Menu> 	scriptList;
	
	/** 
	 * This tab is responsible for the display of all maps send by the BPIs. It consists of a grid of DetailsPairs. 
	 **/
	private DockingTabContent       bpiIndividualOutput = null;
	
	/**
	 * Contains the grid that is embedded into bpiIndividualOutput-Tab.
	 */
	private GridPane fxGridBpiOut;
	/**
	 * Contains a Container with all BPiPairs. The amount of elements (BpiOutputModules) regulates an upper bound for the grid.
	 * 
	 */
	private ArrayList<BpiOutputModule> bpiOutModContainer;
	/**
	 * Stores the last row amount of the grid. This field is relevant if the connected client identities change.
	 * This is needed to alter the grid correctly. Excess detailpairs are hidden. 
	 * Following grid entry possibilities are specifically allowed:
	 * rows = 1, columns = -1 : auto
	 * rows >= 2, columns >= 1 : leave as it is
	 */
	private int lastRows = 1;
	/**
	 * Stores the last column amount of the grid. This field is relevant if the connected client identities change.
	 * This is needed to alter the grid correctly. Excess detailpairs are hidden.
	 * Following grid entry possibilities are specifically allowed:
	 * rows = 1, columns = -1 : auto
	 * rows >= 2, columns >= 1 : leave as it is
	 */
	private int lastColumns = 1;
	
	/**
	 * Exception tab to display all exceptions. This tab gets updated immediately when new exceptions are thrown.
	 */
	private DockingTabContent excTab = null;
	
	/**
	 * Controller of the Exception tab
	 */
	private ExceptionTabController exceptionTabController;
	
	/**
	 * Indicates if there are any new exceptions to show to the user.
	 * Resets on tab switch.
	 */
	private int newExceptions = 0;
	
	/**
	 * The companion controller which deals with Faban output as well as graphs.
	 */
	FabanCompanionController fabanCompanionController;
	
	/**
	 * Controller of the fault injection tab
	 */
	FaultInjectionController faultInjectionController;
	private DockingTabContent fiTab = null;
  
	// Attributes for the configuration window
	private Scene 				configWindowScene;
	private ConfigWindowController 		configWindowCtrl;
	
	
	/**
	 * Initialization of User Interface: Attach EventHandler & Terminal
	 */
	@FXML 
	private void initialize(){
		
		scriptList = new ArrayList<javafx.scene.control.Menu>();
		
		uiStatusBar.setMaxWidth(Double.MAX_VALUE);
		
		// Make multiple items on connectedNodeList selectable
		connectedNodeList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		
		connectedNodeList.setCellFactory(lv -> new BananaInformationListViewCell());
		
		fileExit.setOnAction(event -> System.exit(0));
		fileConfig.setOnAction(event -> showConfiguration());
		viewOutputGrid.setOnAction(event -> selectGridSize());
		
		runRefresh.setOnAction(event -> runRefresh());
		runFind.setOnAction(event -> runFind());
		
		ipfield.setOnKeyPressed(new EventHandler<KeyEvent>(){
			@Override
			public void handle(KeyEvent ke){
				if(ke.getCode().equals(KeyCode.ENTER)){
					scanButtonPressed();
				}
			}
		});

		terminal = new Terminal();
		ttSplitPane.getItems().add(terminal);
		
		terminal.setController(this);		
		terminal.setCompleteCmds(getAutocomplitionCommandList());


		// create tabbed pane for all output tables
		ovTabPane = new TabPane();
		ttSplitPane.getItems().add(ovTabPane);
		// The terminal gets the left 40 percent. The listener below keeps the share current so
		// resizes can restore it.
		ttSplitPane.setDividerPositions(new double[]{terminalWidthPortion});
		
		ttSplitPane.getDividers().get(0).positionProperty().addListener((ChangeListener<Number>) (obs, oldVal, newVal) -> {
			terminalWidthPortion = newVal.doubleValue();
		});
		
		
		/** IMPORTANT: This EventHandler refreshes (F5-Press) the bpiOutput elements and needs to be
		 *             attached to the TabPane (TabPane exclusive Event)
		 */
		ovTabPane.setOnKeyPressed(e -> { 
			// F5 refreshes every module in the container, including those not currently placed in
			// the grid.
			if (e.getCode().equals(KeyCode.F5)){		//check for F5-press!
				for (BpiOutputModule bpimod : bpiOutModContainer){
					bpimod.refresh();
				}				
			}
		});
		
		// create tabs to be injected into the tabpane
		// Create new tab for the DetailsPairs. (BpiOutput)
		
		bpiIndividualOutput = new DockingTabContent(ovTabPane, "BPi Ouput");
		bpiOutModContainer = new ArrayList<BpiOutputModule>();
				
		// add tab for exception output
		try{
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("../../view/subscenes/ExceptionTab.fxml"));
			Parent root = (Parent) loader.load();
			exceptionTabController = (ExceptionTabController) loader.getController();
			excTab = new DockingTabContent(ovTabPane, "Exceptions", root);
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// reset the exception tab style and counter on tab switch
		ovTabPane.getSelectionModel().selectedIndexProperty().addListener(
			    new ChangeListener<Number>() {
			        @Override
			        public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
			        	// The counter resets only when the exceptions tab is chosen, while the red
			        	// style and the count label are cleared on every tab switch.
			        	if(ovTabPane.getTabs().get(newValue.intValue()) == excTab.getTab()){
			        		newExceptions = 0;
				        }
			        	Platform.runLater(() -> { 
			        		excTab.getTab().setStyle(null);
			        		excTab.getTab().setLabel("Exceptions");
			        	});
			        }
			    }
			);

		// add tab for faban companion
		try{
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("../../view/subscenes/FabanCompanion.fxml"));
			Parent root = (Parent) loader.load();
			fabanCompanionController = (FabanCompanionController) loader.getController();
			new DockingTabContent(ovTabPane, "Faban Companion", root);
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// add tab for fault injection
		try{
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("../../fi_jn/FI_JN.fxml"));
			Parent root = (Parent) loader.load();
			faultInjectionController = (FaultInjectionController) loader.getController();
			new DockingTabContent(ovTabPane, "Fault Injection", root);
		} catch(Exception e){
			e.printStackTrace();
		}		
		
	}

	
	/**
	 * Called by Main to initialize main controller
	 * 
	 * @param	main
	 * 			Implements the main controller
	 * @param   exceps
	 * 	        All exceptions that occurred in RCC start up.
	 */
	public void initController(Rcc main, ArrayList<Exception> exceps) {
		this.main = main;

		ipfield.setText(configuration.getTargetNetwork());
		
		fabanCompanionController.setMain(main);
		faultInjectionController.setMain(main);
		
		connectedNodeList.setItems(connectedNodes);

		// create grid to display bpi outputs
		String c = configuration.getConfigEntry("columns");
		String r = configuration.getConfigEntry("rows");
		// Missing entries default to 1, which generateBpiOutputGrid treats as auto layout. A
		// non-numeric entry makes parseInt throw here.
		r = (r==null) ? "1" : r;
		c = (c==null) ? "1" : c;
		generateBpiOutputGrid(connectedNodes, Integer.parseInt(r), Integer.parseInt(c));
		
		/**
		 * Update GUI when connectedNodes changed.
		 */
		connectedNodes.addListener(new ListChangeListener<BananaInformation>(){
			public void onChanged(ListChangeListener.Change<? extends BananaInformation> c) {
				while(c.next()){
					// Any add, removal or reorder selects every node, so selection-based commands
					// cover all of them again. The grid is then rebuilt with the last requested
					// size.
					if(c.getAddedSize() > 0 || c.getRemovedSize() > 0 || c.wasPermutated()){
						connectedNodeList.getSelectionModel().selectAll();
						generateBpiOutputGrid(connectedNodes, lastRows, lastColumns);
					}
				}
		   }
		});

		// Refresh all output modules whenever the divider moves
		ttSplitPane.getDividers().get(0).positionProperty().addListener((InvalidationListener) d -> {
				for(BpiOutputModule bpimod : bpiOutModContainer){
					bpimod.refresh();
				}
		});
		
		main.getPrimaryStage().widthProperty().addListener((obs, oldVal, newVal) -> {
			// Reapplies the remembered terminal share after each window resize.
			ttSplitPane.setDividerPositions(new double[]{terminalWidthPortion});
			// Written on every size change as whole pixels in the form "WIDTHxHEIGHT", e.g.
			// "1280x800". The position is stored as "x,y".
			configuration.setConfigEntry("windowsize", (int)main.getPrimaryStage().getWidth() + "x" + (int)main.getPrimaryStage().getHeight());
		});
		
		main.getPrimaryStage().heightProperty().addListener((obs, oldVal, newVal) -> {
			ttSplitPane.setDividerPositions(new double[]{terminalWidthPortion});
			configuration.setConfigEntry("windowsize", (int)main.getPrimaryStage().getWidth() + "x" + (int)main.getPrimaryStage().getHeight());
		});
		
		main.getPrimaryStage().xProperty().addListener((obs, oldVal, newVal) -> {
			configuration.setConfigEntry("position", (int)main.getPrimaryStage().xProperty().get() + "," + (int)main.getPrimaryStage().yProperty().get());
		});
		
		main.getPrimaryStage().yProperty().addListener((obs, oldVal, newVal) -> {
			configuration.setConfigEntry("position", (int)main.getPrimaryStage().xProperty().get() + "," + (int)main.getPrimaryStage().yProperty().get());
		});


		// Lay out and style the split pane so its divider nodes can be looked up
		ttSplitPane.requestLayout();
		ttSplitPane.applyCss();

		for (Node node : ttSplitPane.lookupAll(".split-pane-divider")) {
			// Divider listener
			node.setOnDragDetected(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					mouseDragOnDivider = true;
				}
			});
			
			node.setOnMouseReleased(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					mouseDragOnDivider = false;
				}
			});
		}
		
		// let GeneralOutputInterface print to the terminal
		out = new GeneralOutputInterface(terminal, main.getBananaController());
		new Thread(out).start();
		
		// run code executed on each new command issue
		out.terminalPrintln("Type 'help' to see the options \n\nInitial scan ...", 1);
		
		// do initial scan
		new ScanCommand(connectedNodes).exec();
		
		// Add added exceptions (if existent) from main execution
		for (Exception excep : exceps){
			if (excep != null){
				exceptionTabController.addException(excep);
			}
		}

		// Builds the script menus once at start-up. The Run menu item reloads them later.
		runRefresh();
	}

	public Label getStatusTextField(){
		return uiStatusBar;
	}
	
	public ProgressBar getProgressBar(){
		return progressBar;
	}
	
	public ExceptionTabController getExceptionTabController(){
		return exceptionTabController;
	}
	
	/**
	 * Call if a new exception was added to notify the user.
	 */
	public void reportNewException(){
		// The counter is incremented on the caller's thread. The label shows whatever value it has
		// when the FX task runs.
		newExceptions++;
		Platform.runLater(() -> { 
			// While the exceptions tab is open, the counter still grows but nothing is styled. The
			// next tab switch clears the label.
			if(ovTabPane.getSelectionModel().getSelectedItem() != excTab.getTab()){
				excTab.getTab().setStyle("-fx-background-color: rgb(255,148,148);");
				excTab.getTab().setLabel("Exceptions (" + newExceptions + ")");
			}
		});
	}

	/**
	 * Generate configuration window scene which can be accessed via menu item here.
	 */
	private void initConfigWindow(){
		try {
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(getClass().getResource("../../view/subscenes/ConfigurationWindow.fxml"));
			Parent root = (Parent) loader.load();
			configWindowCtrl = (ConfigWindowController) loader.getController();
			configWindowScene = new Scene(root, 640, 640);

		} catch (Exception e) {
			out.addException(e);
		}
	}
	
	/**
	 * Opens the BPI configuration and defines actions to automatically 
	 * save/cancel/etc the changes made.
	 */
	private void showConfiguration(){
		// The scene is built on first use and reused for every new configuration window. refresh()
		// runs after each show().
		if(configWindowScene == null){
			initConfigWindow();
		}
		Stage cStage = new Stage();
		cStage.setTitle("Configuration");
		cStage.setScene(configWindowScene);
		cStage.show();
		
		configWindowCtrl.refresh();
	}
	
	/**
	 * Select grid size of the bpi outputs grid
	 */
	private void selectGridSize(){
		Stage gridselection = new Stage();
		gridselection.setTitle("Set Grid Size...");
		
		VBox root = new VBox();
		GridPane gr = new GridPane();
		root.setPadding(new Insets(24,12,24,12));
		root.setSpacing(8);
		
		TextField rNumber = new TextField(configuration.getConfigEntry("rows"));
		TextField cNumber = new TextField(configuration.getConfigEntry("columns"));
		
		RadioButton rBtn = new RadioButton("Save additionally to config file");
		RadioButton autoGrid = new RadioButton("Automatically detect best alignment");
		
		rBtn.scaleXProperty().set(.80);
		rBtn.scaleYProperty().set(.80);
		autoGrid.scaleXProperty().set(.80);
		autoGrid.scaleYProperty().set(.80);
		
		autoGrid.setOnAction(event -> {
			boolean clicked = autoGrid.isSelected();
			// Auto detection disables the number fields, and their text is then ignored.
			rNumber.setDisable(clicked);
			cNumber.setDisable(clicked);
		});
		
		ButtonBar btnBar = new ButtonBar();
		
		Button btnCancel = new Button("Cancel");
		btnCancel.setOnAction(event -> gridselection.close());
		
		Button btnConfirm = new Button("Confirm");
		btnConfirm.setOnAction(event -> {
			try{
				// Parse numbers to integer
				int r = -1;
				int c = -1;
				if (!autoGrid.isSelected()){
					r = Integer.parseInt(rNumber.getText());
					c = Integer.parseInt(cNumber.getText());
				}
				
				generateBpiOutputGrid(connectedNodes, r, c);
				
				if(rBtn.isSelected()){
					configuration.setConfigEntry("rows", r+"");
					configuration.setConfigEntry("columns", c+"");
					out.statusSetText("Grid configuration saved!");
				}
				
				gridselection.close();
			} catch(Exception e){
				Alert alert = new Alert(AlertType.ERROR);
				alert.setTitle("Error");
				alert.setHeaderText("Could not parse number from input");
				alert.showAndWait();
			}
		});
		
		btnBar.getButtons().addAll(btnCancel, btnConfirm);
		
		gr.add(new Label("#rows:  "), 0, 0);
		gr.add(rNumber, 1, 0);
		
		gr.add(new Label("#columns:  "), 0, 1);
		gr.add(cNumber, 1, 1);
	
		gr.setVgap(8);
		gr.setHgap(16);
		
		root.getChildren().add(gr);
		root.getChildren().add(rBtn);
		root.getChildren().add(autoGrid);
		root.getChildren().add(btnBar);
		
		Scene scene = new Scene(root, 300, 200);
		gridselection.setScene(scene);
		gridselection.show();
		
	}
	
	/**
	 * Reloads the menu where one is able to execute bash scripts
	 */
	private void runRefresh(){
		final String p = configuration.getConfigEntry("scriptpath");
		// The previous script menus are removed from the Run menu before the list is cleared, so a
		// reload does not duplicate them.
		runMenu.getItems().removeAll(scriptList);
		scriptList.clear();
		final File scriptfolder = new File(p);
		
		// This return comes after the old entries were removed, so without an ipfiles entry the
		// Run menu shows no scripts.
		if(configuration.getConfigEntry("ipfiles") == null){
			System.out.println("Set at least one ipfiles entry in configuration");
			return;
		}
		
		if(scriptfolder.exists()){
			for(final File file : scriptfolder.listFiles()){
				
				// Any name containing ".sh" qualifies. For example, "start_node.sh" becomes the
				// menu "start node".
				if(file.getName().contains(".sh")){
					
					// Set menu item name and remove underscores
					final javafx.scene.control.Menu m = new javafx.scene.control.Menu(file.getName().replace('_', ' ').replace(".sh", ""));
					
					// Each comma-separated ipfiles entry becomes one item that runs this script
					// against that entry.
					final String[] ipfiles = configuration.getConfigEntry("ipfiles").split(",");
					
					for(final String ipfile : ipfiles){
						
						javafx.scene.control.MenuItem item = new javafx.scene.control.MenuItem(ipfile);
						m.getItems().add(item);
						
						item.setOnAction(event -> new RunExternalBashScript(file, ipfile).exec());
					}
					
					scriptList.add(m);
				}
			}
			
			// sort the script menus by name
			scriptList.sort(new Comparator<javafx.scene.control.Menu>(){
				@Override
				public int compare(javafx.scene.control.Menu o1, javafx.scene.control.Menu o2){
					return o1.getText().compareTo(o2.getText());
				}
			});

			// Index 0 places the sorted script menus ahead of the fixed items of the Run menu.
			runMenu.getItems().addAll(0, scriptList);
			
		}
		
	}
	
	/**
	 * Does a blind search in the network for finding nodes when faban isn't present.
	 */
	private void runFind(){
		out.getTerminal().deleteInput();
		out.terminalPrintln("Blind client search started");
		
		/** 
		 * Get all network addresses / netmasks of the local machine 
		 * */
		ArrayList<String> foundNetworks = new ArrayList<String>();
		
		try {
			ProcessBuilder pb = new ProcessBuilder("ifconfig");
			pb.directory(new File("/home/user/"));
			Process p = pb.start();
			
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			
			// parse output for specific network information
			while((line = out.readLine()) != null){
				/**
				 *  ADAPT RECEIVED DATA 
				 */
				if (line.contains("inet ") && line.contains("netmask") && line.contains("broadcast")) {
					// iterate through the lines an accept specific parts.
					for (String l : line.split("  ")){
						if (l.contains("inet")){
							String[] items = l.split(" ");
							
							if (items.length == 2){
								String[] ipItems = items[1].split("\\.");
								if (ipItems.length == 4){
									
									// Adapt values to 3 digits and fill with leading 0 if needed and remove last digit of the IP.
									foundNetworks.add(String.format("%03d.%03d.%03d.%s", Integer.parseInt(ipItems[0]), Integer.parseInt(ipItems[1]), Integer.parseInt(ipItems[2]), "xxx"));
								}
							}
						}
					}	
				}
			}
		} catch(Exception e){
			out.addException(e);
		}
		
		/**
		 * Create Radiobutton selection menu for networks.
		 */
		Dialog<String> networkChoiceDialog = new Dialog<String>();
		networkChoiceDialog.setTitle("Subnet Selection");
		networkChoiceDialog.setHeaderText("Where to search for nodes?");
		
		ButtonType searchButtonType = new ButtonType("Search", ButtonData.OK_DONE);
		
		VBox choiceVbox = new VBox();
		choiceVbox.setSpacing(10);
		choiceVbox.setPadding(new Insets(10,70,10,70));
		
		ToggleGroup tg = new ToggleGroup();
		
		if (foundNetworks.size() > 0){
			networkChoiceDialog.getDialogPane().getButtonTypes().addAll(searchButtonType, ButtonType.CANCEL);
		
			RadioButton buttons[] = new RadioButton[foundNetworks.size()];
			int index = 0;
			for(String ip : foundNetworks){
				buttons[index] = new RadioButton(ip);
				buttons[index++].setToggleGroup(tg);
			}
			choiceVbox.getChildren().addAll(buttons);
			networkChoiceDialog.getDialogPane().setContent(choiceVbox);
		
			// Select first radiobutton
			buttons[0].setSelected(true);
		
			// return network from selected radio button
			networkChoiceDialog.setResultConverter(dialogButton -> {
				if (dialogButton == searchButtonType) {
					return ((RadioButton)tg.getSelectedToggle()).getText();
				}
				// Any button other than Search yields an empty string.
				return "";
			});
			
		} else {
			networkChoiceDialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);
			choiceVbox.getChildren().add(new Label("No networks found"));
			networkChoiceDialog.getDialogPane().setContent(choiceVbox);
			networkChoiceDialog.setResultConverter(dialogButton -> {
				return "";
			});
		}
		
		
		String chosenNetwork = "";
		try {
			chosenNetwork = networkChoiceDialog.showAndWait().get();
		} catch (Exception e) {
			out.addException(e);
		}	
		
		final String net = chosenNetwork;
		final String[] network = chosenNetwork.split("\\.");
		
		// Anything other than four dot-separated parts aborts and returns the prompt. This
		// includes the empty result of Cancel, which splits into a single element.
		if (network.length != 4)
		{
			out.terminalPrintln("No network chosen or no network available. Abort...", 1);
			out.startCommand();
		} else {	
			
			Thread multiping = new Thread(new Runnable(){

				@Override
				public void run() {
					out.terminalPrintln("Start searching clients in subnet " + net, 1);
					
					
					final String subnet = String.format("%s.%s.%s.", network[0], network[1], network[2]);

					int i = 1;

					// Starts with no permits, and each ping thread releases one when it ends.
					// availablePermits() is therefore the number of finished pings, and
					// acquire(254) below waits for all of them.
					Semaphore		pingThreads = new Semaphore(0); 
					// With 300 permits and only 254 addresses, this acquire never has to wait in
					// the loop below.
					Semaphore		maxThreads = new Semaphore(300); // limits the number of concurrently running ping threads
					
					final Vector<String>  foundNodes = new Vector<String>();;
										
					// initialize progress bar
					Platform.runLater(() -> {
						out.activateProgressBar();
						out.updateProgressBar(0, 254);
					});
					
					// ping every host address of the subnet, each in its own thread
					while (i <= 254) {
						try {
							maxThreads.acquire();
							final int j = i;
							(new Thread(new Runnable(){
								@Override
								public void run(){
									try{
										String addr = subnet + j;										
										ProcessBuilder pb = new ProcessBuilder("ping", "-w 3", addr);
										pb.directory(new File("/home/user/"));
										Process p = pb.start();
										
										BufferedReader outbuf = new BufferedReader(new InputStreamReader(p.getInputStream()));
										String line = null;

										StringBuffer s = new StringBuffer();
										while((line = outbuf.readLine()) != null){
											s.append(line + "\n");
										}
										
										// the host answered at least once
										if (!s.toString().contains("100% packet loss")){
											// Up to 254 threads add here concurrently, which the
											// synchronized Vector allows.
											foundNodes.add(addr);
											Platform.runLater(() -> {										
												out.terminalPrintln("Found " + addr, 2);
											});
										}
									}catch(Exception e){
										out.addException(e);
									}
									
									// Process finished - release permit to allow new threads to be spawned
									pingThreads.release();
									maxThreads.release();
									
									Platform.runLater(() -> {										
										out.updateProgressBar(pingThreads.availablePermits(), 254);
									});																
								}
							})).start();
							
						} catch (Exception e) {
							out.addException(e);
						}
						
						i++;
						
					}

					try {
						// block until all permits are released (@pingThreads)
						pingThreads.acquire(254);
					} catch (Exception e) {
						out.addException(e);
					}
					
					Platform.runLater(() -> {										
						if (foundNodes.size() > 0){

							Dialog<Boolean> ipSelectionDialog = new Dialog<Boolean>();
							ipSelectionDialog.setTitle("Save Ip File");
							ipSelectionDialog.setHeaderText("Select adresses which shall be written to the specified destination file");
							ButtonType okButtonType = new ButtonType("Ok", ButtonData.OK_DONE);
							
							VBox ipContainer = new VBox();
							ipContainer.setPadding(new Insets(10,200,30,200));
							ipContainer.setSpacing(10);
							
							VBox dialogContainer = new VBox();
							dialogContainer.setPadding(new Insets(20,20,20,20));
							dialogContainer.setSpacing(5);
							
							ipSelectionDialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
							
							CheckBox ipCheckBox[] = new CheckBox[foundNodes.size()];
							int index = 0;
							for(String ip : foundNodes){
								ipCheckBox[index] = new CheckBox(ip);
								ipCheckBox[index++].setSelected(true);
							}
							
							ipContainer.getChildren().addAll(ipCheckBox);
							
							Label saveLabel = new Label("Save selected IPs to following file:");
							TextField savePath = new TextField(configuration.getConfigEntry("scriptpath") + "/newipfile");
							savePath.setPrefWidth(500);
							
							dialogContainer.getChildren().add(ipContainer);
							dialogContainer.getChildren().add(saveLabel);
							dialogContainer.getChildren().add(savePath);
							
							ipSelectionDialog.getDialogPane().setContent(dialogContainer);
							
							ipSelectionDialog.setResultConverter(dialogButton -> {
								if (dialogButton == okButtonType) {
									String filename = savePath.getText();
									try{
										FileWriter fw = new FileWriter(filename);
										PrintWriter pw = new PrintWriter(fw);
										for(CheckBox ipCb : ipCheckBox){
											if (ipCb.isSelected()){
												pw.println("root@" + ipCb.getText());
											}
										}
										pw.close();
										
										// automatically add new ipfile to ipfiles entry
										String[] filenameSplitted = filename.split("/");
										String ipfilename = filenameSplitted[filenameSplitted.length - 1];
										
										if (configuration.getConfigEntry("ipfiles") == null){
											configuration.setConfigEntry("ipfiles", ipfilename);
										} else if(!configuration.getConfigEntry("ipfiles").contains(ipfilename)){
											configuration.setConfigEntry("ipfiles", configuration.getConfigEntry("ipfiles") + "," + ipfilename);
										}
										
									} catch (Exception e){
										Platform.runLater(() -> {										
											out.terminalPrintln("Error occured while writing to file: " + filename, 1);
										});
										return false;
									}
									
									return true;
								}
								return false;
							});
				
							try {
								if (!ipSelectionDialog.showAndWait().get()){
									Platform.runLater(() -> {										
										out.terminalPrintln("Nothing saved", 1);
									});	
								} else {
									Platform.runLater(() -> {										
										out.terminalPrintln("Successfully saved selected IPs to file", 1);
									});
								}
							} catch (Exception e1) {
								out.addException(e1);
							}
						}
						// Finally startCommand
						Platform.runLater(() -> {										
							out.startCommand();
						});
					});
					
				}
				
			});
			
			multiping.start();
			
		}
	}
	
	
	/**
	 * @return ArrayList containing all saved commands, used to set the
	 *         autocompletion popup.
	 */
	private ArrayList<String> getAutocomplitionCommandList() {

		ArrayList<String> completeCmds = new ArrayList<String>();

		// add commands from command list
		for(String s : Command.COMMANDLIST){
			completeCmds.add(s);
		}

		// Sorts the copy, so Command.COMMANDLIST keeps its own order.
		completeCmds.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.compareTo(o2);
			}
		});
		return completeCmds;
	}

	
	/**
	 * Builds the grid of bpi output modules and sets it as content of the bpi output tab.
	 * Only as many modules as there are connected nodes are placed into the grid.
	 * 
	 * @param bananas nodes offered by the output modules
	 * @param rows number of grid rows (1 together with auto detection)
	 * @param columns number of grid columns (-1 for auto detection)
	 */
	public void generateBpiOutputGrid(ObservableList<BananaInformation> bananas, int rows, int columns){
		// These are stored before the auto branch overwrites the locals, so rebuilds triggered by
		// later node list changes ask for auto layout again instead of keeping the computed size.
		lastRows	= rows;
		lastColumns = columns;
		
		/** Build the most symmetric grid possible (in case of -1)*/
		if (rows == 1 || columns == -1){
			// The count comes from connectedNodes, not from the bananas argument. With no nodes,
			// side is 0, the test fails and the grid gets zero rows and columns, so no constraints
			// and no modules are added.
			int nodeCount = connectedNodes.size();
			int side = (int)Math.sqrt(nodeCount);
			
			// Picks a near-square side from the node count, then adds rows until every node has a
			// cell. For 10 nodes side is 3, (3-1)*(3-1+3) = 10 >= 10 gives 2x2, and rows then grow
			// to 5x2. For 7 nodes the test fails, so 2x2 grows to 4x2. For 1 node the result is
			// 1x1.
			if ((side - 1)*(side - 1 + 3) >= nodeCount){
				rows = columns = Math.max(1, side-1);
			} else {
				columns = rows = side;
			}
			
			while (rows*columns < nodeCount) {rows++;}
		}
		
		fxGridBpiOut = new GridPane();
		
		/**
		 * create grid model here
		 */
		
		for(int n = 0; n < columns; n++){
			ColumnConstraints c = new ColumnConstraints();
			c.setPercentWidth(100.0/columns);
			fxGridBpiOut.getColumnConstraints().add(c);
		}
			
		for(int m = 0; m < rows; m++){
			RowConstraints c = new RowConstraints();
			c.setPercentHeight(100.0/rows);
			fxGridBpiOut.getRowConstraints().add(c);
		}


		/**
		 * Add new elements to fill the grid until rows*columns is reached. (Allows enlargement)
		 */
		int newBpiOutMods = rows*columns - bpiOutModContainer.size();
		
		for(int i = 0; i < newBpiOutMods; i++){
			bpiOutModContainer.add(new BpiOutputModule(bananas, 1));
		}
		
		
		/**
		 * Pre-select all bananas in combobox and remove excess bpioutput panes from gridpane
		 */
		for(int n = 0; n < columns; n++){
			for(int m = 0; m < rows; m++){
				// Cells are filled row by row with index n + m*columns, and module k is set to
				// show node k. With 2 rows, 3 columns and 5 nodes, the cell at column 2, row 1
				// (index 5) stays empty.
				if(n + m*columns < connectedNodes.size()){
					bpiOutModContainer.get(n + m*columns).selectedNode.getSelectionModel().select(n + m*columns);
					fxGridBpiOut.add(bpiOutModContainer.get(n + m*columns).detPair, n, m, 1, 1);
				}
			}
		}

		// Finally set skeletn grid to bpiOuput tab.
		bpiIndividualOutput.refreshContent(fxGridBpiOut);
	}

	
	/**	
	 * Is called by the terminal when the user inputs a command. It invokes
	 * the corresponding method.
	 * 
	 * @param cmd The command given by the user via text-field
	 */
	public void dispatchCommand(String cmd) {
		if(cmd == null){
			return;
		}
		// Command splitting
		String[] array = cmd.split(" ", 2);
		String command = array[0]; 	// command -> identification for switch-case
		String param = null;		// additional parameter, e.g., files, options
		
		if (array.length > 1 && !array[1].isEmpty()) {
			param = array[1];
		}
		
		/**
		 * Call the corresponding method for the given command.
		 */
		switch (command.toLowerCase()) {	// Parameter are separated.
			
		case "set":
			// Branches that run no command call out.startCommand() themselves, so the terminal
			// accepts input again.
			if(param == null){
				out.terminalPrintln("Error: please specify an option name.", 1);
				out.startCommand();
				return;
			}
			// The option name is lower-cased. The value keeps its case and is null when absent.
			String options[] = param.split(" ", 2);
			String value = null;
			if(options.length > 1){
				value = options[1];
			}
			
			new SetOptionCommand(options[0].toLowerCase(), value).exec();
			break;
		case "get":
			new GetOptionCommand(param).exec();
			break;
		case "updatelib":
			// When fewer nodes are selected than connected, the user must confirm. Declining
			// returns the prompt without running anything.
			if (connectedNodes.size() > connectedNodeList.getSelectionModel().getSelectedItems().size()){
				Alert alert = new Alert(AlertType.CONFIRMATION);
				alert.setTitle("Warning");
				alert.setHeaderText("Only a subset of Nodes is selected.");
				alert.setContentText("Continue with upload to the selected subset?");

				Optional<ButtonType> result = alert.showAndWait();
				if (result.get() == ButtonType.OK){
					new UpdateLib(connectedNodeList.getSelectionModel().getSelectedItems()).exec();
				} else {
					out.startCommand();
				}
				
			} else {
					new UpdateLib(connectedNodeList.getSelectionModel().getSelectedItems()).exec();
			}				
			break;
		case "scan": 
			if (param != null) {
				// A parameter replaces the target network before the scan.
				new SetOptionCommand("targetNetwork", param).exec(); 
			}
			Command scan = new ScanCommand(connectedNodes);
			scan.exec();
			
			break;
		case "put":
			new UploadCommand(connectedNodeList.getSelectionModel().getSelectedItems(), param).exec();
			break;
			
		case "update":
			if (array.length == 2 || array.length == 3) {
				
				boolean start = false;
				
				if (array.length == 3 && array[1].equals("-s")){
					start = true;
				}
				
				if (connectedNodes.size() > connectedNodeList.getSelectionModel().getSelectedItems().size()){
					Alert alert = new Alert(AlertType.CONFIRMATION);
					alert.setTitle("Warning");
					alert.setHeaderText("Only a subset of Nodes is selected.");
					alert.setContentText("Continue with upload to the selected subset?");

					Optional<ButtonType> result = alert.showAndWait();
					if (result.get() == ButtonType.OK){
						new UpdateProtocol(connectedNodeList.getSelectionModel().getSelectedItems(), array[array.length - 1], start).exec();
					} else {
						out.startCommand();
					}
					
				} else {
						new UpdateProtocol(connectedNodeList.getSelectionModel().getSelectedItems(), array[array.length - 1], start).exec();
				}
				
			} else {
				out.terminalPrint("False parameter", 1);
				out.startCommand();
				return;
			}
			break;
		// Empty input only brings back the prompt.
		case "":
			Rcc.out.startCommand();
			break;
		case "bpi":
			new SendRemoteCommand(param, connectedNodeList.getSelectionModel().getSelectedItems()).exec();
			break;
		case "help":
			new HelpCommand(param).exec();
			break;
			
		case "discovertopology":
			new DiscoverTopologyCommand(connectedNodeList.getSelectionModel().getSelectedItems(), fabanCompanionController).exec();
			break;

		case "startclocksync":
			// Uses every listed node, not just the selection.
			new StartClockSyncCommand(connectedNodeList.getItems()).exec();
			break;
			
		case "show_distributions":
			new DistributionCommand(param).exec();
			break;

		default:
			out.terminalPrintln("Unknown Command", 1);
			out.terminalPrintln("Type 'help' to get an insight into the options.", 1);
			
			out.startCommand();
		}

	}


	public Stage getPrimaryStage() {
		return main.getPrimaryStage();
	}

	
	/**
	 * Pressing Enter in the IP field also calls this. The field text becomes the target network
	 * before the scan.
	 */
	@FXML
	private void scanButtonPressed(){

		// write IP Field to parameter netList
		configuration.setTargetNetwork(ipfield.getText());
		
		// do scan
		new ScanCommand(connectedNodes).exec();
	}
	
}
