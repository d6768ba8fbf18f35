/*
 * Configures a group of nodes from one command thread through a fixed sequence of phases. It makes
 * sure the service reports active, starting it once if not, then resets routing, initialises each
 * node with its id, sends routing entries, distributes signature keys and sends shared masks. Each
 * phase sends one message per expected reply and calls awaitResponses, which drains the replies
 * that the control-message listener puts into the inherited response buffer and returns the IPs
 * still unanswered. Failures in the start, reset and init phases deregister the command and
 * return; later phases only print [FAILED] and continue.
 */
package configgui.java.commands.chains;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.controller.FabanCompanionController;
import configgui.java.model.configuration.BananaInformation;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableList;

public class ConfigureFabanNodes extends Command {
	/**
	 * Rows of node IP and routing argument; executeCommand sorts this list in place by IP.
	 */
	ArrayList<String[]> routingTable;
	ObservableList<BananaInformation> bananas;
	FabanCompanionController fabCtrl;
	
	public ConfigureFabanNodes(ObservableList<BananaInformation> bananas, ArrayList<String[]> routingTable, FabanCompanionController f) {
		this.bananas = bananas;
		this.routingTable = routingTable;
		this.fabCtrl = f;
	}
	
	@Override
	public void executeCommand() {
		Vector<String> busyBananaList = new Vector<String>();
		// Registering before any request goes out lets the listener route replies tagged with this
		// command id into the response buffer.
		Rcc.ctrlMsgListener.registerCommandThread(getCmdId(), this);
		
		//======================================================================================
		// check if Faban is running
		//======================================================================================
		for(BananaInformation banana : bananas) {
			Rcc.out.bananaOutPrintln(banana, "> bpi Faban status");
			banana.sendMessage("Faban status "+getCmdId());
			// Each IP is listed twice, so a node counts as done only after two accepted replies.
			busyBananaList.add(banana.getIP());
			busyBananaList.add(banana.getIP());
		}

		Rcc.out.terminalPrint("Faban running?\t\t\t", 1);
		// With a 2 s timeout and no error printing; any node left in the list leads to the start
		// attempt below.
		busyBananaList = awaitResponses(2, busyBananaList, new ArrayList<String>(Arrays.asList("active")), false, false);
		Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[NO]");
		//======================================================================================
		// If Faban not running:
		//	- start Faban (if not running)
		//  - check Faban again
		if(busyBananaList.size()>0) {
			// pstart expects one reply per node, so each IP is listed once here.
			busyBananaList.clear();
			// send pstart faban
			for(BananaInformation banana : bananas) {
				Rcc.out.bananaOutPrintln(banana, "> bpi pstart Faban");
				banana.sendMessage("pstart Faban "+getCmdId());
				busyBananaList.add(banana.getIP());
			}
			Rcc.out.terminalPrint("Start Faban\t\t\t\t", 1);
			busyBananaList = awaitResponses(2, busyBananaList, new ArrayList<String>());
			Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[FAILED]");
			if(busyBananaList.size()>0) {
				Rcc.out.terminalPrintln("Starting of Faban failed. Abort...", 1);
				Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
				return;
			}
			
			try{
				// Short pause before the status is checked again; an interruption is only reported
				// and the chain continues.
				Thread.sleep(1000);
			} catch (Exception e) {
				Rcc.out.addException(e);
			}
			
			
			busyBananaList.clear();
			// check if Faban is running
			for(BananaInformation banana : bananas) {
				Rcc.out.bananaOutPrintln(banana, "> bpi Faban status");
				banana.sendMessage("Faban status "+getCmdId());
				busyBananaList.add(banana.getIP());
				busyBananaList.add(banana.getIP());
			}
			
			Rcc.out.terminalPrint("Faban running?\t\t\t", 1);
			// The second check allows 5 s, and any node still listed aborts the chain.
			busyBananaList = awaitResponses(5, busyBananaList, new ArrayList<String>(Arrays.asList("active")));
			Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[NO]");

			if(busyBananaList.size()>0) {
				Rcc.out.terminalPrintln("Faban still not running on each node. Abort... "+busyBananaList.size(), 1);
				Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
				return;
			}
		}
		
		//======================================================================================
		// init Faban / set basic setup
		//======================================================================================
		
		busyBananaList.clear();
		// send reset faban
		for(BananaInformation banana : bananas) {
			Rcc.out.bananaOutPrintln(banana, "> bpi Faban resetrouting");
			banana.sendMessage("Faban resetrouting "+getCmdId());
			busyBananaList.add(banana.getIP());
			busyBananaList.add(banana.getIP());
		}
		
		Rcc.out.terminalPrint("Reset routing information\t\t", 1);
		busyBananaList = awaitResponses(2, busyBananaList, new ArrayList<String>(Arrays.asList("resetted")));
		Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[FAILED]");
		
		if(busyBananaList.size()>0) {
			Rcc.out.terminalPrintln("Abort: Resetting routing information failed!", 1);
			Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
			return;
		}
		
		// send init
		busyBananaList.clear();
		for(BananaInformation banana : bananas) {
			Rcc.out.bananaOutPrintln(banana, "> bpi Faban init "+banana.getId());
			banana.sendMessage("Faban init "+banana.getId()+" "+getCmdId());
			busyBananaList.add(banana.getIP());
		}
		
		Rcc.out.terminalPrint("Initializing Faban\t\t\t", 1);
		busyBananaList = awaitResponses(2, busyBananaList, new ArrayList<String>());
		Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[FAILED]");
		if(busyBananaList.size()>0) {
			Rcc.out.terminalPrintln("Abort: Faban initialization!", 1);
			Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
			return;
		}
		
		//======================================================================================
		// Add routing information
		//======================================================================================
		Rcc.out.terminalPrint("Configure nodes\t\t\t", 1);
		busyBananaList.clear();
		// sort routing table by node (the node object is looked up only once per node)
		routingTable.sort(new Comparator<String[]>() {
			@Override
			public int compare(String[] o1, String[] o2) {
				return o1[0].compareTo(o2[0]);
			}
		});
		
		BananaInformation curBan=null;
		String curBanStr = "";
		for(String[] s : routingTable) {
			// search for bananaInformation object of next node
			if(!s[0].equals(curBanStr)) {
				for(BananaInformation b : bananas) {
					if(b.getIP().equals(s[0])) {
						curBanStr = s[0];
						curBan = b;
						break;
					}
				}	
			}
			System.out.println("["+curBan.getIP()+"]  Faban addroutinginfo "+s[1]+" "+getCmdId());
			curBan.sendMessage("Faban addroutinginfo "+s[1]+" "+getCmdId());
			// One reply is expected per row, so a node with three rows appears three times in the
			// busy list.
			busyBananaList.add(curBan.getIP());
		}

		busyBananaList = awaitResponses(2, busyBananaList, new ArrayList<String>());
		// A failure here is only reported; the chain goes on to the signature phase.
		Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[FAILED]");
		
		//======================================================================================
		// Add sgn information
		//======================================================================================
		Rcc.out.terminalPrint("Configure signature information\t", 1);
		busyBananaList.clear();
		
		long p, q, r, max;
		Random random = new SecureRandom();
		for(BananaInformation b : bananas) {
			// generate random private and public key
			// odd numbers from 1 to 2^32-1
			p = 1 + 2L*(random.nextInt() & Integer.MAX_VALUE);
			q = 1 + 2L*(random.nextInt() & Integer.MAX_VALUE);
			// r is derived from p and q, so the public pair (q, r) each node receives matches the
			// private p sent only to its owner.
			r = oddMultiplikation(p, q, 32);
			max = (long)(Math.pow(2, 32) - 1);
			if(q > max || p > max || r > max)
				System.err.println(String.format("SGN NUmber too large: p=%d q=%d r=%d", p, q, r));
			// Every node, the owner included, receives the owner's id with q and r, and only the
			// owner receives p; with three nodes each IP is listed four times in total.
			for(BananaInformation b2 : bananas) {
				// set private
				if(b == b2) {
					b2.sendMessage("Faban addsgnprivate "+ p +" "+getCmdId());
					busyBananaList.add(b2.getIP());
				}
				// set public
				b2.sendMessage("Faban addsgnpublic "+b.getId()+" "+q+" "+r+" "+getCmdId());
				busyBananaList.add(b2.getIP());
			}
		}
		
		busyBananaList = awaitResponses(2, busyBananaList, new ArrayList<String>());
		Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[FAILED]");
		
		//======================================================================================
		// Generate masks
			Rcc.out.terminalPrint("Generate Faban Masks\t\t\t", 1);
			busyBananaList.clear();
			long dMask = random.nextInt();
			long cMask = random.nextInt();
			// Negative draws are mapped by Integer.MAX_VALUE - n, e.g. -1 becomes 2147483648, so
			// both masks end up non-negative.
			dMask = (dMask >= 0)?dMask:Integer.MAX_VALUE - dMask;
			cMask = (cMask >= 0)?cMask:Integer.MAX_VALUE - cMask;
			// Combines dMask rotated by one bit with cMask rotated by two; every node receives the
			// same three values.
			long rMask = (rotate(dMask,1,32)^rotate(cMask,2,32));
			for(BananaInformation b : bananas) {
				b.sendMessage("Faban setmasks "+dMask+" "+cMask+" "+rMask+" "+getCmdId());
				busyBananaList.add(b.getIP());
			}
			busyBananaList = awaitResponses(2, busyBananaList, new ArrayList<String>());
			Rcc.out.terminalPrintln((busyBananaList.size()==0)?"[OK]":"[FAILED]");
		
		//======================================================================================
		// Switch fabancompanion labels
		//======================================================================================
		fabCtrl.switchLabel(fabCtrl.labelNodesConfigured, true);
		fabCtrl.switchLabel(fabCtrl.labelReadyForExecution, true);
		
		Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
	}

	/**
	 * Rotates right within 32 bits: each step moves the lowest bit to bit 31 after an unsigned
	 * shift. For a non-negative input, rotate(1, 1, 32) gives 2147483648 and rotate(6, 2, 32)
	 * gives 2147483649.
	 */
	private long rotate(long value, int pos, int size) {
		long incBit;
		for(int i=0; i<pos; i++) {
			incBit=value%2;
			value = value >>> 1;
			value = value | (incBit << 31); 
		}
		return value;
	}
	
	/**
	 * Computes 2xy + x + y modulo 2^u by writing each factor as its highest power of two plus a
	 * remainder and adding the partial products one at a time with reduction in between. For x=3,
	 * y=5: powers 1 and 2, remainders 1 and 1, partial sums 8, 12, 14, 15 (which is xy), then
	 * 2*15+3+5 = 38.
	 */
	private long oddMultiplikation(long x, long y, int u) {
		int xPot = (int) (Math.log(x) / Math.log(2));
		int yPot = (int) (Math.log(y) / Math.log(2));
		long xRest = x-(long)Math.pow(2, xPot);
		long yRest = y-(long)Math.pow(2, yPot);
		
		long mod = (long) Math.pow(2, u);
		long res = 0;
		// When the exponents sum to 32 or more this term is taken as 0, as it would be after
		// reduction modulo 2^32.
		res = (res + ((xPot+yPot>=32) ? 0 : (long)Math.pow(2, xPot+yPot))) % mod;
		res = (res + xRest*(long)Math.pow(2, yPot)) % mod;
		res = (res + yRest*(long)Math.pow(2, xPot)) % mod;
		res = res + xRest*yRest;
		res = (2*res + x + y) % mod;
		// Brings a negative value from the long arithmetic back into 0..mod-1.
		res = (res<0) ? (res+mod)%mod : res;
		return res;
	}
	
	/**
	 * Waits for responses and prints error messages
	 * @param timeout_s	in seconds
	 * @param busyBananaList	IPs of the nodes a response is expected from
	 * @param keywords	status keywords accepted as response
	 * @return nodes that did not respond in time
	 */
	public Vector<String> awaitResponses(int timeout_s, Vector<String> busyBananaList, ArrayList<String> keywords) {
		return awaitResponses(timeout_s, busyBananaList, keywords, false, true);
	}
	/**
	 * 
	 * @param timeout_s	in seconds
	 * @param busyBananaList	IPs of the nodes a response is expected from
	 * @param keywords	status keywords accepted as response
	 * @param debugOutput	show all output too!
	 * @param printError	print error messages
	 * @return nodes that did not respond in time
	 */
	public Vector<String> awaitResponses(int timeout_s, Vector<String> busyBananaList, ArrayList<String> keywords, boolean debugOutput, boolean printError) {
		// The deadline is fixed once and each wait gets only the time left, so the call ends about
		// timeout_s seconds after it starts unless every expected reply arrives first.
		long timeout = System.currentTimeMillis() + timeout_s*1000;
		// await response
		while(System.currentTimeMillis() < timeout && busyBananaList.size() > 0) {
			try {
				// wait for a message
				if(responseBufferCounter.tryAcquire(timeout-System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
					// process message
					String[] msg = responseBuffer.get(0);
					responseBuffer.remove(0);
					
					String[] items = msg[1].split(";");
					
					if(debugOutput) System.out.println("["+msg[0]+"] "+msg[1]);
					
					// check whether message is relevant for this command
					int index = busyBananaList.indexOf(msg[0]);
					// Replies from IPs not in the list are consumed and dropped.
					if(index >= 0) {
						// The quotes around items[1] are stripped before the keyword lookup, so a
						// quoted active matches the keyword active; a reply of type S with success
						// or error also counts as an answer.
						if(items.length >= 2 && keywords.contains(items[1].substring(1,items[1].length()-1))) {
							// remove(Object) drops one occurrence, which is why phases expecting
							// two replies per node list the IP twice.
							busyBananaList.remove(msg[0]);
						} else if (items.length > 2 && items[1].equals("\"S\"") 
								&& (items[2].equals("\"success\"") || items[2].equals("\"error\"")) ) {
							busyBananaList.remove(msg[0]);
							if(printError && items[2].equals("\"error\""))
								System.out.println("Error message received: " + msg[0]+" "+msg[1]);
						} else {
							// Such a reply leaves the IP in the list, so the node still has to
							// answer before the deadline.
							System.out.println("Unexpected ctrl msg: " + msg[0]+" "+msg[1]);
						}
					}
				}
			} catch (Exception e) {
				Rcc.out.addException(e);
			}
		}
		// The same vector is returned; an empty result means every expected reply arrived.
		return busyBananaList;
	}
	
	/**
	 * Always accepts, so exec starts the thread for any nodes and routing table.
	 */
	@Override
	public boolean validate() {
		return true;
	}

}
