package configgui.java.util.network;

import configgui.java.Rcc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * This thread generates a client thread for each communication
 * between each form of banana and the command and control GUI
 * that is sent to the server.
 */
public class ServerThread implements Runnable{
	public static int numberofclients = 0;
	private Rcc main;
	private volatile boolean stopRequested;
	private ServerSocket socket;

	public ServerThread(Rcc main) {
		this.main = main;
		stopRequested = false;
		try {
			socket = new ServerSocket(1550);
			socket.setSoTimeout(0);
		} catch (IOException e) {
			// socket stays null: run() reports that it cannot listen
		}
	}

	public void stopServer() {
		stopRequested = true;
		try {
			socket.close();
		} catch(Exception e) { }
	}

	/**
	 * Thread dealing with the server
	 * For each connection a client thread is also initialised
	 */
	@Override
	public void run() {
		Thread.currentThread().setName("Server Thread");
		
		while(!stopRequested) {
			try {
				if(socket == null){
					System.err.println("Could not listen for connection requests! Close all other instance of this application and restart.");
					stopRequested = true;
					break;
				}
				Socket client = socket.accept();
				ClientThread c = new ClientThread(main, client);

				c.start();
			} catch (SocketException e) {
				// do nothing, e.g. the socket has been closed by stopServer()
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
