package game;

import static game.Emulator.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class EndOfRunIT {
	private Emulator emu;
	private PrintStream out;

	@After
	public void tearDown() {
		if (out != null) {
			System.setOut(out);
		}
		if (emu != null) {
			emu.stop();
		}
	}

	/** Plays stage 1 until its last life is lost with a score. */
	private Object loseWithScore(int score) throws Exception {
		emu = Emulator.toStage(1);
		Object level = emu.scene();
		set(level, "killCount", score);
		set(level, "lives", 1);
		call(level, "onEnemyEscaped");
		emu.waitForScene("ResultScreen", 3000);
		return level;
	}

	/** The result screen's rows: 30 px each from y 172, x 24 to 150. */
	private void tapResultRow(int row) throws Exception {
		emu.tap(100, 172 + row * 30 + 15);
	}

	/** Taps a key of the save-score screen's on-screen pad. */
	private void tapPad(int row, int col) throws Exception {
		Object pad = field(emu.scene(), "keypad");
		int w = intField(pad, "KEY_WIDTH"), h = intField(pad, "KEY_HEIGHT");
		emu.tap(intField(pad, "originX") + 3 + col * (w + 3) + w / 2, intField(pad, "originY") + 3 + row * (h + 3) + h / 2);
	}

	private String text() {
		return (String) field(emu.scene(), "input.text");
	}

	private static Object[] enemies(Object level) {
		return (Object[]) field(level, "enemies");
	}

	/** Collects what the game prints from now on; tearDown restores the output. */
	private ByteArrayOutputStream captureOutput() {
		out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		return log;
	}

	@Test
	public void theLastLifeLostOpensTheResultOverTheLevelAndRetryRestoresTheWave() throws Exception {
		emu = Emulator.toStage(1);
		Object level = emu.scene();
		emu.key(LEFT_SOFT);
		waitFor(() -> (Boolean) field(level, "waveRunning"), 5000);
		set(level, "lives", 1);
		set(level, "killCount", 40);
		emu.waitForScene("ResultScreen", 120000);
		Object result = emu.scene();
		assertSame(level, field(result, "previousScreen"));
		assertEquals(0, intField(result, "outcome"));
		assertEquals(40, intField(result, "score"));
		assertEquals(40, ((int[]) field(level, "topScores"))[0]);
		// Retry, the first row
		emu.key(FIRE);
		assertSame(level, emu.scene());
		assertEquals(20, intField(level, "lives"));
		assertEquals(30, intField(level, "gold"));
		assertEquals(0, intField(level, "killCount"));
		emu.key(LEFT_SOFT);
		waitFor(() -> (Boolean) field(level, "waveRunning"), 5000);
		assertEquals(1, intField(level, "wave"));
		assertEquals(20, enemies(level).length);
	}

	@Test
	public void aLossWithNoScoreReturnsToTheMainMenu() throws Exception {
		loseWithScore(0);
		assertEquals(0, intField(emu.scene(), "score"));
		emu.key(FIRE);
		assertEquals("ResultScreen", emu.sceneName());
		emu.waitForScene("MainMenuScreen2", 5000);
		assertEquals(5, intField(emu.scene(), "itemCount"));
	}

	@Test
	public void theResultMenuWrapsAndItsMenuRowReturnsToTheMainMenu() throws Exception {
		loseWithScore(25);
		emu.key(UP);
		assertEquals(2, intField(emu.scene(), "selectedIndex"));
		emu.key(DOWN);
		assertEquals(0, intField(emu.scene(), "selectedIndex"));
		emu.keys(UP, FIRE);
		assertEquals("MainMenuScreen2", emu.sceneName());
		// the run is over, so there is nothing to continue
		assertEquals(5, intField(emu.scene(), "itemCount"));
	}

	@Test
	public void saveScoreByTapsThenTheKeypadTypesByMultiTapAndAnEmptyNameIsRefused() throws Exception {
		loseWithScore(25);
		tapResultRow(1);
		assertEquals(1, intField(emu.scene(), "selectedIndex"));
		assertEquals("ResultScreen", emu.sceneName());
		tapResultRow(1);
		assertEquals("SaveScoreScreen", emu.sceneName());
		Object screen = emu.scene();
		assertEquals(25, intField(screen, "score"));
		emu.frames(10);
		emu.key(FIRE);
		assertEquals(0, intField(screen, "state"));
		assertTrue(intField(screen, "timer") > 95);
		// 4 three times gives i, '*' switches to ABC, 2 gives A
		emu.keys('4', '4', '4');
		assertEquals("i", text());
		emu.keys('*', '2');
		assertEquals("iA", text());
		emu.keys(LEFT, -8);
		assertEquals("A", text());
		// '*' again switches to 123
		emu.keys(RIGHT, '*', '7');
		assertEquals("A7", text());
		// '*' back to abc and 4 gives g; after a tap at the field's start, 4 starts a new letter there
		emu.keys('*', '4');
		emu.tap(intField(screen, "input.x") + 1, intField(screen, "input.y") + 12);
		emu.key('4');
		assertEquals("gA7g", text());
		// once the letter is done, a dash typed twice becomes an underscore and the text after the
		// cursor stays
		waitFor(() -> intField(screen, "input.keyTimer") == 0, 8000);
		emu.keys('-', '-');
		assertEquals("g_A7g", text());
		emu.key(FIRE);
		assertEquals(1, intField(screen, "state"));
		ByteArrayOutputStream log = captureOutput();
		emu.key(RIGHT_SOFT);
		assertEquals("MainMenuScreen2", emu.sceneName());
		emu.frames(10);
		assertFalse(log.toString().contains("SMS to"));
	}

	@Test
	public void onANarrowScreenTheLetterKeyboardFitsTheBufferItIsDrawnFrom() throws Exception {
		loseWithScore(25);
		emu.keys(DOWN, FIRE);
		assertEquals("SaveScoreScreen", emu.sceneName());
		emu.resize(176, 220);
		emu.frames(10);
		// '*' turns to the letter keyboard
		tapPad(3, 0);
		emu.frames(5);
		Object pad = field(emu.scene(), "keypad");
		assertEquals("q", ((String[][]) field(pad, "keys"))[1][0]);
		// paint draws the board out of a buffer one pixel wider than the screen
		assertTrue(intField(pad, "boardWidth") <= 177);
	}

	@Test
	public void aWonRunOpensNameEntryWhereThePadTypesAndUploadSendsTheScore() throws Exception {
		emu = Emulator.toStage(1);
		Object level = emu.scene();
		set(level, "killCount", 1234);
		set(level, "wave", 50);
		call(level, "nextWave");
		emu.waitForScene("ResultScreen", 3000);
		assertEquals(1, intField(emu.scene(), "outcome"));
		emu.waitForScene("SaveScoreScreen", 6000);
		Object screen = emu.scene();
		assertEquals(1234, intField(screen, "score"));
		emu.frames(10);
		// the phone pad: "2.abc" twice gives b, "123" switches to digits
		tapPad(0, 1);
		tapPad(0, 1);
		assertEquals("b", text());
		tapPad(3, 2);
		tapPad(1, 1);
		assertEquals("b5", text());
		// "<<" then "C" deletes the b
		tapPad(1, 3);
		tapPad(2, 3);
		assertEquals("5", text());
		// '*' turns to the letter keyboard: q, then the space soft key
		tapPad(3, 0);
		tapPad(1, 0);
		emu.tap(120, 300);
		assertEquals("q 5", text());
		// the left soft key saves
		emu.tap(20, 300);
		assertEquals(1, intField(screen, "state"));
		ByteArrayOutputStream log = captureOutput();
		// Upload, bottom left
		emu.tap(20, 300);
		waitFor(() -> intField(screen, "state") == 2, 5000);
		String sent = log.toString();
		String head = "SMS to sms://8000: KEYWORD GAME_ID ";
		int at = sent.indexOf(head);
		assertTrue(sent, at >= 0);
		// "<12 random characters>|q 5|1234", each byte XORed with the key
		String payload = sent.substring(at + head.length(), at + head.length() + 21);
		byte[] key = "CHANGE_ME_KEY_16".getBytes();
		StringBuffer plain = new StringBuffer();
		for (int i = 12; i < 21; i++) {
			plain.append((char) (payload.charAt(i) ^ key[i % key.length]));
		}
		assertEquals("|q 5|1234", plain.toString());
		assertEquals("Server not available,connect again later!", field(screen, "message"));
		emu.waitForScene("MainMenuScreen2", 8000);
		set(emu.scene(), "selectedIndex", 0);
		emu.keys(DOWN, FIRE, DOWN, DOWN, FIRE);
		assertEquals("HighScoreScreen", emu.sceneName());
		assertEquals(1234, ((int[]) field(emu.scene(), "topScores"))[0]);
	}
}
