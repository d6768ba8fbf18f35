/*
 * Rebuilds GlobalBpiLib on every entry in bananas: it uploads it, sends cleanlib, then sends
 * compilelib. After each remote step it waits for status replies. Each outcome is printed on the
 * same terminal line as [TIMEOUT] for null, [OK] for true or [NO] for false. Every step runs
 * whatever the previous outcome was.
 */
package configgui.java.commands.chains;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.commands.simple.UploadCommand;
import configgui.java.model.configuration.BananaInformation;

import javafx.collections.ObservableList;

public class UpdateLib extends Command {

	ObservableList<BananaInformation> bananas;
	
	public UpdateLib(ObservableList<BananaInformation> bananas)
	{
		this.bananas = bananas;
	}
	
	@Override
	public void executeCommand() {
		
		Rcc.ctrlMsgListener.registerCommandThread(getCmdId(), this);
		
		Rcc.out.terminalPrintln("Start updating GlobalBpiLib.\n", 1);
		Command.appendNextCommandToCommandchain();
		
		Rcc.out.terminalPrint("Uploading GlobalBpiLib ... ", 1);		
		
		UploadCommand upCmd = new UploadCommand(bananas, "GlobalBpiLib");
		
		// This blocks until the upload ends; its return value is not used, so clean and build run
		// even after a failed upload.
		upCmd.exec().waitForTermination();
		
		for (BananaInformation banana : bananas)
		{
			Rcc.out.bananaOutPrintln(banana, "> bpi cleanlib");
			banana.sendMessage("cleanlib " + getCmdId());
		}
		
		Rcc.out.terminalPrint("Cleaning GlobalBpiLib ... ", 1);
		// Cleaning may take up to 30 s; a null result means not all replies came in time.
		Boolean result = awaitStat(bananas, 30000, false);
		try
		{
			Rcc.out.terminalPrintln(result == null ? "[TIMEOUT]" : (result == true ? " [OK]" : " [NO]"), 0);	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		for (BananaInformation banana : bananas)
		{
			Rcc.out.bananaOutPrintln(banana, "> bpi compilelib");
			banana.sendMessage("compilelib " + getCmdId());
		}
		
		Rcc.out.terminalPrint("Building GlobalBpiLib ... ", 1);
		// Building is allowed up to 600000 ms, ten minutes.
		result = awaitStat(bananas, 600000, false);
		try 
		{
			Rcc.out.terminalPrintln(result == null ? "[TIMEOUT]" : (result == true ? " [OK]" : " [NO]") , 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
	}

	@Override
	public boolean validate() {
		// nothing to validate
		return true;
	}

}
