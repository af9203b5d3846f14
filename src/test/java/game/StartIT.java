/*
 * Starts the emulator from scratch instead of jumping to the main menu, then checks the opening
 * scene sequence and that start-up copes with a missing platform property. Each test assigns emu
 * itself, so tearDown stops it only when a start got that far.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

public class StartIT {
	private Emulator emu;

	@After
	public void tearDown() {
		if (emu != null) {
			emu.stop();
		}
	}

	@Test
	public void splashLeadsThroughTitleToMainMenu() throws Exception {
		emu = Emulator.start();
		List<String> seen = new ArrayList<String>();
		// Polls every 20 ms for up to 15 s, noting each new scene name once, until TitleScreen
		// shows; the last name is added after the loop, so a timeout shows where start-up stopped.
		long end = System.currentTimeMillis() + 15000;
		while (!"TitleScreen".equals(emu.sceneName()) && System.currentTimeMillis() < end) {
			if (!seen.contains(emu.sceneName())) {
				seen.add(emu.sceneName());
			}
			Thread.sleep(20);
		}
		seen.add(emu.sceneName());
		assertEquals("[SplashScene, TitleScreen]", seen.toString());
		// Key '5' on the title screen leads to the main menu.
		emu.key('5');
		assertEquals("MainMenuScreen2", emu.sceneName());
	}

	@Test
	public void aPhoneThatGivesNoPlatformNameStillStartsAndLoadsTheDigits() throws Exception {
		MIDletSystemProperties.setProperty("microedition.platform", null);
		try {
			emu = Emulator.start();
		} finally {
			// The property is put back in finally, so tests that run later still see a platform
			// name.
			MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
		}
		emu.waitForScene("TitleScreen", 15000);
		// With no platform name, the engine's platform is 0 and the digit image still loads.
		assertEquals(0, ((Integer) emu.stat("unnamed.GameEngine", "platform")).intValue());
		assertNotNull(emu.stat("unnamed.GameData", "numberImage"));
	}
}
