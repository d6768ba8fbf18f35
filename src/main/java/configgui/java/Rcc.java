/*
 * Runs the JavaFX desktop application in three stages. init starts the control-message listener
 * and the receiving server on their own threads and loads the configuration. start sizes and
 * places the window from that configuration, loads the FXML view and hands the controller the
 * exceptions collected in init. stop shuts down the node client threads, the server, the listener
 * and the output. The static fields give other classes shared access to the output, listener,
 * configuration and node list.
 */
package configgui.java;

import configgui.java.controller.BananaController;
import configgui.java.model.configuration.BananaInformation;
import configgui.java.model.configuration.Configuration;
import configgui.java.util.network.ControlMsgListener;
import configgui.java.util.network.ServerThread;
import configgui.java.util.terminal.GeneralOutputInterface;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import javafx.application.Application;
import javafx.beans.Observable;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Rcc extends Application {
	public static GeneralOutputInterface out;
	public static ControlMsgListener ctrlMsgListener;
	public static Configuration configuration;
	/**
	 * Created in init with an extractor, so a change to a node's state or load reaches list
	 * listeners as an update, not only additions and removals.
	 */
	public static ObservableList<BananaInformation>	connectedNodes;
	
	private BananaController bananaController;
	private Stage primaryStage;
	
	/**
	 * Holds exceptions raised in init, before any window exists; start passes them to the
	 * controller after the stage is shown.
	 */
	private ArrayList<Exception> initialTemporaryExceptionList;
	
	private ServerThread server;
	private Thread serverThread;
	private Thread ctrlMsgListenerThread;
	
	public static void main(String[] args) {
        launch(args);
    }

	@Override
    public void init() {
		initialTemporaryExceptionList = new ArrayList<>();
		connectedNodes = FXCollections.observableArrayList(
				(BananaInformation b) -> new Observable[]{
						b.state(),
						b.load()
				});
		// Listener and server are started before the configuration is read, so a failed load does
		// not keep them from running.
		ctrlMsgListener = new ControlMsgListener(this);
		ctrlMsgListenerThread = new Thread(ctrlMsgListener);
		ctrlMsgListenerThread.start();
		
		// Start Receiving Server
		server = new ServerThread(this);
		serverThread = new Thread(server);
		serverThread.start();
		
		// Load Configuration
		configuration = new Configuration();
		try {
			configuration.loadOrCreateConfiguration();
		} catch (Exception e) {
			// A missing file yields a default configuration; other exceptions leave the
			// configuration as the failed load left it. Every exception is kept for display after
			// start.
			if(e instanceof FileNotFoundException)
				configuration.createDefaultConfiguration();
			initialTemporaryExceptionList.add(e);
		}
		
    }
	
	@Override
    public void start(Stage stage) throws Exception {
		// Load config entries (window size)
		String windowsize = configuration.getConfigEntry("windowsize");
		int width=1600, height=900;
		// Expected format is WIDTHxHEIGHT, e.g. "1920x1080". A missing entry, a wrong number of
		// parts or a non-number writes the default 1600x900, the minimum size, back to the
		// configuration.
		if(windowsize != null) {
			String[] confRes = windowsize.split("x");
			// Reached for entries such as "1600" or "1600x900x2".
			if(confRes.length != 2) {
				configuration.setConfigEntry("windowsize", width+"x"+height);
			} else {
				try {
					width = Integer.parseInt(confRes[0]);
					height = Integer.parseInt(confRes[1]);
				} catch (Exception e) {
					// For "1920xabc" width is already 1920 when the height fails, so "1920x900" is
					// stored and used.
					configuration.setConfigEntry("windowsize", width+"x"+height);
				}
			}
		} else {
			configuration.setConfigEntry("windowsize", width+"x"+height);
		}
		// Set the minimum window dimension
		stage.setMinWidth(1600);
		stage.setMinHeight(900);
		stage.setWidth(width);
		stage.setHeight(height);
		
		// Load config entries (window position)
		String position = configuration.getConfigEntry("position");
		// Position uses the format X,Y, e.g. "100,50"; a missing, malformed or non-numeric entry
		// is rewritten in the same way as the window size.
		int xPos=0, yPos=0;
		if(position != null) {
			String[] confPos = position.split(",");
			if(confPos.length != 2) {
				configuration.setConfigEntry("position", xPos+","+yPos);
			} else {
				try {
					xPos = Integer.parseInt(confPos[0]);
					yPos = Integer.parseInt(confPos[1]);
				} catch (Exception e) {
					// For "10,abc" xPos is already 10, so "10,0" is stored and used.
					configuration.setConfigEntry("position", xPos+","+yPos);
				}
			}
		} else {
			configuration.setConfigEntry("position", xPos+","+yPos);
		}
		stage.setX(xPos);
		stage.setY(yPos);
		
		stage.getIcons().add(new Image(this.getClass().getResourceAsStream( "/configgui/resources/icon.png" )));
		
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(getClass().getResource("../view/ConfigTool.fxml"));
		Parent root = loader.load();
		
		primaryStage = stage;
		bananaController = loader.<BananaController>getController();
		// Set up scene
		Scene scene = new Scene(root);
		scene.getStylesheets().add("/configgui/resources/css/mainstyle.css");
		scene.getStylesheets().add("/configgui/resources/css/syntax.css");
        stage.setTitle("Remote Control Central");
        stage.setScene(scene);
        stage.show();
        
        bananaController.initController(this, initialTemporaryExceptionList);
    }
	
	@Override
    public void stop() { 
		// kill all client threads
		for(BananaInformation banana : connectedNodes) {
			// Shutdown order: every node's client thread, then the server, then the listener,
			// whose thread is interrupted so a blocked wait ends, then the output.
			banana.stopClientThread();
		}
		
		// kill server thread
		server.stopServer();
		
		// kill ControlMsgListener
		ctrlMsgListener.active = false;
		ctrlMsgListenerThread.interrupt();
		
		// kill out thread
		out.active = false;
    } 
	
	public Stage getPrimaryStage() {
		return primaryStage;
	}
	
	public BananaController getBananaController() {
		return bananaController;
	}
}
