package configgui.java.commands;

import configgui.java.Rcc;
import configgui.java.model.configuration.BananaInformation;

import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;

/**
 * Base for remote commands. validate checks parameters, exec runs executeCommand on its own
 * thread, and replies arrive through addResponse into a buffer read by awaitStat or subclass
 * loops.
 */
public abstract class Command {
	/** 
	 * Next command started will be appended to this one
	 * Will be set false after the next Command was created 
	 */
	private static boolean APPENDTOCOMMANDCHAIN = false;
	/** 
	 * This static variable provides global command numbers.
	 * It will be increased after one Command object was 
	 * created with APPENDTOCOMMANDCHAIN==false
	 */
	private static int GLOBALCMDCOUNTER = 0;
	
	/**
	 *	Keywords for bpi-commands 
	 */
	public static String[] COMMANDLIST = {
			"help",
			"get",
			"scan",
			"bpi",
			"put",
			"discovertopology",
			"set",
			"update",
			"updatelib"};
	
	
	/** 
	 * This boolean variable determines whether the command 
	 * that was created is the first in one chain. If it is,
	 * it will trigger the startCommand method after execution
	 */
	protected boolean startNewComand = true;
	protected String cmdId;
	protected Vector<String[]> responseBuffer;
	protected Semaphore responseBufferCounter;
	protected Thread t;
	protected boolean success = true;
	
	/**
	 * Constructor of a command!
	 * The static variable APPENDTOCOMMANDCHAIN is consumed on construction
	 * and is reset to false afterwards.
	 * 
	 */
	public Command() {
		// The chain flag applies to exactly one constructor call and is cleared here.
		startNewComand = !APPENDTOCOMMANDCHAIN;
		APPENDTOCOMMANDCHAIN = false;
		
		// Only the first command of a chain advances the counter. Example: counter 5 gives ID005
		// and becomes 6; an appended command then gets ID006 and leaves it at 6. After ID999 the
		// counter wraps to 000.
		cmdId = String.format("ID%03d",GLOBALCMDCOUNTER);
		if(startNewComand) GLOBALCMDCOUNTER = (GLOBALCMDCOUNTER + 1)%1000;
		
		// One permit per buffered response; a reader acquires a permit before taking element 0, so
		// the buffer is never read empty.
		responseBufferCounter = new Semaphore(0);
		responseBuffer = new Vector<>();
    }
	
	/**
	 * This method executes the main thread
	 */
	public Command exec() {
		Rcc.out.statusClear();
		// On failed validation no thread starts and null is returned, so callers must check the
		// result.
		if(validate() == false) {
			return null;
		} else {
			t = new Thread() {
				public void run() {
					executeCommand();
					// Only a chain's first command calls startCommand, on the FX thread, after
					// executeCommand has returned.
					if(startNewComand)
						Platform.runLater(() -> Rcc.out.startCommand());
				}
			};
			t.start();
		}
		
		return this;
	}
	
	/**
	 * This method will be executed in a thread to proceed the command
	 */
	protected abstract void executeCommand();
	
	/**
	 * This method checks parameters required by the command interpreter
	 * @return true if values are valid
	 */
	protected abstract boolean validate();
	
	/**
	 * The next command created will be appended to the current command chain
	 */
	static public void appendNextCommandToCommandchain() {
		APPENDTOCOMMANDCHAIN = true;
	}

	/**
	 * return the 5-Byte long command ID 
	 * of a command. 3 Bytes for the number
	 * @return command id
	 */
	public String getCmdId() {
		return cmdId;
	}

	/**
	 * This method is called by the ctrlMsgListener in Rcc after
	 * a command was registered successfully.
	 * @param response strings: 0: ip, 1: message
	 * @return true if the response was stored, false if it does not consist of two parts
	 */
	public boolean addResponse(final String[] response) {
		// Only [ip, message] pairs are buffered; any other length is refused and releases no
		// permit.
		if(response.length == 2) {
			responseBuffer.add(response);
			responseBufferCounter.release();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * This method prints the status messages to the bottom field
	 * which are relevant for all commands
	 * aborts the command on time out
	 * @return success or null if aborted
	 */
	public Boolean awaitStat(ObservableList<BananaInformation> bananas, long timeout_ms, boolean print) {
		// The two lists stay index-aligned: position i holds the IP and the node object of the
		// same node, and both are removed together.
		Vector<String> busyBananaList = new Vector<String>();
		Vector<BananaInformation> busyBananaInfoList = new Vector<BananaInformation>();
		Rcc.out.activateProgressBar();
		Rcc.out.updateProgressBar(0, bananas.size());
		for(BananaInformation i: bananas) {
			busyBananaList.add(i.getIP());
			busyBananaInfoList.add(i);
			Rcc.out.setState(i, BananaInformation.state_busy);
		}
		// storage for result
		boolean res = true;
		
		long timeout = System.currentTimeMillis() + timeout_ms;
		// await responses
		while(System.currentTimeMillis() < timeout && busyBananaList.size() > 0) {
			// A wait that times out while nodes are still busy returns null instead of the result.
			// Once the deadline has passed, the wait time is negative and tryAcquire returns at
			// once.
			try {
				// wait for a message
				if(responseBufferCounter.tryAcquire(timeout-System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
					// process message
					String[] msg = responseBuffer.get(0);
					responseBuffer.remove(0);
					// check whether message is relevant for this command
					int index = busyBananaList.indexOf(msg[0]);
					if(index >= 0) {
						// The status is the third ';'-separated field, quotes included; a message
						// with fewer fields throws, is reported, and is already gone from the
						// buffer.
						String[] items = msg[1].split(";");
						switch(items[2]) {
						case "\"success\"":
							Rcc.out.setState(busyBananaInfoList.get(index), BananaInformation.state_idle);
							res &= true;
							break;
						case "\"fail\"":
							Rcc.out.setState(busyBananaInfoList.get(index), BananaInformation.state_error);
							res = false;
							break;
						case "\"error\"":
							Rcc.out.setState(busyBananaInfoList.get(index), BananaInformation.state_error);
							res = false;
							break;
						default:
							Rcc.out.setState(busyBananaInfoList.get(index), BananaInformation.state_idle);
						}
						if(print) Rcc.out.terminalPrintln("RX ("+ msg[0] + ") " + msg[1], 2);
						busyBananaInfoList.remove(index);
						busyBananaList.remove(index);
						Rcc.out.updateProgressBar(bananas.size() - busyBananaInfoList.size(), bananas.size());
					} else {
						System.out.println("Unknown ctrl message received: " + msg[1]);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				Rcc.out.addException(e);
			}
		}
		return res;
	}

	public boolean waitForTermination() {
		try {
			// If exec never started a thread, t is null; the exception is reported and false is
			// returned.
			t.join();
			return success;
		} catch (Exception e) {
			Rcc.out.addException(e);
		}
		return false;
	}
}
