package configgui.java.model.configuration;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Works on config.json in the working directory, as RCC does, and puts back what was there. */
class ConfigurationTest {
	private static final Path FILE = Paths.get("config.json");
	private byte[] before;

	@BeforeEach
	void keep() throws Exception {
		before = Files.exists(FILE) ? Files.readAllBytes(FILE) : null;
		Files.deleteIfExists(FILE);
	}

	@AfterEach
	void restore() throws Exception {
		if (before != null)
			Files.write(FILE, before);
		else
			Files.deleteIfExists(FILE);
	}

	@Test
	void aMissingFileGivesTheDefaultsWhichAreWrittenAndASetEntrySurvivesAReload() throws Exception {
		Configuration c = new Configuration();
		// as Rcc.init does when config.json is missing
		assertThrows(FileNotFoundException.class, c::loadOrCreateConfiguration);
		c.createDefaultConfiguration();
		assertEquals("192.168.178.255", c.getTargetNetwork());
		assertEquals(1550, c.getPort());
		assertNotNull(c.getConfigEntry("scriptpath"));
		// a mode that the <csreq> handler in ClientThread answers with this machine's time
		assertEquals("NONE", c.getConfigEntry("clocksyncmode"));
		c.setConfigEntry("ClockSyncMode", "PTP");

		Configuration reloaded = new Configuration();
		reloaded.loadOrCreateConfiguration();
		assertEquals("PTP", reloaded.getConfigEntry("clocksyncmode"));
		assertEquals("/home/user/Banananetwork/", reloaded.getSourcePath());
		assertEquals("-1", reloaded.getConfigEntry("rows"));
	}
}
