package game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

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
		long end = System.currentTimeMillis() + 15000;
		while (!"TitleScreen".equals(emu.sceneName()) && System.currentTimeMillis() < end) {
			if (!seen.contains(emu.sceneName())) {
				seen.add(emu.sceneName());
			}
			Thread.sleep(20);
		}
		seen.add(emu.sceneName());
		assertEquals("[SplashScene, TitleScreen]", seen.toString());
		emu.key('5');
		assertEquals("MainMenuScreen2", emu.sceneName());
	}
}
