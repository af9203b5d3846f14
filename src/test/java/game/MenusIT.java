/*
 * Drives the game's menus through the Emulator helper by pressing keys, tapping and dragging at
 * screen points, then checks which scene is shown and what its fields hold after each step. setUp
 * opens the main menu before every test, and tearDown stops the emulator afterwards. Only the
 * high-score test writes its own saved record, through the engine's dataStore, before it opens the
 * menus.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusIT {
	private Emulator emu;

	@Before
	public void setUp() throws Exception {
		emu = Emulator.toMainMenu();
	}

	@After
	public void tearDown() {
		emu.stop();
	}

	/**
	 * Reads selectedIndex for the named class through emu.stat and unboxes the Integer it returns;
	 * the tests use it to follow the cursor on the two menu scenes.
	 */
	private int selected(String sceneClass) {
		return ((Integer) emu.stat(sceneClass, "selectedIndex")).intValue();
	}

	@Test
	public void mainMenuWrapsHidesContinueOnAFreshStoreAndOpensPlay() throws Exception {
		// An itemCount of 5 with firstItem 1 is the fresh-store layout this test pins.
		assertEquals(5, intField(emu.scene(), "itemCount"));
		assertEquals(1, intField(emu.scene(), "firstItem"));
		// Selection starts on row 0, so UP wraps to the last row, 4; DOWN from there wraps back to
		// 0, and FIRE on row 0 opens the stage list.
		emu.key(UP);
		assertEquals(4, selected("unnamed.MainMenuScreen2"));
		emu.key(DOWN);
		assertEquals(0, selected("unnamed.MainMenuScreen2"));
		emu.key(FIRE);
		assertEquals("LevelSelectScreen", emu.sceneName());
	}

	@Test
	public void mainMenuTapSelectsARowThenOpensIt() throws Exception {
		// five rows of 30 px from y 142
		emu.tap(120, 142 + 30 + 15);
		// The first tap, at the middle of row 1 (y 142 + 30 + 15 = 187), only moves the selection;
		// the scene does not change.
		assertEquals(1, selected("unnamed.MainMenuScreen2"));
		assertEquals("MainMenuScreen2", emu.sceneName());
		// A second tap on the row that is already selected opens it, and row 1 leads to
		// MainMenuScreen.
		emu.tap(120, 142 + 30 + 15);
		assertEquals("MainMenuScreen", emu.sceneName());
	}

	@Test
	public void mainMenuRowsOpenStudioCreditsAndExit() throws Exception {
		// Sound is switched on first, so the studio row is opened with sound enabled.
		Object sound = emu.stat("unnamed.SoundManager", "instance");
		set(sound, "enabled", Boolean.TRUE);
		emu.keys(DOWN, DOWN, FIRE);
		assertEquals("SilentScreen", emu.sceneName());
		emu.key(FIRE);
		assertEquals("MainMenuScreen2", emu.sceneName());
		// The selection is back on row 0 after returning, so three DOWNs reach row 3, the credits.
		emu.keys(DOWN, DOWN, DOWN, FIRE);
		assertEquals("CreditsScreen", emu.sceneName());
		emu.key(RIGHT_SOFT);
		assertEquals("MainMenuScreen2", emu.sceneName());
		// UP from row 0 wraps to row 4, which ends the MIDlet, so it is no longer the current one.
		emu.keys(UP, FIRE);
		assertNotSame(emu.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void studioPageReturnsByItsBackCorner() throws Exception {
		emu.keys(DOWN, DOWN, FIRE);
		assertEquals("SilentScreen", emu.sceneName());
		// (230, 310) lies near the bottom-right corner of a 240 by 320 screen, and a tap there
		// goes back.
		emu.tap(230, 310);
		assertEquals("MainMenuScreen2", emu.sceneName());
	}

	@Test
	public void optionsTurnSoundOnAndOffAndTheGameKeepsRunning() throws Exception {
		emu.keys(DOWN, FIRE);
		assertEquals("MainMenuScreen", emu.sceneName());
		Object sound = emu.stat("unnamed.SoundManager", "instance");
		// Sound begins off; FIRE on options row 0 turns it on and sets toggleIndex to 0.
		assertFalse((Boolean) field(sound, "enabled"));
		emu.key(FIRE);
		assertTrue((Boolean) field(sound, "enabled"));
		assertEquals(0, intField(emu.scene(), "toggleIndex"));
		// Ten frames run with sound on to check that the game keeps going.
		emu.frames(10);
		emu.assertRunning();
		emu.keys(DOWN, DOWN, DOWN);
		assertEquals(3, selected("unnamed.MainMenuScreen"));
		// Row 4 of the options screen turns sound off again and sets toggleIndex to 1.
		emu.keys(DOWN, FIRE);
		assertFalse((Boolean) field(sound, "enabled"));
		assertEquals(1, intField(emu.scene(), "toggleIndex"));
	}

	@Test
	public void optionsOpenHighScoresAndReturn() throws Exception {
		// DOWN and FIRE open the options screen, then row 2 there opens the high-score table.
		emu.keys(DOWN, FIRE, DOWN, DOWN, FIRE);
		assertEquals("HighScoreScreen", emu.sceneName());
		emu.tap(230, 310);
		assertEquals("MainMenuScreen", emu.sceneName());
		// UP then FIRE on the options screen leads back to MainMenuScreen2.
		emu.keys(UP, FIRE);
		assertEquals("MainMenuScreen2", emu.sceneName());
		emu.keys(DOWN, FIRE);
		// The back corner on the options screen also leads to MainMenuScreen2.
		emu.tap(230, 310);
		assertEquals("MainMenuScreen2", emu.sceneName());
	}

	@Test
	public void highScoresShowTheStoredScoresAndZeroWhereNone() throws Exception {
		// The record, two booleans followed by the scores 900 and 450, is written and saved before
		// the menus are opened.
		Object store = field(emu.engine(), "dataStore");
		call(store, "open", Boolean.TRUE);
		call(store, "writeBoolean", Boolean.FALSE);
		call(store, "writeBoolean", Boolean.TRUE);
		call(store, "writeInt", 900);
		call(store, "writeInt", 450);
		call(store, "save");
		call(store, "close");
		emu.keys(DOWN, FIRE, DOWN, DOWN, FIRE);
		assertEquals("HighScoreScreen", emu.sceneName());
		int[] scores = (int[]) field(emu.scene(), "topScores");
		// Seven slots are shown: the two stored scores fill the first two and the other five read
		// 0.
		assertArrayEquals(new int[] { 900, 450, 0, 0, 0, 0, 0 }, scores);
		assertEquals(7, intField(emu.scene(), "visibleScores"));
		// RIGHT_SOFT leaves the table for the options screen.
		emu.key(RIGHT_SOFT);
		assertEquals("MainMenuScreen", emu.sceneName());
	}

	@Test
	public void creditsScrollPauseResumeAndGoBack() throws Exception {
		emu.keys(DOWN, DOWN, DOWN, FIRE);
		assertEquals("CreditsScreen", emu.sceneName());
		// scrollY falls frame by frame while the credits run; FIRE freezes it, and a tap in the
		// middle starts it again.
		int y0 = intField(emu.scene(), "scrollY");
		emu.frames(5);
		int y1 = intField(emu.scene(), "scrollY");
		assertTrue(y1 < y0);
		emu.key(FIRE);
		int y2 = intField(emu.scene(), "scrollY");
		emu.frames(5);
		assertEquals(y2, intField(emu.scene(), "scrollY"));
		emu.tap(120, 150);
		emu.frames(5);
		assertTrue(intField(emu.scene(), "scrollY") < y2);
		emu.tap(230, 310);
		assertEquals("MainMenuScreen2", emu.sceneName());
	}

	@Test
	public void levelSelectChangesStageByKeyArrowAndSwipeThenStartsIt() throws Exception {
		emu.key(FIRE);
		assertEquals("LevelSelectScreen", emu.sceneName());
		emu.key(RIGHT);
		emu.frames(20);
		assertEquals(1, intField(emu.scene(), "selectedIndex"));
		// Each stage is one 240 px screen wide, so index 1 sits at scrollX 240; 20 frames are run
		// before each reading so the scroll has moved.
		assertEquals(240, intField(emu.scene(), "scrollX"));
		// A tap near the right edge moves one stage forward, and one near the left edge moves
		// back.
		emu.tap(220, 170);
		emu.frames(20);
		assertEquals(2, intField(emu.scene(), "selectedIndex"));
		// RIGHT at index 2 leaves the selection at 2.
		emu.key(RIGHT);
		emu.frames(20);
		assertEquals(2, intField(emu.scene(), "selectedIndex"));
		emu.tap(20, 170);
		emu.frames(20);
		assertEquals(1, intField(emu.scene(), "selectedIndex"));
		// Dragging right brings the previous stage, and dragging left brings the next.
		emu.drag(60, 120, 200, 120);
		emu.frames(20);
		assertEquals(0, intField(emu.scene(), "selectedIndex"));
		emu.drag(200, 120, 60, 120);
		emu.frames(20);
		assertEquals(1, intField(emu.scene(), "selectedIndex"));
		// a resize keeps showing the selected stage
		emu.resize(240, 320);
		assertEquals(240, intField(emu.scene(), "scrollX"));
		// A tap near the bottom starts the selected stage; index 1 is stage 2.
		emu.tap(120, 300);
		assertEquals("LevelScreen", emu.sceneName());
		assertEquals(2, intField(emu.scene(), "stage"));
	}

	@Test
	public void levelSelectStartsTheShownStageByFireOrMapTapAndGoesBack() throws Exception {
		emu.key(FIRE);
		// RIGHT_SOFT leaves the stage list for the main menu.
		emu.key(RIGHT_SOFT);
		assertEquals("MainMenuScreen2", emu.sceneName());
		emu.key(FIRE);
		// a tap on the title above the map starts nothing
		emu.tap(120, 20);
		assertEquals("LevelSelectScreen", emu.sceneName());
		// A tap on the map at index 0 starts stage 1.
		emu.tap(120, 120);
		assertEquals("LevelScreen", emu.sceneName());
		assertEquals(1, intField(emu.scene(), "stage"));
	}
}
