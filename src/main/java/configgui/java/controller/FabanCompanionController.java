/*
 * Runs a JavaFX screen that walks a network topology through a fixed workflow: discover or load a
 * topology, generate a two-wave configuration with FabanWaveTool, turn it into per-bridge routing
 * entries, and push those to the nodes. Each button handler updates the shared jsonFab document
 * and jsonFileName, then moves the "Yes"/"No" status labels. Listeners on those labels enable or
 * disable the next button. The config-generation button needs labelTopologyScanned to read "Yes",
 * and the configure button needs labelReadyForConfiguration to read "Yes". Alongside this,
 * generateGraph renders jsonFab through Graphviz into the scrollable image, driven by the engine,
 * distributing-bridge and zoom controls.
 */
package configgui.java.controller;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.commands.chains.ConfigureFabanNodes;
import configgui.java.commands.chains.DiscoverTopologyCommand;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.stage.FileChooser;

import topology.FabanWaveTool;

public class FabanCompanionController {

	@FXML
	Button buttonDiscoverTopology;
	@FXML
	Button buttonCreateFabanConfiguration;
	@FXML
	Button buttonLoadJsonFile;
	@FXML
	Button buttonConfigureNodes;

	@FXML
	public Label labelTopologyScanned;
	@FXML
	public Label labelFabanConfiguration;
	@FXML
	public Label labelReadyForConfiguration;
	@FXML
	public Label labelNodesConfigured;
	@FXML
	public Label labelReadyForExecution;

	@FXML
	public Label labelTopoFile;
	@FXML
	public Label labelFabanFile;
	@FXML
	public Label labelConfigRemark;
	@FXML
	public Label labelReadyRemark;

	@FXML
	TextArea textAreaJsonFile;

	@FXML
	ScrollPane imgPane;
	@FXML
	ImageView image;
	@FXML
	ChoiceBox<String> engine;
	@FXML
	ChoiceBox<String> distributingbridge;

	@FXML
	Slider zoom;

	Rcc main;
	/**
	 * Parsed JSON holding "topology" and, once generated, "fabanconfiguration"; replaced by the
	 * load button, setTopology and setFabanConfiguration, and read by routing and graph code.
	 */
	JsonObject jsonFab;
	/**
	 * Bare file name without a directory; config generation and setFabanConfiguration prefix it
	 * with "topologies/".
	 */
	String jsonFileName;
	FabanWaveTool fwt;
	/**
	 * Last rendered PNG, null until the first successful render; the zoom listener scales from its
	 * natural width.
	 */
	Image graphpic;

	/**
	 * Called by the FXML loader after injection. The labels are set before their listeners are
	 * attached, so these initial "No" values do not change any button's disabled state.
	 */
	@FXML
	private void initialize() {
		labelTopologyScanned.setText("No");
		labelFabanConfiguration.setText("No");
		labelNodesConfigured.setText("No");
		labelReadyForExecution.setText("No");
		labelReadyForConfiguration.setText("No");

		fwt = new FabanWaveTool();
		labelReadyForConfiguration.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Only the exact text "Yes" enables the button; switchLabel writes the text on the
				// FX thread, so the button changes there too.
				buttonConfigureNodes.setDisable(!newValue.equals("Yes"));
			}
		});
		labelTopologyScanned.textProperty().addListener(new ChangeListener<String>() {
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				buttonCreateFabanConfiguration.setDisable(!newValue.equals("Yes"));
			}
		});
		zoom.valueProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				if (graphpic != null) {
					// Displayed width is zoom percent times half the image width, e.g. zoom 100 on
					// a 2000 px image gives 1000 px, zoom 50 gives 500 px.
					image.setFitWidth(newValue.doubleValue() * 0.5 / 100.0 * graphpic.getWidth());
				}
			}
		});

		// These names go straight into "dot -K<engine>" to choose the Graphviz layout engine.
		engine.getItems().add("dot");
		engine.getItems().add("neato");
		engine.getItems().add("fdp");
		engine.getItems().add("sfdp");
		engine.getItems().add("twopi");
		engine.getItems().add("circo");
		engine.getSelectionModel().select(0);
		engine.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> ov, Number oldTentry, Number newTentry) {
				generateGraph(engine.getItems().get(newTentry.intValue()),distributingbridge.getValue());
			}
		});
		
		// "<None>" is the sentinel for no highlighted bridge; generateGraph treats it like null.
		distributingbridge.getItems().add("<None>");
		distributingbridge.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> ov, Number oldTentry, Number newTentry) {
				// When initDbChoiceBox clears the list, the index drops to -1 with no items, and
				// this guard skips get(-1).
				if (distributingbridge.getItems().size() > 0) {
					generateGraph(engine.getValue(),
							distributingbridge.getItems().get(newTentry.intValue()));
				}
			}
		});
		// Selected after the listener is attached, so the listener fires once; jsonFab is still
		// null here, so generateGraph does nothing.
		distributingbridge.getSelectionModel().select(0);
		
		imgPane.setOnScroll(event -> handleScroll(event));
	}

	/**
	 * Returns at once when the terminal input is null; otherwise clears any typed input. It then
	 * resets the topology, configuration and readiness flags, and marks earlier completed stages
	 * as possibly outdated.
	 */
	@FXML
	private void buttonDiscoverTopology_Click() {
		if (Rcc.out.getTerminal().getInput() == null)
			return;
		if (Rcc.out.getTerminal().getInput().length() > 0)
			Rcc.out.getTerminal().deleteInput();

		switchLabel(labelTopologyScanned, false);
		switchLabel(labelFabanConfiguration, false);
		switchLabel(labelReadyForConfiguration, false);

		setLabelText(labelTopoFile, "");


		if (labelReadyForExecution.getText().equals("Yes")) {
			setLabelText(labelReadyRemark, "Config maybe outdated");
		}
		if (labelNodesConfigured.getText().equals("Yes")) {
			setLabelText(labelConfigRemark, "Config maybe outdated");
		}

		// Waiting for the command on a separate thread keeps the FX thread free. The choice-box
		// and graph refresh touch controls, so they are posted back with runLater.
		Command dt = new DiscoverTopologyCommand(Rcc.connectedNodes,this).exec();
		new Thread(() -> {
			dt.waitForTermination();
			Platform.runLater(() -> {
				initDbChoiceBox();
				generateGraph(engine.getValue());
			});
		}).start();

	}

	/**
	 * Pipeline of load, parse, generateWaves and save on the same file under topologies/. The
	 * first failing step prints its stage name at level 2, restarts the prompt and aborts, so
	 * later stages never see partial results.
	 */
	@FXML
	private void buttonCreateFabanConfiguration_Click() {
		String filename = jsonFileName;
		if (Rcc.out.getTerminal().getInput() == null)
			return;
		if (Rcc.out.getTerminal().getInput().length() > 0)
			Rcc.out.getTerminal().deleteInput();

		Rcc.out.terminalPrintln("Info: Generation of Faban Configuration started");
		if (!fwt.loadJsonFile("topologies/" + filename)) {
			Rcc.out.terminalPrintln("Failed to generate a faban configuration (loadJsonFile)", 2);
			Rcc.out.startCommand();
			return;
		}
		if (!fwt.parseTopology()) {
			Rcc.out.terminalPrintln("Failed to generate a faban configuration (parseTopology)", 2);
			Rcc.out.startCommand();
			return;
		}

		if (!fwt.generateWaves()) {
			Rcc.out.terminalPrintln("Failed to generate a faban configuration (generateWaves)", 2);
			Rcc.out.startCommand();
			return;
		}

		if (!fwt.saveJsonFile("topologies/" + filename)) {
			Rcc.out.terminalPrintln("Failed to generate a faban configuration (saveJsonFile)", 2);
			Rcc.out.startCommand();
			return;
		}
		jsonFileName = filename;
		// Re-reads the saved file so jsonFab now contains the generated "fabanconfiguration" that
		// the configure button reads.
		setFabanConfiguration();
		switchLabel(labelReadyForConfiguration, true);
		Rcc.out.terminalPrintln("Successfully generated a faban configuration. ", 1);
		Rcc.out.startCommand();

	}

	@FXML
	private void buttonLoadJsonFile_Click() {
		if (Rcc.out.getTerminal().getInput() == null)
			return;
		if (Rcc.out.getTerminal().getInput().length() > 0)
			Rcc.out.getTerminal().deleteInput();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open Json Topology/Faban description file");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("json", "*.json"));
		File filename = fileChooser.showOpenDialog(null);

		if (filename != null) {
			// Only the name is kept, the form that other methods combine with "topologies/"; fwt
			// below is given the absolute path instead.
			jsonFileName = filename.getName();
			Rcc.out.terminalPrintln("Info: Loading local json file \"" + jsonFileName + "\"");
			try (FileReader reader = new FileReader(filename)) {
				JsonParser parser = new JsonParser();
				JsonElement jsonElement = parser.parse(reader);
				jsonFab = jsonElement.getAsJsonObject();
				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				Platform.runLater(() -> textAreaJsonFile.setText(gson.toJson(jsonFab)));
				switchLabel(labelReadyForConfiguration, false);
				// Three outcomes: no "topology" resets every status as invalid; topology without
				// configuration marks only the scan; topology with configuration also marks the
				// file and runs validation.
				if (jsonElement.getAsJsonObject().has("topology")) {
					switchLabel(labelTopologyScanned, true);
					setLabelText(labelTopoFile, jsonFileName);
					Rcc.out.terminalPrintln("Topology found", 1);
					if (jsonElement.getAsJsonObject().has("fabanconfiguration")) {
						Rcc.out.terminalPrintln("Faban Configuration found", 1);
						switchLabel(labelFabanConfiguration, true);
						setLabelText(labelFabanFile, filename.getName());
						fwt.loadJsonFile(filename.getAbsolutePath());
						fwt.parseTopology();
						fwt.parseFabanConfiguration();
						// Only the validation result decides whether configuration is enabled; the
						// three fwt calls before it are not checked.
						if (fwt.validateFabanConfiguration()) {
							switchLabel(labelReadyForConfiguration, true);
							Rcc.out.terminalPrintln("Faban Configuration validated", 1);
						} else {
							Rcc.out.terminalPrintln("Faban Configuration invalid. Generate new configuration", 1);
						}
					} else {
						switchLabel(labelFabanConfiguration, false);
						setLabelText(labelFabanFile, "");
					}
					Rcc.out.startCommand();
				} else {
					Rcc.out.terminalPrintln("Invalid file", 1);
					Rcc.out.startCommand();
					switchLabel(labelTopologyScanned, false);
					switchLabel(labelFabanConfiguration, false);
					setLabelText(labelTopoFile, "");
					setLabelText(labelFabanFile, "");
				}
			} catch (IOException e) {
				Rcc.out.addException(e);
			}
			// Runs whether or not parsing succeeded, so the choice box and graph reflect whatever
			// jsonFab holds at this point.
			initDbChoiceBox();
			generateGraph(engine.getValue());
		}
	}

	/**
	 * Builds fullRoutingTable as pairs of [bridge name, entry string], with one entry per bridge
	 * that forwards traffic in a wave, plus one for each distributing bridge.
	 */
	@FXML
	private void buttonConfigureNodes_Click() {

		if (Rcc.out.getTerminal().getInput() == null)
			return;
		if (Rcc.out.getTerminal().getInput().length() > 0)
			Rcc.out.getTerminal().deleteInput();

		Rcc.out.terminalPrintln("Configuring nodes");

		JsonArray fabanconfiguration = jsonFab.getAsJsonArray("fabanconfiguration");
		ArrayList<String[]> fullRoutingTable = new ArrayList<String[]>();
		ArrayList<String> waves = new ArrayList<String>();
		waves.add("wave1");
		waves.add("wave2");

		// Generate full routing table for Switches
		for (JsonElement wavepairE : fabanconfiguration) {
			JsonObject wavepairO = wavepairE.getAsJsonObject();
			String distributingbridge = wavepairO.get("distributingbridge").getAsString();
			String dbRouting = distributingbridge.split("\\.")[3] + " " + -1 + " ";
			for (String wave : waves) {
				JsonObject jWave = wavepairO.getAsJsonObject(wave);
				String checkingbridge = jWave.get("checkingbridge").getAsString();
				dbRouting += getlinkPorts(distributingbridge, checkingbridge)[0];
				// Maps each bridge name to the list of next-hop bridge names for this wave.
				Map<String, ArrayList<String>> routing = new HashMap<String, ArrayList<String>>();
				for (Map.Entry<String, JsonElement> eLink : jWave.getAsJsonObject("routing").entrySet()) {
					ArrayList<String> targetlist = new ArrayList<String>();
					for (JsonElement eTarget : eLink.getValue().getAsJsonArray()) {
						targetlist.add(eTarget.getAsString());
					}
					routing.put(eLink.getKey(), targetlist);
				}
				// The walk starts at the checking bridge, entered from the distributing bridge,
				// which is also the sender that ends recursion.
				analyzeWave(fullRoutingTable, distributingbridge, routing, distributingbridge, checkingbridge);
			}
			String[] dbEntry = new String[2];
			dbEntry[0] = distributingbridge;
			dbEntry[1] = dbRouting;
			// Added after both waves are walked, so it follows all the entries analyzeWave
			// produced for this pair.
			fullRoutingTable.add(dbEntry);
		}
		Rcc.out.terminalPrintln("Generation of routingtable \t\t[OK]",1);
		new ConfigureFabanNodes(Rcc.connectedNodes, fullRoutingTable,this).exec();
	}

	/**
	 * Returns {port on A, port on B} for a link between A and B stored in either orientation, or
	 * {-1,-1} if none matches. If several links match, the last one wins. Example: link
	 * A{name:x,port:2} B{name:y,port:7}; getlinkPorts("y","x") gives {7,2}.
	 */
	private int[] getlinkPorts(String A, String B) {
		int[] res = { -1, -1 };
		JsonArray links = jsonFab.getAsJsonObject("topology").getAsJsonArray("links");
		if (links == null) {
			System.out.println("NULL");
			return res;
		}
		for (JsonElement e : links) {
			JsonObject link = e.getAsJsonObject();
			JsonObject A2 = link.getAsJsonObject("A");
			JsonObject B2 = link.getAsJsonObject("B");
			if (A2.get("name").getAsString().equals(A) && B2.get("name").getAsString().equals(B)) {
				res[0] = A2.get("port").getAsInt();
				res[1] = B2.get("port").getAsInt();
			} else if (A2.get("name").getAsString().equals(B) && B2.get("name").getAsString().equals(A)) {
				res[1] = A2.get("port").getAsInt();
				res[0] = B2.get("port").getAsInt();
			}
		}
		return res;
	}

	private void analyzeWave(ArrayList<String[]> fullRoutingTable, String sender, Map<String, ArrayList<String>> map,
			String prevBridge, String actBridge) {
		// A route that leads back to the sender stops here and produces no entry for it.
		if (actBridge.equals(sender))
			return;

		int portIn = getlinkPorts(prevBridge, actBridge)[1];
		ArrayList<String> nextNodes = map.get(actBridge);
		String targetPorts = "";
		for (String c : nextNodes) {
			int portOut = getlinkPorts(actBridge, c)[0];
			targetPorts += portOut;
			analyzeWave(fullRoutingTable, sender, map, actBridge, c);
		}

		// Bridges with an empty successor list are endpoints and get no entry.
		if (targetPorts.length() > 0) {
			String[] entry = new String[2];
			entry[0] = actBridge;
			entry[1] = sender.split("\\.")[3] + " " + portIn + " " + targetPorts;
			fullRoutingTable.add(entry);
		}
	}

	/**
	 * Posted with runLater so it can be called off the FX application thread; the text change then
	 * drives the button listeners in initialize.
	 */
	public void switchLabel(Label label, boolean value) {
		Platform.runLater(() -> {
			if (value) {
				label.setText("Yes");
				label.setStyle("-fx-text-fill: rgb(78,154,6); -fx-font-weight: bold;");
			} else {
				label.setText("No");
				label.setStyle("-fx-text-fill: rgb(204.0,0.0,0.0); -fx-font-weight: bold;");
			}
		});
	}

	private void setLabelText(Label label, String s) {
		Platform.runLater(() -> label.setText(s));
	}

	public void setMain(Rcc main) {
		this.main = main;
	}

	public void setTopology(JsonObject fabJson, String filename) {
		jsonFab = fabJson;
		jsonFileName = filename;
		Platform.runLater(() -> labelTopoFile.setText(filename));
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Unlike the label, the text area is written directly, so this must run on the FX thread.
		textAreaJsonFile.setText(gson.toJson(fabJson));
		switchLabel(labelTopologyScanned, true);
	}

	public void setFabanConfiguration() {
		// Reset first, so a missing or unreadable file leaves an empty document and later graph
		// and routing code finds no topology.
		jsonFab = new JsonObject();
		try (FileReader reader = new FileReader("topologies/" + jsonFileName)) {
			JsonParser parser = new JsonParser();
			JsonElement jsonElement = parser.parse(reader);
			jsonFab = jsonElement.getAsJsonObject();
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			textAreaJsonFile.setText(gson.toJson(jsonFab));
			setLabelText(labelFabanFile, jsonFileName);
			switchLabel(labelFabanConfiguration, true);
		} catch (FileNotFoundException e) {
			System.err.println("File \"" + jsonFileName + "\" not found");
		} catch (IOException e) {
			Rcc.out.addException(e);
		}
	}

	/**
	 * Quotes a bridge name so dots in it are valid in a Graphviz identifier.
	 */
	private String dotBridge(String bridge) {
		return ("\"" + bridge + "\"");
	}

	private String dotLink(String from, String to) {
		return ("\"" + from + "\"" + " -> " + "\"" + to + "\"");
	}

	/**
	 * Replaces an exact line in the list and returns false when the old line is absent. The graph
	 * code uses it to restyle topology edges that a wave subgraph redraws.
	 */
	private boolean modifyDotLink(String oldVal, String newVal, ArrayList<String> links) {
		if (links.remove(oldVal)) {
			return (links.add(newVal));
		} else {
			return false;
		}
	}

	/**
	 * Writes the graph to topologies/.tempgraph.dot, renders it to PNG with Graphviz and shows the
	 * result. It does nothing while jsonFab is null, and any exception is reported to Rcc.out.
	 */
	@SuppressWarnings("resource")
	public void generateGraph(String engine, String db) {
		try {
			if (jsonFab != null) {
				if (!new File("topologies").exists())
					new File("topologies").mkdirs();
				String dotpath = "topologies/.tempgraph.dot";
				PrintWriter dotwriter = new PrintWriter(dotpath);
				ArrayList<String> dotBridgeSet = new ArrayList<String>();
				ArrayList<String> dotLinkSet = new ArrayList<String>();

				JsonObject topo = jsonFab.getAsJsonObject("topology");
				if (topo != null) {
					JsonArray bridges = topo.getAsJsonArray("bridges");
					if (bridges != null) {
						for (JsonElement b : bridges) {
							dotBridgeSet.add(dotBridge(b.getAsString()));
						}
					}
					JsonArray links = topo.getAsJsonArray("links");
					if (links != null) {
						for (JsonElement l : links) {
							JsonObject a = l.getAsJsonObject().getAsJsonObject("A");
							JsonObject b = l.getAsJsonObject().getAsJsonObject("B");
							if (a != null && b != null && a.has("name") && b.has("name")) {
								dotLinkSet.add(dotLink(a.get("name").getAsString(), b.get("name").getAsString()));
							}
						}
					}
				}
				ArrayList<String> waveRouteSets = new ArrayList<String>();
				if (db != null && !db.equals("<None>")) {
					dotBridgeSet.remove(db);
					dotBridgeSet.add(dotBridge(db)+"[style=filled]");
					ArrayList<String> waves = new ArrayList<String>();
					waves.add("wave1");
					waves.add("wave2");
					JsonArray fabConf = jsonFab.getAsJsonArray("fabanconfiguration");
					if (fabConf != null) {
						for (JsonElement fabConfElement : fabConf) {
							JsonObject o = fabConfElement.getAsJsonObject();
							if (o != null && o.get("distributingbridge").getAsString().equals(db)) {
								int i = 1;
								for (String wave : waves) {
									// The wave counter i starts at 1 and is shared by edge color
									// and fill color: wave1 uses color 4 for both, and the
									// post-increment on the fill line moves wave2 to 5.
									String sub = "subgraph " + wave + "{\n" + "edge [constraint=false colorscheme=set312 color=" + (3 + (i)) + "]\n";
									JsonObject jWave = o.getAsJsonObject(wave);
									String cb = jWave.get("checkingbridge").getAsString();
									dotBridgeSet.remove(cb);
									dotBridgeSet.add(dotBridge(cb)+"[colorscheme=set312 fillcolor="+ (3 + (i++)) +" style=filled]");
									for (Map.Entry<String, JsonElement> eLink : jWave.getAsJsonObject("routing").entrySet()) {
										for (JsonElement eTarget : eLink.getValue().getAsJsonArray()) {
											sub += (dotLink(eLink.getKey(), eTarget.getAsString()) + ";\n");
											// A topology link is stored once in either direction,
											// so both orientations are tried when hiding the plain
											// gray edge under a wave route.
											modifyDotLink(dotLink(eLink.getKey(), eTarget.getAsString()),dotLink(eLink.getKey(), eTarget.getAsString())+"[style=invis]",dotLinkSet);
											modifyDotLink(dotLink(eTarget.getAsString(), eLink.getKey()),dotLink(eTarget.getAsString(), eLink.getKey())+"[style=invis]",dotLinkSet);
										}
									}
									sub += "}\n";
									waveRouteSets.add(sub);
								}
							}
						}
					}
				}
				// The node defaults line comes first so every bridge statement after it inherits
				// the rectangle shape.
				String dotBridges = "node [margin=0.1 fontcolor=black width=0.5 shape=rect]\n";
				String dotTopo = "subgraph topo{\n\tedge [dir=none, color=gray50]\n";
				for (String b : dotBridgeSet) {
					dotBridges += b + ";";
				}
				for (String l : dotLinkSet) {
					dotTopo += l + ";\n";
				}
				dotTopo += "}\n";
				dotwriter.println("digraph{\ngraph[dpi=300]");
				dotwriter.println(dotBridges);
				dotwriter.println(dotTopo);
				for (String sub : waveRouteSets) {
					dotwriter.println(sub);
				}
				dotwriter.println("}");
				dotwriter.close();

				// runCommand blocks until dot exits, so the PNG is complete before it is read
				// below.
				runCommand("dot -K" + engine + " -Tpng topologies//.tempgraph.dot -o topologies//.tempgraph.png");
				try (FileInputStream png = new FileInputStream("topologies/.tempgraph.png")) {
					graphpic = new Image(png);
				}
				image.setImage(graphpic);
				// Same zoom formula as the slider listener, applied to the freshly loaded image.
				image.setFitWidth(graphpic.getWidth() * zoom.getValue() * 0.5 / 100.0);
			}
		} catch (Exception e) {
			Rcc.out.addException(e);
		}
	}

	public void generateGraph(String engine) {
		generateGraph(engine, null);
	}

	/**
	 * Rebuilds the bridge list from topology.bridges, keeping "<None>" first. The select(0) fires
	 * the selection listener, which renders without a highlighted bridge.
	 */
	public void initDbChoiceBox() {
		distributingbridge.getItems().clear();
		distributingbridge.getItems().add("<None>");
		distributingbridge.getSelectionModel().select(0);
		if (jsonFab != null) {
			JsonObject topo = jsonFab.getAsJsonObject("topology");
			if (topo != null) {
				JsonArray bridges = topo.getAsJsonArray("bridges");
				if (bridges != null) {
					for (JsonElement b : bridges) {
						distributingbridge.getItems().add(b.getAsString());
					}
				}
			}
		}
	}

	/**
	 * Runtime.exec splits the command on whitespace. Standard output is read to the end before
	 * waitFor so the process cannot stall on a full pipe, and a nonzero exit code is logged.
	 */
	private void runCommand(String cmd) {
		try {
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(cmd);
			InputStream in = p.getInputStream();
			BufferedInputStream buf = new BufferedInputStream(in);
			InputStreamReader inread = new InputStreamReader(buf);
			BufferedReader bufferedreader = new BufferedReader(inread);

			String line;
			while ((line = bufferedreader.readLine()) != null) {
				System.out.println(line);
			}
			try {
				if (p.waitFor() != 0) {
					System.err.println("exit value = " + p.exitValue());
				}
			} catch (InterruptedException e) {
				System.err.println(e);
			} finally {
				bufferedreader.close();
				inread.close();
				buf.close();
				in.close();
			}
		} catch (Exception e) {
			Rcc.out.addException(e);
		}
	}

	/**
	 * Each scroll event moves the zoom by a fixed 10 regardless of how far the wheel moved, and a
	 * zero delta counts as zoom in. Consuming the event keeps the ScrollPane from also scrolling.
	 */
	private void handleScroll(ScrollEvent event) {
		if (event.getDeltaY() < 0d) {
			zoom.setValue(zoom.getValue() - 10);
		} else {
			zoom.setValue(zoom.getValue() + 10);
		}

		event.consume();
	}
}
