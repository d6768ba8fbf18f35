package configgui.java.util.network;

import configgui.java.Rcc;
import configgui.java.model.configuration.BananaInformation;
import configgui.java.time.TimeC;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Comparator;

import javafx.application.Platform;

/**
 * This thread is running continuously and is in interchange with
 * the bananas running.
 * It generates a thread for the liveness checker.
 */
public class ClientThread extends Thread {
	private static final int ALIVEMESSAGEBOUND = 4;
	private volatile boolean stopRequested;
	private Socket socket;
	private BananaInformation bananaInformation;
	private BufferedWriter writer;
	private BufferedReader reader;
	private final Object lock = new Object();
	private volatile int aliveCounter;
	private ArrayList<String> messages;
	private boolean require_acks;
	private boolean ack_hashes;
	private static final String ACK = "\006";
	private static final String STX = "\002";
	private static final String ETX = "\003";
	private static final String DLE = "\020";
	private String partialMessage = "";
	private boolean restoredOldConnetion = false;
	private TimeC timec;
	long[] currenttime;

	/**
	 * Constructor of this class.
	 * Instantiates a ClientThread for each incoming registration request.
	 * Reads the acknowledgement settings from the configuration.
	 * 
	 * @param main the parent object
	 * @param clientSocket the socket of the client (banana)
	 */
	public ClientThread(Rcc main, Socket clientSocket) {
		socket = clientSocket;
		messages = new ArrayList<String>();
		timec = new TimeC();

		// Check if the connection comes from a restored connection
		for(BananaInformation b : Rcc.connectedNodes) {
			if(b.getIP().equals(socket.getInetAddress().getHostAddress()) && b.getState() == BananaInformation.state_disconnected) {
				bananaInformation = b;
				Rcc.out.setState(bananaInformation, BananaInformation.state_idle);
				restoredOldConnetion = true;
				break;
			}
		}
		if(!stopRequested) {
			if(bananaInformation == null)  {
				bananaInformation = new BananaInformation(socket.getInetAddress().getHostAddress(), BananaInformation.state_idle);
			}
			bananaInformation.setClientThread(this);
			stopRequested = false;

			require_acks = ((Rcc.configuration.getConfigEntry("require_acks") == null)||(!Rcc.configuration.getConfigEntry("require_acks").equals("false")));
			ack_hashes   = ((Rcc.configuration.getConfigEntry("ack_mode") != null)&&(Rcc.configuration.getConfigEntry("ack_mode").equals("hashes")));
		}
	}

	/**
	 * Stops the threads with the Server/Liveness
	 */
	public void stopClient(){
		Platform.runLater(() -> {
			this.bananaInformation.setState(BananaInformation.state_disconnected);
		});
		try
		{
			this.socket.close();
		}
		catch(Exception e){ }
		this.stopRequested = true;
	}

	/**
	 * Main thread of the communication with the banana node
	 * Instantiate the liveness checker thread
	 * Send the liveness message
	 * Manage the incoming messages
	 */
	public void run() {
		initialize();
		//The liveness counter grows every second and is reset by an incoming "alive" message.
		//If the counter reaches twice the bound value the client thread of the banana node is stopped.
		final Thread aliveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName("Livenesschecker ("  + bananaInformation.getIP() +")");
				while(!stopRequested) {
					try{
						sleep(1000);
					}	catch(Exception e) {}
					if(aliveCounter == ClientThread.ALIVEMESSAGEBOUND)
					{
						//ask the banana to respond with an "alive" message.
						sendMessage("<alive>");
					}
					//if the inactivity check turns to true, then the client disconnect from the controller.
					else if(aliveCounter == 2*ClientThread.ALIVEMESSAGEBOUND)
					{
						bananaInformation.stopClientThread();
					}

					aliveCounter++;
				}
			}
		});
		//Liveness checker thread has been started
		aliveThread.start();
		//main thread has started
		Thread.currentThread().setName("Client ("  + bananaInformation.getIP() +")");
		/**
		 * Waits for an input from the banana node
		 * as long as there was no stopping request initiated.
		 */
		while(!stopRequested) {
			waitForAndHandleInput();
		}
		cleanUp();
	}

	/**
	 * Sends the message to the Banana nodes
	 * 
	 * @param message message being sent to the banana nodes.
	 * @param needAck requires acknowledgement.
	 */
	private void sendMessage(String message, boolean needAck) {
		synchronized(lock)
		{
			try {
				writer.write(ClientThread.STX + message + ClientThread.ETX);
				writer.flush();
			} catch ( IOException e ) { }
		}
	}

	/**
	 * Send message to banana nodes, requiring acknowledgment
	 * 
	 * @param m message to be sent
	 */
	public void sendMessage( String m ) {
		this.sendMessage(m,true);
	}

	/**
	 * Reads in the messages of the banana node and handles them line by line.
	 * Ordinary lines are added to the banana's output gui window.
	 */
	private void waitForAndHandleInput(){
		readLine();
		while(!messages.isEmpty()) {
			String msg = messages.get(0);
			messages.remove(0);

			for(String input : splitIntoLines(msg)) {
				//Make sure the message does not start with an invalid character
				if ((!input.startsWith(ACK))&&(!input.startsWith("<Q>")))
				{
					if (input.contains(DLE))
					{
						// This message is a control message, ask the
						// message listener to check what to do with this
						// message.

						int firstDLE = input.indexOf(DLE);
						int lastDLE = input.indexOf(DLE, firstDLE + 1);

						String control_message = input.substring(firstDLE+1, lastDLE);

						Rcc.ctrlMsgListener.addNewMessage(bananaInformation.getIP(), control_message);
					}
					else if(!(input.contains("<alive>") || input.contains("<csreq>")) && (input.length() > 0)) {
						// There's ordinary response. Add the text to the window
						bananaInformation.appendText(input);
					}
					else if(input.contains("<alive>")){
						//If <alive> message is received from Banana, reset aliveCounter to zero.
						aliveCounter = 0;

						int load = Integer.parseInt(input.substring(8));
						Platform.runLater(() -> {
							this.bananaInformation.updateCpuLoad(load);
						});
					}
					else if(input.contains("<csreq>")){
						//the clock sync request is answered depending on the configured mode; a missing
						//entry counts as a wrong one.
						switch(String.valueOf(Rcc.configuration.getConfigEntry("clocksyncmode"))) {
							//In PTP, NTP and SYSTEM mode no sync message is sent.
							case "PTP":
								break;
							case "NTP":
								break;
                            case "SYSTEM":
                                break;
							//In CUSTOM and NONE mode the local time is sent in nanoseconds.
							case "CUSTOM":
							case "NONE":
								//gets the local time from the native library
								currenttime = timec.gettingCTime();
                                long currenttimeNS = currenttime[0]*1000000000 + currenttime[1];
								//sends the time to the banana node
								this.sendMessage("_sync " + currenttimeNS);
								System.out.println("_sync "+ currenttimeNS);
								break;
							default:
								Rcc.out.terminalPrintln("Wrong clocksyncmode entry!");
						}
					}
				}
			}
		}
	}

	private void wait(int i) {
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private String[] splitIntoMessages(String s) {
		return s.split("(?=" + STX + ")");
	}

	private String[] splitIntoLines(String s) {
		return s.split("\n");
	}

	/**
	 * Read a String from the incoming stream, add the
	 * input to a buffer and give the function back to the waitForAndHandleInput()
	 * function.
	 */
	private void readLine() {
		String res = "";
		try {
			res = reader.readLine();
			if(res != null) {
				String[] resArr = splitIntoMessages(res);

				synchronized(lock) {
					for(String s : resArr) {
						// Only a new message start without a pending message, or a
						// continuation of a pending message is processed
						if ((s.startsWith(STX) || !partialMessage.isEmpty())
								&& (!s.startsWith(STX) || partialMessage.isEmpty()))
						{
							// Is this the end of a message? Mark it as _ready_
							if (!s.startsWith(STX) && s.endsWith(ETX))
							{
								messages.add( (partialMessage + s).substring(1,partialMessage.length() +
																		s.length() - 1 ) );
								partialMessage = "";
							}
							// Is this the start of a message? Start appending
							else if (s.startsWith(STX) && !s.endsWith(ETX))
							{
								partialMessage = s + "\n";
							}
							// Is this a complete message? Mark it ready
							else if (s.startsWith(STX) && s.endsWith(ETX))
							{
								messages.add(s.substring(1, s.length() - 1));

							}
							// Is this just another line in the buffer
							else if (!s.startsWith(STX) && !s.startsWith(ETX))
							{
								partialMessage = partialMessage + s + "\n";
							}
						}


					}
				}

			} else {
				bananaInformation.stopClientThread();
			}
		} catch ( IOException e ) {
			bananaInformation.stopClientThread();
			aliveCounter += 1;
		}
	}

	/**
	 * Stop the connection of the banana node that gets disconnected
	 */
	private void cleanUp(){
		try {
			this.sendMessage("adieu");
			this.wait(50);
			socket.close();
		} catch ( IOException e ) {
			Rcc.out.addException(e);
		}
	}

	/**
	 * Add the BananaInformation to the connected nodes and establish a data streaming channel
	 */
	private void initialize(){
		aliveCounter = 0;
		if(!restoredOldConnetion) {
			Platform.runLater(() -> {
				Rcc.connectedNodes.add(bananaInformation);
				Rcc.connectedNodes.sort(new Comparator<BananaInformation>() {
					@Override
					public int compare(BananaInformation b1, BananaInformation b2) {
						return b1.getIP().compareTo(b2.getIP());
					}
				});
			});
		}
		try {
			synchronized(lock) {
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			}
		} catch ( IOException e ) { Rcc.out.addException(e); }
	}

	/**
	 * Checks if a banana node is still connected to the Command and Control GUI
	 */
	public boolean isActive(){
		return !this.stopRequested;
	}

}
