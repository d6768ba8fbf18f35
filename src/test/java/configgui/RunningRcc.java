/*
 * Starts the application once per JVM and gives tests helpers to run code on the JavaFX thread,
 * drive the terminal, wait for conditions and find windows and dialogs. start copies
 * stubs/config.json into the working directory, starts three nodes with StandInNodes and launches
 * the application on a daemon thread, then blocks until three nodes are connected and a prompt
 * takes input. Most UI access goes through fx, which runs a Callable on the FX thread and waits up
 * to 30 s. waitFor polls every 100 ms and fails with the terminal text on timeout. run types a
 * command and waits until the text after its echo ends in a new prompt.
 */
package configgui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import configgui.java.Rcc;
import configgui.java.RccStarter;
import configgui.java.controller.BananaController;
import configgui.java.model.configuration.BananaInformation;
import configgui.java.model.configuration.OutputEvent;
import configgui.java.util.terminal.Terminal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import stubs.StandInNodes;

/**
 * RCC started once for all tests as rcc.sh starts it (RccStarter, working directory at the
 * repository root, config.json taken from stubs/config.json), with three stand-in nodes connected.
 */
public final class RunningRcc {
	/**
	 * Root under which the nodes keep their files; tests resolve per-node paths below it.
	 */
	public static final Path NODE_FILES = Paths.get("target/test-nodes");
	private static boolean started;

	private RunningRcc() {
	}

	public static synchronized void start() throws Exception {
		if (started)
			return;
		// Set before any work is done, so a start that throws is not repeated by later callers.
		started = true;
		// REPLACE_EXISTING overwrites a config.json left by an earlier run, such as one holding
		// entries saved by set.
		Files.copy(Paths.get("stubs/config.json"), Paths.get("config.json"), StandardCopyOption.REPLACE_EXISTING);
		Files.createDirectories(Paths.get("FISavedFiles"));
		new StandInNodes(Paths.get("stubs/config.json"), Paths.get("stubs/topology.json")).start(3, NODE_FILES);
		Thread app = new Thread(() -> RccStarter.main(new String[0]), "RCC");
		// A daemon thread lets the JVM exit when the tests end while the application is still
		// running.
		app.setDaemon(true);
		app.start();
		// connectedNodes may still be null until the application sets it, hence the null check
		// before size.
		waitFor("three nodes connected", 60, () -> Rcc.connectedNodes != null && Rcc.connectedNodes.size() == 3);
		waitFor("prompt", 20, () -> input() != null);
	}

	public static BananaController controller() {
		return Rcc.out.getTerminal().getController();
	}

	public static Stage stage() {
		return controller().getPrimaryStage();
	}

	/**
	 * get throws NoSuchElementException if no connected node has that IP.
	 */
	public static BananaInformation node(String ip) {
		return Rcc.connectedNodes.stream().filter(b -> b.getIP().equals(ip)).findFirst().get();
	}

	/** The messages of a node's output table, one line each. */
	public static String output(BananaInformation node) {
		return fx(() -> {
			StringBuilder s = new StringBuilder();
			for (OutputEvent e : node.getTableData())
				s.append(e.getSrc()).append(' ').append(e.getMsg()).append('\n');
			return s.toString();
		});
	}

	/** The lines a node's output table gets from now on (it keeps its last ten only). */
	public static List<String> received(BananaInformation node) {
		// Synchronized because the listener adds from whatever thread changes the table while the
		// test thread reads the list.
		List<String> lines = Collections.synchronizedList(new ArrayList<>());
		// Only added items are collected, so lines dropped later by the table stay in the list;
		// the listener is never removed.
		node.getTableData().addListener((ListChangeListener<OutputEvent>) c -> {
			while (c.next())
				c.getAddedSubList().forEach(e -> lines.add(e.getSrc() + " " + e.getMsg()));
		});
		return lines;
	}

	public static <T> T fx(Callable<T> c) {
		FutureTask<T> task = new FutureTask<>(c);
		// On the FX thread the task runs at once: queued with runLater, get would wait for a task
		// that cannot start until the current event ends.
		if (Platform.isFxApplicationThread())
			task.run();
		else
			Platform.runLater(task);
		try {
			return task.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			// An exception from the callable, a timeout or an interrupt all become an
			// AssertionError that fails the test.
			throw new AssertionError(e);
		}
	}

	public static void fxRun(Runnable r) {
		fx(() -> {
			r.run();
			return null;
		});
	}

	public static String input() {
		return fx(() -> Rcc.out.getTerminal().getInput());
	}

	/** Types a command into the terminal and presses Enter, without waiting for its end. */
	public static void type(String command) {
		waitFor("prompt", 60, () -> input() != null);
		fxRun(() -> {
			Terminal t = Rcc.out.getTerminal();
			// Clears leftover input so the command replaces it instead of extending it.
			t.deleteInput();
			t.appendText(command);
			key(KeyCode.ENTER, false);
		});
	}

	/**
	 * Fires straight at the terminal's handlers without switching threads, so callers wrap it in
	 * fxRun.
	 */
	public static void key(KeyCode code, boolean control) {
		Terminal t = Rcc.out.getTerminal();
		Event.fireEvent(t, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, control, false, false));
	}

	/** Runs a terminal command and returns what the terminal printed for it, once the prompt is back. */
	public static String run(String command, int seconds) {
		type(command);
		String[] printed = new String[1];
		waitFor("end of " + command, seconds, () -> {
			String text = fx(() -> Rcc.out.getTerminal().getText());
			// For "help" the echo is "> help\n"; start + 4 + 3 skips the two prompt characters,
			// the command and the newline. lastIndexOf takes the latest run of the same command.
			int start = text.lastIndexOf("> " + command + "\n");
			printed[0] = start < 0 ? "" : text.substring(start + command.length() + 3);
			// Done once the text after the echo ends in "\n> " and input is accepted; printed then
			// includes that trailing prompt.
			return start >= 0 && printed[0].endsWith("\n> ") && input() != null;
		});
		return printed[0];
	}

	public static void waitFor(String what, int seconds, BooleanSupplier condition) {
		// The long literal keeps seconds * 1000 from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt stops the wait early and falls through to fail.
				break;
			}
		}
		fail("timed out waiting for " + what + "; the terminal shows:\n" + fx(() -> Rcc.out.getTerminal().getText()));
	}

	public static Stage window(String title) {
		Stage[] found = new Stage[1];
		// The assignment inside the condition keeps the found window, so no second lookup is
		// needed.
		waitFor("window " + title, 20, () -> (found[0] = fx(() -> Window.getWindows().stream()
				.filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
				.map(w -> (Stage) w).findFirst().orElse(null))) != null);
		return found[0];
	}

	/** Presses the button of a dialog showing the given header text. */
	public static void answerDialog(String header, String button) {
		DialogPane[] pane = new DialogPane[1];
		// Dialogs are found by a DialogPane root and its header text, not by window title.
		waitFor("dialog " + header, 30, () -> (pane[0] = fx(() -> Window.getWindows().stream()
				.filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> (DialogPane) w.getScene().getRoot())
				.filter(p -> header.equals(p.getHeaderText())).findFirst().orElse(null))) != null);
		fxRun(() -> {
			for (ButtonType t : pane[0].getButtonTypes()) {
				if (t.getText().equals(button)) {
					((Button) pane[0].lookupButton(t)).fire();
					return;
				}
			}
			// This AssertionError is thrown on the FX thread and reaches the test wrapped by fx.
			fail("no button " + button);
		});
	}

	public static void assertContains(String text, String part) {
		// The message is only built if the assertion fails.
		assertTrue(text.contains(part), () -> "expected \"" + part + "\" in:\n" + text);
	}
}
