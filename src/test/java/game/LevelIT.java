/*
 * Drives a level through Emulator's keys, taps and drags, then reads the level's private state by
 * reflection. Each test opens a stage from the main menu, acts on it, and asserts on fields such
 * as gold, state, grid, turrets and enemies. Grid values keep the tile kind in the last two digits
 * and, on a built tile, the turret slot plus one in the hundreds. tearDown stops the emulator
 * after every test.
 */
package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class LevelIT {
	/**
	 * Set by each test. A test that stops the emulator itself sets this to null, so tearDown does
	 * not stop it twice.
	 */
	private Emulator emu;

	@After
	public void tearDown() {
		if (emu != null) {
			emu.stop();
		}
	}

	/**
	 * Returns the current scene when it is the LevelScreen, and otherwise the previousScreen of
	 * the overlay on top, such as the pause or result screen. A scene without that field makes
	 * find throw IllegalArgumentException.
	 */
	private Object level() {
		Object s = emu.scene();
		return "LevelScreen".equals(s.getClass().getSimpleName()) ? s : field(s, "previousScreen");
	}

	/**
	 * Reads the live value. For example, 103 is tile kind 3 holding turret slot 0, and a value of
	 * 1 after % 100 is path.
	 */
	private int grid(int row, int col) {
		return ((int[][]) field(level(), "grid"))[row][col];
	}

	/**
	 * A sold tower leaves its slot null.
	 */
	private Object turret(int i) {
		return ((Object[]) field(level(), "turrets"))[i];
	}

	/**
	 * Read afresh on each call, since each new wave gets an array of its own length.
	 */
	private Object[] enemies() {
		return (Object[]) field(level(), "enemies");
	}

	/** The level still draws: its frame counter moves on over ten frames. */
	private void assertFramesAdvance(Object level) throws Exception {
		// Ten frames is a 450 ms sleep. A stuck or dead loop leaves frame unchanged and the test
		// fails.
		int frame = intField(level, "frame");
		emu.frames(10);
		assertTrue(intField(level, "frame") > frame);
	}

	private int cost(int kind, int tier) {
		// The table is indexed [kind][tier]. Its classes live in the MIDlet's class loader, so
		// cost is read by reflection.
		Object[][] table = (Object[][]) emu.stat("unnamed.GameData", "towerTable");
		return intField(table[kind][tier], "cost");
	}

	@Test
	public void buildPlacesATowerForItsCostAndAPathTileRefusesOne() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		// A fresh stage 1 run starts with 30 gold, with the cursor on (9, 17), a buildable tile of
		// kind 3.
		assertEquals(30, intField(level, "gold"));
		assertEquals(3, grid(9, 17));
		// Fire on a free buildable tile opens the build menu (state 1). The next two fires pick
		// entry 0 and place it.
		emu.key(FIRE);
		assertEquals(1, intField(level, "state"));
		emu.keys(FIRE, FIRE);
		assertEquals(30 - cost(0, 0), intField(level, "gold"));
		assertEquals(1, intField(level, "turretCount"));
		assertEquals(103, grid(9, 17));
		assertEquals(17, intField(turret(0), "col"));
		// stage 1's path runs along row 9 at column 14
		emu.moveTo(9, 14);
		assertEquals(1, grid(9, 14) % 100);
		emu.key(FIRE);
		// On a path tile, fire gives state 2 and builds nothing.
		assertEquals(2, intField(level, "state"));
		assertEquals(1, intField(level, "turretCount"));
	}

	@Test
	public void tapsMoveTheCursorAndPickFromTheBuildMenuDragScrollsAndCancelRefunds() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		int scrollX = intField(level, "mapView.scrollX");
		// The drag sends three pointer events 40 px apart (100, 140, 180), and scrollX must move
		// by the full 80.
		emu.drag(100, 150, 180, 150);
		assertEquals(scrollX + 80, intField(level, "mapView.scrollX"));
		// the tile under a tap: row (y - 25 - scrollY) / 25, column (x - scrollX) / 25
		int sx = intField(level, "mapView.scrollX"), sy = intField(level, "mapView.scrollY");
		// For example, with both scrolls at 0 the tap is at (210, 285): (210 - 0) / 25 = 8 and
		// (285 - 25 - 0) / 25 = 10.
		int x = 8 * 25 + 10 + sx, y = 10 * 25 + 10 + 25 + sy;
		emu.tap(x, y);
		assertEquals(10, intField(level, "cursorRow"));
		assertEquals(8, intField(level, "cursorCol"));
		// A second tap on the tile already under the cursor acts like fire and opens the build
		// menu.
		emu.tap(x, y);
		assertEquals(1, intField(level, "state"));
		// the build menu: 3 x 3 cells of 45 x 35 px from (90, 55); entry 1 at row 0, column 1
		emu.tap(90 + 45 + 20, 55 + 17);
		assertEquals(1, intField(level, "menuCol"));
		emu.tap(90 + 45 + 20, 55 + 17);
		assertEquals(30 - cost(1, 0), intField(level, "gold"));
		assertNotNull(field(level, "heldTurret"));
		// Left soft key drops the held tower and refunds its full cost.
		emu.key(LEFT_SOFT);
		assertNull(field(level, "heldTurret"));
		assertEquals(30, intField(level, "gold"));
		// entry 5 costs more than the gold held: choosing it leaves the menu open
		emu.key(FIRE);
		// The selection opens on entry 0, and entries are numbered row * 3 + column, so DOWN,
		// RIGHT, RIGHT reaches 1 * 3 + 2 = 5.
		emu.keys(DOWN, RIGHT, RIGHT, FIRE);
		assertEquals(1, intField(level, "state"));
		assertEquals(30, intField(level, "gold"));
		// the cancel cell (entry 7) closes the menu
		emu.keys(DOWN, LEFT, FIRE);
		assertEquals(2, intField(level, "state"));
		assertEquals(0, intField(level, "turretCount"));
	}

	@Test
	public void aTapOnTheBottomStripLeavesTheCursorAndTheLevelRuns() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		int row = intField(level, "cursorRow"), col = intField(level, "cursorCol");
		// the map opens scrolled to its bottom: this tap is on the strip below row 15
		emu.tap(120, 315);
		assertEquals(row, intField(level, "cursorRow"));
		assertEquals(col, intField(level, "cursorCol"));
		assertFramesAdvance(level);
		// The cursor still answers keys after the strip tap.
		emu.key(UP);
		assertEquals(row - 1, intField(level, "cursorRow"));
	}

	@Test
	public void upgradeTakesThePriceShownAndSellGivesHalfBack() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		// Entry 0 goes on the start tile, and 100 gold then covers two upgrades.
		emu.build(9, 17, 0);
		set(level, "gold", 100);
		// Fire on a tile holding a tower opens its tower menu, state 5.
		emu.key(FIRE);
		assertEquals(5, intField(level, "state"));
		emu.key(FIRE);
		emu.keys(FIRE, FIRE);
		Object tower = turret(0);
		assertEquals(2, intField(tower, "tier"));
		assertEquals(100 - cost(0, 1) - cost(0, 2), intField(level, "gold"));
		// The tower's own cost sums every tier it has paid for, and selling refunds half of that
		// sum.
		assertEquals(cost(0, 0) + cost(0, 1) + cost(0, 2), intField(tower, "cost"));
		assertEquals(54, intField(tower, "radius"));
		assertEquals(37, intField(tower, "damage"));
		// an upgrade without the gold does nothing
		set(level, "gold", 5);
		emu.keys(FIRE, FIRE);
		assertEquals(2, intField(tower, "tier"));
		assertEquals(5, intField(level, "gold"));
		assertEquals(5, intField(level, "state"));
		emu.keys(RIGHT, FIRE);
		// The refund uses integer division, so an odd total such as 25 returns 12.
		assertEquals(5 + (cost(0, 0) + cost(0, 1) + cost(0, 2)) / 2, intField(level, "gold"));
		// Selling restores the bare tile value 3 and empties slot 0.
		assertEquals(3, grid(9, 17));
		assertNull(turret(0));
		// With the tile free again, fire opens the build menu.
		emu.key(FIRE);
		assertEquals(1, intField(level, "state"));
	}

	@Test
	public void aWaveWalksThePathTowersKillAndTheNextWaveCanStart() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		// Three entry-0 towers near the left edge, where the wave enters.
		emu.build(8, 1, 0);
		emu.build(10, 1, 0);
		emu.build(8, 2, 0);
		emu.key(LEFT_SOFT);
		// waitFor returns quietly on timeout, so the asserts after it are what report a failure.
		waitFor(() -> (Boolean) field(level, "waveRunning"), 5000);
		Object[] wave = enemies();
		assertEquals(20, wave.length);
		assertEquals(1, intField(wave[0], "kind"));
		Object first = wave[0];
		waitFor(() -> intField(level, "killCount") > 0, 30000);
		assertTrue(intField(level, "killCount") > 0);
		assertTrue(intField(level, "gold") > 0);
		// wave becomes 2 only once the whole wave is gone. waveRunning then stays false until
		// LEFT_SOFT starts the next wave.
		waitFor(() -> intField(level, "wave") == 2, 90000);
		assertEquals(2, intField(level, "wave"));
		assertTrue((Boolean) field(first, "dead"));
		assertFalse((Boolean) field(level, "waveRunning"));
		emu.key(LEFT_SOFT);
		waitFor(() -> (Boolean) field(level, "waveRunning"), 10000);
		assertEquals(2, intField(enemies()[0], "kind"));
	}

	@Test
	public void enemiesOfEveryStageWalkOnlyOnItsPathTiles() throws Exception {
		// Each stage runs in an emulator of its own, which is stopped at the end of its pass.
		for (int stage = 1; stage <= 3; stage++) {
			emu = Emulator.toStage(stage);
			Object level = level();
			assertEquals(stage, intField(level, "stage"));
			emu.key(LEFT_SOFT);
			long end = System.currentTimeMillis() + 15000;
			int checked = 0;
			// For 15 s, every 100 ms, every enemy on the 16 x 20 grid is checked. Enemies at
			// column -1 before they enter, or past column 19, are skipped.
			while (System.currentTimeMillis() < end) {
				for (Object e : enemies()) {
					if (e != null) {
						int r = intField(e, "tileRow"), c = intField(e, "tileCol");
						if (r >= 0 && r < 16 && c >= 0 && c < 20) {
							assertEquals("stage " + stage + " tile " + r + "," + c, 1, grid(r, c) % 100);
							checked++;
						}
					}
				}
				Thread.sleep(100);
			}
			// Guards against a pass in which no enemy ever reached the grid.
			assertTrue(checked > 0);
			emu.stop();
		}
		// Null, so tearDown does not stop the last emulator again.
		emu = null;
	}

	@Test
	public void wavesSpawnTheKindsGameDataSetsAndASplitterSplitsInThree() throws Exception {
		emu = Emulator.toStage(2);
		Object level = level();
		// The wave tables are indexed by wave - 1.
		byte[] kinds = (byte[]) emu.stat("unnamed.GameData", "waveKinds");
		byte[] sizes = (byte[]) emu.stat("unnamed.GameData", "waveSizes");
		int[] points = (int[]) emu.stat("unnamed.GameData", "waveHealth");
		// Clearing waveRunning lets LEFT_SOFT start the next chosen wave. Wave 3 comes last so
		// that its first enemy is the splitter used below.
		for (int wave : new int[] { 5, 11, 3 }) {
			set(level, "waveRunning", Boolean.FALSE);
			set(level, "wave", wave);
			emu.key(LEFT_SOFT);
			waitFor(() -> (Boolean) field(level, "waveRunning"), 5000);
			Object[] spawned = enemies();
			int kind = kinds[wave - 1];
			// A kind-3 wave spawns half again its table size: for example, a size of 20 gives 30.
			assertEquals(kind == 3 ? sizes[wave - 1] * 3 / 2 : sizes[wave - 1], spawned.length);
			assertEquals(kind, intField(spawned[0], "kind"));
			// Spawned health is the table value plus 30.
			assertEquals(points[wave - 1] + 30, intField(spawned[0], "health"));
			// flyers (4, 6, 9) start on column 0, walkers one tile before it
			assertEquals(kind == 4 ? 0 : -1, intField(spawned[0], "tileCol"));
		}
		Object splitter = enemies()[0];
		// Waits until the splitter is on the grid, then kills it by setting dead directly.
		waitFor(() -> intField(splitter, "tileCol") >= 1, 20000);
		set(splitter, "dead", Boolean.TRUE);
		waitFor(() -> intField(level, "waveEnemyCount") > 20, 2000);
		int children = 0;
		for (Object e : enemies()) {
			if (e != null && intField(e, "kind") == 10) {
				children++;
				// Each child gets half the wave's table health; for example, 80 >> 1 = 40.
				assertEquals(points[2] >> 1, intField(e, "health"));
			}
		}
		assertEquals(3, children);
		// Exactly three children are added, which brings the count to 22.
		assertEquals(22, intField(level, "waveEnemyCount"));
	}

	@Test
	public void aSplitterKilledPastTheLastColumnDoesNotSplitAndTheLevelRuns() throws Exception {
		emu = Emulator.toStage(2);
		Object level = level();
		set(level, "wave", 3);
		emu.key(LEFT_SOFT);
		waitFor(() -> (Boolean) field(level, "waveRunning"), 5000);
		Object splitter = enemies()[0];
		// Column 20 is one past the last column (0 to 19). The wait allows up to two minutes.
		waitFor(() -> intField(splitter, "tileCol") == 20, 120000);
		assertEquals(20, intField(splitter, "tileCol"));
		int count = intField(level, "waveEnemyCount"), lives = intField(level, "lives");
		set(splitter, "dead", Boolean.TRUE);
		emu.frames(5);
		// A kill there still counts toward killCount, but it takes no life, adds no children and
		// leaves waveEnemyCount unchanged.
		assertEquals(1, intField(level, "killCount"));
		assertEquals(lives, intField(level, "lives"));
		assertEquals(count, intField(level, "waveEnemyCount"));
		for (Object e : enemies()) {
			assertTrue(e == null || intField(e, "kind") != 10);
		}
		assertFramesAdvance(level);
	}

	@Test
	public void anAreaTowerHitsOnlyTheEnemiesInItsRange() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		set(level, "gold", 100);
		// Entry 3 builds tower kind 3, paid for out of the 100 gold.
		emu.build(8, 1, 3);
		assertEquals(3, intField(turret(0), "kind"));
		emu.key(LEFT_SOFT);
		waitFor(() -> (Boolean) field(level, "waveRunning"), 5000);
		Object first = enemies()[0];
		Object second = enemies()[1];
		set(first, "health", 100000);
		// enemy 0 leads the wave; once it is past the tower's 50 px reach the tower fires only at
		// those behind it
		waitFor(() -> intField(first, "x") > 125, 30000);
		// The lead enemy must have been hit while it was in reach.
		int health = intField(first, "health");
		assertTrue(health < 100000);
		// For 60 frames (about 2.7 s) its health must then stay fixed.
		emu.frames(60);
		assertEquals(health, intField(first, "health"));
		// Enemy 1 trails the lead, so it is either dead or below 90 health.
		assertTrue((Boolean) field(second, "dead") || intField(second, "health") < 90);
	}

	@Test
	public void theLavaStrikeSweepsTheEnemiesOnTheMapForItsPrice() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		emu.key(LEFT_SOFT);
		waitFor(() -> (Boolean) field(level, "waveRunning"), 5000);
		Object first = enemies()[0];
		// Waits until the lead enemy is two columns in, so the strike has targets.
		waitFor(() -> intField(first, "tileCol") >= 2, 20000);
		set(level, "gold", 150);
		set(level, "bonusPoints", 50);
		emu.moveTo(8, 1);
		// On (8, 1), build-menu entry 6 (two rows down, column 0) is the lava strike, tower kind 6
		// in the table.
		emu.keys(FIRE, DOWN, DOWN, FIRE);
		// State 7 lasts while the strike runs and returns to 2 when it ends. The strike uses up
		// bonusPoints.
		assertEquals(7, intField(level, "state"));
		waitFor(() -> intField(level, "state") == 2, 5000);
		assertEquals(0, intField(level, "bonusPoints"));
		assertTrue((Object) enemies()[0] == null);
		int killed = intField(level, "killCount");
		assertTrue(killed > 0);
		// For example, a price of 100 and 5 kills leave 150 - 100 + 5 = 55, one gold per kill.
		assertEquals(150 - cost(6, 0) + killed, intField(level, "gold"));
	}

	@Test
	public void pauseMenuResumesTurnsSoundOnAndTheLevelKeepsRunning() throws Exception {
		emu = Emulator.toStage(1);
		Object level = level();
		emu.build(8, 1, 0);
		// RIGHT_SOFT opens the pause menu over the level, and fire on its first row resumes.
		emu.key(RIGHT_SOFT);
		assertEquals("InGameMenuScreen", emu.sceneName());
		assertSame(level, field(emu.scene(), "previousScreen"));
		emu.key(FIRE);
		assertSame(level, emu.scene());
		// the menu button, bottom right
		emu.tap(225, 310);
		assertEquals("InGameMenuScreen", emu.sceneName());
		Object sound = emu.stat("unnamed.SoundManager", "instance");
		// DOWN, FIRE turns sound on and leaves toggleState at 0.
		emu.keys(DOWN, FIRE);
		assertTrue((Boolean) field(sound, "enabled"));
		assertEquals(0, intField(emu.scene(), "toggleState"));
		// UP, FIRE resumes the level.
		emu.keys(UP, FIRE);
		assertSame(level, emu.scene());
		emu.key(LEFT_SOFT);
		// with sound on, the first shot plays its sound and the loop goes on
		waitFor(() -> (Boolean) field(turret(0), "firing"), 30000);
		assertTrue((Boolean) field(turret(0), "firing"));
		int frame = intField(level, "frame");
		emu.frames(10);
		// The loop thread must still be alive after the shot's sound has played.
		emu.assertRunning();
		assertTrue(intField(level, "frame") > frame);
	}

	@Test
	public void hidingTheAppDuringALevelOpensThePauseMenu() throws Exception {
		emu = Emulator.toStage(3);
		Object canvas = field(emu.midlet, "canvas");
		// Showing another Displayable hides the canvas, as an incoming call does. The level then
		// switches to the pause menu on its own.
		emu.display().setCurrent(new javax.microedition.lcdui.Form("call"));
		emu.sync();
		emu.frames(2);
		assertEquals("InGameMenuScreen", emu.sceneName());
		// Back on the canvas, fire resumes the level.
		emu.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		emu.sync();
		emu.key(FIRE);
		assertEquals("LevelScreen", emu.sceneName());
	}

	@Test
	public void saveAndQuitThenContinueBringsTheRunBack() throws Exception {
		emu = Emulator.toStage(2);
		Object level = level();
		emu.build(3, 2, 0);
		emu.build(2, 4, 0);
		emu.key(LEFT_SOFT);
		Object[] before = enemies();
		waitFor(() -> intField(before[0], "tileCol") >= 1, 20000);
		emu.key(RIGHT_SOFT);
		// These values are sampled while the game is paused, so they match what is saved.
		int gold = intField(level, "gold"), lives = intField(level, "lives"), kills = intField(level, "killCount");
		int x0 = intField(before[0], "x");
		// The pause menu's third row saves and quits. The main menu then lists 6 items, and its
		// first row, Continue, reloads the run.
		emu.keys(DOWN, DOWN, FIRE);
		assertEquals("MainMenuScreen2", emu.sceneName());
		assertEquals(6, intField(emu.scene(), "itemCount"));
		emu.key(FIRE);
		emu.waitForScene("LevelScreen", 5000);
		Object back = emu.scene();
		// Continue builds a new LevelScreen from the saved data.
		assertNotSame(level, back);
		assertEquals(2, intField(back, "stage"));
		assertEquals(1, intField(back, "wave"));
		assertEquals(gold, intField(back, "gold"));
		assertEquals(lives, intField(back, "lives"));
		assertEquals(kills, intField(back, "killCount"));
		assertEquals(2, intField(back, "turretCount"));
		assertEquals(103, grid(3, 2));
		// 203 is turret slot 1 on a tile of kind 3.
		assertEquals(203, grid(2, 4));
		Object[] after = enemies();
		assertTrue((Boolean) field(back, "waveRunning"));
		// The 40 px margin covers the frames that ran after x0 was sampled.
		assertTrue(Math.abs(intField(after[0], "x") - x0) < 40);
		// restored enemies get the sprite size startWave gives them
		assertEquals(30, intField(after[0], "spriteHeight"));
		assertEquals(20, intField(after[0], "spriteWidth"));
	}
}
