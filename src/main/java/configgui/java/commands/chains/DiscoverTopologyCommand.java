/*
 * Runs topology discovery over every entry in bananas and saves the result as JSON. The command
 * registers for replies tagged with its id, starts the discovery protocol on each entry, waits one
 * second, sends a discover request and then collects replies for about five seconds. Replies that
 * announce a MAC fill a MAC-to-sender table and the bridge list. Replies with four fields become
 * routing entries, which are then paired into unique links. If every routed MAC is known, the JSON
 * goes to the controller and to a timestamped file. In every case the protocol is stopped and the
 * command deregisters.
 */
package configgui.java.commands.chains;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.controller.FabanCompanionController;
import configgui.java.model.configuration.BananaInformation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableList;

public class DiscoverTopologyCommand extends Command
{
	ObservableList<BananaInformation> bananas;
	FabanCompanionController fabCompCtrl;
	
	public DiscoverTopologyCommand(ObservableList<BananaInformation> bananas, FabanCompanionController fabCompCtrl)
	{
		this.bananas = bananas;
		this.fabCompCtrl = fabCompCtrl;
	}
	
	@Override
	public void executeCommand() {
		Rcc.out.terminalPrintln("Start topology discovery. Waiting for responses.\n", 1);
		
		// Registration comes before any message is sent, so replies carrying this command id reach
		// responseBuffer; it is undone at the very end.
		Rcc.ctrlMsgListener.registerCommandThread(getCmdId(), this);

		// start discovery protocol
		for (BananaInformation banana : bananas)
		{
			Rcc.out.bananaOutPrintln(banana, "> bpi pstart DiscoveryProtocol");
			banana.sendMessage("pstart DiscoveryProtocol " + getCmdId());
		}
		// A one-second pause separates starting the protocol on all entries from sending discover;
		// an interruption is only logged.
		try {Thread.sleep(1000);} catch (Exception e) {Rcc.out.addException(e);}
		
		// fire discover command
		for (BananaInformation banana : bananas)
		{
			Rcc.out.bananaOutPrintln(banana, "> bpi DiscoveryProtocol discover");
			banana.sendMessage("DiscoveryProtocol discover " + getCmdId());
		}
		
		// Build topology JSON
		JsonObject file = new JsonObject();
		JsonObject mapping = new JsonObject();
		JsonObject topology = new JsonObject();
		topology.add("endstations", new JsonArray());
		JsonArray bridges = new JsonArray();
		JsonArray links = new JsonArray();
		
		HashMap<String, String> macIpTable = new HashMap<String, String>();
		ArrayList<String[]> routing = new ArrayList<String[]>();
		
		// The deadline is fixed here, but each tryAcquire may wait up to five seconds, so the loop
		// can run up to that long past it when no reply arrives.
		long timeout = System.currentTimeMillis() + 5000;
		
		while (System.currentTimeMillis() < timeout)
		{
			try
			{
				if (responseBufferCounter.tryAcquire(5, TimeUnit.SECONDS))
				{
					// A message holds the sender in element 0 and a semicolon-separated payload in
					// element 1; each payload field carries one wrapper character on each side,
					// which substring(1, length-1) removes.
					String[] msg = responseBuffer.get(0);
					responseBuffer.remove(0);
					
					String[] items = msg[1].split(";");
					// A myMac reply maps the MAC to the sender in macIpTable, maps the sender to
					// the MAC in mapping, and lists the sender as a bridge.
					if (items[1].substring(1, items[1].length()-1).equals("myMac"))
					{
						macIpTable.put(items[2].substring(1, items[2].length()-1), msg[0]);
						mapping.addProperty(msg[0], items[2].substring(1, items[2].length()-1));
						bridges.add(msg[0]);
						
						Rcc.out.terminalPrintln("RX (" + msg[0] + ") " + msg[1], 2);
						continue;
					}
					
					if (items[1].substring(1, items[1].length()-1).equals("S"))
					{
						continue;
					}
					
					// Other replies are kept only with exactly four fields; a reply that is too
					// short throws, is logged, and the loop goes on.
					if (items.length == 4)
					{
						routing.add(msg);
						
						Rcc.out.terminalPrintln("RX (" + msg[0] + ") " + msg[1], 2);
					}
				}
			}
			catch (Exception e)
			{
				Rcc.out.addException(e);
			}
		}
		
		Rcc.out.terminalPrintln("Topology composition started...", 1);
		
		// linkList holds canonical "A-B" names so that a link reported from both of its ends is
		// emitted once.
		ArrayList<String> linkList = new ArrayList<String>();
		boolean composed = true;
		
		for (String[] r : routing)
		{
			String b1 = r[0];
			String b2;
			
			// Routing payload fields are: index 1 the receive port, index 2 the neighbour MAC,
			// index 3 the transmit port; the MAC is resolved to a sender through macIpTable.
			String[] split = r[1].split(";");
			b2 = macIpTable.get(split[2].substring(1, split[2].length()-1));
			
			// A single unknown MAC aborts composition, and no file is written; the discovery
			// protocol is still stopped below.
			if (b2 == null)
			{
				Rcc.out.terminalPrintln("Topology composition failed. Unknown component with mac " + split[2] + " appeared.", 2);
				composed = false;
				break;
			}
			
			// The prefix length plus one skips the wrapper character and the prefix, and the last
			// character is dropped; for a field of six characters ending in "rx_3" plus a wrapper,
			// substring(4, 5) yields "3".
			int p1 = Integer.parseInt(split[1].substring("rx_".length() + 1, split[1].length()-1));
			int p2 = Integer.parseInt(split[3].substring("tx_".length() + 1, split[3].length()-1));
			
			// The names are put in lexicographic order and the ports swapped with them, so
			// "n2"/"n1" with ports 5/7 becomes A=n1 port 7, B=n2 port 5.
			if (b1.compareTo(b2) > 0)
			{
				String temp = b1;
				b1 = b2;
				b2 = temp;
				
				int t = p1;
				p1 = p2;
				p2 = t;
			}
			
			String link = b1 + "-" + b2;
			
			if (!linkList.contains(link))
			{
				// Do not insert double links
				linkList.add(link);

				JsonObject joLink = new JsonObject();
				JsonObject a = new JsonObject();
				JsonObject b = new JsonObject();

				a.addProperty("name", b1);
				a.addProperty("port", p1);
				
				b.addProperty("name", b2);
				b.addProperty("port", p2);
				
				joLink.add("A", a);
				joLink.add("B", b);
				links.add(joLink);
			}
		}
		
		if (composed)
		{
			file.add("mapping", mapping);
			topology.add("bridges", bridges);
			topology.add("links", links);
			file.add("topology", topology);
		
			// The name is the current time in yyyyMMdd_HH_mm_ss form plus ".json".
			String filename = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date()) + ".json";
		
			// The controller gets the topology before the write, so a failed write still leaves it
			// set.
			fabCompCtrl.setTopology(file, filename);
		
			try 
			{
				if (!(new File("topologies").exists()))
				{
					(new File("topologies")).mkdirs();
				}

				// The path is relative to the working directory; a write failure is logged and the
				// success message still prints.
				PrintWriter out = new PrintWriter(new File("topologies/" + filename));
				Gson g = new GsonBuilder().setPrettyPrinting().create();
				g.toJson(file, out);
				out.close();
			} 
			catch (FileNotFoundException e)
			{
				Rcc.out.addException(e);
			}
		
			Rcc.out.terminalPrintln("Topology successfully discovered. Saved to \"" + filename  + "\"", 1);
		}
		
		// stop discovery protocol
		for (BananaInformation banana : bananas)
		{
			Rcc.out.bananaOutPrintln(banana, "> bpi pstop DiscoveryProtocol");
			banana.sendMessage("pstop DiscoveryProtocol " + getCmdId());
		}
		
		// This waits up to 5000 ms for stop replies; the outcome is not used.
		awaitStat(bananas, 5000, false);
		
		
		Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
	}

	@Override
	public boolean validate()
	{
		return true;
	}
	


}
