package configgui.java;

import static configgui.RunningRcc.*;
import static org.junit.jupiter.api.Assertions.*;

import configgui.java.model.configuration.BananaInformation;
import configgui.java.model.configuration.OutputEvent;
import configgui.java.util.network.ServerThread;
import configgui.java.util.tab.ExtendedTab;
import configgui.java.util.terminal.DetailsTextArea;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RccTest {

	@BeforeAll
	static void startRcc() throws Exception {
		start();
	}

	private static TabPane tabs() {
		return fx(() -> (TabPane) stage().getScene().getRoot().lookup(".tab-pane"));
	}

	private static List<String> tabNames() {
		return fx(() -> tabs().getTabs().stream().map(t -> ((ExtendedTab) t).getDockManager().getTab())
				.map(t -> ((javafx.scene.control.Label) ((javafx.scene.layout.HBox) t.getGraphic()).getChildren().get(0)).getText())
				.collect(Collectors.toList()));
	}

	@Test
	void startOpensTheWindowListensAndScansTheConfiguredNetwork() throws Exception {
		assertEquals("Remote Control Central", fx(() -> stage().getTitle()));
		assertEquals(List.of("BPi Ouput", "Exceptions", "Faban Companion", "Fault Injection"),
				tabNames().stream().map(n -> n.replaceAll(" \\(\\d+\\)", "")).collect(Collectors.toList()));
		assertEquals("127.0.0.1", Rcc.configuration.getTargetNetwork());
		// RCC holds TCP port 1550
		assertThrows(BindException.class, () -> new ServerSocket(1550).close());
		assertContains(fx(() -> Rcc.out.getTerminal().getText()), "Connection request sent to 127.0.0.1");

		// a second server finds the port taken and says so
		PrintStream err = System.err;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setErr(new PrintStream(said, true));
		try {
			new ServerThread(null).run();
		} finally {
			System.setErr(err);
		}
		assertContains(said.toString(), "Could not listen for connection requests!");
	}

	@Test
	void connectedNodesShowLoadOutputAndGetTheClockOfThisMachine() {
		assertEquals(List.of("127.0.0.2", "127.0.0.3", "127.0.0.4"),
				Rcc.connectedNodes.stream().map(BananaInformation::getIP).collect(Collectors.toList()));
		BananaInformation node = node("127.0.0.3");
		assertEquals(BananaInformation.state_idle, node.getState());
		waitFor("a load", 10, () -> fx(() -> node.load().get()) >= 0);
		// the node prints the time RCC answered its clock-sync request with (TimeC, CUSTOM mode)
		String out = output(node);
		assertContains(out, "[BPi003] clock sync: RCC time ");
		long ns = Long.parseLong(out.replaceAll("(?s).*RCC time (\\d+) ns.*", "$1"));
		assertTrue(Math.abs(ns / 1_000_000 - System.currentTimeMillis()) < 120_000);

		// a line continuing the previous one joins its row, even when another sender's line follows at once
		BananaInformation other = fx(() -> new BananaInformation("127.0.0.99", 1));
		fxRun(() -> {
			Thread lines = new Thread(() -> {
				other.appendText("[N<A>][T<1>]one\n");
				other.appendText("[N<A>][T<1>]two\n");
				other.appendText("[N<B>][T<2>]three\n");
			});
			lines.start();
			try {
				lines.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		assertEquals("[A] one\ntwo\n[B] three\n", output(other));

		// the epoch offset is given in milliseconds
		try {
			Rcc.configuration.setConfigEntry("timeepochoffset[ms]", "0");
			String hourLater = new OutputEvent("[A]", "3600000000", "m").getTime();
			Rcc.configuration.setConfigEntry("timeepochoffset[ms]", "3600000");
			assertEquals(hourLater, new OutputEvent("[A]", "0", "m").getTime());
		} finally {
			Rcc.configuration.setConfigEntry("timeepochoffset[ms]", "0");
		}
	}

	@Test
	void aDisconnectedNodeTurnsGreyAndComesBackWithTheNextScan() {
		BananaInformation node = node("127.0.0.4");
		pressDisconnect(node);
		waitFor("disconnected", 10, () -> node.getState() == BananaInformation.state_disconnected);
		// without a clock sync mode, the node's clock-sync request is refused and it stays connected
		Rcc.configuration.setConfigEntry("clocksyncmode", null);
		try {
			type("scan 127.0.0.1");
			waitFor("reconnected", 20, () -> node.getState() == BananaInformation.state_idle);
			// set and scan each print a prompt; the refusal may come before, between or after them
			waitFor("refusal and both prompts", 10, () -> {
				String text = fx(() -> Rcc.out.getTerminal().getText());
				String scan = text.substring(text.lastIndexOf("> scan 127.0.0.1\n"));
				return scan.contains("Connection request sent to 127.0.0.1") && scan.contains("Wrong clocksyncmode entry!")
						&& scan.split("\n> ", -1).length == 3;
			});
			// a line printed after the prompt takes it away; Ctrl+C opens a new one
			fxRun(() -> key(KeyCode.C, true));
		} finally {
			Rcc.configuration.setConfigEntry("clocksyncmode", "CUSTOM");
		}
		assertSame(node, node("127.0.0.4"));
		assertEquals(3, Rcc.connectedNodes.size());
	}

	private static void pressDisconnect(BananaInformation node) {
		fxRun(() -> stage().getScene().getRoot().lookupAll(".list-cell").stream()
				.filter(c -> ((ListCell<?>) c).getItem() == node).findFirst()
				.map(c -> (Button) c.lookup(".button")).get().fire());
	}

	@Test
	void aSilentNodeIsAskedForALifeSignDroppedAndThenRemovedByItsButton() throws Exception {
		try (Socket silent = new Socket()) {
			silent.bind(new InetSocketAddress("127.0.0.9", 0));
			silent.connect(new InetSocketAddress("127.0.0.1", 1550));
			waitFor("listed", 10, () -> Rcc.connectedNodes.stream().anyMatch(b -> b.getIP().equals("127.0.0.9")));
			BananaInformation node = node("127.0.0.9");
			byte[] ask = new byte[9];
			silent.getInputStream().readNBytes(ask, 0, 9);
			assertEquals("\u0002<alive>\u0003", new String(ask, StandardCharsets.US_ASCII));
			waitFor("dropped", 15, () -> node.getState() == BananaInformation.state_disconnected);
			pressDisconnect(node);
			waitFor("removed", 10, () -> !Rcc.connectedNodes.contains(node));
		}
	}

	@Test
	void exceptionsAreListedAndCountedOnTheTab() {
		Rcc.out.addException(new IllegalStateException("reported by a test"));
		waitFor("exception tab label", 10, () -> tabNames().get(1).startsWith("Exceptions ("));
		javafx.scene.control.ListView<?> list = fx(() -> (javafx.scene.control.ListView<?>) stage().getScene().lookup("#nodes"));
		waitFor("listed exception", 10, () -> fx(() -> list.getItems().size()) > 0);
		fxRun(() -> list.getSelectionModel().selectLast());
		String details = fx(() -> ((DetailsTextArea) ((GridPane) stage().getScene().lookup("#gp")).getChildren().get(0)).getText());
		assertContains(details, "java.lang.IllegalStateException: reported by a test\n\tat configgui.java.RccTest.");
	}

	@Test
	void aTabUndocksIntoItsOwnWindowAndComesBackWhenItCloses() {
		ExtendedTab tab = fx(() -> (ExtendedTab) tabs().getTabs().get(3));
		fxRun(() -> ((javafx.scene.layout.HBox) tab.getGraphic()).getChildren().get(1).getOnMouseClicked().handle(null));
		Stage own = window("Fault Injection");
		assertFalse(fx(() -> tabs().getTabs().contains(tab)));
		fxRun(() -> own.fireEvent(new WindowEvent(own, WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertTrue(fx(() -> tabs().getTabs().indexOf(tab) == 3));
		fxRun(own::hide);
	}

	@Test
	void movingAndResizingTheWindowIsSavedToTheConfiguration() {
		fxRun(() -> {
			stage().setX(40);
			stage().setY(30);
			stage().setWidth(1700);
		});
		assertEquals("40,30", Rcc.configuration.getConfigEntry("position"));
		assertTrue(Rcc.configuration.getConfigEntry("windowsize").startsWith("1700x"));
	}
}
