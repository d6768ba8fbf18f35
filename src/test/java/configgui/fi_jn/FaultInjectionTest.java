/*
 * Tests the fault-injection table through the shared running application. Cells of row 0 are
 * edited by firing commit events on their columns, and the results are read back from the row
 * entries, from the text colour of the rendered cells and from the lines a node receives. One test
 * checks how edited values are parsed and how invalid ones are marked red. The other applies the
 * faults with the tab's button, resets row 0 while they are being applied and checks what the node
 * received.
 */
package configgui.fi_jn;

import static configgui.RunningRcc.*;
import static org.junit.jupiter.api.Assertions.*;

import configgui.java.Rcc;

import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FaultInjectionTest {
	private static TableView<FaultInjectionTableEntry> table;

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void startRcc() throws Exception {
		start();
		table = fx(() -> (TableView<FaultInjectionTableEntry>) stage().getScene().lookup("#table"));
		// One row for each of the three connected nodes.
		waitFor("a row per node", 10, () -> fx(() -> table.getItems().size()) == 3);
	}

	/** Commits a value to a cell of row 0 as the table's editor does. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static FaultInjectionTableEntry edit(String columnId, Object value) {
		return fx(() -> {
			TableColumn column = table.getColumns().stream().filter(c -> columnId.equals(c.getId())).findFirst().get();
			table.getSelectionModel().clearAndSelect(0);
			// An editCommit event on the column runs its commit handler as a finished edit would,
			// without opening an editor.
			Event.fireEvent(column, new CellEditEvent(table, new TablePosition(table, 0, column), TableColumn.editCommitEvent(), value));
			// Redraws the cells so colourOf sees the new text and colour.
			table.refresh();
			return table.getItems().get(0);
		});
	}

	private static Color colourOf(String text) {
		return fx(() -> {
			// Lays out the table first so its cells hold current text; get throws if no cell shows
			// that text.
			table.layout();
			return (Color) table.lookupAll(".table-cell").stream().map(c -> (TableCell<?, ?>) c)
					.filter(c -> text.equals(c.getText())).findFirst().get().getTextFill();
		});
	}

	@Test
	void editedCellsAreParsedAndInvalidOnesShownInRed() {
		// Shows the tab at index 3 so the table's cells are laid out for colourOf.
		fxRun(() -> ((javafx.scene.control.TabPane) stage().getScene().lookup(".tab-pane")).getSelectionModel().select(3));
		FaultInjectionTableEntry row = edit("WFPortSet", "{1,3}");
		assertEquals(5, row.getWFPortSetInt());
		assertEquals(Color.BLACK, colourOf("{1,3}"));
		// The same set in descending order still gives 5 but is shown red.
		edit("WFPortSet", "{3,1}");
		assertEquals(5, row.getWFPortSetInt());
		assertEquals(Color.RED, colourOf("{3,1}"));

		// Mean 10 and a range of 0-20, taken from the last two arguments.
		edit("BFDistributionColumn", "N(10, 2.5, 0, 20)");
		assertEquals("Gaussian_distribution", row.getBFDistribution());
		assertEquals("0-20", row.getBFRange());
		assertEquals(10, row.getBFMean());
		edit("DelayDistributionColumn", "Exp(0.5, 100)");
		assertEquals("Exponential_distribution", row.getDelayDistribution());
		assertEquals("0-100", row.getDelayRange());
		// A mean of 10.5 is stored as 11.
		edit("DelayDistributionColumn", "N(10.5, 2)");
		assertEquals("Gaussian_distribution", row.getDelayDistribution());
		assertEquals(11, row.getDelayMean());

		// A percentage of 150 is shown red.
		edit("CrashPercentageColumn", 150.0);
		assertEquals(Color.RED, colourOf("150.0"));
	}

	@Test
	void applySendsTheFaultsOfEachRowToItsNodeAndResetRestoresARow() {
		edit("WFPortSet", "{2}");
		edit("OmissionPercentageColumn", 12.5);
		String ip = fx(() -> table.getItems().get(0).getBananaIP());
		List<String> received = received(node(ip));
		fxRun(() -> ((Button) stage().getScene().lookup("#button_jn")).fire());
		// a reset while the faults are applied changes the table, not the rows being applied
		waitFor("first row applied", 20, () -> String.join("\n", received).contains("fi_jn_wf"));
		// Reset acts on the selected row, so row 0 is selected first.
		fxRun(() -> table.getSelectionModel().clearAndSelect(0));
		fxRun(() -> ((Button) stage().getScene().getRoot().lookupAll(".button").stream()
				.filter(b -> "Reset".equals(((Button) b).getText())).findFirst().get()).fire());
		waitFor("all rows applied", 90, () -> fx(() -> Rcc.out.getTerminal().getText()).matches("(?s).*INJECTING INTO 127\\.0\\.0\\.4.*\n> ") && input() != null);
		String out = String.join("\n", received);
		// The node received row 0's values from before the reset.
		assertContains(out, "EchoProtocol fi_jn_wf 0.0 2");
		assertContains(out, "EchoProtocol fi_jn_omissionPercentage 12.5");
		assertContains(out, "EchoProtocol fi_jn_byzantineBehavior false");
		assertContains(output(node("127.0.0.4")), "[BPi004] EchoProtocol fi_jn_byzantineBehavior false");

		FaultInjectionTableEntry reset = fx(() -> table.getItems().stream().filter(e -> e.getBananaIP().equals(ip)).findFirst().get());
		// After the reset the row shows all four ports and no omission again.
		assertEquals("{1,2,3,4}", reset.getWFPortSet());
		assertEquals(0.0, reset.getOmissionPercentage());
	}
}
