/*
 * Drives the Faban Companion tab of a running RCC through its controller, then checks the results
 * in the topology file on disk, in the tab's controls and in the output of each node. Discovery
 * runs once, before all tests. The second test then presses its buttons in a fixed order: create
 * the configuration, then select a bridge to draw it, then configure the nodes. Each press waits
 * for the label of the step before it to read Yes.
 */
package configgui.java.controller;

import static configgui.RunningRcc.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import topology.FabanWaveTool;

/** Discovery, wave configuration and node configuration of the Faban Companion tab with the stand-in ring. */
class FabanCompanionTest {
	private static FabanCompanionController faban;

	@BeforeAll
	static void discover() throws Exception {
		start();
		faban = controller().fabanCompanionController;
		waitFor("prompt", 30, () -> input() != null);
		fxRun(faban.buttonDiscoverTopology::fire);
		// Discovery counts as done once the distributing bridge list holds four entries. Both
		// tests read the file that this discovery wrote.
		waitFor("topology", 60, () -> fx(() -> faban.distributingbridge.getItems().size()) == 4);
	}

	@Test
	void discoveryWritesTheTopologyFileAndShowsIt() throws Exception {
		// The file lives under topologies in the working directory, named by the controller's
		// jsonFileName.
		JsonObject file = JsonParser.parseString(Files.readString(Paths.get("topologies", faban.jsonFileName))).getAsJsonObject();
		assertEquals("02:00:7f:00:00:03", file.getAsJsonObject("mapping").get("127.0.0.3").getAsString());
		// Three bridges joined by three links form the ring that the later wave checks rely on.
		assertEquals(3, file.getAsJsonObject("topology").getAsJsonArray("bridges").size());
		assertEquals(3, file.getAsJsonObject("topology").getAsJsonArray("links").size());
		assertEquals("Yes", fx(() -> faban.labelTopologyScanned.getText()));
		assertContains(fx(() -> faban.textAreaJsonFile.getText()), "\"127.0.0.4\": \"02:00:7f:00:00:04\"");
	}

	@Test
	void createdWavesAreSavedValidatedDrawnAndConfiguredOnEveryNode() throws Exception {
		fxRun(faban.buttonCreateFabanConfiguration::fire);
		waitFor("ready for configuration", 20, () -> fx(() -> faban.labelReadyForConfiguration.getText()).equals("Yes"));
		// A fresh tool reads the saved file back, so this checks what was written to disk, not the
		// controller's memory.
		FabanWaveTool saved = new FabanWaveTool();
		assertTrue(saved.loadJsonFile("topologies/" + faban.jsonFileName));
		assertTrue(saved.parseTopology() && saved.parseFabanConfiguration());
		assertTrue(saved.validateFabanConfiguration());

		// Deleting the old picture first means the size check below only passes if the selection
		// drew it again.
		new File("topologies/.tempgraph.png").delete();
		// Selecting a distributing bridge writes the dot file and renders it; the dot file must
		// contain that bridge's second wave.
		fxRun(() -> faban.distributingbridge.getSelectionModel().select("127.0.0.2"));
		assertContains(Files.readString(Paths.get("topologies/.tempgraph.dot")), "subgraph wave2");
		assertTrue(new File("topologies/.tempgraph.png").length() > 0);
		assertNotNull(fx(() -> faban.image.getImage()));

		List<List<String>> received = new ArrayList<>();
		for (String ip : new String[] { "127.0.0.2", "127.0.0.3", "127.0.0.4" })
			received.add(received(node(ip)));
		// Configuring starts only after the received lists for all three nodes have been obtained.
		fxRun(faban.buttonConfigureNodes::fire);
		waitFor("nodes configured", 60, () -> fx(() -> faban.labelReadyForExecution.getText()).equals("Yes"));
		assertEquals("Yes", fx(() -> faban.labelNodesConfigured.getText()));
		for (String ip : new String[] { "127.0.0.2", "127.0.0.3", "127.0.0.4" }) {
			String out = output(node(ip));
			// Each node must get a routing line of the form: a number, -1, then a two-digit
			// number.
			assertTrue(out.matches("(?s).*Faban addroutinginfo \\d+ -1 \\d\\d.*"), out);
			assertContains(out, "Faban setmasks ");
		}
		// signature keys: "addsgnprivate p" and "addsgnpublic id q r", p and q odd, all below 2^32
		assertTrue(received.get(0).stream().anyMatch(l -> l.contains("Faban addsgnprivate")), received.get(0)::toString);
		// Only the signature lines are checked. The whole line must match the pattern, and the
		// numbers from the fourth space-separated field onward must each be below 2^32.
		for (List<String> lines : received)
			for (String line : lines)
				if (line.contains("Faban addsgnp"))
					assertTrue(line.matches(".* addsgn(private|public \\d+) \\d*[13579]( \\d+)?")
							&& Arrays.stream(line.split(" ")).skip(3).allMatch(n -> Long.parseLong(n) < 1L << 32), line);
	}
}
