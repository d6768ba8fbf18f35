/*
 * Opens windows of a running RCC from its menus and buttons, and checks what they change in
 * Rcc.configuration, in the output grid and in the terminal. Controls are found by CSS lookups,
 * button text and label text rather than by controller fields. Renaming a menu, button or label,
 * or reordering a grid row, therefore breaks these helpers. Presses are posted to the JavaFX
 * thread without waiting, so each test polls with waitFor for the effect it expects.
 */
package configgui.java.controller;

import static configgui.RunningRcc.*;
import static org.junit.jupiter.api.Assertions.*;

import configgui.java.Rcc;
import configgui.java.commands.simple.RunExternalBashScript;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowsTest {

	@BeforeAll
	static void startRcc() throws Exception {
		start();
	}

	/**
	 * Matches on both the menu title and the item text and gives null when nothing matches. A
	 * submenu is itself a MenuItem, so the result can be cast to Menu when it names one.
	 */
	private static MenuItem menuItem(String menu, String item) {
		return fx(() -> {
			for (Menu m : ((MenuBar) stage().getScene().lookup(".menu-bar")).getMenus())
				for (MenuItem i : m.getItems())
					if (m.getText().equals(menu) && i.getText().equals(item))
						return i;
			return null;
		});
	}

	/**
	 * The fire runs later on the JavaFX thread, so this returns before the button acts. If no
	 * button has the text, get() throws there, not in the test.
	 */
	private static void press(Stage stage, String text) {
		Platform.runLater(() -> stage.getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> ((Button) b).getText().equals(text)).findFirst().map(b -> (Button) b).get().fire());
	}

	/**
	 * Relies on each key Label being followed directly by its value TextField among the grid's
	 * children. Gives null when no label matches.
	 */
	private static TextField valueOf(GridPane config, String key) {
		return fx(() -> {
			for (Node n : config.getChildren())
				if (n instanceof Label && ((Label) n).getText().equals(key))
					return (TextField) config.getChildren().get(config.getChildren().indexOf(n) + 1);
			return null;
		});
	}

	/** Add in the configuration window, then the key and value in its dialog. */
	private static void addEntry(Stage window, String key, String value) {
		// The configuration window and the dialog it opens both have a button labelled Add; the
		// second press confirms the dialog.
		press(window, "Add");
		Stage add = window("Add Configuration");
		fxRun(() -> {
			((TextField) add.getScene().lookup("#key")).setText(key);
			((TextField) add.getScene().lookup("#value")).setText(value);
		});
		press(add, "Add");
	}

	@Test
	void theConfigurationWindowListsEditsAddsReplacesAndDeletesEntries() {
		fxRun(() -> menuItem("File", "Configuration").fire());
		Stage window = window("Configuration");
		GridPane config = fx(() -> (GridPane) window.getScene().lookup("#configPane"));
		// The grid shows keys in lower case, and targetnetwork holds the loopback address that the
		// running RCC was started with.
		assertEquals("127.0.0.1", fx(() -> valueOf(config, "targetnetwork").getText()));

		fxRun(() -> valueOf(config, "remoteuser").setText("operator"));
		// Colour appears as the row colour, so keys are folded to lower case when added.
		addEntry(window, "Colour", "green");
		waitFor("new row", 10, () -> valueOf(config, "colour") != null);
		// This key differs from the existing one only in case, so it is a duplicate. After the
		// warning is confirmed, the saved value is red, so the entry was replaced rather than
		// refused.
		addEntry(window, "colour", "red");
		answerDialog("The new configuration already exists", "OK");
		press(window, "Save");
		// The edit to remoteuser from before the adds is saved by the same press.
		waitFor("saved", 10, () -> "red".equals(Rcc.configuration.getConfigEntry("colour")));
		assertEquals("operator", Rcc.configuration.getConfigEntry("remoteuser"));

		fxRun(() -> {
			TextField colour = valueOf(config, "colour");
			((Button) config.getChildren().get(config.getChildren().indexOf(colour) + 1)).fire();
			valueOf(config, "remoteuser").setText("user");
		});
		press(window, "Save");
		waitFor("saved", 10, () -> "user".equals(Rcc.configuration.getConfigEntry("remoteuser")));
		// A deleted key reads as null from the configuration after saving.
		assertNull(Rcc.configuration.getConfigEntry("colour"));
		fxRun(window::close);
	}

	@Test
	void theOutputGridTakesRowsAndColumnsAndSavesThem() {
		fxRun(() -> menuItem("View", "Output Grid").fire());
		Stage dialog = window("Set Grid Size...");
		fxRun(() -> {
			// The first text field takes the rows, 3, and the second the columns, 2, as the saved
			// entries below confirm.
			Object[] fields = dialog.getScene().getRoot().lookupAll(".text-field").toArray();
			((TextField) fields[0]).setText("3");
			((TextField) fields[1]).setText("2");
			((RadioButton) dialog.getScene().getRoot().lookup(".radio-button")).setSelected(true);
		});
		press(dialog, "Confirm");
		waitFor("saved grid", 10, () -> "2".equals(Rcc.configuration.getConfigEntry("columns")));
		assertEquals("3", Rcc.configuration.getConfigEntry("rows"));
		// The output grid is the first child of the AnchorPane in the first tab.
		GridPane grid = fx(() -> (GridPane) ((AnchorPane) ((TabPane) stage().getScene().lookup(".tab-pane"))
				.getTabs().get(0).getContent()).getChildren().get(0));
		assertEquals(2, fx(() -> grid.getColumnConstraints().size()));
		assertEquals(3, fx(() -> grid.getRowConstraints().size()));
		assertEquals(3, fx(() -> grid.getChildren().size()));
	}

	@Test
	void aScriptFromTheScriptPathRunsWithAnIpFile() throws Exception {
		// Refresh rebuilds the Run menu. The list nodes entry is a submenu whose first item is the
		// IP file nodes.
		fxRun(() -> menuItem("Run", "Refresh").fire());
		MenuItem entry = fx(() -> ((Menu) menuItem("Run", "list nodes")).getItems().get(0));
		assertEquals("nodes", entry.getText());
		fxRun(entry::fire);
		// The run is finished once the terminal ends with the finish message followed by a fresh
		// prompt.
		waitFor("script output", 20, () -> fx(() -> Rcc.out.getTerminal().getText()).contains("Script execution finished\n\n> "));
		String text = fx(() -> Rcc.out.getTerminal().getText());
		assertContains(text, "Nodes in nodes:\n  root@127.0.0.2\n");

		// the password reaches a script in SSHPASS, not on its command line; much standard error does not block it
		Path script = Paths.get("target/much_stderr.sh");
		// About 100000 bytes on standard error is more than a typical pipe buffer holds. If RCC
		// did not drain it, the script would stall before its echo and the wait would time out.
		Files.writeString(script, "#!/bin/sh\nyes error | head -c 100000 >&2\necho \"arguments: $* password: $SSHPASS\"\n");
		script.toFile().setExecutable(true);
		// The script is run directly, with the IP file name as its argument. It prints that
		// argument and the password from SSHPASS, which must be banana!.
		new RunExternalBashScript(script.toFile(), "nodes").exec();
		waitFor("script end", 20, () -> fx(() -> Rcc.out.getTerminal().getText()).matches("(?s).*arguments: nodes password: banana!\n.*Script execution finished\n\n> "));
	}
}
