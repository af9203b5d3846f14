/*
 * Runs the game's scene loop: events from the platform layer (keys, pointer, show and hide,
 * resize, update and paint) are handed to currentScene. Scenes come from SceneFactory by id, and
 * startGame opens scene 0. changeScene either replaces the current scene, unloading it and any
 * sub-screen first, or stacks the new scene as a sub-screen whose previousScreen is still drawn
 * and relaid out beneath it. The transitioning flag is raised during each switch and during
 * destroy, so update and paint skip a half-built scene. Key and pointer releases and drags are
 * dropped when the scene changed since the press, tracked through pressedSceneId.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {
	/**
	 * Platform code chosen by setDevice from the manufacturer string; an empty or null string
	 * gives 0.
	 */
	public static int platform = 0;
	/**
	 * Set by setDevice only for a few handsets; otherwise it keeps its previous value, 0 at start.
	 */
	public static int deviceModel = 0;
	public static int screenWidth;
	public static int screenHeight;
	public static boolean touchScreen = false;
	/**
	 * Set by the constructor; other classes reach the engine, its save store and fonts through
	 * this field.
	 */
	public static GameEngine instance = null;
	/**
	 * Cleared by pause and set again by prepareScene on every scene switch.
	 */
	public boolean active = true;
	public String version = "1.0";
	public BaseScreen currentScene = null;
	public BaseScreen previousScene = null;
	public SaveStore dataStore = new SaveStore("BaoVeHaiDao");
	public BitmapFont mediumFont = new BitmapFont("/font/medium.pak");
	public BitmapFont bigFont = new BitmapFont("/font/big.pak");
	/**
	 * Screen id at the last key or pointer press. Starts at -3, an id SceneFactory builds no scene
	 * for.
	 */
	private short pressedSceneId = -3;
	private boolean transitioning = false;
	/**
	 * Time of the last pointer press, used on release to compute TouchRegions.pressDuration.
	 */
	private long pressTime = 0L;

	public GameEngine() {
		instance = this;
		SoundManager.instance = new SoundManager();
		// Sound starts disabled; play() and start() do nothing until enabled is set.
		SoundManager.instance.enabled = false;
		this.bigFont.outlineEnabled = true;
	}

	public final void destroy() {
		// Raised first and not cleared here, so update and paint do nothing while resources are
		// released.
		this.transitioning = true;

		GameData.unloadNumberImage();
		TouchRegions.dispose();
		disposeCurrentScene();
		SoundManager.instance.closeAll();
		SoundManager.instance = null;
		this.dataStore.close();
		this.dataStore = null;
	}

	/**
	 * Unloads the sub-screen before its parent, then requests a collection before any new scene is
	 * built.
	 */
	private static void disposeCurrentScene() {
		if(instance != null && instance.currentScene != null) {
			if(instance.currentScene.subScreen != null) {
				instance.currentScene.subScreen.onUnload();
			}

			instance.currentScene.onUnload();
			System.gc();
		}

	}

	/**
	 * Same sequence as the two-argument form, but it builds through the SceneFactory overload that
	 * takes a parameter. That overload yields only level screens (ids 4, 8 and 9), so any other id
	 * gives null and the method returns early.
	 */
	public final void changeScene(short sceneId, boolean isSubScreen, int subScreenId) {
		this.transitioning = true;
		this.previousScene = this.currentScene;
		if(!isSubScreen) {
			disposeCurrentScene();
		}

		this.currentScene = SceneFactory.createScene(sceneId, subScreenId);
		if(this.currentScene == null) {
			System.out.println("INVALID STATE!");
			return;
		}

		if(sceneId == 9 || sceneId == 8) {
			sceneId = 4;
		}

		this.currentScene.screenId = sceneId;
		if(isSubScreen) {
			// The parent and the overlay link to each other: paint draws the parent first, and
			// resize relays out both.
			this.previousScene.subScreen = this.currentScene;
			this.currentScene.previousScreen = this.previousScene;
		}

		// Key state and touch regions are reset before the new scene loads, so nothing left from
		// the old scene reaches it.
		this.prepareScene();
		this.currentScene.onLoad();
		this.currentScene.onEnter();
		this.transitioning = false;
	}

	public final void changeScene(short sceneId, boolean isSubScreen) {
		this.transitioning = true;
		this.previousScene = this.currentScene;
		if(!isSubScreen) {
			disposeCurrentScene();
		}

		this.currentScene = SceneFactory.createScene(sceneId);
		if(this.currentScene == null) {
			System.out.println("INVALID STATE!");
			return;
		}

		// Level variants 8 and 9 are recorded as 4, so checks such as onHide's screenId == 4
		// match every level.
		if(sceneId == 9 || sceneId == 8) {
			sceneId = 4;
		}

		this.currentScene.screenId = sceneId;
		if(isSubScreen) {
			this.previousScene.subScreen = this.currentScene;
			this.currentScene.previousScreen = this.previousScene;
		}

		this.prepareScene();
		this.currentScene.onLoad();
		this.currentScene.onEnter();
		this.transitioning = false;
		System.out.println((new StringBuffer()).append("currSlide change ").append(this.currentScene).append(" : ").append(this.previousScene).toString());
	}

	/**
	 * Installs an already built screen without disposing the old one and without setting screenId
	 * or the previousScreen and subScreen links. onLoad runs only when callOnLoad is true, so a
	 * screen that has already loaded can be entered again without reloading.
	 */
	public final void setScene(BaseScreen screen, boolean callOnLoad) {
		this.transitioning = true;
		this.previousScene = this.currentScene;
		this.currentScene = screen;
		this.prepareScene();
		if(callOnLoad) {
			screen.onLoad();
		}

		this.currentScene.onEnter();
		this.transitioning = false;
		System.out.println((new StringBuffer()).append("currSlide ").append(this.currentScene).append(" : ").append(this.previousScene).toString());
	}

	private void prepareScene() {
		KeyBuffer.reset();
		TouchRegions.clearRegions();
		this.currentScene.relayout();
		// Undoes a prior pause on every switch.
		this.active = true;
	}

	/**
	 * Matches the manufacturer string by substring. "SAMSUNG", "GT-" or "S8300" give platform 7. A
	 * fire key code of -20 sets platform 5, and a later match can override it.
	 */
	public final void setDevice(boolean hasPointer, String manufacturer, int fireKeyCode, String version, boolean canNameKeys) {
		touchScreen = hasPointer;
		this.version = version;
		manufacturer = manufacturer == null ? "" : manufacturer.toUpperCase();
		// Checked before the manufacturer match, so platform 5 stays only when the string is
		// non-empty and matches none of the names below.
		if(fireKeyCode == -20) {
			platform = 5;
		}

		// an unrecognised manufacturer leaves the platform as it was
		if(manufacturer.length() == 0) {
			platform = 0;
		} else if(manufacturer.indexOf("NOKIA") != -1) {
			platform = 1;
		} else if(manufacturer.indexOf("SONYERICSSONT707") != -1) {
			platform = 100;
		} else if(manufacturer.toUpperCase().indexOf("SAMSUNG") == -1 && manufacturer.toUpperCase().indexOf("GT-") == -1 && manufacturer.toUpperCase().indexOf("S8300") == -1) {
			// The SONYERICSSONT707 string is tested earlier because this SONY test would also
			// match it.
			if(manufacturer.indexOf("SONY") != -1) {
				platform = 2;
			} else if(manufacturer.indexOf("RIM") != -1) {
				platform = 3;
			} else if(manufacturer.indexOf("SIE-EL71") != -1) {
				platform = 6;
			} else if(manufacturer.indexOf("MAUI") != -1) {
				platform = 4;
			}
		} else {
			platform = 7;
		}

		// E63 is tested first. A MAUI platform (4) gives 41 whatever the string says, and E61
		// counts only when neither of those applies.
		if(manufacturer.indexOf("NOKIAE63") != -1) {
			deviceModel = 21;
		} else if(platform == 4) {
			deviceModel = 41;
		} else if(manufacturer.indexOf("NOKIAE61") != -1) {
			deviceModel = 22;
		}

		GameData.loadNumberImage();
	}

	/**
	 * Stores the size in the static fields and opens scene 0, which SceneFactory builds as
	 * SplashScene.
	 */
	public final void startGame(int screenWidth, int screenHeight) {
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.changeScene((short)0, false);
	}

	public final void pause() {
		this.active = false;
	}

	public final void keyPressed(int keyCode) {
		this.pressedSceneId = this.currentScene.screenId;
		// The key state is updated through KeyBuffer, and its result goes straight to the scene's
		// onCommand; keyReleased only updates the state.
		this.currentScene.onCommand(KeyBuffer.setKeyState(keyCode, (short)-2));
	}

	public final void keyReleased(int keyCode) {
		// A release whose press happened on another scene is dropped, so a key that caused a
		// switch does not deliver its release to the new scene.
		if(this.pressedSceneId != this.currentScene.screenId) {
			return;
		}
		KeyBuffer.setKeyState(keyCode, (short)-3);
	}

	public final void pointerPressed(int x, int y) {
		// The press position is kept in TouchRegions as the reference for drag distance and as the
		// start point given to onDragReleased. The region hit at press time is compared with the
		// one at release.
		TouchRegions.touchActive = true;
		this.pressedSceneId = this.currentScene.screenId;
		this.pressTime = System.currentTimeMillis();
		TouchRegions.lastTouchX = x;
		TouchRegions.lastTouchY = y;
		TouchRegions.pressedRegion = TouchRegions.findRegion(x, y);
		this.currentScene.onPointerPressed(TouchRegions.pressedRegion, x, y);
	}

	public final void pointerDragged(int x, int y) {
		if(this.pressedSceneId != this.currentScene.screenId) {
			return;
		}
		this.currentScene.onPointerDragged(x, y);
	}

	public final void pointerReleased(int x, int y) {
		TouchRegions.touchActive = false;
		if(this.pressedSceneId != this.currentScene.screenId) {
			return;
		}

		int dy = 0;
		TouchRegions.releasedRegion = TouchRegions.findRegion(x, y);
		int dx;
		// dx and dy hold the distance moved, made positive. Example: press (10,10) and release
		// (12,11) give dx 2 and dy 1, so a release on a different region counts as a drag.
		if((dx = x - TouchRegions.lastTouchX) < 0) {
			dx = -dx;
		}

		if((dy = y - TouchRegions.lastTouchY) < 0) {
			dy = -dy;
		}

		// This is the press duration in milliseconds, which is passed on to onDragReleased.
		TouchRegions.pressDuration = (int)(System.currentTimeMillis() - this.pressTime);
		// a release on the pressed region counts as a tap, otherwise any movement counts as a drag
		if(TouchRegions.releasedRegion == TouchRegions.pressedRegion && (TouchRegions.releasedRegion != -1 || TouchRegions.releasedRegion == -1 && (dx <= 1 && dy <= 1))) {
			this.currentScene.onPointerReleased(TouchRegions.releasedRegion, x, y);
		} else if(dx > 1 || dy > 1) {
			// Reached when the regions differ, or when both are -1 and the pointer moved more than
			// 1 px. A release on a different region with at most 1 px of movement on each axis
			// calls neither handler.
			this.currentScene.onDragReleased(TouchRegions.releasedRegion, x, y, TouchRegions.pressDuration, TouchRegions.lastTouchX, TouchRegions.lastTouchY);
		}

		// Checked again because the tap or drag handler may have switched scenes; onPointerUp goes
		// only to the scene that saw the press.
		if(this.pressedSceneId == this.currentScene.screenId) {
			this.currentScene.onPointerUp(x, y);
		}
	}

	/**
	 * Stops every sound. If the level screen is showing (id 4, which also covers 8 and 9) and no
	 * switch is under way, it moves to scene 3, which SceneFactory builds as InGameMenuScreen.
	 */
	public final void onHide() {
		if(SoundManager.instance != null) {
			SoundManager.instance.stopAll();
		}

		if(!this.transitioning && this.currentScene.screenId == 4) {
			BaseScreen.switchTransient((short)3);
		}

	}

	public final void onShow() {
		// Sound is not resumed on scenes 3 and 12, built by SceneFactory as InGameMenuScreen and
		// SilentScreen.
		if(this.currentScene.screenId != 3 && this.currentScene.screenId != 12) {
			if(SoundManager.instance != null) {
				SoundManager.instance.resume();
			}

		}
	}

	public final void update() {
		// Skipped during a switch; otherwise key state advances before the scene's own update.
		if(this.transitioning) {
			return;
		} else {
			KeyBuffer.update();
			this.currentScene.onUpdate();
		}
	}

	public final void resize(int newWidth, int newHeight) {
		System.out.println("---RESIZE");
		this.screenWidth = newWidth;
		this.screenHeight = newHeight;
		if(this.currentScene != null) {
			// For a sub-screen, the screen it was opened from is relaid out first, since paint
			// still draws it underneath.
			if(this.currentScene.previousScreen != null) {
				this.currentScene.previousScreen.relayout();
				this.currentScene.previousScreen.onResize();
			}

			TouchRegions.clearRegions();
			this.currentScene.relayout();
			this.currentScene.onResize();
			// Clearing again leaves the region table empty when onEnter runs, as it is after a
			// switch.
			TouchRegions.clearRegions();
			this.currentScene.onEnter();
		}
	}

	public final void paint(Graphics g) {
		if(this.transitioning) {
			return;
		}

		// A sub-screen is drawn over the screen it was opened from.
		if(this.currentScene.previousScreen != null) {
			this.currentScene.previousScreen.onDraw(g);
		}

		this.currentScene.onDraw(g);
	}
}
