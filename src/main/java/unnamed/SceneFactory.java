/*
 * Maps screen ids to new screen objects and returns null for unknown ids, which changeScene
 * reports before it stops. Ids 4, 8 and 9 all build a LevelScreen that keeps the id, and 6 and 7
 * share MainMenuScreen.
 */
package unnamed;

public final class SceneFactory {
	public static BaseScreen createScene(int screenId) {
		switch(screenId) {
			case 0:
				return new SplashScene();
			case 1:
				return new TitleScreen();
			case 2:
				return new MainMenuScreen2();
			case 3:
				return new InGameMenuScreen();
			case 4:
			case 8:
			case 9:
				return new LevelScreen(screenId);
			case 5:
				return new CreditsScreen();
			case 6:
			case 7:
				return new MainMenuScreen();
			case 10:
				return new HighScoreScreen();
			case 11:
				return new LevelSelectScreen();
			case 12:
				return new SilentScreen();
			case 15:
				return new SaveScoreScreen();
			case 43:
				return new ResultScreen();
			default:
				return null;
		}
	}

	/**
	 * Accepts only level ids. The extra value is cut to a byte, so 300 arrives as 44.
	 */
	public static BaseScreen createScene(short screenId, int param) {
		switch(screenId) {
			case 4:
			case 8:
			case 9:
				return new LevelScreen(screenId, (byte)param);
			default:
				return null;
		}
	}
}
