package topology;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates, saves, loads and validates the Faban wave configuration of a topology file as
 * DiscoverTopologyCommand writes it ("mapping", "topology" with "bridges" and "links"). For every
 * bridge that can distribute, "fabanconfiguration" holds two waves: each starts at a neighbour of
 * the distributing bridge, its checking bridge, and follows "routing", a spanning tree of all
 * other bridges in which every bridge lists the bridges it forwards to.
 */
public class FabanWaveTool {
	private static final String[] WAVES = { "wave1", "wave2" };

	private JsonObject json;
	/** Bridge name to its neighbours, in the order of the bridges and links of the file. */
	private Map<String, Set<String>> neighbours;
	private List<Wave[]> configuration;

	/** One parsed wave: its checking bridge and routing tree. */
	private static class Wave {
		String distributingBridge;
		String checkingBridge;
		Map<String, List<String>> routing = new LinkedHashMap<String, List<String>>();
	}

	public boolean loadJsonFile(String path) {
		json = null;
		neighbours = null;
		configuration = null;
		try (FileReader reader = new FileReader(path)) {
			JsonElement e = JsonParser.parseReader(reader);
			if (!e.isJsonObject())
				return false;
			json = e.getAsJsonObject();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean parseTopology() {
		neighbours = null;
		try {
			JsonObject topo = json.getAsJsonObject("topology");
			Map<String, Set<String>> n = new LinkedHashMap<String, Set<String>>();
			for (JsonElement b : topo.getAsJsonArray("bridges"))
				n.put(b.getAsString(), new LinkedHashSet<String>());
			for (JsonElement l : topo.getAsJsonArray("links")) {
				String a = l.getAsJsonObject().getAsJsonObject("A").get("name").getAsString();
				String b = l.getAsJsonObject().getAsJsonObject("B").get("name").getAsString();
				if (!n.containsKey(a) || !n.containsKey(b))
					return false;
				n.get(a).add(b);
				n.get(b).add(a);
			}
			neighbours = n;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean generateWaves() {
		if (json == null || neighbours == null)
			return false;
		JsonArray fabanconfiguration = new JsonArray();
		for (String db : neighbours.keySet()) {
			Set<String> others = new HashSet<String>(neighbours.keySet());
			others.remove(db);
			if (neighbours.get(db).size() < 2)
				continue;
			String cb1 = neighbours.get(db).iterator().next();
			Map<String, List<String>> tree1 = spanningTree(db, cb1, null);
			// A bridge whose removal splits the others cannot reach them all with one wave.
			if (!tree1.keySet().equals(others))
				continue;
			// The second wave starts at the neighbour whose tree shares the fewest links with the first.
			String cb2 = null;
			Map<String, List<String>> tree2 = null;
			int fewestShared = Integer.MAX_VALUE;
			for (String cb : neighbours.get(db)) {
				if (cb.equals(cb1))
					continue;
				Map<String, List<String>> tree = spanningTree(db, cb, tree1);
				int shared = sharedLinks(tree, tree1);
				if (shared < fewestShared) {
					cb2 = cb;
					tree2 = tree;
					fewestShared = shared;
				}
			}
			JsonObject entry = new JsonObject();
			entry.addProperty("distributingbridge", db);
			entry.add("wave1", waveJson(cb1, tree1));
			entry.add("wave2", waveJson(cb2, tree2));
			fabanconfiguration.add(entry);
		}
		if (fabanconfiguration.size() == 0)
			return false;
		json.add("fabanconfiguration", fabanconfiguration);
		return true;
	}

	public boolean saveJsonFile(String path) {
		if (json == null)
			return false;
		try (PrintWriter out = new PrintWriter(path)) {
			new GsonBuilder().setPrettyPrinting().create().toJson(json, out);
			return !out.checkError();
		} catch (Exception e) {
			return false;
		}
	}

	public boolean parseFabanConfiguration() {
		configuration = null;
		try {
			List<Wave[]> parsed = new ArrayList<Wave[]>();
			for (JsonElement e : json.getAsJsonArray("fabanconfiguration")) {
				Wave[] pair = new Wave[WAVES.length];
				for (int i = 0; i < WAVES.length; i++) {
					JsonObject w = e.getAsJsonObject().getAsJsonObject(WAVES[i]);
					pair[i] = new Wave();
					pair[i].distributingBridge = e.getAsJsonObject().get("distributingbridge").getAsString();
					pair[i].checkingBridge = w.get("checkingbridge").getAsString();
					for (Map.Entry<String, JsonElement> r : w.getAsJsonObject("routing").entrySet()) {
						List<String> targets = new ArrayList<String>();
						for (JsonElement t : r.getValue().getAsJsonArray())
							targets.add(t.getAsString());
						pair[i].routing.put(r.getKey(), targets);
					}
				}
				parsed.add(pair);
			}
			configuration = parsed;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean validateFabanConfiguration() {
		if (neighbours == null || configuration == null || configuration.isEmpty())
			return false;
		for (Wave[] pair : configuration) {
			String db = pair[0].distributingBridge;
			if (!neighbours.containsKey(db) || pair[0].checkingBridge.equals(pair[1].checkingBridge))
				return false;
			for (Wave wave : pair) {
				if (!neighbours.get(db).contains(wave.checkingBridge) || !validWave(wave))
					return false;
			}
		}
		return true;
	}

	/**
	 * Every step follows a link, and the wave reaches each bridge but the distributing one exactly
	 * once, starting at its checking bridge.
	 */
	private boolean validWave(Wave wave) {
		for (Map.Entry<String, List<String>> r : wave.routing.entrySet()) {
			for (String t : r.getValue()) {
				if (!neighbours.containsKey(r.getKey()) || !neighbours.get(r.getKey()).contains(t))
					return false;
			}
		}
		Set<String> reached = new HashSet<String>();
		Deque<String> queue = new ArrayDeque<String>();
		queue.add(wave.checkingBridge);
		while (!queue.isEmpty()) {
			String b = queue.poll();
			if (b.equals(wave.distributingBridge))
				continue;
			if (!reached.add(b))
				return false;
			queue.addAll(wave.routing.getOrDefault(b, new ArrayList<String>()));
		}
		Set<String> others = new HashSet<String>(neighbours.keySet());
		others.remove(wave.distributingBridge);
		return reached.equals(others);
	}

	/**
	 * Breadth-first spanning tree of the topology without the distributing bridge, rooted at root:
	 * each reached bridge with the bridges it forwards to (an empty list for a leaf). Links of avoid
	 * are taken only where no other link reaches a bridge.
	 */
	private Map<String, List<String>> spanningTree(String db, String root, Map<String, List<String>> avoid) {
		Map<String, List<String>> tree = new LinkedHashMap<String, List<String>>();
		Deque<String> queue = new ArrayDeque<String>();
		tree.put(root, new ArrayList<String>());
		queue.add(root);
		for (boolean reuse : new boolean[] { false, true }) {
			// A first pass over fresh links only, then one that may reuse links of avoid.
			if (reuse)
				queue.addAll(tree.keySet());
			while (!queue.isEmpty()) {
				String b = queue.poll();
				for (String n : neighbours.get(b)) {
					if (n.equals(db) || tree.containsKey(n) || (!reuse && linked(avoid, b, n)))
						continue;
					tree.get(b).add(n);
					tree.put(n, new ArrayList<String>());
					queue.add(n);
				}
			}
		}
		return tree;
	}

	private static boolean linked(Map<String, List<String>> tree, String a, String b) {
		return tree != null && (tree.getOrDefault(a, List.of()).contains(b) || tree.getOrDefault(b, List.of()).contains(a));
	}

	private static int sharedLinks(Map<String, List<String>> tree, Map<String, List<String>> other) {
		int shared = 0;
		for (Map.Entry<String, List<String>> r : tree.entrySet()) {
			for (String t : r.getValue()) {
				if (linked(other, r.getKey(), t))
					shared++;
			}
		}
		return shared;
	}

	private static JsonObject waveJson(String checkingBridge, Map<String, List<String>> tree) {
		JsonObject wave = new JsonObject();
		wave.addProperty("checkingbridge", checkingBridge);
		JsonObject routing = new JsonObject();
		for (Map.Entry<String, List<String>> r : tree.entrySet()) {
			JsonArray targets = new JsonArray();
			for (String t : r.getValue())
				targets.add(t);
			routing.add(r.getKey(), targets);
		}
		wave.add("routing", routing);
		return wave;
	}
}
