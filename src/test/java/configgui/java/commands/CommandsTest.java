/*
 * Runs terminal commands of the shared running application against its three connected nodes and
 * checks what the terminal prints, the saved config.json, files written to the nodes, node states
 * and node output. Most tests call run, which types a command and waits for the prompt. Tests
 * whose command opens a dialog or ends with node output use type and then wait on their own
 * condition. The tests share one application and its configuration, so a test that changes
 * clocksyncmode sets CUSTOM again in finally.
 */
package configgui.java.commands;

import static configgui.RunningRcc.*;
import static org.junit.jupiter.api.Assertions.*;

import configgui.java.Rcc;
import configgui.java.model.configuration.BananaInformation;
import configgui.java.util.terminal.Terminal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

class CommandsTest {
	private static final String[] NODES = { "127.0.0.2", "127.0.0.3", "127.0.0.4" };

	@BeforeAll
	static void startRcc() throws Exception {
		start();
	}

	private static Path onNode(String ip, String file) {
		// Each node's files sit in a folder named by its IP, with the node's absolute path below
		// it.
		return NODE_FILES.resolve(ip + "/home/user/Banananetwork/" + file);
	}

	@Test
	void helpPrintsTheHelpTextOrSaysTheReadmeIsMissing() {
		assertContains(run("help", 10), "show_distributions ");
		// An unknown topic is reported as a missing readme.
		assertContains(run("help nothing", 10), "Missing readme 'nothing'");
	}

	@Test
	void showDistributionsPrintsTheNotations() {
		assertContains(run("show_distributions", 10), "Exp(lambda, max)");
	}

	@Test
	void getPrintsTheConfigurationOneEntryOrNoSuchOption() {
		assertContains(run("get", 10), "\"targetnetwork\": \"127.0.0.1\"");
		assertContains(run("get remoteuser", 10), "\"remoteuser\": \"user\"");
		// An unknown key gets a message, not an empty entry.
		assertContains(run("get colour", 10), "No option called colour available.");
	}

	@Test
	void setSavesTheEntryToConfigJsonAndRefusesAnEmptyDialogValue() throws Exception {
		// The first word becomes the lower-case key and the rest the value: "Shade dark blue"
		// gives "shade": "dark blue".
		assertContains(run("set Shade dark blue", 10), "Configuration saved: \"shade\": \"dark blue\"");
		// Read back from disk to show that set saves the file, not just the value in memory.
		Map<?, ?> file = new Gson().fromJson(Files.readString(Paths.get("config.json")), Map.class);
		assertEquals("dark blue", file.get("shade"));

		// Without a value, set asks in a dialog; type is used because the command waits for that
		// dialog.
		type("set tint");
		// Empties the dialog's text field so that OK submits an empty value.
		fxRun(() -> Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof javafx.scene.control.DialogPane)
				.forEach(w -> ((javafx.scene.control.TextField) w.getScene().getRoot().lookup(".text-field")).setText("")));
		answerDialog("Specify a value for the option \"tint\"", "OK");
		// endsWith makes the refusal the last output before the new prompt.
		waitFor("refusal", 10, () -> fx(() -> Rcc.out.getTerminal().getText()).endsWith("Please specify a value\n\n> "));
		assertNull(Rcc.configuration.getConfigEntry("tint"));
	}

	@Test
	void theTerminalKeepsAHistoryCompletesCommandsAndStartsAnewOnCtrlC() {
		// some 80 lines, more than the terminal shows: the prompt after them stays in view
		for (int i = 0; i < 4; i++)
			run("help", 10);
		// The last paragraph index being the last visible one means the prompt line is in view.
		waitFor("the prompt in view", 5, () -> fx(() -> Rcc.out.getTerminal().lastVisibleParToAllParIndex()
				== Rcc.out.getTerminal().getParagraphs().size() - 1));
		run("get port", 10);
		// UP recalls the last command; DOWN goes back to empty input.
		fxRun(() -> key(KeyCode.UP, false));
		assertEquals("get port", input());
		fxRun(() -> key(KeyCode.DOWN, false));
		assertEquals("", input());
		// input with a trailing blank is replaced whole
		fxRun(() -> {
			Rcc.out.getTerminal().appendText("help ");
			key(KeyCode.UP, false);
		});
		assertEquals("get port", input());
		fxRun(() -> Rcc.out.getTerminal().deleteInput());

		// a name stamp of a short name is highlighted too
		Rcc.out.terminalPrintln("\n[ab]: a short name");
		Rcc.out.startCommand();
		waitFor("highlighted stamp", 10, () -> fx(() -> {
			Terminal t = Rcc.out.getTerminal();
			int at = t.getText().lastIndexOf("[ab]:");
			// The style of the first character of the name includes the name.
			return at >= 0 && t.getStyleOfChar(at + 1).contains("ab") && input() != null;
		}));

		fxRun(() -> {
			Rcc.out.getTerminal().appendText("upd");
			// TAB after "upd" opens a popup listing the commands that start with it.
			key(KeyCode.TAB, false);
		});
		ContextMenu popup = fx(() -> (ContextMenu) Window.getWindows().stream()
				.filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get());
		List<String> items = fx(() -> { List<String> l = new ArrayList<>(); for (MenuItem i : popup.getItems()) l.add(i.getText()); return l; });
		assertEquals(List.of("update", "updatelib"), items);
		// Picking an item replaces the input with that command.
		fxRun(() -> popup.getItems().get(1).fire());
		assertEquals("updatelib", input());

		// Ctrl+C clears the input.
		fxRun(() -> key(KeyCode.C, true));
		assertEquals("", input());
	}

	@Test
	void bpiSendsTheCommandAndNodesTurnBusyThenIdle() {
		List<Integer> states = new ArrayList<>();
		BananaInformation node = node("127.0.0.2");
		fxRun(() -> node.state().addListener((o, a, b) -> states.add(b.intValue())));
		assertContains(run("bpi status", 20), "Sending remote command \"status\" to nodes");
		waitFor("idle", 10, () -> fx(() -> states.size() >= 2 && states.get(states.size() - 1) == 1));
		// busy must have been passed on the way back.
		assertTrue(fx(() -> states.contains(BananaInformation.state_busy)));
		assertContains(output(node), "[BPi002] status");

		// An unknown remote command leaves the node in the error state.
		run("bpi frobnicate", 20);
		waitFor("error state", 10, () -> node.getState() == BananaInformation.state_error);
	}

	@Test
	void putListsTheSourceFoldersAndUploadsOneToEveryNode() throws Exception {
		// put without a folder lists the source folders.
		assertContains(run("put", 10), "═ EchoProtocol\n");
		assertContains(run("put GlobalBpiLib", 60), "Upload finished.");
		// Each node's copy must equal the local file.
		for (String ip : NODES)
			assertEquals(Files.readString(Paths.get("stubs/Banananetwork/GlobalBpiLib/README")),
					Files.readString(onNode(ip, "GlobalBpiLib/README")));
	}

	@Test
	void updatelibUploadsCleansAndCompilesTheLibrary() throws Exception {
		// Deleting the file on one node shows that updatelib uploads it again.
		Files.deleteIfExists(onNode("127.0.0.4", "GlobalBpiLib/README"));
		String out = run("updatelib", 60);
		// Cleaning must be reported before building, each with its [OK].
		assertTrue(out.matches("(?s).*Cleaning GlobalBpiLib \\.\\.\\.  \\[OK\\].*Building GlobalBpiLib \\.\\.\\.  \\[OK\\].*"), out);
		assertTrue(Files.exists(onNode("127.0.0.4", "GlobalBpiLib/README")));
	}

	@Test
	void updateStartsTheProtocolOnlyWithS() {
		List<Integer> states = new ArrayList<>();
		BananaInformation node = node("127.0.0.3");
		fxRun(() -> node.state().addListener((o, a, b) -> states.add(b.intValue())));
		type("update EchoProtocol");
		// no config entry yet: getc fails and RCC asks for one
		answerDialog("Create a protocol config entry ...", "Create!");
		// The failed getc leaves the error state in the recorded history.
		assertTrue(fx(() -> states.contains(BananaInformation.state_error)), states::toString);
		waitFor("end of update", 60, () -> fx(() -> Rcc.out.getTerminal().getText()).matches("(?s).*Compiling EchoProtocol \\.\\.\\.  \\[OK\\]\n\n> "));
		assertContains(output(node("127.0.0.3")), "[BPi003] pcompile EchoProtocol");
		// Without -s the protocol is compiled but not started.
		assertFalse(output(node("127.0.0.3")).contains("pstart EchoProtocol"));

		assertContains(run("update -s EchoProtocol", 60), "Starting EchoProtocol ...  [OK]");
		assertContains(output(node("127.0.0.3")), "[BPi003] pstart EchoProtocol");

		// An unknown flag is refused.
		assertContains(run("update -x EchoProtocol", 10), "False parameter");
	}

	@Test
	void startclocksyncInNtpModeRewritesAndUploadsTheNtpConfiguration() throws Exception {
		Path client = Paths.get("stubs/Banananetwork/NTP/ntp_client.conf");
		Files.writeString(client, Files.readString(client).replace("server 127.0.0.2 #", "server 10.9.9.9 #"));
		List<String> received = received(node("127.0.0.4"));
		// NTP only for this command; finally sets CUSTOM again, as the other tests expect.
		Rcc.configuration.setConfigEntry("clocksyncmode", "NTP");
		try {
			type("startclocksync");
			// Waits on node output rather than the prompt, since starting the service is the last
			// step.
			waitFor("ntp start", 60, () -> String.join("\n", received).contains("[BPi004] ssh service ntp start"));
		} finally {
			Rcc.configuration.setConfigEntry("clocksyncmode", "CUSTOM");
		}
		String out = String.join("\n", received);
		assertContains(out, "[BPi004] setconfig clocksync NTP");
		assertContains(out, "[BPi004] setsystemclock ");
		assertContains(out, "[BPi004] ssh cp /home/user/Banananetwork/NTP/ntp_client.conf /etc/ntp.conf");
		// The uploaded copy equals the rewritten local file.
		assertEquals(Files.readString(client), Files.readString(onNode("127.0.0.4", "NTP/ntp_client.conf")));
		assertContains(Files.readString(client), "\nserver 127.0.0.2 #BpiServerIP\n");
	}
}
