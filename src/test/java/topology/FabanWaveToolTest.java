/*
 * Writes small topology files into a temporary directory and runs FabanWaveTool on them. The calls
 * go in a fixed order: load, then parseTopology, then either generateWaves and saveJsonFile, or
 * parseFabanConfiguration and validateFabanConfiguration. Generation is checked by reading the
 * saved fabanconfiguration array back as JSON. Validation is checked by editing one entry of a
 * valid file and expecting a fresh tool to reject it.
 */
package topology;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabanWaveToolTest {
	@TempDir
	Path dir;

	/** A topology file as DiscoverTopologyCommand writes it; links as "a-b" pairs. */
	private String topologyFile(String... links) throws Exception {
		JsonArray bridges = new JsonArray();
		JsonArray linkArray = new JsonArray();
		// Ports count up across all link ends. For a-b and b-c, a gets 1, b gets 2, then b gets 3
		// and c gets 4.
		int port = 1;
		for (String l : links) {
			JsonObject link = new JsonObject();
			for (int i = 0; i < 2; i++) {
				String name = l.split("-")[i];
				// Bridges keep the order in which they are first named, each once.
				if (!bridges.contains(new com.google.gson.JsonPrimitive(name)))
					bridges.add(name);
				JsonObject end = new JsonObject();
				end.addProperty("name", name);
				end.addProperty("port", port++);
				link.add(i == 0 ? "A" : "B", end);
			}
			linkArray.add(link);
		}
		JsonObject topology = new JsonObject();
		topology.add("bridges", bridges);
		topology.add("links", linkArray);
		JsonObject file = new JsonObject();
		// The mapping stays empty; only the topology matters to the tool here.
		file.add("mapping", new JsonObject());
		file.add("topology", topology);
		Path p = dir.resolve("topology.json");
		Files.writeString(p, file.toString());
		return p.toString();
	}

	private static FabanWaveTool generated(String path) {
		FabanWaveTool tool = new FabanWaveTool();
		// The steps are chained with &&, so a failure stops at the first false step but does not
		// say which one it was.
		assertTrue(tool.loadJsonFile(path) && tool.parseTopology() && tool.generateWaves() && tool.saveJsonFile(path));
		return tool;
	}

	private static boolean validates(String path) {
		FabanWaveTool tool = new FabanWaveTool();
		// A fresh tool is used, so this judges only what the file holds.
		return tool.loadJsonFile(path) && tool.parseTopology() && tool.parseFabanConfiguration() && tool.validateFabanConfiguration();
	}

	private static List<String> distributingBridges(String path) throws Exception {
		List<String> names = new ArrayList<>();
		for (var e : JsonParser.parseString(Files.readString(Path.of(path))).getAsJsonObject().getAsJsonArray("fabanconfiguration"))
			names.add(e.getAsJsonObject().get("distributingbridge").getAsString());
		return names;
	}

	@Test
	void everyBridgeOfARingGetsTwoWavesThatValidateInTheSavedFile() throws Exception {
		String ring = topologyFile("10.0.0.1-10.0.0.2", "10.0.0.2-10.0.0.3", "10.0.0.3-10.0.0.4", "10.0.0.4-10.0.0.1");
		generated(ring);
		// In a ring, every bridge distributes, listed in the order of the bridges array.
		assertEquals(List.of("10.0.0.1", "10.0.0.2", "10.0.0.3", "10.0.0.4"), distributingBridges(ring));
		JsonObject first = JsonParser.parseString(Files.readString(Path.of(ring))).getAsJsonObject()
				.getAsJsonArray("fabanconfiguration").get(0).getAsJsonObject();
		assertEquals("10.0.0.2", first.getAsJsonObject("wave1").get("checkingbridge").getAsString());
		assertEquals("10.0.0.4", first.getAsJsonObject("wave2").get("checkingbridge").getAsString());
		assertEquals(3, first.getAsJsonObject("wave1").getAsJsonObject("routing").size());
		assertTrue(validates(ring));
	}

	@Test
	void bridgesWithOneNeighbourOrWhoseRemovalSplitsTheRestDoNotDistribute() throws Exception {
		// a triangle a, b, c with d hanging off c
		String lollipop = topologyFile("a-b", "b-c", "c-a", "c-d");
		generated(lollipop);
		// c is left out because removing it cuts d off from a and b; d is left out because it has
		// one neighbour.
		assertEquals(List.of("a", "b"), distributingBridges(lollipop));
		assertTrue(validates(lollipop));

		FabanWaveTool line = new FabanWaveTool();
		assertTrue(line.loadJsonFile(topologyFile("a-b", "b-c")) && line.parseTopology());
		// In the line a-b-c, both ends have one neighbour and removing b splits them, so no bridge
		// can distribute and generation fails.
		assertFalse(line.generateWaves());
	}

	private void assertInvalidAfter(Consumer<JsonObject> change) throws Exception {
		String ring = topologyFile("10.0.0.1-10.0.0.2", "10.0.0.2-10.0.0.3", "10.0.0.3-10.0.0.4", "10.0.0.4-10.0.0.1");
		generated(ring);
		JsonObject file = JsonParser.parseString(Files.readString(Path.of(ring))).getAsJsonObject();
		change.accept(file.getAsJsonArray("fabanconfiguration").get(0).getAsJsonObject());
		Files.writeString(Path.of(ring), file.toString());
		assertFalse(validates(ring));
	}

	@Test
	void configurationsThatBreakARuleDoNotValidate() throws Exception {
		// a wave that misses a bridge
		assertInvalidAfter(e -> e.getAsJsonObject("wave1").getAsJsonObject("routing").getAsJsonArray("10.0.0.3").remove(0));
		// a checking bridge that is no neighbour of the distributing bridge
		assertInvalidAfter(e -> e.getAsJsonObject("wave2").addProperty("checkingbridge", "10.0.0.3"));
		// both waves starting at the same bridge
		assertInvalidAfter(e -> e.getAsJsonObject("wave2").addProperty("checkingbridge", "10.0.0.2"));
		// a step along no link
		assertInvalidAfter(e -> e.getAsJsonObject("wave1").getAsJsonObject("routing").getAsJsonArray("10.0.0.2").add("10.0.0.4"));
	}

	@Test
	void unreadableOrMalformedFilesAreRefused() throws Exception {
		FabanWaveTool tool = new FabanWaveTool();
		assertFalse(tool.loadJsonFile(dir.resolve("missing.json").toString()));
		Path array = dir.resolve("array.json");
		Files.writeString(array, "[1, 2]");
		// Valid JSON whose top level is an array, not an object, is refused on load.
		assertFalse(tool.loadJsonFile(array.toString()));

		String unknownBridge = topologyFile("a-b");
		// Dropping b from the bridges while the link still names it leaves the file valid JSON. So
		// loading succeeds, and only the parse steps refuse it.
		Files.writeString(Path.of(unknownBridge), Files.readString(Path.of(unknownBridge)).replace("\"bridges\":[\"a\",\"b\"]", "\"bridges\":[\"a\"]"));
		assertTrue(tool.loadJsonFile(unknownBridge));
		assertFalse(tool.parseTopology());
		assertFalse(tool.parseFabanConfiguration());
	}
}
