/*
 * Queues control messages from client threads and, on its own thread, hands each to the Command
 * registered under the ID parsed from its text, printing any that match none. addNewMessage
 * appends to a Vector and releases one semaphore permit, so run() takes exactly one entry per
 * permit in arrival order.
 */
package configgui.java.util.network;

import configgui.java.Rcc;
import configgui.java.commands.Command;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class ControlMsgListener implements Runnable
{
	Rcc main;
	ConcurrentHashMap<String, Command> regCommandThreads = new ConcurrentHashMap<String, Command>();
	Vector<String[]> msgBuffer = new Vector<String[]>();
	Semaphore msgCounter = new Semaphore(0);
	public boolean active;
	
	public ControlMsgListener(Rcc main)
	{
		
		this.main = main;
		this.active = true;
		
	}
	
	public void addNewMessage(String banana_id, String msg)
	{
		String[] newMessage = {banana_id, msg};
		msgBuffer.add(newMessage);
		msgCounter.release();
	}
	

	/**
	 * A duplicate ID is refused and the first caller kept.
	 */
	public synchronized boolean registerCommandThread(String cmd_id, Command caller)
	{
		if (regCommandThreads.containsKey(cmd_id))
		{
			System.out.println("Registration failed: " + cmd_id);
			return false;
		}
		
		regCommandThreads.put(cmd_id, caller);
		return true;
	}
	
	public synchronized boolean deregisterCommandThread(String cmd_id, Command caller)
	{
		if (regCommandThreads.containsKey(cmd_id))
		{
			regCommandThreads.remove(cmd_id);
			return true;
		}
		
		return false;
	}	
	
	@Override
	public void run()
	{
		
		while(true)
		{
			
			try 
			{
				
				msgCounter.acquire();
								
				String[] msg = msgBuffer.get(0);
				msgBuffer.remove(0);
				
				
				
				// The ID runs from the second character up to two before ';': for "#12X;rest", ';'
				// is at 4, giving "12".
				String id = msg[1].substring(1, msg[1].indexOf(';')-1);
				
				Command caller = regCommandThreads.get(id);
				
				if (caller != null)
				{
					caller.addResponse(msg);
				}
				else
				{
					System.out.println("Unclassfiable control message received: " + msg[0] + "  " + msg[1]);
				}
				
				
				
			}
			catch (Exception e)
			{
				e.printStackTrace();

				// Any exception drops the message; the loop ends only once active is false.
				if (!active)
				{
					break;
				}

			}
			
		}
		
	}

}
