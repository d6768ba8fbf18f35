/*
 * Checks that TimeC's native call gives seconds and nanoseconds that together match
 * System.currentTimeMillis to within one second.
 */
package configgui.java.time;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeCTest {
	@Test
	void theNativeClockGivesThisMachinesTime() {
		long[] time = new TimeC().gettingCTime();
		assertEquals(2, time.length);
		assertTrue(time[1] >= 0 && time[1] < 1_000_000_000L);
		assertEquals(System.currentTimeMillis(), time[0] * 1000 + time[1] / 1_000_000, 1000);
	}
}
