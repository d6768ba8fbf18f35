/*
 * Main-window controller for a JavaFX tool that manages connected nodes. FXML-injected widgets are
 * wired in initialize, and initController, which must run after it, binds the shared
 * Rcc.connectedNodes list, restores grid and window settings, starts the Rcc.out output thread and
 * runs an initial scan. Text typed in the terminal reaches dispatchCommand, which splits off the
 * command word and starts the matching Command object, mostly on the selected nodes. The
 * right-hand tab pane holds a grid of per-node output modules, rebuilt by generateBpiOutputGrid
 * whenever the node list changes, plus exception, companion and fault-injection tabs. Menu actions
 * open dialogs for grid size and configuration, build a script menu from shell files, and run a
 * parallel ping sweep of a chosen subnet.
 */
package configgui.java.controller;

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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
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
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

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

  private Rcc main;
  private Terminal terminal;

  private TabPane ovTabPane;

  /**
   * Set while a split-pane divider is being dragged and cleared on mouse release, through handlers
   * attached to each divider node in initController.
   */
  private boolean mouseDragOnDivider = false;
  /**
   * Fraction of the split pane given to the terminal. The divider listener keeps it current, and
   * resize listeners reapply it so the terminal keeps its share when the window changes size.
   */
  private double terminalWidthPortion = 0.4;

  /**
   * Script menus currently inserted into runMenu, kept so runRefresh can remove exactly these
   * before rebuilding.
   */
  ArrayList<Menu> scriptList;

  private DockingTabContent bpiIndividualOutput = null;
  private GridPane fxGridBpiOut;
  private ArrayList<BpiOutputModule> bpiOutModContainer;

  /**
   * Grid size as last requested, not as computed, so a request of 1 rows or -1 columns stays
   * automatic when the grid is rebuilt after node list changes.
   */
  private int lastRows = 1;
  private int lastColumns = 1;


  private DockingTabContent excTab = null;
  private ExceptionTabController exceptionTabController;
  /**
   * Exceptions reported since the exceptions tab was last selected; shown in the tab label while
   * another tab is active.
   */
  private int newExceptions = 0;

  FabanCompanionController fabanCompanionController;
  FaultInjectionController faultInjectionController;
  private DockingTabContent fiTab = null;

  @FXML
  private void initialize() {

    // Must exist before runRefresh, because runRefresh first removes these menus from runMenu.
    scriptList = new ArrayList<Menu>();

    uiStatusBar.setMaxWidth(Double.MAX_VALUE);

    // Multiple selection is needed because put, update, bpi and the other node commands act on
    // every selected item.
    connectedNodeList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    connectedNodeList.setCellFactory(lv -> new BananaInformationListViewCell());

    fileExit.setOnAction(event -> {
      System.exit(0);
    });
    fileConfig.setOnAction(event -> {
      showConfiguration();
    });
    viewOutputGrid.setOnAction(event -> {
      selectGridSize();
    });

    runRefresh.setOnAction(event -> {
      runRefresh();
    });
    runFind.setOnAction(event -> {
      runFind();
    });


    // Enter in the address field behaves like the scan button: the field text becomes the target
    // network and a scan starts.
    ipfield.setOnKeyPressed(new EventHandler<KeyEvent>() {

      @Override
      public void handle(KeyEvent ke) {
        if (ke.getCode().equals(KeyCode.ENTER)) {
          scanButtonPressed();
        }
      }
    });

    // The terminal is added first, so it is the left item and divider 0 separates it from the tab
    // pane added next.
    terminal = new Terminal();
    ttSplitPane.getItems().add(terminal);
    terminal.setController(this);
    terminal.setCompleteCmds(getAutocomplitionCommandList());

    ovTabPane = new TabPane();
    ttSplitPane.getItems().add(ovTabPane);

    // track the terminal width when the divider moves
    ttSplitPane.setDividerPositions(terminalWidthPortion);
    // Records the user's divider position so the resize listeners in initController can restore
    // the same fraction.
    ttSplitPane.getDividers().get(0).positionProperty().addListener((obs, oldVal, newVal) -> {
      terminalWidthPortion = newVal.doubleValue();
    });


    // F5 anywhere in the tab pane refreshes every output module, including modules not currently
    // placed in the grid.
    ovTabPane.setOnKeyPressed(e -> {
      KeyCode keycode = e.getCode();
      if (keycode.equals(KeyCode.F5)) {
        for (BpiOutputModule bpimod : bpiOutModContainer) {
          bpimod.refresh();
        }
        return;
      }
    });


    // Created here because generateBpiOutputGrid, first called from initController, refreshes this
    // tab's content.
    bpiIndividualOutput = new DockingTabContent(ovTabPane, "BPi Ouput");
    bpiOutModContainer = new ArrayList<BpiOutputModule>();

    // Exception tab
    try {
      FXMLLoader loader = new FXMLLoader();
      // The relative resource path is resolved against this class's package. If loading fails only
      // a stack trace is printed and excTab stays null.
      loader
          .setLocation(getClass().getResource("../../view/subscenes/ExceptionTab.fxml"));
      Parent root = loader.load();
      exceptionTabController = loader.getController();
      excTab = new DockingTabContent(ovTabPane, "Exceptions", root);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Runs on every tab switch: the counter resets only when the exceptions tab itself is chosen,
    // but the highlight and counted label are cleared on any switch.
    ovTabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
        if(ovTabPane.getTabs().get(newValue.intValue()) == excTab.getTab()) {
          newExceptions = 0;
        }
        Platform.runLater(() -> {
          excTab.getTab().setStyle(null);
          excTab.getTab().setLabel("Exceptions");
        });
      }
    });

    // Faban Companion
    try {
      FXMLLoader loader = new FXMLLoader();
      loader
          .setLocation(getClass().getResource("../../view/subscenes/FabanCompanion.fxml"));
      Parent root = loader.load();
      fabanCompanionController = loader.getController();

      new DockingTabContent(ovTabPane, "Faban Companion", root);
    } catch (Exception e) {
      e.printStackTrace();
    }



    // Fault Injection
    try {
      FXMLLoader loader = new FXMLLoader();
      loader
        .setLocation(getClass().getResource("../../fi_jn/FI_JN.fxml"));
      Parent root = loader.load();
      faultInjectionController = loader.getController();

      new DockingTabContent(ovTabPane, "Fault Injection", root);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Is called by the main application to give a reference back to itself.
   */
  public void initController(Rcc main, ArrayList<Exception> exceps) {
    // Called after initialize, since it uses the widgets and sub-controllers that initialize
    // created.
    this.main = main;
    ipfield.setText(Rcc.configuration.getTargetNetwork());

    fabanCompanionController.setMain(main);
    faultInjectionController.setMain(main);

    connectedNodeList.setItems(Rcc.connectedNodes);

    // Missing entries default to "1", and a rows value of 1 sends generateBpiOutputGrid down its
    // automatic sizing path, so a fresh configuration gets a computed layout.
    String c = Rcc.configuration.getConfigEntry("columns");
    String r = Rcc.configuration.getConfigEntry("rows");
    r = r == null ? "1" : r;
    c = c == null ? "1" : c;

    generateBpiOutputGrid(Rcc.connectedNodes, Integer.parseInt(r), Integer.parseInt(c));

    // Any add, remove or reorder selects all nodes again and rebuilds the grid with the stored
    // request, so automatic sizing adapts to the new node count.
    Rcc.connectedNodes.addListener(new ListChangeListener<BananaInformation>() {
      public void onChanged(Change<? extends BananaInformation> c) {
        while (c.next()) {
          if (c.getAddedSize() > 0 || c.getRemovedSize() > 0 || c.wasPermutated()) {
            connectedNodeList.getSelectionModel().selectAll();

            generateBpiOutputGrid(Rcc.connectedNodes, lastRows, lastColumns);
          }
        }
      }
    });

    // Moving the divider changes the space each module gets, so every module is refreshed.
    ttSplitPane.getDividers().get(0).positionProperty().addListener(d -> {
        for (BpiOutputModule bpimod : bpiOutModContainer) {
          bpimod.refresh();
        }

      });

    // fix the terminal width after a resize
    main.getPrimaryStage().widthProperty().addListener((obs, oldVal, newVal) -> {
      // Stored as width x height in whole pixels, for example "1280x720"; the same entry is
      // rewritten from both the width and height listeners.
      ttSplitPane.setDividerPositions(terminalWidthPortion);

      Rcc.configuration.setConfigEntry("windowsize", "" + (int) main.getPrimaryStage().getWidth()
          + "x" + (int) main.getPrimaryStage().getHeight());
    });
    main.getPrimaryStage().heightProperty().addListener((obs, oldVal, newVal) -> {
      ttSplitPane.setDividerPositions(terminalWidthPortion);

      Rcc.configuration.setConfigEntry("windowsize", "" + (int) main.getPrimaryStage().getWidth()
          + "x" + (int) main.getPrimaryStage().getHeight());
    });

    // fix the position of the application after a move
    main.getPrimaryStage().xProperty().addListener((obs, oldVal, newVal) -> {
      // Stored as "x,y" in whole pixels, rewritten whenever either coordinate changes.
      Rcc.configuration.setConfigEntry("position",
          "" + (int) main.getPrimaryStage().xProperty().get() + ","
              + (int) main.getPrimaryStage().yProperty().get());
    });
    main.getPrimaryStage().yProperty().addListener((obs, oldVal, newVal) -> {
      Rcc.configuration.setConfigEntry("position",
          "" + (int) main.getPrimaryStage().xProperty().get() + ","
              + (int) main.getPrimaryStage().yProperty().get());
    });

    // Divider nodes exist only after layout and CSS have been applied to the split pane, so
    // lookupAll would find nothing without these two calls.
    ttSplitPane.requestLayout();
    ttSplitPane.applyCss();
    for (Node node : ttSplitPane.lookupAll(".split-pane-divider")) {
      node.setOnDragDetected(evMousePressed -> {
        mouseDragOnDivider = true;
      });
      node.setOnMouseReleased(evMouseReleased -> {
        mouseDragOnDivider = false;
      });
    }

    // Rcc.out is replaced here and run on its own thread; later calls in this class print and
    // report through it, so it must be set before the scan below.
    Rcc.out = new GeneralOutputInterface(terminal, main.getBananaController());
    new Thread(Rcc.out).start();
    Rcc.out.terminalPrintln("Type 'help' to see the options \n\nInitial scan ...", 1);

    // Scans at startup with the target network placed in the address field above.
    new ScanCommand(Rcc.connectedNodes).exec();

    // Exceptions collected before the UI existed are handed to the exceptions tab now; null
    // entries are skipped.
    for (Exception excep : exceps) {
      if (excep != null) {
        exceptionTabController.addException(excep);
      }
    }

    // Builds the script menu once at startup; later rebuilds come from the refresh menu item.
    this.runRefresh();
  }

  // ============================ Internal Getters ===============================

  public Label getStatusTextField() {
    return uiStatusBar;
  }

  public ProgressBar getProgressBar() {
    return progressBar;
  }

  public ExceptionTabController getExceptionTabController() {
    return this.exceptionTabController;
  }

  /**
   * May be called off the FX thread: the counter is increased at once, while the tab styling is
   * queued with runLater.
   */
  public void reportNewException() {
    newExceptions++;

    // The tab is marked only if it is not already selected, so a visible exceptions tab never
    // turns red.
    Platform.runLater(() -> {
      if(ovTabPane.getSelectionModel().getSelectedItem() != this.excTab.getTab()) {
        excTab.getTab().setStyle("-fx-background-color: rgb(255,148,148);");
        excTab.getTab().setLabel("Exceptions (" + newExceptions + ")");
      }
    });
  }

  // ========================= Configuration Window =========================

  private Scene configWindowScene;
  private ConfigWindowController configWindowCtrl;

  /**
   * Loads the configuration scene once; a load failure is reported through Rcc.out and leaves the
   * scene null.
   */
  private void initConfigWindow() {
    try {
      FXMLLoader loader = new FXMLLoader();
      loader
          .setLocation(getClass().getResource("../../view/subscenes/ConfigurationWindow.fxml"));
      Parent root = loader.load();
      configWindowCtrl = loader.getController();

      configWindowScene = new Scene(root, 640, 640);
    } catch (Exception e) {
      Rcc.out.addException(e);
    }

  }

  private void showConfiguration() {

    // The scene is built lazily and reused, so each call opens a new Stage showing the same scene
    // and controller.
    if (configWindowScene == null)
      initConfigWindow();

    Stage cStage = new Stage();
    cStage.setTitle("Configuration");
    cStage.setScene(configWindowScene);
    cStage.show();
    // Refresh comes after show so the window reflects the current configuration each time it
    // opens.
    configWindowCtrl.refresh();
  }

  // ========================= Select bpi Output Grid =========================

  /**
   * Open a window asking the user to specify the amount of rows and columns.
   */
  private void selectGridSize() {
    // Builds a small non-modal window; the grid is only rebuilt when Confirm succeeds.
    Stage gridselection = new Stage();
    gridselection.setTitle("Set Grid Size...");
    VBox root = new VBox();
    GridPane gr = new GridPane();
    root.setPadding(new Insets(24, 12, 24, 12));
    root.setSpacing(8);

    // Fields are prefilled from the stored configuration and may show -1 if automatic sizing was
    // saved earlier.
    TextField rNumber = new TextField(Rcc.configuration.getConfigEntry("rows"));
    TextField cNumber = new TextField(Rcc.configuration.getConfigEntry("columns"));

    RadioButton rBtn = new RadioButton("Save additionally to config file");
    RadioButton autoGrid = new RadioButton("Automatically detect best alignment");
    rBtn.scaleXProperty().set(0.8);
    rBtn.scaleYProperty().set(0.8);
    autoGrid.scaleXProperty().set(0.8);
    autoGrid.scaleYProperty().set(0.8);

    // With automatic detection ticked the numbers are ignored, so the fields are disabled to show
    // that.
    autoGrid.setOnAction((event) -> {
      boolean clicked = autoGrid.isSelected();
      rNumber.setDisable(clicked);
      cNumber.setDisable(clicked);
    });

    // Buttons
    ButtonBar btnBar = new ButtonBar();

    Button btnCancel = new Button("Cancel");
    btnCancel.setOnAction((event) -> {
      gridselection.close();
    });

    Button btnConfirm = new Button("Confirm");
    btnConfirm.setOnAction((event) -> {
      try {
        // -1 is the automatic marker: with autoGrid selected both stay -1, generateBpiOutputGrid
        // sees columns == -1 and computes the layout, and saving writes -1 so the next start also
        // sizes automatically.
        int r = -1;
        int c = -1;

        // Integer.parseInt throws on empty or non-numeric text; the catch below then shows an
        // alert and leaves the window open for correction.
        if (!autoGrid.isSelected()) {
          r = Integer.parseInt(rNumber.getText());
          c = Integer.parseInt(cNumber.getText());
        }

        generateBpiOutputGrid(Rcc.connectedNodes, r, c);
        // Saving is optional; without it the new size lasts only until restart.
        if (rBtn.isSelected()) {
          Rcc.configuration.setConfigEntry("rows", "" + r);
          Rcc.configuration.setConfigEntry("columns", "" + c);
          Rcc.out.statusSetText("Grid configuration saved!");
        }

        gridselection.close();
      } catch (Exception e) {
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
   * Rebuilds the script submenus from the configured script folder. The old menus are removed
   * first, so repeated calls do not duplicate entries.
   */
  private void runRefresh() {
    String p = Rcc.configuration.getConfigEntry("scriptpath");

    runMenu.getItems().removeAll(scriptList);
    scriptList.clear();

    File scriptfolder = new File(p);

    // This check comes after the removal, so without an ipfiles entry the menu is left with no
    // script items.
    if (Rcc.configuration.getConfigEntry("ipfiles") == null) {
      System.out.println("Set at least one ipfiles entry in configuration");
      return;
    }

    if (scriptfolder.exists()) {
      for (File file : scriptfolder.listFiles()) {
        // Any name containing ".sh" qualifies. The label drops ".sh" and turns underscores into
        // spaces, for example "deploy_all.sh" becomes "deploy all".
        if (file.getName().contains(".sh")) {
          Menu m = new Menu(file.getName().replace('_', ' ').replace(".sh", ""));

          // One item per comma-separated ipfiles entry; choosing it runs that script with that ip
          // file.
          for (String ipfile : Rcc.configuration.getConfigEntry("ipfiles").split(",")) {
            MenuItem item = new MenuItem(ipfile);
            m.getItems().add(item);

            item.setOnAction(event -> {
              new RunExternalBashScript(file, ipfile).exec();
            });
          }
          scriptList.add(m);
        }
      }
    } else {
      return;
    }

    // Sorted by label text using String.compareTo, so uppercase labels sort before lowercase ones.
    scriptList.sort(new Comparator<Menu>() {

      @Override
      public int compare(Menu o1, Menu o2) {

        return o1.getText().compareTo(o2.getText());
      }
    });

    // Inserted at index 0, so script menus appear above the menu's fixed items.
    runMenu.getItems().addAll(0, scriptList);
  }

  /**
   * Starts a new thread to perform a blind search for connected clients.
   */
  private void runFind() {
    Rcc.out.getTerminal().deleteInput();
    Rcc.out.terminalPrintln("Blind client search started");

    ArrayList<String> foundNetworks = new ArrayList<String>();

    try {
      // Reads local interface addresses from ifconfig to offer their /24 networks for searching. A
      // failure is reported and leads to the "No networks found" dialog.
      ProcessBuilder pb = new ProcessBuilder("ifconfig");
      pb.directory(new File("/home/user/"));
      Process p = pb.start();
      BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
      String line = null;
      while ((line = out.readLine()) != null) {
        // Only lines carrying inet, netmask and broadcast are used. Fields are split on double
        // spaces, and an inet field must split into exactly two words to count.
        if (line.contains("inet ") && line.contains("netmask") && line.contains("broadcast")) {
          for (String l : line.split("  ")) {

            if (l.contains("inet")) {

              String[] items = l.split(" ");
              if (items.length == 2) {

                String[] ipItems = items[1].split("\\.");
                if (ipItems.length == 4) {
                  foundNetworks.add(String.format("%03d.%03d.%03d.%s", Integer.parseInt(ipItems[0]),
                      Integer.parseInt(ipItems[1]), Integer.parseInt(ipItems[2]), "xxx"));
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      Rcc.out.addException(e);
    }

    Dialog<String> networkChoiceDialog = new Dialog<String>();
    networkChoiceDialog.setTitle("Subnet Selection");
    networkChoiceDialog.setHeaderText("Where to search for nodes?");

    ButtonType searchButtonType = new ButtonType("Search", ButtonData.OK_DONE);
    VBox choiceVbox = new VBox();
    choiceVbox.setSpacing(10);
    choiceVbox.setPadding(new Insets(10, 70, 10, 70));
    ToggleGroup tg = new ToggleGroup();

    // With networks found, one radio button per network is shown and the first is preselected, so
    // Search always has a selected toggle.
    if (foundNetworks.size() > 0) {

      networkChoiceDialog.getDialogPane().getButtonTypes().addAll(searchButtonType,
          ButtonType.CANCEL);

      RadioButton[] buttons = new RadioButton[foundNetworks.size()];
      int i = 0;
      for (String ip : foundNetworks) {
        buttons[i] = new RadioButton(ip);
        buttons[i++].setToggleGroup(tg);
      }
      choiceVbox.getChildren().addAll(buttons);
      networkChoiceDialog.getDialogPane().setContent(choiceVbox);

      // select first item;
      buttons[0].setSelected(true);

      // Search returns the chosen label; Cancel or closing returns "", which fails the four-part
      // check below.
      networkChoiceDialog.setResultConverter(dialogButton -> {
        if (dialogButton == searchButtonType) {
          return ((RadioButton) tg.getSelectedToggle()).getText();
        }
        return "";
      });
    } else {
      // With nothing found only Cancel is offered and the result is always "".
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
      Rcc.out.addException(e);

    }

    // A label such as "192.168.001.xxx" splits into four parts; "" gives one part and leads to the
    // abort branch.
    String[] network = chosenNetwork.split("\\.");

    if (network.length != 4) {
      Rcc.out.terminalPrintln("No network chosen or no network available. Abort...", 1);
      Rcc.out.startCommand();
    } else {
      String net = chosenNetwork;

      // The sweep runs on its own thread so the FX thread stays responsive; UI updates from it go
      // through Platform.runLater.
      Thread multiping = new Thread(new Runnable() {
        public void run() {
          Rcc.out.terminalPrintln("Start searching clients in subnet " + net, 1);

          // The shown octets are zero-padded, and ping would read "010" as octal, so the numbers are
          // parsed back first.
          String subnet = String.format("%d.%d.%d.", Integer.parseInt(network[0]),
              Integer.parseInt(network[1]), Integer.parseInt(network[2]));

          // Starts at zero and gains one permit per finished ping, so its permit count is the
          // number of finished addresses and acquire(254) below waits for all of them.
          Semaphore pingThreads = new Semaphore(0);
          // Limits how many ping threads may run at once; each thread returns its permit when
          // done.
          Semaphore maxThreads = new Semaphore(300);

          // Vector because many ping threads add to it concurrently.
          Vector<String> foundNodes = new Vector<String>();

          Platform.runLater(() -> {
            Rcc.out.activateProgressBar();
            Rcc.out.updateProgressBar(0d, 254d);
          });
          for (int i = 1; i <= 254; i++) {
            try {
              maxThreads.acquire();
              // Copied into a local for use inside the anonymous Runnable.
              int j = i;
              new Thread(new Runnable() {
                @Override
                public void run() {

                  try {
                    String addr = subnet + j;
                    ProcessBuilder pb = new ProcessBuilder("ping", "-w 3", addr);
                    pb.directory(new File("/home/user/"));
                    Process p = pb.start();
                    BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
                    String line = null;
                    StringBuffer s = new StringBuffer();
                    while ((line = out.readLine()) != null) {
                      s.append(line + "\n");
                    }
                    // An address counts as found whenever the ping output lacks "100% packet
                    // loss".
                    if (!s.toString().contains("100% packet loss")) {
                      foundNodes.add(addr);

                      Platform.runLater(() -> {
                        Rcc.out.terminalPrintln("Found " + addr, 2);
                      });
                    }
                  } catch (Exception e) {
                    Rcc.out.addException(e);
                  }
                  // Released after the try, so failed pings still count as finished and the final
                  // acquire(254) can complete.
                  pingThreads.release();
                  maxThreads.release();

                  // Progress is the count of finished pings out of 254, read from the permit
                  // counter.
                  Platform.runLater(() -> {
                    Rcc.out.updateProgressBar(Double.valueOf(pingThreads.availablePermits()),
                        254d);
                  });
                }
              }).start();
            } catch (Exception e) {
              Rcc.out.addException(e);

            }

          }
          // Blocks the sweep thread until every ping thread has released its permit.
          try {
            pingThreads.acquire(254);
          } catch (Exception e) {
            Rcc.out.addException(e);
          }

          // The result dialog must be built and shown on the FX thread.
          Platform.runLater(() -> {
            if (foundNodes.size() > 0) {
              Dialog<Boolean> ipSelectionDialog = new Dialog<Boolean>();
              ipSelectionDialog.setTitle("Save Ip File");
              ipSelectionDialog
                .setHeaderText("Select adresses which shall be written to the specified destination file");

              ButtonType okButtonType = new ButtonType("Ok", ButtonData.OK_DONE);
              VBox ipContainer = new VBox();
              ipContainer.setPadding(new Insets(10, 200, 30, 200));
              ipContainer.setSpacing(10);

              VBox dialogContainer = new VBox();
              dialogContainer.setPadding(new Insets(20, 20, 20, 20));
              dialogContainer.setSpacing(5);

              ipSelectionDialog.getDialogPane().getButtonTypes().addAll(okButtonType,
                  ButtonType.CANCEL);

              // Every found address starts checked; unchecked ones are left out of the file.
              CheckBox[] ipCheckBox = new CheckBox[foundNodes.size()];

              int i = 0;
              for (String ip : foundNodes) {
                ipCheckBox[i] = new CheckBox(ip);
                ipCheckBox[i++].setSelected(true);
              }
              ipContainer.getChildren().addAll(ipCheckBox);

              Label saveLabel = new Label("Save selected IPs to following file:");

              // Defaults to a file named newipfile in the script folder, the same folder
              // runRefresh scans.
              TextField savePath = new TextField(Rcc.configuration.getConfigEntry("scriptpath") + "/newipfile");
              savePath.setPrefWidth(500);

              dialogContainer.getChildren().add(ipContainer);
              dialogContainer.getChildren().add(saveLabel);
              dialogContainer.getChildren().add(savePath);
              ipSelectionDialog.getDialogPane().setContent(dialogContainer);

              // OK writes the file and returns true only when writing succeeds; Cancel or a write
              // error returns false.
              ipSelectionDialog.setResultConverter(dialogButton -> {
                if (dialogButton == okButtonType) {
                  // write selected ips into file

                  String filename = savePath.getText();

                  try {
                    // Each checked address is written on its own line as "root@" plus the address.
                    FileWriter fw = new FileWriter(filename);
                    PrintWriter pw = new PrintWriter(fw);
                    for (CheckBox ipCb : ipCheckBox) {
                      if (ipCb.isSelected())
                        pw.println("root@" + ipCb.getText());
                    }
                    pw.close();

                    // Only the last path segment is recorded, for example "scripts/newipfile" adds
                    // "newipfile" to ipfiles.
                    String[] filenameSplitted = filename.split("/");
                    String ipfilename = filenameSplitted[filenameSplitted.length - 1];

                    // The name is appended to the comma-separated ipfiles entry only if not
                    // already listed, so saving twice to the same file adds no duplicate.
                    if (Rcc.configuration.getConfigEntry("ipfiles") == null)
                      Rcc.configuration.setConfigEntry("ipfiles", ipfilename);
                    else if (!Arrays.asList(Rcc.configuration.getConfigEntry("ipfiles").split(",")).contains(ipfilename))
                      Rcc.configuration.setConfigEntry("ipfiles", Rcc.configuration.getConfigEntry("ipfiles") + "," + ipfilename);
                  } catch (Exception e) {
                    Platform.runLater(() -> {
                      Rcc.out.terminalPrintln("Error occured while writing to file: " + filename, 1);
                    });
                    return false;
                  }

                  return true;
                }
                return false;
              });

              try {
                // Reports whether the file was saved; the message is queued behind the current FX
                // task.
                if (!ipSelectionDialog.showAndWait().get()) {
                  Platform.runLater(() -> {
                    Rcc.out.terminalPrintln("Nothing saved", 1);
                  });
                } else {
                  Platform.runLater(() -> {
                    Rcc.out.terminalPrintln("Successfully saved selected IPs to file", 1);
                  });
                }
              } catch (Exception e) {
                Rcc.out.addException(e);
              }
            }

            // The prompt comes back whether or not a node was found.
            Platform.runLater(() -> {
              Rcc.out.startCommand();
            });
          });

        }
      });
      multiping.start();

    }

  }

  // Method for autocomplitionCommandList
  private ArrayList<String> getAutocomplitionCommandList() {
    ArrayList<String> completeCmds = new ArrayList<String>();
    // Copies the command names from Command.COMMANDLIST and sorts them with String.compareTo for
    // the terminal's completion list.
    for (String s : Command.COMMANDLIST) {
      completeCmds.add(s);
    }
    completeCmds.sort(new Comparator<String>() {

      @Override
      public int compare(String o1, String o2) {
        return o1.compareTo(o2);
      }
    });
    return completeCmds;
  }

  /**
   * Generate the output grid. If rows is 1 or columns is -1, output dimensions will be calculated
   * automatically to get a roughly square grid.
   *
   * @param bananas the connected bananas
   * @param rows    the number of rows to be used
   * @param columns the number of columns to be used
   */
  public void generateBpiOutputGrid(ObservableList<BananaInformation> bananas, int rows, int columns) {
    // The requested values are stored before the automatic branch overwrites the locals, so an
    // automatic request stays automatic on later rebuilds.
    lastRows = rows;
    lastColumns = columns;

    // An explicit single-row request also takes this path and is replaced by the computed layout.
    if (rows == 1 || columns == -1) {
      // Calculate size
      // --------------

      int N = Rcc.connectedNodes.size();
      // N is the node count and x its integer square root. For N = 10, x = 3 and 2 * 5 = 10 >= 10,
      // so rows = columns = 2, then rows grows to 5 for a 5 x 2 grid. For N = 5, 1 * 4 < 5 gives 2
      // x 2, then 3 x 2.
      int x = (int) Math.sqrt(N);
      // For N = 0, x = 0 and -1 * 2 < 0, so the grid becomes 0 x 0 with no constraints and no
      // cells.
      if ((x - 1) * (x - 1 + 3) >= N) {
        // fits into x-1 rows and columns
        rows = columns = Math.max(1, x-1);
      } else {
        // fits into x columns and rows
        columns = rows = x;
      }

      // keep the columns but increase rows to fill the rest
      while(rows * columns < N)
        rows++;
    }

    // A new GridPane is built on each call and then handed to the tab, replacing the previous
    // grid.
    fxGridBpiOut = new GridPane();

    // distribute columns equally
    for (int n = 0; n < columns; n++) {
      // Each column gets an equal share, for example 25 percent with 4 columns.
      ColumnConstraints c = new ColumnConstraints();
      c.setPercentWidth(100.0 / columns);
      fxGridBpiOut.getColumnConstraints().add(c);
    }

    // distribute rows equally
    for (int m = 0; m < rows; m++) {
      // Each row gets an equal share of the height, for example 20 percent with 5 rows.
      RowConstraints c = new RowConstraints();
      c.setPercentHeight(100.0 / rows);
      fxGridBpiOut.getRowConstraints().add(c);
    }

    // create a modules for grid cells
    int newBpiOutMods = rows * columns - bpiOutModContainer.size();
    for (int i = 0; i < newBpiOutMods; i++)
      bpiOutModContainer.add(new BpiOutputModule(bananas,1));

    // Add modules to the grid
    for (int n = 0; n < columns; n++) {
      for (int m = 0; m < rows; m++) {
        // Cells are numbered row by row as n + m * columns; only cells with an index below the
        // node count are filled, so trailing cells stay empty.
        if (n + m * columns < Rcc.connectedNodes.size()) {

          // Each module's node selector is set to the node at the same index, so cell k shows node
          // k of the list.
          bpiOutModContainer.get(n + m * columns).selectedNode.getSelectionModel().select(n + m * columns);
          fxGridBpiOut.add(bpiOutModContainer.get(n + m * columns).detPair, n, m, 1, 1);
        }
      }
    }

    // refresh the content of the bpiIndividualOutput tab with the new grid
    bpiIndividualOutput.refreshContent(fxGridBpiOut);
  }

  /**
   * Dispatch a simple command through the program.
   */
  public void dispatchCommand(String cmd) {
    // A null line is ignored without restoring the prompt.
    if (cmd == null) {
      return;
    }

    // Splits off only the first word, so "set rows 3" gives command "set" and param "rows 3"; an
    // empty remainder leaves param null.
    String[] array = cmd.split(" ", 2);
    String command = array[0];
    String param = null;
    if (array.length > 1 && !array[1].isEmpty()) {
      param = array[1];
    }

    // Only the command word is lowercased; parameters keep their case.
    switch (command.toLowerCase()) {

      case "scan":
        if (param != null) {
          // waitForTermination makes the new target network take effect before the scan below
          // starts.
          new SetOptionCommand("targetNetwork", param).exec().waitForTermination();
        }
        Command scan = new ScanCommand(Rcc.connectedNodes);
        scan.exec();
        break;

      case "put":
        // Uploads to the selected nodes only, using param as given, which may be null.
        new UploadCommand(connectedNodeList.getSelectionModel().getSelectedItems(), param).exec();
        break;

      case "updatelib":
        // When fewer nodes are selected than connected, the user must confirm; cancelling restores
        // the prompt without running anything.
        if (Rcc.connectedNodes.size() > connectedNodeList.getSelectionModel().getSelectedItems()
            .size()) {
          Alert alert = new Alert(AlertType.CONFIRMATION);
          alert.setTitle("Warning");
          alert.setHeaderText("Only a subset of Nodes is selected.");
          alert.setContentText("Continue with upload to the selected subset?");

          Optional<ButtonType> result = alert.showAndWait();
          if (result.get() == ButtonType.OK) {
            new UpdateLib(connectedNodeList.getSelectionModel().getSelectedItems()).exec();
          } else {
            Rcc.out.startCommand();
          }
        } else {
          new UpdateLib(connectedNodeList.getSelectionModel().getSelectedItems()).exec();
        }
        break;

      case "update":
        // "-s" stands before the path, so this command splits at every space.
        array = cmd.split(" ");
        // Accepts "update path" or "update -s path"; the path is always the last word, and -s sets
        // the start flag. Any other word count prints an error and restores the prompt.
        if (array.length == 2 || (array.length == 3 && array[1].equals("-s"))) {
          boolean start = false;
          if (array.length == 3 && array[1].equals("-s")) {
            start = true;
          }
          // Same subset confirmation as updatelib before the protocol update runs.
          if (Rcc.connectedNodes.size() > connectedNodeList.getSelectionModel().getSelectedItems()
                  .size()) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setTitle("Warning");
            alert.setHeaderText("Only a subset of Nodes is selected.");
            alert.setContentText("Continue with upload to the selected subset?");

            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
              new UpdateProtocol(connectedNodeList.getSelectionModel().getSelectedItems(), array[array.length-1], start).exec();
            } else {
              Rcc.out.startCommand();
            }
          } else {
            new UpdateProtocol(connectedNodeList.getSelectionModel().getSelectedItems(), array[array.length-1], start).exec();
          }
        } else {
          Rcc.out.terminalPrint("False parameter", 1);
          Rcc.out.startCommand();
        }
        break;

      case "discovertopology":
        // Topology discovery works on the selected nodes and is given the companion controller.
        new DiscoverTopologyCommand(connectedNodeList.getSelectionModel().getSelectedItems(), this.fabanCompanionController).exec();
        break;

      case "startclocksync":
        // Clock sync uses every node in the list, not just the selected ones.
        new StartClockSyncCommand(connectedNodeList.getItems()).exec();
        break;

      case "show_distributions":
        new DistributionCommand(param).exec();
        break;

      case "set":
        if (param == null) {
          Rcc.out.terminalPrintln("Error: please specify an option name.", 1);
          Rcc.out.startCommand();
          return;
        }
        // Splits the option name from its value, for example "rows 3" gives name "rows" and value
        // "3"; a name alone gives a null value.
        String[] options = param.split(" ", 2);
        String value = null;

        if (options.length > 1) {
          value = options[1];
        }

        // The option name is lowercased before it is set.
        new SetOptionCommand(options[0].toLowerCase(), value).exec();
        break;

      case "get":
        new GetOptionCommand(param).exec();
        break;

      case "bpi":
        new SendRemoteCommand(param, connectedNodeList.getSelectionModel().getSelectedItems()).exec();
        break;

      case "help":
        new HelpCommand(param).exec();
        break;

      // An empty line or a line starting with a space yields an empty command word and just brings
      // the prompt back.
      case "":
        Rcc.out.startCommand();
        break;

      // Unknown words print a hint and restore the prompt so the terminal accepts new input.
      default:
        Rcc.out.terminalPrintln("Unknown Command", 1);
        Rcc.out.terminalPrintln("Type 'help' to get an insight into the options.", 1);
        Rcc.out.startCommand();
    }
  }

  public Stage getPrimaryStage() {
    return main.getPrimaryStage();
  }

  @FXML
  private void scanButtonPressed() {
    // Stores the address field text as the target network before scanning, so the scan uses it.
    Rcc.configuration.setTargetNetwork(ipfield.getText());
    new ScanCommand(Rcc.connectedNodes).exec();
  }
}
