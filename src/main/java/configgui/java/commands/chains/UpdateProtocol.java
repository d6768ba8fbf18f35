/*
 * Updates one protocol on every entry in bananas. It uploads the protocol, stops it and checks for
 * a config entry. If none exists, it asks the user through a JavaFX dialog for the executable name
 * and path and sets one. It then compiles the protocol and, if requested, starts it. Each step
 * waits for status replies through awaitStat. A Boolean result gates the flow: a failed upload
 * returns early, false from the config check opens the dialog, and compilation runs only when the
 * latest result is TRUE.
 */
package configgui.java.commands.chains;

import configgui.java.Rcc;
import configgui.java.commands.Command;
import configgui.java.commands.simple.UploadCommand;
import configgui.java.model.configuration.BananaInformation;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.util.Pair;

public class UpdateProtocol extends Command
{
	ObservableList<BananaInformation> bananas;
	String parameter;
	/**
	 * When true, a pstart follows compilation, but only if compilation was reached.
	 */
	boolean startAfterCompilation;
	
	public UpdateProtocol(ObservableList<BananaInformation> bananas, String parameter, boolean start)
	{
		this.bananas = bananas;
		this.parameter = parameter;
		this.startAfterCompilation = start;
	}
	
	@Override
	public void executeCommand()
	{
		// The protocol name is the last path segment, e.g. "protocols/Foo" gives "Foo"; without a
		// slash it is the whole parameter.
		String[] items = parameter.split("/");
		final String protocolName = items[items.length - 1];
		
		Rcc.ctrlMsgListener.registerCommandThread(getCmdId(), this);
		
		Rcc.out.terminalPrintln("Start updating Protocol \"" + protocolName + "\".\n", 1);
		Command.appendNextCommandToCommandchain();
				
		UploadCommand upCmd = new UploadCommand(bananas, parameter);
		
		upCmd.exec();
		Rcc.out.terminalPrint("Uploading \"" + protocolName + "\" ... ", 1);
		
		// On a failed upload the command deregisters and returns before any message goes to the
		// entries.
		if (!upCmd.waitForTermination())
		{
			Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
			return;
		}
		
		for (BananaInformation banana : bananas)
		{
			Rcc.out.bananaOutPrintln(banana, "> bpi pstop " + protocolName);
			banana.sendMessage("pstop " + protocolName + " " + getCmdId());	
		}
		
		Rcc.out.terminalPrint("Stopping " + protocolName + " ... ", 1);
		// The stop result is printed only; it does not decide what follows.
		Boolean retValue = awaitStat(bananas, 10000, false);
		Rcc.out.terminalPrintln(retValue == null ? "[Timeout]" : (retValue ? " [OK]" : " [Error]"), 0);
		
		for (BananaInformation banana : bananas)
		{
			Rcc.out.bananaOutPrintln(banana, "> bpi getc " + protocolName);
			banana.sendMessage("getc " + protocolName + " " + getCmdId());
		}

		Rcc.out.terminalPrint("Check for config entries", 1);
		// A false result from getc means no config entry exists, which leads to the dialog below;
		// a timeout (null) leads to neither the dialog nor the compilation.
		retValue = awaitStat(bananas, 180000, false);
		Rcc.out.terminalPrintln(retValue == null ? "[Timeout]" : (retValue ? " [OK]" : " [NO]"), 0);
		
		if (Boolean.FALSE.equals(retValue))
		{
			// The dialog is built inside a FutureTask so that it runs on the JavaFX application
			// thread via runLater, while this thread blocks in get() until the user closes it.
			FutureTask<Optional<Pair<String, String>>> dialog = new FutureTask<>(new Callable<Optional<Pair<String, String>>>()
			{
				@Override
				public Optional<Pair<String, String>> call() throws Exception
				{
					Dialog<Pair<String, String>> setConfigDialog = new Dialog<>();
					setConfigDialog.setTitle("");
					setConfigDialog.setHeaderText("Create a protocol config entry ...");

					ButtonType createButtonType = new ButtonType("Create!", ButtonBar.ButtonData.OK_DONE);
					ButtonType dontCreateButtonType = new ButtonType("No! Don't create config entry!", ButtonBar.ButtonData.CANCEL_CLOSE);
					setConfigDialog.getDialogPane().getButtonTypes().addAll(createButtonType, dontCreateButtonType);

					GridPane grid = new GridPane();
					grid.setHgap(10);
					grid.setVgap(10);
					grid.setPadding(new Insets(20, 150, 10, 10));

					TextField executable = new TextField();
					executable.setText(protocolName);
					executable.setPrefWidth(500);
					TextField path = new TextField();
					path.setPrefWidth(500);
					// The default path joins the configured destination path, the parameter and
					// "/Release/".
					path.setText(Rcc.configuration.getDestinationPath() + "/" + parameter + "/Release/");
					path.setPromptText("Path to executable: ");

					grid.add(new Label("Protocol executable name: "), 0, 0);
					grid.add(executable, 1, 0);
					grid.add(new Label("Path to executable: "), 0, 1);
					grid.add(path, 1, 1);

					setConfigDialog.getDialogPane().setContent(grid);
					Platform.runLater(() -> executable.requestFocus());
					// Only the Create button yields a pair of the two text fields; any other
					// button returns null, so showAndWait gives an empty Optional.
					setConfigDialog.setResultConverter(dialogButton -> {
						if (dialogButton == createButtonType)
						{
							return new Pair<String, String>(executable.getText(), path.getText());
						}
						return null;
					});

					return setConfigDialog.showAndWait();
				}
			});
			
			Platform.runLater(dialog);
			
			
			try
			{
				// If the user declined, result.get() throws, the empty catch swallows it, no setc
				// is sent and retValue stays FALSE, which skips compilation.
				Optional<Pair<String, String>> result = dialog.get();
				
				for (BananaInformation banana : bananas)
				{
					Rcc.out.bananaOutPrintln(banana, "> bpi setc " + result.get().getKey() + " " + result.get().getValue());
					banana.sendMessage("setc " + result.get().getKey() + " " + result.get().getValue() + " " + getCmdId());
				}
				
				Rcc.out.terminalPrint("Set config entry ... ", 1);
				// The setc outcome replaces retValue and decides whether compilation runs below.
				retValue = awaitStat(bananas, 10000, false);
				Rcc.out.terminalPrintln(retValue == null ? "[Timeout]" : (retValue ? " [OK]" : " [Error]"), 0);
			}
			catch (Exception e)
			{
			}
		}
		
		// TRUE here comes either straight from getc or from a successful setc after the dialog.
		if (Boolean.TRUE.equals(retValue))
		{
			for (BananaInformation banana : bananas)
			{
				Rcc.out.bananaOutPrintln(banana, "> bpi pcompile " + protocolName);
				banana.sendMessage("pcompile " + protocolName + " " + getCmdId());
			}
			
			Rcc.out.terminalPrint("Compiling " + protocolName + " ... ", 1);
			// Compilation may take up to 180 s; its result is printed but does not stop the
			// optional start.
			retValue = awaitStat(bananas, 180000, false);
			Rcc.out.terminalPrintln(retValue == null ? "[Timeout]" : (retValue ? " [OK]" : " [Error]"), 0);
			
			if (startAfterCompilation)
			{
				for (BananaInformation banana : bananas)
				{
					Rcc.out.bananaOutPrintln(banana, "> bpi pstart " + protocolName);
					banana.sendMessage("pstart " + protocolName + " " + getCmdId());
				}
				
				Rcc.out.terminalPrint("Starting " + protocolName + " ... ", 1);
				retValue = awaitStat(bananas, 5000, false);
				Rcc.out.terminalPrintln(retValue == null ? "[Timeout]" : (retValue ? " [OK]" : " [Error]"), 0);
			}			
		}
		
		// Reached on every path except the early return after a failed upload, which deregisters
		// on its own.
		Rcc.ctrlMsgListener.deregisterCommandThread(getCmdId(), this);
	}

	@Override
	public boolean validate()
	{
		return true;
	}
}
