package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gameplay controller responsible for building phase, wave handling, collision
 * updates and rendering of map, turrets and creatures.
 */
public final class LevelScreen extends BaseScreen
{
	private ImageScroller mapView;
	private Image buffer = null;
	private Graphics bufferGraphics = null;
	private Image lineTile = null;
	private Image cancelButton = null;
	public static Image[] securityIcons = null;
	private Image chooseCursor, chooseCursorAlt;
	public static Image[][] securityMarks;
	private Image[] selectedFrames;
	private Image[] unselectedFrames;
	private Image healthPip;
	private Image lavaBackground;
	private Image levelLabel;
	private Image updateOffButton;
	private Image livesIcon;
	private Image scoreIcon;
	private Image waveIcon;
	private Image coinIcon;
	private Image separatorIcon;
	private Image[] portalFrames;
	private Image menuButton;
	private Image chooseBackdrop;
	private Graphics chooseBackdropGraphics;
	private Image allIcon;
	private Image cancelTile;
	private Image sellIcon;
	private Image updateIcon;
	private Image updateBackdrop;
	private Graphics updateBackdropGraphics;
	private Image upgradeInfo;
	private Image sellInfo;
	private Image startButton;
	private Image unavailableIcon;
	private Image maxIcon;
	private Image cancelLabel;
	private Image chooseOffCursor;
	private Image[] kindIcons;
	public static Image monsterImage = null;
	public static Image bossImage = null;
	public static Image[][] valletImages;
	/**
	 * Frame counts per wave type; each must be at most 10, the second size of valletImages.
	 */
	public static byte[] valletCounts = { 1, 1, 6, 6, 1, 1 };
	private boolean hasTopBar = true;
	private int[] topScores = new int[7];
	public boolean isFresh = true;
	private boolean keepProgress = true;
	private byte mapRows = 16;
	private byte mapCols = 20;
	public static byte tileSize = 25;
	private byte stage = 1;
	private byte menuRow = 0;
	private byte menuCol = 0;
	public int killCount;
	public int gold;
	private byte cursorRow = 0;
	private byte cursorCol = 0;
	/**
	 * States used here: 0 begins the wave, 1 build menu open, 2 map view, 5 upgrade panel open, 6
	 * scrolling to the spawn before a wave, 7 lava strike, 8 stops the wave, 9 run over, won or
	 * lost.
	 */
	private byte state;
	private Unit heldTurret;
	private Unit[] turrets;
	private int maxTurrets = 200;
	private int turretCount = 0;
	/**
	 * Indexed by stage - 1. spawnRows is the grid row where enemies enter (enemy tileRow and y);
	 * exitRows only sets startY, the row flying enemies head for.
	 */
	private static final byte[] spawnRows = { 9, 4, 8, 7 };
	private static final byte[] exitRows = { 6, 11, 8, 8 };
	private byte spawnRow;
	private byte exitRow;
	private byte upgradeChoice = 0;
	private int selectedTurret = 0;
	public boolean scrolled = false;
	private int lavaOffset;
	public Creep[] enemies;
	public int maxEnemies;
	private byte wave;
	private boolean waveRunning;
	private Random random;
	public static Random sharedRandom;
	public byte escapedCount;
	private byte waveKills;
	public byte lives;
	private boolean showWaveBanner;
	private byte bannerTimer;
	private int bonusPoints;
	/**
	 * Each cell holds a terrain code in its last two decimal places (value % codeBase) and an
	 * occupant above that. A value below codeBase means the tile has no occupant. Values from
	 * codeBase up to (maxTurrets + 1) * codeBase - 1 mean turret slot value / codeBase - 1.
	 * Anything higher means enemy slot value / codeBase - maxTurrets - 1. With codeBase 100 and
	 * maxTurrets 200, turret slot 4 on terrain 7 is 507 and enemy slot 3 on terrain 7 is 20407.
	 */
	private int[][] grid;
	private byte topBarHeight = 15;
	private byte hudHeight = 23;
	/**
	 * Terrain codes must stay below this base, because every occupant write keeps only value %
	 * codeBase of the old cell.
	 */
	private byte codeBase = 100;
	private Image mapImage;
	private byte[][] paths;
	private byte cellWidth = 45;
	private byte cellHeight = 35;
	public static boolean stopShots = false;
	public int frame;
	public boolean exitRequested;
	public int portalX;
	public int portalY;
	private int mapOffsetX;
	private int mapOffsetY;
	public Vector soldTurrets;
	/**
	 * Slots of up to three enemies killed in this wave, reused by split enemies; freeSlotCount
	 * says how many are valid.
	 */
	public byte[] freeSlots = { -1, -1, -1 };
	public int freeSlotCount;
	public boolean enemiesAlive;
	public boolean victory;
	public int bonusBarWidth = 0;
	public int panelSlide = 0;
	public int panelSpeed = 5;
	private int portalFrame = 1;
	public int waveEnemyCount;
	public int savedGold = 0;
	public int savedKills = 0;
	public byte savedLives = 0;
	public int savedBonus = 0;
	public int carriedTurrets = 0;

	/**
	 * Constructor
	 * 
	 * @param buttonId
	 *            Menu command; 8 starts a new game and drops the saved run.
	 */
	public LevelScreen(int buttonId)
	{
		this.exitRequested = false;
		this.isFresh = true;
		stopShots = false;
		// Both generators are seeded from the clock. sharedRandom is static, so each new screen
		// replaces it.
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());
		sharedRandom = new Random();
		sharedRandom.setSeed(System.currentTimeMillis());
		// True only for command 8. It is passed to loadState as startFresh, which deletes the
		// saved run, and onLoad then reads the stage map itself.
		this.keepProgress = (buttonId == 8);
	}

	/**
	 * Constructor
	 * 
	 * @param buttonId
	 *            Menu command; 8 starts a new game and drops the saved run.
	 * @param startStage
	 *            Stage to play.
	 */
	public LevelScreen(int buttonId, byte startStage)
	{
		this.exitRequested = false;
		stopShots = false;
		this.isFresh = true;
		this.random = new Random();
		this.random.setSeed(System.currentTimeMillis());
		sharedRandom = new Random();
		sharedRandom.setSeed(System.currentTimeMillis());
		this.keepProgress = (buttonId == 8);
		this.stage = startStage;
	}

	/**
	 * Resets the run, loads all images, then restores the saved run or reads the stage map. An
	 * IOException stops loading where it happened and is only printed.
	 */
	public final void onLoad()
	{
		try
		{
			this.exitRequested = false;
			stopShots = false;
			this.soldTurrets = new Vector();
			this.bonusPoints = 0;
			this.lives = 20;
			this.showWaveBanner = false;
			this.escapedCount = 0;
			this.waveKills = 0;
			this.waveRunning = false;
			this.wave = 1;
			this.turrets = new Unit[this.maxTurrets];
			this.turretCount = 0;
			// The cursor starts 7 rows from the bottom and 3 columns from the right: row 9, column
			// 17 on the 16 x 20 map.
			this.cursorRow = (byte) (this.mapRows - 7);
			this.cursorCol = (byte) (this.mapCols - 3);
			// Starting gold rises by 10 per stage: stage 1 gives 30, stage 3 gives 50. It is also the
			// gold a retry of the first wave restores.
			this.savedGold = this.gold = 30 + (this.stage - 1) * 10;
			this.killCount = 0;
			this.state = 2;
			// The back buffer covers the whole map: 20 x 25 by 16 x 25 = 500 x 400 px.
			this.buffer = Image.createImage(this.mapCols * tileSize, this.mapRows * tileSize);
			this.bufferGraphics = this.buffer.getGraphics();
			this.mapView = new ImageScroller(this.buffer);
			this.chooseCursor = Image.createImage("/fc_choose1.png");
			this.chooseCursorAlt = Image.createImage("/fc_choose20.png");
			this.selectedFrames = new Image[2];
			this.selectedFrames[0] = Image.createImage("/f1.png");
			this.selectedFrames[1] = Image.createImage("/fc1.png");
			this.unselectedFrames = new Image[2];
			this.unselectedFrames[0] = Image.createImage("/f0.png");
			this.unselectedFrames[1] = Image.createImage("/fc0.png");
			this.chooseOffCursor = Image.createImage("/offc_choose1.png");
			this.healthPip = Image.createImage("/m_cap.png");
			this.kindIcons = new Image[3];
			this.kindIcons[0] = Image.createImage("/kind0.png");
			this.kindIcons[1] = Image.createImage("/kind1.png");
			this.kindIcons[2] = Image.createImage("/kind2.png");
			this.startButton = Image.createImage("/start.png");
			this.levelLabel = Image.createImage("/level.png");
			this.scoreIcon = Image.createImage("/score.png");
			this.waveIcon = Image.createImage("/wave.png");
			this.livesIcon = Image.createImage("/live.png");
			this.coinIcon = Image.createImage("/coin.png");
			this.separatorIcon = Image.createImage("/line.png");
			this.unavailableIcon = Image.createImage("/un.png");
			this.maxIcon = Image.createImage("/max.png");
			this.cancelLabel = Image.createImage("/lblCancel.png");
			this.menuButton = Image.createImage("/menu.png");
			Image sourceBackground = Image.createImage("/backChooseSe.png");
			this.chooseBackdrop = Image.createImage(sourceBackground.getWidth(), sourceBackground.getHeight());
			this.chooseBackdropGraphics = this.chooseBackdrop.getGraphics();
			this.chooseBackdropGraphics.drawImage(sourceBackground, 0, 0, 0);
			Image updateBackground = Image.createImage("/backUpdate.png");
			this.updateBackdrop = Image.createImage(updateBackground.getWidth(), updateBackground.getHeight());
			this.updateBackdropGraphics = this.updateBackdrop.getGraphics();
			this.updateBackdropGraphics.drawImage(updateBackground, 0, 0, 0);
			this.upgradeInfo = Image.createImage("/infoUpgrade.png");
			this.sellInfo = Image.createImage("/sell_info.png");
			this.allIcon = Image.createImage("/all.png");
			securityMarks = new Image[7][7];
			for (int defenderKind = 0; defenderKind < 7; ++defenderKind)
			{
				// The bound is inclusive: kind k loads towerFrameCounts[k] + 1 images, frame 0 static
				// and the rest animated. Each count must be at most 6 to fit the row of 7. Kind
				// and frame are joined directly in the file name, so kind 2 frame 3 is m23.png.
				for (int markFrame = 0; markFrame <= GameData.towerFrameCounts[defenderKind]; ++markFrame)
				{
					securityMarks[defenderKind][markFrame] = Image.createImage("/security/m" + defenderKind + markFrame + ".png");
				}
			}

			valletImages = new Image[6][10];
			for (int waveType = 0; waveType < 6; ++waveType)
			{
				for (int mobFrame = 0; mobFrame < valletCounts[waveType]; ++mobFrame)
				{
					valletImages[waveType][mobFrame] = Image.createImage("/vallet/v" + waveType + mobFrame + ".png");
				}
			}

			this.portalFrames = new Image[4];
			this.portalFrames[0] = Image.createImage("/w0.png");
			this.portalFrames[1] = Image.createImage("/w1.png");
			this.portalFrames[2] = Image.createImage("/w2.png");
			this.portalFrames[3] = Image.createImage("/w3.png");
			this.cancelTile = Image.createImage("/can0.png");
			this.sellIcon = Image.createImage("/sell0.png");
			this.updateOffButton = Image.createImage("/offUpdate.png");
			this.updateIcon = Image.createImage("/update0.png");
			this.cancelButton = Image.createImage("/cancel.png");
			securityIcons = new Image[7];
			for (int defenderIndex = 0; defenderIndex < 7; ++defenderIndex)
			{
				securityIcons[defenderIndex] = Image.createImage("/security/s" + defenderIndex + ".png");
			}

			monsterImage = Image.createImage("/monster/mo" + GameData.waveKinds[this.wave - 1] + ".png");
			bossImage = Image.createImage("/monster/mo100.png");

			for (int scoreIndex = 0; scoreIndex < this.topScores.length; ++scoreIndex)
			{
				this.topScores[scoreIndex] = 0;
			}

			this.onResize();
			// The initial scroll shows the bottom-right corner of the map. On a 240 x 320 screen
			// with the top bar, scrollX is -(500 - 240) = -260 and scrollY is -(400 - 320 + 38) =
			// -118.
			this.mapView.scrollX = -(this.buffer.getWidth() - GameEngine.screenWidth);
			this.mapView.scrollY = -(this.buffer.getHeight() - GameEngine.screenHeight + (this.hasTopBar ? (this.topBarHeight + this.hudHeight) : 0));
			// A resumed run reads its map inside loadState, because restored turrets are written
			// into the grid there; only a new run reads it here.
			this.loadState(this.keepProgress);
			if (this.keepProgress)
			{
				this.loadMap();
			}

			this.spawnRow = spawnRows[this.stage - 1];
			this.exitRow = exitRows[this.stage - 1];
			this.selectedTurret = 0;
			// Stage 1 and 2 have their own path tables; every other stage uses stage3Paths.
			if (this.stage == 1)
			{
				this.paths = GameData.stage1Paths;
			}
			else if (this.stage == 2)
			{
				this.paths = GameData.stage2Paths;
			}
			else
			{
				this.paths = GameData.stage3Paths;
			}
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}

	/**
	 * Create (or reuse) the held turret and fill it with the base stats of the
	 * selected build-menu entry.
	 */
	private void createHeldTurret()
	{
		if (this.heldTurret == null)
		{
			this.heldTurret = new Unit();
		}

		int turretKind;
		// Kind is the menu index row * 3 + column. Entries 7 and 8 are not towers, so they fall
		// back to kind 0.
		if ((turretKind = this.menuRow * 3 + this.menuCol) >= 7)
		{
			turretKind = 0;
		}

		TowerSpec towerSpec = GameData.towerTable[turretKind][0];
		this.heldTurret.row = -1;
		this.heldTurret.col = -1;
		this.heldTurret.maxHealth = towerSpec.cost;
		this.heldTurret.damage = towerSpec.damage;
		this.heldTurret.radius = towerSpec.radius;
		this.heldTurret.shotSpeed = towerSpec.shotSpeed;
		this.heldTurret.kind = (byte) turretKind;
		this.heldTurret.tier = 0;
		this.heldTurret.cost = towerSpec.cost;
		this.heldTurret.category = GameData.towerCategories[turretKind];
		// The slow time is stored in tenths: a spec slowTime of 2.5 becomes 25.
		this.heldTurret.slowTime = (int) (towerSpec.slowTime * 10.0);
	}

	/**
	 * Load level data grid for the tile map using the selected stage.
	 *
	 * @throws IOException
	 *             If reading from the stream fails.
	 */
	private void loadMap() throws IOException
	{
		if (this.grid == null)
		{
			this.grid = new int[this.mapRows][this.mapCols];
		}

		// A stage outside 1 to 3 is reset to 1 here, changing the field itself.
		if (this.stage <= 0 || this.stage > 3)
		{
			this.stage = 1;
		}

		try
		{
			this.mapImage = Image.createImage("/map0" + this.stage + ".png");
		}
		catch (Exception mapException)
		{
			mapException.printStackTrace();
		}

		String fileName = "map" + String.valueOf(this.stage) + ".dat";
		// The resource is looked up through the String class with an absolute path, e.g.
		// /map/map2.dat for stage 2.
		InputStream inputStream = "".getClass().getResourceAsStream("/map/" + fileName);

		try
		{
			ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

			int readByte;
			while ((readByte = inputStream.read()) != -1)
			{
				bufferStream.write(readByte);
			}

			byte[] dataBuffer = bufferStream.toByteArray();
			int dataIndex = 0;

			// The file is read row by row, one signed byte per cell, so it needs at least mapRows
			// * mapCols = 320 bytes. A shorter file throws ArrayIndexOutOfBoundsException.
			for (int rowIndex = 0; rowIndex < this.mapRows; ++rowIndex)
			{
				for (int colIndex = 0; colIndex < this.mapCols; ++colIndex)
				{
					this.grid[rowIndex][colIndex] = dataBuffer[dataIndex];
					++dataIndex;
				}
			}

			bufferStream.close();
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}

		}

		// Portal pixel position per stage, drawn in drawMapLayers.
		if (this.stage == 1)
		{
			this.portalX = 325;
		}
		else if (this.stage == 2)
		{
			this.portalX = 250;
		}
		else
		{
			this.portalX = 400;
		}

		this.portalY = 75;
	}

	/**
	 * Clean up images, grid data and other resources before leaving the screen.
	 */
	public final void onUnload()
	{
		// The static images are cleared as well and stay null until the next onLoad.
		this.heldTurret = null;
		this.chooseOffCursor = null;
		bossImage = null;
		this.cancelTile = null;
		this.updateIcon = null;
		this.sellIcon = null;
		this.mapImage = null;
		this.maxIcon = null;
		this.scoreIcon = null;
		this.waveIcon = null;
		this.livesIcon = null;
		this.buffer = null;
		this.bufferGraphics = null;
		this.lineTile = null;
		this.mapView = null;
		this.topScores = null;
		this.healthPip = null;
		this.chooseCursor = null;
		this.chooseCursorAlt = null;
		this.coinIcon = null;
		this.separatorIcon = null;
		this.menuButton = null;
		this.chooseBackdrop = null;
		if (this.selectedFrames != null)
		{
			this.selectedFrames[1] = null;
			this.selectedFrames[0] = null;
			this.selectedFrames = null;
		}

		if (this.unselectedFrames != null)
		{
			this.unselectedFrames[0] = null;
			this.unselectedFrames[1] = null;
			this.unselectedFrames = null;
		}

		this.levelLabel = null;
		monsterImage = null;
		this.lavaBackground = null;
		int dimensionIndex;
		if (securityMarks != null)
		{
			for (dimensionIndex = 0; dimensionIndex < securityMarks.length; ++dimensionIndex)
			{
				for (int markFrame = 0; markFrame < securityMarks[dimensionIndex].length; ++markFrame)
				{
					securityMarks[dimensionIndex][markFrame] = null;
				}
			}
		}

		securityMarks = null;
		if (valletImages != null)
		{
			for (dimensionIndex = 0; dimensionIndex < valletImages.length; ++dimensionIndex)
			{
				for (int mobFrame = 0; mobFrame < valletImages[dimensionIndex].length; ++mobFrame)
				{
					valletImages[dimensionIndex][mobFrame] = null;
				}
			}
		}

		valletImages = null;
		this.turrets = null;
		this.enemies = null;
		this.freeSlots = null;
		this.grid = null;
		if (this.kindIcons != null)
		{
			this.kindIcons[0] = null;
			this.kindIcons[1] = null;
			this.kindIcons[2] = null;
		}

		this.kindIcons = null;
		if (this.portalFrames != null)
		{
			this.portalFrames[0] = null;
			this.portalFrames[1] = null;
			this.portalFrames[2] = null;
			this.portalFrames[3] = null;
		}

		this.portalFrames = null;
		this.allIcon = null;
		this.chooseBackdrop = null;
		this.updateBackdrop = null;
		this.updateBackdropGraphics = null;
		this.chooseBackdropGraphics = null;
		this.bufferGraphics = null;
		this.unavailableIcon = null;
		this.cancelLabel = null;
		this.sellInfo = null;
		this.upgradeInfo = null;
		this.startButton = null;
		this.cancelButton = null;
		for (dimensionIndex = 0; dimensionIndex < 7; ++dimensionIndex)
		{
			securityIcons[dimensionIndex] = null;
		}

		securityIcons = null;
		this.updateOffButton = null;
	}

	/**
	 * Register the touch regions for the menu and start buttons.
	 */
	public final void onEnter()
	{
		// Region 11 is the menu button (bottom-right, 40 x 25) and region 12 the start/cancel
		// button (bottom-left, 55 x 25). onPointerReleased treats ids 11 and 12 as these buttons.
		TouchRegions.addRegion(11, GameEngine.screenWidth - 40, GameEngine.screenHeight - 25, 40, 25);
		TouchRegions.addRegion(12, 0, GameEngine.screenHeight - 25, 55, 25);
	}

	/**
	 * Set the map viewport, load the HUD line and build the volcano background
	 * strip.
	 */
	public final void onResize()
	{
		// The viewport starts below the HUD strip and is shorter by the top bar and HUD: on a 320
		// px screen it is 320 - 38 = 282 px tall.
		this.mapView.setViewport(0, this.hudHeight, GameEngine.screenWidth, GameEngine.screenHeight - (this.hasTopBar ? (this.topBarHeight + this.hudHeight) : 0));

		try
		{
			// load tile
			this.lineTile = Image.createImage("/line_.png");

			// build volcano background
			if (this.lavaBackground != null)
			{
				this.lavaBackground = null;
			}

			// The lava strip is always 320 px tall; the strike sweeps down it 10 px per frame.
			this.lavaBackground = Image.createImage(GameEngine.screenWidth, 320);
			Graphics backgroundGraphics = this.lavaBackground.getGraphics();
			Image volcano = Image.createImage("/volcanol.png");

			int offsetX;
			for (offsetX = 0; offsetX < GameEngine.screenWidth; offsetX += volcano.getWidth())
			{
				backgroundGraphics.drawImage(volcano, offsetX, 0, 0);
			}

			// HUD items follow the map's draw offset only when the screen is wider or taller than
			// the map; otherwise they start at 0.
			this.mapOffsetX = GameEngine.screenWidth >= this.mapCols * tileSize ? this.mapView.drawX : 0;
			this.mapOffsetY = GameEngine.screenHeight >= this.mapRows * tileSize ? this.mapView.drawY : 0;
		}
		catch (IOException ex)
		{
		}
	}

	/**
	 * Handle directional commands regardless of touch controls.
	 * 
	 * @param command
	 *            Arrow direction / action identifier.
	 */
	public final void onCommand(int command)
	{
		switch (command)
		{
		case 12: // up
			this.moveCursorUp();
			break;
		case 13: // down
			this.moveCursorDown();
			break;
		case 14: // left
			this.moveCursorLeft();
			break;
		case 15: // right
			this.moveCursorRight();
			break;
		case 18: // confirm
			this.confirmAction();
			break;
		case 19: // start wave / cancel
			// While the build menu or upgrade panel is open, this button closes it instead.
			if (this.state != 1 && this.state != 5)
			{
				if (this.heldTurret != null) // cancel build
				{
					this.heldTurret = null;
					this.state = 2;
					this.panelSlide = 0;
					// This refunds the entry that was charged, so menuRow and menuCol must not
					// change while a turret is held.
					int priceKey = this.menuRow * 3 + this.menuCol;
					this.gold += GameData.towerTable[priceKey][0].cost;
				}
				else if (!this.waveRunning && this.state != 6 && this.state != 0)
				{
					// Progress is saved before each wave after the first, so the save holds the
					// run as it stands between waves.
					if (this.wave > 1)
					{
						saveState();
					}

					this.state = 6;
					this.scrolled = false;
					// The cursor moves to column 0 of the spawn row, where the wave enters.
					this.cursorCol = 0;
					this.cursorRow = spawnRow;
					this.startWave();
				}
			}
			else
			{
				this.state = 2;
				this.panelSlide = 0;
			}
			break;
		case 20 : // back
			exitGame();
			break ;
			
		} // end fn
	}
	
	/**
	 * Start touch drag handling while the map view is active.
	 * 
	 * @param regionId
	 *            Touch region id.
	 * @param px
	 *            Touch x coordinate.
	 * @param py
	 *            Touch y coordinate.
	 */
	public final void onPointerPressed(int regionId, int px, int py)
	{
		if (this.state == 2)
		{
			this.mapView.pointerPressed(px, py);
		}

	}

	/**
	 * Continue map dragging while pointer moves during the build state.
	 * 
	 * @param px
	 *            Pointer x coordinate.
	 * @param py
	 *            Pointer y coordinate.
	 */
	public final void onPointerDragged(int px, int py)
	{
		if (this.state == 2)
		{
			this.mapView.pointerDragged(px, py);
		}

	}

	/**
	 * Finalize touch drag and treat a short gesture as a tap.
	 * 
	 * @param regionId
	 *            Touch region under the release.
	 * @param x
	 *            Release x.
	 * @param y
	 *            Release y.
	 * @param duration
	 *            Passed on to the map view.
	 * @param startX
	 *            Press x.
	 * @param startY
	 *            Press y.
	 */
	public final void onDragReleased(int regionId, int x, int y, int duration, int startX, int startY)
	{
		if (this.state == 2)
		{
			this.mapView.pointerReleased(x, y, duration, startX, startY);
		}

		// A move of 20 px or less (x plus y distance) counts as a tap: 12 px across and 6 px down
		// is 18, a tap.
		if (Math.abs(x - startX) + Math.abs(y - startY) <= 20)
		{
			this.onPointerReleased(regionId, x, y);
		}

	}

	/**
	 * Handle tap interactions: exit button, menus or cursor movement.
	 * 
	 * @param regionId
	 *            Touch region id.
	 * @param x
	 *            Tap x coordinate.
	 * @param y
	 *            Tap y coordinate.
	 */
	public final void onPointerReleased(int regionId, int x, int y)
	{
		if (regionId == 11)
		{
			exitGame();
		}
		else if (regionId == 12)
		{
			this.onCommand(19);
		}
		else if (this.state == 5) // upgrade panel open
		{
			int panelX;
			int panelY;
			if (GameEngine.screenWidth > tileSize * this.mapCols)
			{
				panelX = this.mapOffsetX + tileSize * this.mapCols - this.updateBackdrop.getWidth() + 15;
			}
			else
			{
				panelX = this.mapOffsetX + GameEngine.screenWidth - this.updateBackdrop.getWidth() + 15;
			}

			// Upgrade buttons are 40 px cells from the panel's left edge, choices 0 to 2 in one
			// row.
			int choiceColumn = (x - panelX) / 40;
			panelY = (GameEngine.screenHeight >> 1) - (this.updateBackdrop.getHeight() >> 1);
			int choiceRow = (y - panelY) / 40;
			// Tapping the choice already selected confirms it; tapping another one only selects
			// it.
			if (this.upgradeChoice == choiceColumn && choiceColumn >= 0 && choiceColumn <= 2 && choiceRow == 0)
			{
				this.onCommand(18);
			}
			else if (choiceColumn >= 0 && choiceColumn <= 2 && choiceRow == 0)
			{
				this.upgradeChoice = (byte) choiceColumn;
			}

			// A tap more than 10 px left of the panel closes it through choice 2.
			if (x < panelX - 10)
			{
				this.upgradeChoice = 2;
				this.onCommand(18);
			}
		}
		else
		{
			int row;
			if (this.state == 2) // map view: move the cursor or confirm on the same tile
			{
				this.mapView.pointerPressed(x, y);
				// Subtracting tileSize skips the HUD strip above the map, and a negative scroll
				// adds the hidden part. Example: scrollY -100 and y 137 give (137 - 25 + 100) / 25
				// = row 8.
				row = y - tileSize;
				if (this.mapView.scrollY < 0)
				{
					row = Math.abs(this.mapView.scrollY) + row;
				}
				else
				{
					row -= this.mapView.scrollY;
				}

				int columnFromX;
				if (this.mapView.scrollX < 0)
				{
					columnFromX = Math.abs(this.mapView.scrollX) + x;
				}
				else
				{
					columnFromX = x - this.mapView.scrollX;
				}

				row /= tileSize;
				columnFromX /= tileSize;
				// A second tap on the tile already under the cursor acts as confirm.
				if (this.cursorCol == columnFromX && this.cursorRow == row)
				{
					this.state = 2;
					this.onCommand(18);
				}
				// A tap outside the map's rows and columns leaves the cursor where it is.
				else if (row >= 0 && row < this.mapRows && columnFromX >= 0 && columnFromX < this.mapCols)
				{
					this.cursorCol = (byte) columnFromX;
					this.cursorRow = (byte) row;
				}
			}
			else if (this.state == 1)
			{
				// when user clicks on security-menu
				int panelX;
				if (GameEngine.screenWidth > tileSize * this.mapCols)
				{
					panelX = this.mapOffsetX + tileSize * this.mapCols - this.chooseBackdrop.getWidth();
				}
				else
				{
					panelX = this.mapOffsetX + GameEngine.screenWidth - this.chooseBackdrop.getWidth();
				}

				int panelY = (GameEngine.screenHeight >> 1) - (this.chooseBackdrop.getHeight() >> 1);
				// A tap more than 10 px left of the menu selects entry 7 (row 2, column 1), the
				// cancel cell, and confirms it.
				if (x < panelX - 10)
				{
					this.menuRow = 2;
					this.menuCol = 1;
					this.onCommand(18);
				}

				int clickedRow = (y - panelY) / this.cellHeight;
				int clickedCol = (x - panelX) / this.cellWidth;
				// Cells are 45 x 35 px. The positive-offset checks are needed because integer
				// division rounds toward zero: -30 / 45 is 0 and would pick the first column.
				if (clickedRow >= 0 && clickedRow <= 2 && clickedCol >= 0 && clickedCol <= 2 && x - panelX > 0 && y - panelY > 0)
				{
					int entry = clickedRow * 3 + clickedCol;
					if (this.menuRow == clickedRow && this.menuCol == clickedCol && entry >= 0 && entry <= 7)
					{
						this.onCommand(18);
					}
					else if (entry >= 0 && entry <= 7)
					{
						this.menuRow = (byte) clickedRow;
						this.menuCol = (byte) clickedCol;
					}
				}
			}
		}
	}

	/**
	 * Flag that the player wants to leave and switch to another screen.
	 */
	private void exitGame()
	{
		this.exitRequested = true;
		// Screen 3 is switched to at once; exitRequested also stops shot effects from being drawn.
		BaseScreen.switchTransient((short) 3);
	}

	/**
	 * Moves the map cursor one row up (scrolling when needed) or the build-menu
	 * selection one row up.
	 */
	private void moveCursorUp()
	{
		if (this.state == 2)
		{
			// The view scrolls when the cursor's screen y is at or above the centre plus one tile,
			// keeping the cursor near the middle.
			if (this.mapView.scrollY + this.cursorRow * tileSize <= (GameEngine.screenHeight >> 1) + tileSize)
			{
				this.mapView.scrollUp();
			}

			if (this.cursorRow - 1 >= 0)
			{
				--this.cursorRow;
			}
		}
		else if (this.state == 1)
		{
			// The menu is a 3 x 3 grid whose bottom-right cell (entry 8) is skipped. Wrapping up
			// from row 0 lands on row 2, or on row 1 when column 2 is selected.
			this.menuRow = (byte) (this.menuRow - 1 >= 0 ? this.menuRow - 1 : 2);
			if (this.menuRow == 2 && this.menuCol == 2)
			{
				this.menuRow = 1;
			}
		}

	}

	/**
	 * Moves the map cursor one row down (scrolling when needed) or the
	 * build-menu selection one row down.
	 */
	private void moveCursorDown()
	{
		if (this.state == 2)
		{
			if (this.mapView.scrollY + this.cursorRow * tileSize >= (GameEngine.screenHeight >> 1) - tileSize)
			{
				this.mapView.scrollDown();
			}

			if (this.cursorRow + 1 < this.mapRows)
			{
				++this.cursorRow;
			}
		}
		else if (this.state == 1)
		{
			this.menuRow = (byte) (this.menuRow + 1 > 2 ? 0 : this.menuRow + 1);
			if (this.menuRow == 2 && this.menuCol == 2)
			{
				this.menuRow = 0;
			}
		}

	}

	/**
	 * Moves the map cursor one column left (scrolling when needed), the
	 * build-menu selection one column left or the upgrade choice left.
	 */
	private void moveCursorLeft()
	{
		if (this.state == 2)
		{
			if (this.mapView.scrollX + this.cursorCol * tileSize <= (GameEngine.screenWidth >> 1) + tileSize)
			{
				this.mapView.scrollLeft();
			}

			if (this.cursorCol - 1 >= 0)
			{
				--this.cursorCol;
			}
		}
		else if (this.state == 1)
		{
			this.menuCol = (byte) (this.menuCol - 1 >= 0 ? this.menuCol - 1 : 2);
			if (this.menuRow == 2 && this.menuCol == 2)
			{
				this.menuCol = 1;
			}
		}
		else if (this.state == 5)
		{
			if (this.upgradeChoice - 1 >= 0)
			{
				--this.upgradeChoice;
			}
		}

	}

	/**
	 * Moves the map cursor one column right (scrolling when needed), the
	 * build-menu selection one column right or the upgrade choice right.
	 */
	private void moveCursorRight()
	{
		if (this.state == 2)
		{
			if (this.mapView.scrollX + this.cursorCol * tileSize >= (GameEngine.screenWidth >> 1) - tileSize)
			{
				this.mapView.scrollRight();
			}

			if (this.cursorCol + 1 < this.mapCols)
			{
				++this.cursorCol;
			}
		}
		else if (this.state == 1)
		{
			this.menuCol = (byte) (this.menuCol + 1 > 2 ? 0 : this.menuCol + 1);
			if (this.menuRow == 2 && this.menuCol == 2)
			{
				this.menuCol = 0;
			}
		}
		else if (this.state == 5)
		{
			if (this.upgradeChoice + 1 < 3)
			{
				++this.upgradeChoice;
			}
		}

	}

	/**
	 * Handles any action triggered by the user
	 */
	private void confirmAction()
	{
		if (this.state == 1)
		{
			int selectedTurret = this.menuRow * 3 + this.menuCol;
			// Entries 0 to 5 are bought at once if affordable. Entry 6 needs its cost and 50 bonus
			// points and starts the lava strike; its gold is taken only when the strike ends.
			// Entry 7 closes the menu. Anything else leaves the menu open.
			if (selectedTurret >= 6 || this.gold < GameData.towerTable[selectedTurret][0].cost)
			{
				if (selectedTurret == 6 && this.gold >= GameData.towerTable[selectedTurret][0].cost && this.bonusPoints >= 50)
				{
					this.state = 7;
					this.panelSlide = 0;
					this.savedBonus = this.bonusPoints;
					return;
				}

				if (selectedTurret == 7)
				{
					this.state = 2;
					this.panelSlide = 0;
					return;
				}
			}
			else
			{
				// Gold is taken when the tower is picked up, not when it is placed; cancelling
				// refunds it.
				this.createHeldTurret();
				this.gold -= GameData.towerTable[selectedTurret][0].cost;
				this.state = 2;
				this.panelSlide = 0;
			}
		}
		else if (this.state == 2) // map view: place the held turret or open a menu
		{
			if (this.heldTurret == null)
			{
				if (this.canBuildHere())
				{
					this.state = 1;

					// Before the menu opens, each cell is redrawn into the backdrop: the plain
					// icon, then the ready mark for entries the player can afford.
					for (int tileRow = 0; tileRow < 3; ++tileRow)
					{
						for (int tileCol = 0; tileCol < 3; ++tileCol)
						{
							int tileIndex;
							if ((tileIndex = tileRow * 3 + tileCol) <= 6)
							{
								this.chooseBackdropGraphics.drawImage(securityIcons[tileIndex], 30 + tileCol * this.cellWidth, 20 + tileRow * this.cellHeight, 3);
								if (this.gold >= GameData.towerTable[tileIndex][0].cost && (tileIndex != 6 || (tileIndex == 6 && this.bonusPoints >= 50)))
								{
									this.chooseBackdropGraphics.drawImage(securityMarks[tileIndex][0], 30 + tileCol * this.cellWidth, 20 + tileRow * this.cellHeight, 3);
								}
							}
							else if (tileIndex == 7)
							{
								this.chooseBackdropGraphics.drawImage(this.cancelTile, 30 + tileCol * this.cellWidth, 20 + tileRow * this.cellHeight, 3);
							} // end if
						} // end for
					} // end for

					this.menuCol = 0;
					this.menuRow = 0;
					return;
				}

				// A buildable tile that holds a turret code, not an enemy code, opens the upgrade
				// panel for the turret in slot value / codeBase - 1.
				if (GameData.isTypeThree(this.grid[this.cursorRow][this.cursorCol] % this.codeBase) && this.grid[this.cursorRow][this.cursorCol] >= this.codeBase && this.grid[this.cursorRow][this.cursorCol] < (this.maxTurrets + 1) * this.codeBase)
				{
					this.state = 5;
					this.upgradeChoice = 0;
					this.selectedTurret = this.grid[this.cursorRow][this.cursorCol] / this.codeBase - 1;
					this.panelSlide = 0;
					return;
				}
			}
			else if (this.canBuildHere() && this.turretCount < this.maxTurrets)
			{
				// A placed tower marks the run as not fresh, so saveState writes it.
				this.isFresh = false;
				this.turrets[this.turretCount] = this.heldTurret;
				this.turrets[this.turretCount].row = this.cursorRow;
				this.turrets[this.turretCount].col = this.cursorCol;
				this.heldTurret = null;
				{
					// turretCount is raised first, so the turret in slot turretCount - 1 gets code
					// (slot + 1) * codeBase over the kept terrain code.
					++this.turretCount;
					int gridValue = this.turretCount * this.codeBase + this.grid[this.cursorRow][this.cursorCol] % this.codeBase;
					this.grid[this.cursorRow][this.cursorCol] = gridValue;
				}
			}

		}
		else
		{
			int upgradeCost;
			if (this.state == 5)
			{
				switch (this.upgradeChoice)
				{
				case 0: // upgrade
				{
					if (this.canUpgrade(this.selectedTurret))
					{
						// Before the first change to a turret carried over from an earlier wave, a
						// snapshot goes into soldTurrets so a lost wave can restore it. active
						// marks that the snapshot exists, and slot records where it came from.
						if (this.selectedTurret < this.carriedTurrets && !this.turrets[this.selectedTurret].active)
						{
							this.turrets[this.selectedTurret].slot = this.selectedTurret;
							// An upgrade keeps a copy because the live turret changes below. The
							// targets array is shared with the copy.
							Unit upgradeSnapshot = copyTurret(this.turrets[this.selectedTurret]);
							this.soldTurrets.addElement(upgradeSnapshot);
							this.turrets[this.selectedTurret].active = true;
						}

						this.panelSlide = 0;
						// The price is the table cost of the next tier, capped at 5, as canUpgrade
						// checks and the panel shows. It is added to the turret's cost, which sets
						// its sell price.
						upgradeCost = GameData.towerTable[this.turrets[this.selectedTurret].kind][this.turrets[this.selectedTurret].tier + 1 >= 5 ? 5 : this.turrets[this.selectedTurret].tier + 1].cost;
						this.gold -= upgradeCost;
						this.turrets[this.selectedTurret].tier = (byte) (this.turrets[this.selectedTurret].tier + 1);
						this.state = 2;
						this.turrets[this.selectedTurret].cost += upgradeCost;
						// Table lookups are capped at tier 5.
						byte effectiveTier = this.turrets[this.selectedTurret].tier > 5 ? (byte) 5 : this.turrets[this.selectedTurret].tier;
						this.turrets[this.selectedTurret].radius += GameData.towerTable[this.turrets[this.selectedTurret].kind][effectiveTier].radiusGain;
						this.turrets[this.selectedTurret].damage = GameData.towerTable[this.turrets[this.selectedTurret].kind][effectiveTier].damage;
						this.turrets[this.selectedTurret].shotSpeed = GameData.towerTable[this.turrets[this.selectedTurret].kind][effectiveTier].shotSpeed;
					}

					return;
				}
				case 1: // sell
					this.panelSlide = 0;
					this.state = 2;
					// A sale refunds half of everything paid: base 20 plus an upgrade of 15 gives
					// cost 35 and a refund of 17.
					this.gold = this.gold + (this.turrets[this.selectedTurret].cost >> 1);
					// Keeping only the terrain code lets the tile be built on again.
					this.grid[this.turrets[this.selectedTurret].row][this.turrets[this.selectedTurret].col] %= this.codeBase;
					if (this.selectedTurret < this.carriedTurrets && !this.turrets[this.selectedTurret].active)
					{
						this.turrets[this.selectedTurret].slot = this.selectedTurret;
						// A sold carried turret is kept as the object itself, because its slot is
						// cleared right after.
						this.soldTurrets.addElement(this.turrets[this.selectedTurret]);
					}

					// The slot stays null and turretCount is not lowered.
					this.turrets[this.selectedTurret] = null;
					return;
				case 2: // close the panel
					this.panelSlide = 0;
					this.state = 2;
				}
			}
		} // end ifs

	}

	/**
	 * Create a copy for the snapshot vector.
	 * 
	 * @param source
	 *            Unit to clone.
	 * @return Duplicate with identical attributes.
	 */
	private static Unit copyTurret(Unit source)
	{
		Unit copy = new Unit();
		copy.category = source.category;
		copy.col = source.col;
		copy.maxHealth = source.maxHealth;
		copy.damage = source.damage;
		copy.active = true;
		// The targets array is shared, not copied. The effect is not carried over, and active is
		// always true on the copy.
		copy.targets = source.targets;
		copy.slot = source.slot;
		copy.firing = source.firing;
		copy.cooldown = source.cooldown;
		copy.tier = source.tier;
		copy.radius = source.radius;
		copy.row = source.row;
		copy.slowTime = source.slowTime;
		copy.shotSpeed = source.shotSpeed;
		copy.kind = source.kind;
		copy.cost = source.cost;
		return copy;
	}

	public final void onUpdate()
	{
		// Enemies move before turrets look for targets in the same tick. Turrets are frozen during
		// the lava strike.
		this.mapView.animate();
		if (this.waveRunning)
		{
			if (this.enemies != null)
			{
				this.updateEnemies();
			}

			if (this.state != 7)
			{
				this.updateTurrets();
			}
		}

		// This switch runs after the combat updates, so a state they set, such as 9 on defeat, is
		// handled in the same tick.
		switch (this.state)
		{
		case 0:
			this.state = 2;
			this.waveRunning = true;
			break;
		case 6:
			this.mapView.scrollLeft();
			// The view first scrolls left to scrollX 0, then vertically toward the spawn row until
			// it is near the screen centre; state 0 then starts the wave. On stage 2, scrollY is
			// reset to 0 before the wave starts.
			if (this.mapView.scrollX >= 0)
			{
				if (this.mapView.scrollY + this.spawnRow * tileSize > GameEngine.screenHeight >> 1 && this.mapView.scrollY >= -(this.buffer.getHeight() - GameEngine.screenHeight))
				{
					this.mapView.scrollDown();
					this.scrolled = true;
				}
				else
				{
					this.mapView.scrollX = 0;
					this.state = 0;
					if (this.stage == 2)
					{
						this.mapView.scrollY = 0;
					}
				}

				if (!this.scrolled)
				{
					if (this.mapView.scrollY + this.spawnRow * tileSize < GameEngine.screenHeight >> 1 && this.mapView.scrollY < 0)
					{
						this.mapView.scrollUp();
					}
					else
					{
						this.mapView.scrollX = 0;
						this.state = 0;
					}
				}
			}
			break;
		case 7:
			this.bonusBarWidth = 0;
			break;
		case 8:
			this.waveRunning = false;
			break;
		case 9: // game over (won or lost)
			int savedKillCount = this.killCount;
			// The score is inserted before saving, so the table written below includes it.
			insertScore(this.killCount);
			if (!this.victory)
			{
				this.waveRunning = false;

				// On a loss, turrets placed during this wave (slots from carriedTurrets up) are
				// taken off the grid and their slots cleared.
				for (int slot = this.carriedTurrets; slot <= this.turretCount && slot < this.maxTurrets; ++slot)
				{
					if (this.turrets[slot] != null)
					{
						int cell = this.grid[this.turrets[slot].row][this.turrets[slot].col];
						this.grid[this.turrets[slot].row][this.turrets[slot].col] = cell % this.codeBase;
						this.turrets[slot] = null;
					}
				}

				// Turrets, bonus points and snapshotted carried turrets go back to how they stood
				// when the wave began.
				this.turretCount = this.carriedTurrets; // on lose
				this.bonusPoints = this.savedBonus; // on lose
				int value;
				for (int i = 0; i < this.soldTurrets.size(); i++)
				{ // on lose
					Unit t;
					if ((t = (Unit) this.soldTurrets.elementAt(i)) != null)
					{
						// Each snapshot returns to its recorded slot, with its turret
						// code rebuilt over the current terrain.
						value = (t.slot + 1) * this.codeBase + this.grid[t.row][t.col] % this.codeBase;
						this.grid[t.row][t.col] = value;
						this.turrets[t.slot] = t;
						this.turrets[t.slot].active = false;
					}
				}

				this.soldTurrets.removeAllElements();
			}

			// The run is marked finished, so saveState writes only the sound flag, the fresh flag
			// and the scores.
			this.isFresh = true;
			this.exitRequested = true;
			stopShots = true;

			saveState();
			// The cast below assumes that screen 43 is a ResultScreen and is current right after
			// this call.
			BaseScreen.switchTransient((short) 43);
			ResultScreen resultScreen = (ResultScreen) GameEngine.instance.currentScene;
			resultScreen.score = savedKillCount;
			resultScreen.setResult(this.victory ? 1 : 0);
			this.state = 2;
			this.enemies = null;
			break;
		}

	}

	/**
	 * Update each turret: cycle cooldowns, select targets and apply effects of
	 * projectiles when impact happens.
	 */
	private void updateTurrets()
	{
		int turretIndex;
		// The bound is turretCount, not the array length; sold slots are null and are skipped.
		for (turretIndex = 0; turretIndex < this.turretCount; ++turretIndex)
		{
			if (this.turrets[turretIndex] != null)
			{
				// A turret with no shot in flight searches for targets on every tick.
				if (!this.turrets[turretIndex].firing)
				{
					// idle turret: look for up to five targets
					this.assignTargets(turretIndex, 5);
					continue;
				}
				
				this.turrets[turretIndex].updateCooldown();

				// When the shot ends, every recorded target is marked hit: the turret's slowTime
				// becomes the enemy's slowTimer and its damage becomes the enemy's damage. The
				// cooldown restarts at 5.
				if (this.turrets[turretIndex].effect != null && this.turrets[turretIndex].effect.finished)
				{
					// the shot has landed
					this.turrets[turretIndex].firing = false;
					this.turrets[turretIndex].effect = null;
					this.turrets[turretIndex].cooldown = 5;

					for (int targetSlot = 0; targetSlot < this.turrets[turretIndex].targets.length; ++targetSlot)
					{
						// mark every targeted enemy as hit
						if (this.turrets[turretIndex].targets[targetSlot] < this.maxEnemies && this.enemies[this.turrets[turretIndex].targets[targetSlot]] != null)
						{
							// Targets that died in the meantime are null and are skipped.
							this.enemies[this.turrets[turretIndex].targets[targetSlot]].hitPending = true;
							this.enemies[this.turrets[turretIndex].targets[targetSlot]].slowTimer = this.turrets[turretIndex].slowTime;
							this.enemies[this.turrets[turretIndex].targets[targetSlot]].damage = this.turrets[turretIndex].damage;
						}
					}
				}
			}
		}

	}

	/**
	 * Check whether an enemy id is already present in the targeting list for a
	 * turret.
	 * 
	 * @param enemyId
	 *            Creep id to check.
	 * @param targetIds
	 *            Already recorded ids.
	 * @return true if the id exists.
	 */
	private static boolean containsId(int enemyId, int[] targetIds)
	{
		for (int slot = 0; slot < targetIds.length; ++slot)
		{
			// Id 0 never counts as present, because unfilled slots of the target array also hold
			// 0; this is what lets enemy 0 be recorded.
			if (enemyId == targetIds[slot] && enemyId != 0)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Scan the grid for enemies within range of a specific turret and prepare
	 * the firing logic, including selecting targets and starting projectiles.
	 *
	 * @param turretIndex
	 *            Index of turret being processed.
	 * @param maxTargets
	 *            Maximum number of simultaneous targets.
	 * @return true if targets were found.
	 */
	private boolean assignTargets(int turretIndex, int maxTargets)
	{
		// Setup array for enemy IDs
		int[] targetIds = new int[maxTargets];
		int foundCount = 0;
		int turretRange;
		int tileRow;

		// Scan radius in whole tiles: radius 60 with 25 px tiles gives 2, a 5 x 5 block around the
		// turret.
		turretRange = this.turrets[turretIndex].radius / tileSize; // range in tiles
		
		for (tileRow = this.turrets[turretIndex].row - turretRange; tileRow <= this.turrets[turretIndex].row + turretRange; ++tileRow)
		{
			for (int x = this.turrets[turretIndex].col - turretRange; x <= this.turrets[turretIndex].col + turretRange; ++x)
			{
				int enemyIndex;
				// The order of these tests matters. The grid test runs first, so enemyIndex is
				// only computed for enemy codes and is never negative. containsId, the target
				// limit and canTarget then filter it.
				if (tileRow >= 0 && tileRow < this.mapRows && x >= 0 && x < this.mapCols && this.grid[tileRow][x] >= (this.maxTurrets + 1) * this.codeBase && !containsId(enemyIndex = this.grid[tileRow][x] / this.codeBase - this.maxTurrets - 1, targetIds) && foundCount < maxTargets && this.canTarget(enemyIndex, turretIndex) && enemyIndex >= 0 && enemyIndex < this.maxEnemies)
				{
					// record the enemy index
					targetIds[foundCount] = enemyIndex;
					++foundCount;
				}
			}
		}

		if (foundCount > 0)
		{
			// Kinds 2 and 3 hit every target found; the other kinds fire one missile at a randomly
			// chosen target.
			if (this.turrets[turretIndex].kind != 2 && this.turrets[turretIndex].kind != 3)
			{
				this.turrets[turretIndex].targets = new int[1];
				// The shot flies from the centre of the turret's tile toward where the enemy is
				// now.
				tileRow = this.random.nextInt(foundCount);
				this.turrets[turretIndex].targets[0] = targetIds[tileRow];
				stopShots = false;
				this.turrets[turretIndex].effect = new AnimSprite();
				this.turrets[turretIndex].effect.startX = this.turrets[turretIndex].col * tileSize + (tileSize >> 1);
				this.turrets[turretIndex].effect.startY = this.turrets[turretIndex].row * tileSize + (tileSize >> 1);
				this.turrets[turretIndex].effect.targetX = this.enemies[targetIds[tileRow]].x;
				this.turrets[turretIndex].effect.targetY = this.enemies[targetIds[tileRow]].y;
				this.turrets[turretIndex].effect.speed = this.turrets[turretIndex].shotSpeed;
				this.turrets[turretIndex].effect.animType = this.turrets[turretIndex].kind;
				this.turrets[turretIndex].effect.x = this.turrets[turretIndex].col * tileSize + (tileSize >> 1);
				this.turrets[turretIndex].effect.y = this.turrets[turretIndex].row * tileSize + (tileSize >> 1);
				this.turrets[turretIndex].firing = true;
			}
			else
			{
				// Only the targets found are kept.
				this.turrets[turretIndex].targets = new int[foundCount];

				for (int copyIndex = 0; copyIndex < foundCount; ++copyIndex)
				{
					this.turrets[turretIndex].targets[copyIndex] = targetIds[copyIndex];
				}

				stopShots = false;
				this.turrets[turretIndex].effect = new AnimSprite();
				this.turrets[turretIndex].firing = true;
				this.turrets[turretIndex].effect.speed = this.turrets[turretIndex].shotSpeed;
				this.turrets[turretIndex].effect.animType = this.turrets[turretIndex].kind;
				this.turrets[turretIndex].effect.x = this.turrets[turretIndex].col * tileSize + (tileSize >> 1);
				this.turrets[turretIndex].effect.y = this.turrets[turretIndex].row * tileSize + (tileSize >> 1);
			}

			// Platform 7 plays no shot sound.
			if (GameEngine.platform != 7)
			{
				SoundManager.instance.start(1);
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Determine if an enemy is within firing range and whether the turret kind
	 * can engage the enemy kind.
	 *
	 * @param enemyIndex
	 *            Creep id to test.
	 * @param turretIndex
	 *            Unit id to test.
	 * @return true if allowed.
	 */
	private boolean canTarget(int enemyIndex, int turretIndex)
	{
		// Ids decoded from the grid can exceed this wave's array, so they are bounds-checked
		// first.
		if (enemyIndex >= this.enemies.length) // enemy id is OUT OF BOUNDS
		{
			return false;
		}
		else
		{
			Creep enemy = this.enemies[enemyIndex];
			Unit turret = this.turrets[turretIndex];
			// Distance is measured from the turret's tile centre with radius as the limit. An
			// enemy with a negative tileCol has not entered the map yet.
			if (enemy != null && enemy.tileCol >= 0 && GameData.isWithinRange(enemy.x, enemy.y, turret.radius, turret.col * tileSize + (tileSize >> 1), turret.row * tileSize + (tileSize >> 1)))
			{
				// Creep kinds 4, 6 and 9 can only be hit by turret kinds 1, 3, 4 and 5. All other
				// enemies can be hit by every turret kind except 4.
				if ((enemy.kind == 4 || enemy.kind == 6 || enemy.kind == 9) && (turret.kind == 3 || turret.kind == 4 || turret.kind == 5 || turret.kind == 1))
				{
					return true;
				}

				if (enemy.kind != 4 && enemy.kind != 6 && enemy.kind != 9 && turret.kind != 4)
				{
					return true;
				}
			}

			return false;
		} // end fn
	}

	/**
	 * Step through the active enemies, update their state and remove those that
	 * either die or escape.
	 */
	private void updateEnemies()
	{
		// This is set again below if any slot is occupied; if none is, the wave banner starts.
		this.enemiesAlive = false;

		int enemyIndex;
		// Only the first waveEnemyCount slots are updated; the count grows when split enemies are
		// appended.
		for (enemyIndex = 0; enemyIndex < this.waveEnemyCount; ++enemyIndex)
		{
			if (this.enemies[enemyIndex] != null)
			{
				this.enemiesAlive = true;
				this.enemies[enemyIndex].update();
				// Creep kinds 4, 6 and 9 fly straight across; all other kinds follow the stage
				// path through moveEnemy.
				if (this.enemies[enemyIndex] != null && this.enemies[enemyIndex].kind != 4 && this.enemies[enemyIndex].kind != 6 && this.enemies[enemyIndex].kind != 9)
				{
					// walking enemies follow the path
					this.moveEnemy(enemyIndex);
				}
				else if (this.enemies[enemyIndex] != null)
				{
					// A flying enemy escapes once it passes startX, the map's right edge in
					// pixels.
					if (this.enemies[enemyIndex].x > this.enemies[enemyIndex].startX)
					{
						// flying enemy passed the right edge
						this.enemies[enemyIndex] = null;
						this.onEnemyEscaped();
					}
					else if (this.enemies[enemyIndex].x > 0 && this.enemies[enemyIndex].tileRow >= 0 && this.enemies[enemyIndex].tileRow < this.mapRows && this.enemies[enemyIndex].tileCol >= 0 && this.enemies[enemyIndex].tileCol < this.mapCols && (this.grid[this.enemies[enemyIndex].tileRow][this.enemies[enemyIndex].tileCol] < this.codeBase || this.grid[this.enemies[enemyIndex].tileRow][this.enemies[enemyIndex].tileCol] >= (this.maxTurrets + 1) * this.codeBase))
					{
						// A flying enemy stamps its code on the tile it is over unless a turret
						// holds that tile.
						this.grid[this.enemies[enemyIndex].tileRow][this.enemies[enemyIndex].tileCol] = (enemyIndex + 1 + this.maxTurrets) * this.codeBase + this.grid[this.enemies[enemyIndex].tileRow][this.enemies[enemyIndex].tileCol] % this.codeBase;
					}
				}

				if (this.enemies[enemyIndex] != null && this.enemies[enemyIndex].dead) // enemy killed
				{
					Creep enemyToSplit = this.enemies[enemyIndex];
					this.enemies[enemyIndex] = null;
					// Up to three freed slots are kept for split enemies; further ones are not
					// recorded.
					if (this.freeSlotCount < 3)
					{
						this.freeSlots[this.freeSlotCount] = (byte) enemyIndex;
						++this.freeSlotCount;
					}

					// The dead enemy's slot is already in freeSlots, so a splitter's first child
					// reuses it.
					if (enemyToSplit.kind == 3)
					{
						this.spawnSplitEnemies(enemyToSplit);
					}

					// The gold reward per kill comes from the wave table; each kill also adds one
					// bonus point.
					this.gold += GameData.waveRewards[this.wave - 1];
					++this.killCount;
					++this.waveKills;
					++this.bonusPoints;
					// The bonus bar fills at 50 points: with a 40 px mark, 25 points gives 25 * 40
					// / 50 = 20 px, clamped at 40.
					this.bonusBarWidth = this.bonusPoints * securityMarks[6][0].getWidth() / 50;
					if (this.bonusBarWidth >= securityMarks[6][0].getWidth())
					{
						this.bonusBarWidth = securityMarks[6][0].getWidth();
					}
				}
			}
		}

		// The banner is started once; its countdown in paintHud then calls nextWave.
		if (!this.enemiesAlive && !this.showWaveBanner)
		{
			this.showWaveBanner = true;
			this.bannerTimer = 18;
			this.enemiesAlive = false;
		}

	}

	/**
	 * Count escaped enemies and check defeat conditions when lives drop to zero.
	 */
	private void onEnemyEscaped()
	{
		++this.escapedCount;
		--this.lives;
		// On the last life the remaining enemies are cleared and state 9 ends the run as lost.
		if (this.lives <= 0)
		{
			// If we die
			this.clearEnemies();
			this.victory = false;
			this.state = 9;
		}

	}

	/**
	 * Move a walking enemy onto the next tile once it reaches it, depending on
	 * its direction, and mark that tile in the grid.
	 */
	private void moveEnemy(int enemySlot)
	{
		// Direction 0 moves right (tileCol + 1), 1 up (tileRow - 1), 2 down (tileRow + 1) and 3 left
		// (tileCol - 1).
		Creep enemyMove;
		switch ((enemyMove = this.enemies[enemySlot]).direction)
		{
		case 0:
			int nextTile = enemyMove.tileCol + 1;
			// The path is consulted once per tile. After a lookup, active stays false until the
			// next tile centre is reached.
			if (enemyMove.active && !enemyMove.atTarget)
			{
				// look up the next direction on the path
				enemyMove.active = false;
				this.enemies[enemySlot].active = false;
				this.setEnemyState(enemySlot, 0);
			}

			// A tile counts as entered once the enemy passes its centre: for nextTile 4 that is 4
			// * 25 + 12 = 112 px. setEnemyState may have removed the enemy or turned it, so both
			// are checked again here.
			if (this.enemies[enemySlot] == null || this.enemies[enemySlot].direction != 0 || this.enemies[enemySlot].x < nextTile * tileSize + (tileSize >> 1))
			{
				// next tile not reached yet
				return;
			}

			enemyMove.tileCol = nextTile;
			this.enemies[enemySlot].tileCol = enemyMove.tileCol;
			enemyMove.active = true;
			this.enemies[enemySlot].active = true;
			this.enemies[enemySlot].atTarget = false;
			// pathStep counts the tiles entered and is the index into the enemy's path.
			this.enemies[enemySlot].pathStep = (byte) (this.enemies[enemySlot].pathStep + 1);
			// Positions off the grid are not stamped.
			if (enemyMove.tileRow < 0 || enemyMove.tileRow >= this.mapRows || enemyMove.tileCol < 0 || enemyMove.tileCol >= this.mapCols)
			{
				return;
			}
			break;
		case 1:
			nextTile = enemyMove.tileRow - 1;
			if (enemyMove.active && !enemyMove.atTarget)
			{
				enemyMove.active = false;
				this.enemies[enemySlot].active = false;
				this.setEnemyState(enemySlot, 1);
			}

			int threshold = tileSize * nextTile + (tileSize >> 1);
			if (this.enemies[enemySlot] == null || this.enemies[enemySlot].direction != 1 || this.enemies[enemySlot].y > threshold)
			{
				return;
			}

			enemyMove.tileRow = nextTile;
			this.enemies[enemySlot].tileRow = enemyMove.tileRow;
			enemyMove.active = true;
			this.enemies[enemySlot].active = true;
			this.enemies[enemySlot].atTarget = false;
			this.enemies[enemySlot].pathStep = (byte) (this.enemies[enemySlot].pathStep + 1);
			if (enemyMove.tileRow < 0 || enemyMove.tileRow >= this.mapRows || enemyMove.tileCol < 0 || enemyMove.tileCol >= this.mapCols)
			{
				return;
			}
			break;
		case 2:
			nextTile = enemyMove.tileRow + 1;
			if (enemyMove.active && !enemyMove.atTarget)
			{
				enemyMove.active = false;
				this.enemies[enemySlot].active = false;
				this.setEnemyState(enemySlot, 2);
			}

			threshold = tileSize * nextTile + (tileSize >> 1);
			if (this.enemies[enemySlot] == null || this.enemies[enemySlot].direction != 2 || this.enemies[enemySlot].y < threshold)
			{
				return;
			}

			enemyMove.tileRow = nextTile;
			this.enemies[enemySlot].tileRow = enemyMove.tileRow;
			enemyMove.active = true;
			this.enemies[enemySlot].active = true;
			this.enemies[enemySlot].atTarget = false;
			this.enemies[enemySlot].pathStep = (byte) (this.enemies[enemySlot].pathStep + 1);
			if (enemyMove.tileRow < 0 || enemyMove.tileRow >= this.mapRows || enemyMove.tileCol < 0 || enemyMove.tileCol >= this.mapCols)
			{
				return;
			}
			break;
		case 3:
			nextTile = enemyMove.tileCol - 1;
			if (enemyMove.active && !enemyMove.atTarget)
			{
				enemyMove.active = false;
				this.enemies[enemySlot].active = false;
				this.setEnemyState(enemySlot, 3);
			}

			if (this.enemies[enemySlot] == null || this.enemies[enemySlot].direction != 3 || this.enemies[enemySlot].x > nextTile * tileSize + (tileSize >> 1))
			{
				return;
			}

			enemyMove.tileCol = nextTile;
			this.enemies[enemySlot].tileCol = enemyMove.tileCol;
			enemyMove.active = true;
			this.enemies[enemySlot].active = true;
			this.enemies[enemySlot].atTarget = false;
			this.enemies[enemySlot].pathStep = (byte) (this.enemies[enemySlot].pathStep + 1);
			if (enemyMove.tileRow < 0 || enemyMove.tileRow >= this.mapRows || enemyMove.tileCol < 0 || enemyMove.tileCol >= this.mapCols)
			{
				return;
			}
			break;
		default:
			return;
		}

		// The new tile gets this enemy's code over its terrain; this method leaves the tile behind
		// unchanged.
		this.grid[enemyMove.tileRow][enemyMove.tileCol] = (enemySlot + 1 + this.maxTurrets) * this.codeBase + this.grid[enemyMove.tileRow][enemyMove.tileCol] % this.codeBase;

	} // end fn

	/**
	 * Adjust the moving state of a specific enemy while walking, changing
	 * direction when it reaches a new tile cell.
	 *
	 * @param enemySlot
	 *            Creep id to update.
	 * @param direction
	 *            New direction code.
	 */
	private void setEnemyState(int enemySlot, int direction)
	{
		// paths[pathIndex][pathStep] gives the direction to take on the current tile; an
		// index outside the plan changes nothing.
		Creep enemyInstance;
		byte pathStep = (enemyInstance = this.enemies[enemySlot]).pathStep;
		byte pathIndex = enemyInstance.pathIndex;
		if (enemyInstance == null)
		{
			return;
		}

		// Past the last column (tileCol above mapCols, e.g. 21 on a 20-column map) the enemy is
		// removed and counts as escaped.
		if (enemyInstance.tileCol > this.mapCols)
		{
			// enemy left the map
			this.enemies[enemySlot] = null;
			this.onEnemyEscaped();
		}
		else if (pathStep >= 0 && (int) pathStep < this.paths[pathIndex].length)
		{
			// path keeps the same direction
			if (this.paths[pathIndex][pathStep] == direction)
			{
				// Same direction: keep walking. atTarget false lets the next tile trigger another
				// lookup.
				this.enemies[enemySlot].direction = direction;
				enemyInstance.direction = direction;
				this.enemies[enemySlot].atTarget = false;
			}
			else
			{
				// turn to the direction the path asks for
				this.enemies[enemySlot].direction = this.paths[pathIndex][pathStep];
				// On a turn, active and atTarget are both set, so moveEnemy does not look up again
				// until the enemy reaches the next tile in the new direction.
				enemyInstance.direction = this.paths[pathIndex][pathStep];
				this.enemies[enemySlot].active = true;
				enemyInstance.active = true;
				this.enemies[enemySlot].atTarget = true;
			}

		}
	} // end fn

	/**
	 * Insert a score value into the top scores array, maintaining the descending
	 * order.
	 *
	 * @param score
	 *            Score to record.
	 */
	private void insertScore(int score)
	{
		// Scores stay in descending order. A tie does not displace an existing entry, and a score
		// not above the lowest of the 7 is dropped. Inserting 60 into 90, 50, 20 gives 90, 60, 50,
		// 20.
		for (int slot = 0; slot < this.topScores.length; ++slot)
		{
			if (score > this.topScores[slot])
			{
				for (int target = this.topScores.length - 1; target > slot; --target)
				{
					this.topScores[target] = this.topScores[target - 1];
				}

				this.topScores[slot] = score;
				return;
			}
		}

	}

	/**
	 * Serializes the persistent game state into the save stream.
	 */
	public final void saveState()
	{
		SaveStore saveStream;
		// The field order here must match loadState exactly. The sound flag, the fresh flag and
		// the 7 scores are always written; the run itself only when isFresh is false.
		if (GameEngine.instance.dataStore.open(true))
		{
			saveStream = GameEngine.instance.dataStore;
			saveStream.writeBoolean(SoundManager.instance.enabled);
			saveStream.writeBoolean(this.isFresh);

			for (int scoreIndex = 0; scoreIndex < this.topScores.length; ++scoreIndex)
			{
				saveStream.writeInt(this.topScores[scoreIndex]);
			}

			if (!this.isFresh)
			{
				saveStream.writeInt(this.mapView.scrollX);
				saveStream.writeInt(this.mapView.scrollY);
				saveStream.writeByte(this.stage);
				saveStream.writeByte(this.wave);
				saveStream.writeByte(this.cursorRow);
				saveStream.writeByte(this.cursorCol);
				saveStream.writeByte(this.menuCol);
				saveStream.writeByte(this.menuRow);
				saveStream.writeInt(this.bonusPoints);
				saveStream.writeByte(this.escapedCount);
				saveStream.writeByte(this.lives);
				saveStream.writeInt(this.gold);
				saveStream.writeInt(this.killCount);
				saveStream.writeInt(this.savedGold);
				saveStream.writeInt(this.savedKills);
				saveStream.writeByte(this.savedLives);
				// Written as the number of turrets placed since the wave began; loadState turns it
				// back into carriedTurrets.
				saveStream.writeInt(this.turretCount - this.carriedTurrets > 0 ? this.turretCount - this.carriedTurrets : 0);

				saveStream.writeInt(this.savedBonus);
				saveStream.writeByte(this.waveKills);
				saveStream.writeInt(this.waveEnemyCount);
				saveStream.writeInt(this.maxEnemies);
				saveStream.writeBoolean(this.waveRunning);

				// Enemies and turrets are counted first and then written without their empty
				// slots, so loadState packs them into slots 0 upward.
				int enemyCount = 0;
				int enemyIndex;
				if (this.enemies != null)
				{
					for (enemyIndex = 0; enemyIndex < this.enemies.length; ++enemyIndex)
					{
						if (this.enemies[enemyIndex] != null)
						{
							++enemyCount;
						}
					}
				}

				saveStream.writeInt(enemyCount);
				if (this.enemies != null)
				{
					for (enemyIndex = 0; enemyIndex < this.enemies.length; ++enemyIndex)
					{
						if (this.enemies[enemyIndex] != null)
						{
							this.enemies[enemyIndex].saveState();
						}
					}
				}

				int turretCountSaved = 0;

				for (enemyIndex = 0; enemyIndex < this.turrets.length; ++enemyIndex)
				{
					if (this.turrets[enemyIndex] != null)
					{
						++turretCountSaved;
					}
				}

				saveStream.writeInt(turretCountSaved);

				for (enemyIndex = 0; enemyIndex < this.turrets.length; ++enemyIndex)
				{
					if (this.turrets[enemyIndex] != null)
					{
						this.turrets[enemyIndex].save();
					}
				}

				// Snapshots are written with their slot field, which names the slot they return
				// to.
				saveStream.writeInt(this.soldTurrets.size());
				Unit soldTurret;
				if (this.soldTurrets.size() > 0)
				{
					for (enemyIndex = 0; enemyIndex < this.soldTurrets.size(); ++enemyIndex)
					{
						soldTurret = (Unit) this.soldTurrets.elementAt(enemyIndex);
						if (soldTurret != null)
						{
							soldTurret.save();
						}
					}
				}
			}

			saveStream.save();
		}
	}

	/**
	 * Restore progress from the save stream either keeping previous state or starting a new run.
	 *
	 * @param startFresh
	 *            true to purge any previous progress.
	 */
	private void loadState(boolean startFresh)
	{
		SaveStore saveStream;
		if (GameEngine.instance.dataStore.open(false))
		{
			saveStream = GameEngine.instance.dataStore;
			// The sound flag is read only to keep the stream in step.
			saveStream.readBoolean();
			boolean freshFlag = saveStream.readBoolean();

			for (int scoreIndex = 0; scoreIndex < this.topScores.length; ++scoreIndex)
			{
				this.topScores[scoreIndex] = saveStream.readInt();
			}

			// The scores are kept even when the saved run is deleted.
			if (startFresh)
			{
				saveStream.delete();
			}
			else if (!freshFlag && !startFresh)
			{
				// reading values
				this.isFresh = freshFlag;
				this.mapView.scrollX = saveStream.readInt();
				this.mapView.scrollY = saveStream.readInt();
				this.stage = saveStream.readByte();
				this.wave = saveStream.readByte();
				this.cursorRow = saveStream.readByte();
				this.cursorCol = saveStream.readByte();
				this.menuCol = saveStream.readByte();
				this.menuRow = saveStream.readByte();
				this.bonusPoints = saveStream.readInt();
				this.escapedCount = saveStream.readByte();
				this.lives = saveStream.readByte();
				this.gold = saveStream.readInt();
				this.killCount = saveStream.readInt();
				this.savedGold = saveStream.readInt();
				this.savedKills = saveStream.readInt();
				this.savedLives = saveStream.readByte();
				int carriedCount = saveStream.readInt();

				this.savedBonus = saveStream.readInt();

				this.waveKills = saveStream.readByte();
				this.waveEnemyCount = saveStream.readInt();
				this.maxEnemies = saveStream.readInt();
				this.waveRunning = saveStream.readBoolean();
				// The array size comes from the save and must be at least the saved enemy count.
				if (this.enemies == null)
				{
					this.enemies = new Creep[this.maxEnemies];
				}

				int enemyTotal;
				int enemyIndex;
				// The wave's monster image must be loaded before the sprite sizes below are taken
				// from it.
				if ((enemyTotal = saveStream.readInt()) != 0)
				{
					try
					{
						monsterImage = Image.createImage("/monster/mo" + GameData.waveKinds[this.wave - 1] + ".png");
					}
					catch (Exception crashE)
					{
						crashE.printStackTrace();
					}
				}

				for (enemyIndex = 0; enemyIndex < enemyTotal; ++enemyIndex)
				{
					this.enemies[enemyIndex] = Creep.loadState();
					// Speed is set from the wave table, as in startWave.
					this.enemies[enemyIndex].speedX = GameData.waveSpeeds[this.wave - 1];
					this.enemies[enemyIndex].speedY = GameData.waveSpeeds[this.wave - 1];
					if (this.enemies[enemyIndex].kind != 10)
					{
						this.enemies[enemyIndex].spriteHeight = monsterImage.getHeight();
						this.enemies[enemyIndex].spriteWidth = monsterImage.getWidth() - 10;
					}
					else
					{
						this.enemies[enemyIndex].spriteHeight = monsterImage.getHeight() >> 1;
						this.enemies[enemyIndex].spriteWidth = monsterImage.getWidth() >> 1;
					}

					// scale is health / spriteWidth when health is larger, otherwise 1: health 120
					// with width 30 gives 4.
					this.enemies[enemyIndex].scale = this.enemies[enemyIndex].health > this.enemies[enemyIndex].spriteWidth ? this.enemies[enemyIndex].health / this.enemies[enemyIndex].spriteWidth : 1;
				}

				try
				{
					// The map must be in the grid before the turret codes below are stamped onto
					// it.
					this.loadMap();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				int savedTurretCount = saveStream.readInt();
				this.turretCount = savedTurretCount;
				// Example: 8 turrets saved, 3 of them placed this wave, gives carriedTurrets 5.
				this.carriedTurrets = this.turretCount - carriedCount;
				for (enemyIndex = 0; enemyIndex < savedTurretCount; ++enemyIndex)
				{
					this.turrets[enemyIndex] = Unit.load();
					// Loaded turrets go into slots 0 upward and their grid codes are rebuilt from
					// those slots. active false means no snapshot has been taken this wave.
					this.turrets[enemyIndex].active = false;
					// mark the turret's tile in the grid
					this.grid[this.turrets[enemyIndex].row][this.turrets[enemyIndex].col] = (enemyIndex + 1) * this.codeBase + this.grid[this.turrets[enemyIndex].row][this.turrets[enemyIndex].col] % this.codeBase;
				}

				int soldCount = saveStream.readInt();

				for (enemyIndex = 0; enemyIndex < soldCount; ++enemyIndex)
				{
					Unit soldTurret = Unit.load();
					this.soldTurrets.addElement(soldTurret);
				}

			}
		}
	}

	public final void onDraw(Graphics graphics)
	{
		++this.frame;
		// The frame counter wraps at 100000, keeping it positive for the frame % 5 animation.
		if (this.frame > 100000)
		{
			this.frame = 0;
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		// Map, turrets, enemies, shots and cursor are drawn into the back buffer. mapView.paint
		// then copies the buffer to the screen, and the clip is reset before the HUD and panels
		// are drawn over it.
		this.drawMapLayers();
		this.paintTurrets();
		this.paintEnemies();
		if (!this.exitRequested)
		{
			this.paintTurretOverlays();
		}

		this.drawCursor();
		this.mapView.paint(graphics);
		graphics.setClip(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
		this.paintHud(graphics);
		// This line sits below the map when the map fits on screen, otherwise just above the
		// bottom bar. The second line sits under the HUD.
		graphics.drawImage(this.lineTile, GameEngine.screenWidth >> 1, GameEngine.screenHeight > this.mapRows * tileSize ? this.mapOffsetY + this.mapRows * tileSize + this.hudHeight : this.mapOffsetY + GameEngine.screenHeight - this.topBarHeight, 17);
		graphics.drawImage(this.lineTile, GameEngine.screenWidth >> 1, this.mapOffsetY + this.hudHeight, 17);
		this.paintBottomButtons(graphics);
		this.paintPanels(graphics);
	}

	/**
	 * Draw gold, lives, wave and score, and run the end-of-wave banner.
	 *
	 * @param graphics
	 *            Target graphics context.
	 */
	private void paintHud(Graphics graphics)
	{
		graphics.drawImage(this.coinIcon, this.mapOffsetX + (this.coinIcon.getWidth() >> 1), this.mapOffsetY + 12, 3);
		GameData.drawNumber(graphics, this.gold, this.mapOffsetX + 5 + this.coinIcon.getWidth(), this.mapOffsetY + 10, 20, true);

		graphics.drawImage(this.livesIcon, (GameEngine.screenWidth > tileSize * this.mapCols ? this.mapOffsetX + tileSize * this.mapCols : this.mapOffsetX + GameEngine.screenWidth) - this.livesIcon.getWidth() - 20, this.mapOffsetY + 12, 3);
		GameData.drawNumber(graphics, this.lives, (GameEngine.screenWidth > tileSize * this.mapCols ? this.mapOffsetX + tileSize * this.mapCols : this.mapOffsetX + GameEngine.screenWidth) - this.livesIcon.getWidth() - 5, this.mapOffsetY + 10, 20, false);
		graphics.drawImage(this.waveIcon, (GameEngine.screenWidth >> 1) - this.waveIcon.getWidth() / 2 - 7, GameEngine.screenHeight - (this.topBarHeight >> 1), 3);
		GameData.drawNumber(graphics, this.wave, GameEngine.screenWidth >> 1, GameEngine.screenHeight - this.topBarHeight + 5, 20, false);
		graphics.drawImage(this.separatorIcon, (GameEngine.screenWidth >> 1) + String.valueOf(this.wave).length() * 6 + 5, GameEngine.screenHeight - this.topBarHeight + 5, 20);

		// The wave reads as wave / 50; the second number starts after the wave's digits at 6 px
		// each.
		GameData.drawNumber(graphics, 50, (GameEngine.screenWidth >> 1) + String.valueOf(this.wave).length() * 6 + this.separatorIcon.getWidth() + 5, GameEngine.screenHeight - this.topBarHeight + 5, 20, false);
		graphics.drawImage(this.scoreIcon, GameEngine.screenWidth >> 1, this.mapOffsetY + 12, 3);
		GameData.drawNumber(graphics, this.killCount, (GameEngine.screenWidth >> 1) + this.scoreIcon.getWidth() - 15, this.mapOffsetY + 10, 20, false);
		// The countdown runs from onDraw, so the next wave begins only while the screen is
		// painted. At wave 50 the label is hidden, but the countdown still runs and nextWave ends
		// the run as won.
		if (this.showWaveBanner && this.wave <= 50)
		{
			if (this.wave < 50)
			{
				graphics.drawImage(this.levelLabel, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
			}

			--this.bannerTimer;
			if (this.bannerTimer < 0)
			{
				this.showWaveBanner = false;
				this.nextWave();
			}
		}
	}

	/**
	 * Draw the menu button and status-dependent action button (start/cancel).
	 *
	 * @param graphics
	 *            Target graphics context.
	 */
	private void paintBottomButtons(Graphics graphics)
	{
		graphics.drawImage(this.menuButton, GameEngine.screenWidth, GameEngine.screenHeight, 40);
		// Start is shown only between waves with nothing held; cancel is shown while a menu or
		// panel is open or a turret is held.
		if (this.state != 1 && this.heldTurret == null && this.state != 5)
		{
			if (!this.waveRunning && this.state != 6 && this.state != 0)
			{
				graphics.drawImage(this.startButton, 0, GameEngine.screenHeight, 36);
			}
		}
		else
		{
			graphics.drawImage(this.cancelButton, 0, GameEngine.screenHeight, 36);
		}

	}

	private void drawMapLayers()
	{
		this.bufferGraphics.setColor(11384166);
		this.bufferGraphics.fillRect(this.mapView.scrollX, this.mapView.scrollY, this.mapCols * tileSize, this.mapRows * tileSize);
		this.bufferGraphics.drawImage(this.mapImage, 0, 0, 20);
		// draw portal
		this.bufferGraphics.drawImage(this.portalFrames[0], this.portalX, this.portalY, Graphics.HCENTER | Graphics.VCENTER);
		// Frame 0 is the portal's base; frames 1 to 3 cycle over it, one step every 5 frames.
		this.bufferGraphics.drawImage(this.portalFrames[this.portalFrame], this.portalX, this.portalY, Graphics.HCENTER | Graphics.VCENTER);

		if (this.frame % 5 == 0)
		{
			this.portalFrame += 1;
		}

		if (this.portalFrame > 3)
		{
			this.portalFrame = 1;
		}

	}

	/**
	 * Animate and render whichever panel is currently active: build menu,
	 * upgrade panel or bonus banner.
	 *
	 * @param graphics
	 *            Target graphics context.
	 */
	private void paintPanels(Graphics graphics)
	{
		int panelRight;
		if (this.state == 1) // state == security bullet menu open
		{
			if (GameEngine.screenWidth > tileSize * this.mapCols)
			{
				panelRight = this.mapOffsetX + tileSize * this.mapCols;
			}
			else
			{
				panelRight = this.mapOffsetX + GameEngine.screenWidth;
			}

			// The panel slides in from the right. The visible width grows by panelSpeed, which
			// itself grows by 15 each frame (0, 5, 25, 60, 110 px ...), until it reaches the
			// backdrop width. Details and the cursor appear only once the panel is fully open.
			graphics.drawRegion(this.chooseBackdrop, this.chooseBackdrop.getWidth() - this.panelSlide, 0, this.panelSlide, this.chooseBackdrop.getHeight(), 0, panelRight - this.panelSlide, (GameEngine.screenHeight >> 1) - (this.chooseBackdrop.getHeight() >> 1), 20);
			this.panelSlide += this.panelSpeed;
			this.panelSpeed += 15;
			if (this.panelSlide >= this.chooseBackdrop.getWidth())
			{
				this.panelSlide = this.chooseBackdrop.getWidth();
				this.panelSpeed = 5;
				int turretId;
				if ((turretId = this.menuRow * 3 + this.menuCol) <= 6)
				{
					// right information bar for turret info
					graphics.drawImage(this.allIcon, panelRight - this.panelSlide + 50, (GameEngine.screenHeight >> 1) + 7, 17);
					GameData.drawNumber(graphics, GameData.towerTable[turretId][0].radius, panelRight - this.panelSlide / 2 + 20, (GameEngine.screenHeight >> 1) + 10, 20, false);
					GameData.drawNumber(graphics, GameData.towerTable[turretId][0].damage, panelRight - this.panelSlide / 2 + 20, (GameEngine.screenHeight >> 1) + 30, 20, false);
					GameData.drawNumber(graphics, GameData.towerTable[turretId][0].shotSpeed, panelRight - this.panelSlide / 2 + 20, (GameEngine.screenHeight >> 1) + 50, 20, false);
					GameData.drawNumber(graphics, GameData.towerTable[turretId][0].cost, panelRight - this.panelSlide / 2 + 20, (GameEngine.screenHeight >> 1) + 70, 20, true);
					graphics.drawImage(this.kindIcons[GameData.towerCategories[turretId]], panelRight - this.panelSlide / 2 + 20, (GameEngine.screenHeight >> 1) + 87, 20);
				}
				else if (turretId == 7)
				{
					graphics.drawImage(this.cancelLabel, panelRight - this.panelSlide + 15, (GameEngine.screenHeight >> 1) - (this.chooseBackdrop.getHeight() >> 1) + 2 * this.chooseBackdrop.getHeight() / 3, 20);
				}

				// Menu cells are redrawn into the backdrop every frame, so affordability follows
				// gold as it changes.
				for (int gridRow = 0; gridRow < 3; ++gridRow)
				{
					for (int tileCol = 0; tileCol < 3; ++tileCol)
					{
						int entry;
						if ((entry = gridRow * 3 + tileCol) <= 6)
						{
							if (this.gold >= GameData.towerTable[entry][0].cost && (entry != 6 || (entry == 6 && this.bonusPoints >= 50)))
							{
								// draw affordable security
								this.chooseBackdropGraphics.drawImage(securityMarks[entry][0], 30 + tileCol * this.cellWidth, 20 + gridRow * this.cellHeight, 3);
								// portalFrame runs from 1 to 3, so a kind with animated marks
								// needs towerFrameCounts of at least 3.
								if (GameData.towerFrameCounts[entry] > 0)
								{
									// draw animated version of the security
									this.chooseBackdropGraphics.drawImage(securityMarks[entry][this.portalFrame], 30 + tileCol * this.cellWidth, 20 + gridRow * this.cellHeight - 3, 3);
								}
							}
							else
							{
								this.chooseBackdropGraphics.drawImage(securityIcons[entry], 30 + tileCol * this.cellWidth, 20 + gridRow * this.cellHeight, 3);
							}
						}
						else if (entry == 7)
						{
							this.chooseBackdropGraphics.drawImage(this.cancelTile, 30 + tileCol * this.cellWidth, 20 + gridRow * this.cellHeight, 3);
						} // end if
					} // end for
				} // end for

				// The cursor sits on the 3 x 3 grid of 45 x 35 px cells measured from the panel's
				// left edge.
				graphics.drawImage(this.chooseCursorAlt, panelRight - this.panelSlide + 30 + this.menuCol * this.cellWidth, (GameEngine.screenHeight >> 1) - (this.chooseBackdrop.getHeight() >> 1) + 20 + this.menuRow * this.cellHeight, 3);
			}

			return;
		} // end security placement

		if (this.state == 5 && this.selectedTurret >= 0) // upgrade
		{
			if (GameEngine.screenWidth > tileSize * this.mapCols)
			{
				panelRight = this.mapOffsetX + tileSize * this.mapCols;
			}
			else
			{
				panelRight = this.mapOffsetX + GameEngine.screenWidth;
			}

			// Same slide as the build menu, with the speed growing by 10 and restarting at 3.
			graphics.drawRegion(this.updateBackdrop, this.updateBackdrop.getWidth() - this.panelSlide, 0, this.panelSlide, this.updateBackdrop.getHeight(), 0, panelRight - this.panelSlide, (GameEngine.screenHeight >> 1) - (this.updateBackdrop.getHeight() >> 1), 20);
			this.panelSlide += this.panelSpeed;
			this.panelSpeed += 10;
			if (this.panelSlide >= this.updateBackdrop.getWidth())
			{
				this.panelSlide = this.updateBackdrop.getWidth();
				this.panelSpeed = 3;
				graphics.drawImage(this.cancelTile, panelRight - this.panelSlide + 85 + 15, (GameEngine.screenHeight >> 1) - (this.updateBackdrop.getHeight() >> 1) + 18, 20);
				graphics.drawImage(this.sellIcon, panelRight - this.panelSlide + 45 + 15, (GameEngine.screenHeight >> 1) - (this.updateBackdrop.getHeight() >> 1) + 18, 20);
				graphics.drawImage(this.updateIcon, panelRight - this.panelSlide + 7 + 15, (GameEngine.screenHeight >> 1) - (this.updateBackdrop.getHeight() >> 1) + 18, 20);
				// The greyed button covers the normal one when the turret cannot be upgraded.
				if (!this.canUpgrade(this.selectedTurret))
				{
					graphics.drawImage(this.updateOffButton, panelRight - this.panelSlide + 7 + 15, (GameEngine.screenHeight >> 1) - (this.updateBackdrop.getHeight() >> 1) + 18, 20);
				}

				if (this.upgradeChoice == 0)
				{
					if (this.canUpgrade(this.selectedTurret))
					{
						// The tier after the upgrade, capped at 5 for the table lookup.
						int upgradeTier = this.turrets[this.selectedTurret].tier + 1 >= 5 ? 5 : this.turrets[this.selectedTurret].tier + 1;
						graphics.drawImage(this.upgradeInfo, panelRight - this.panelSlide + 10, (GameEngine.screenHeight >> 1) - 15, 20);
						// draw turret radius
						GameData.drawNumber(graphics, this.turrets[this.selectedTurret].radius, panelRight - 68, (GameEngine.screenHeight >> 1) - 14, 20, false);
						// Each second number is the value after the upgrade, passed negated. It
						// starts after the current value's digits at 9 px each.
						GameData.drawNumber(graphics, -(GameData.towerTable[this.turrets[this.selectedTurret].kind][upgradeTier].radiusGain + this.turrets[this.selectedTurret].radius), panelRight - 68 + String.valueOf(this.turrets[this.selectedTurret].radius).length() * 9, (GameEngine.screenHeight >> 1) - 14, 20, false);
						// draw turret damage
						GameData.drawNumber(graphics, this.turrets[this.selectedTurret].damage, panelRight - 65, (GameEngine.screenHeight >> 1) + 6, 20, false);
						GameData.drawNumber(graphics, -GameData.towerTable[this.turrets[this.selectedTurret].kind][upgradeTier].damage, panelRight - 65 + String.valueOf(this.turrets[this.selectedTurret].damage).length() * 9, (GameEngine.screenHeight >> 1) + 6, 20, false);

						// draw turret shot speed
						GameData.drawNumber(graphics, this.turrets[this.selectedTurret].shotSpeed, panelRight - 70, (GameEngine.screenHeight >> 1) + 28, 20, false);
						GameData.drawNumber(graphics, -GameData.towerTable[this.turrets[this.selectedTurret].kind][upgradeTier].shotSpeed, panelRight - 70 + String.valueOf(this.turrets[this.selectedTurret].shotSpeed).length() * 9, (GameEngine.screenHeight >> 1) + 28, 20, false);
						// draw turret cost
						GameData.drawNumber(graphics, GameData.towerTable[this.turrets[this.selectedTurret].kind][upgradeTier].cost, panelRight - 70, (GameEngine.screenHeight >> 1) + 48, 20, true);
					}
					else
					{
						// A tier below 5 that cannot be upgraded is only unaffordable; tier 5 is
						// the maximum.
						graphics.drawImage(this.turrets[this.selectedTurret].tier + 1 <= 5 ? this.unavailableIcon : this.maxIcon, panelRight - this.panelSlide + 10, GameEngine.screenHeight >> 1, 20);
					}
				}
				else if (this.upgradeChoice == 1)
				{
					graphics.drawImage(this.sellInfo, panelRight - this.panelSlide + 10, GameEngine.screenHeight >> 1, 20);
					// Matches the sale refund of cost >> 1.
					GameData.drawNumber(graphics, this.turrets[this.selectedTurret].cost / 2, panelRight - this.panelSlide + 60, (GameEngine.screenHeight >> 1) + 2, 20, true);
				}
				else
				{
					graphics.drawImage(this.cancelLabel, panelRight - this.panelSlide + 10, GameEngine.screenHeight >> 1, 20);
				}

				// The cursor steps by one button width plus 14 px per choice.
				graphics.drawImage(this.chooseCursorAlt, panelRight - this.panelSlide + 21 + this.upgradeChoice * (this.cancelTile.getWidth() + 14), (GameEngine.screenHeight >> 1) - (this.updateBackdrop.getHeight() >> 1) + 18, 20);
				return;
			}
		}
		// bonus strike: lava sweep over the screen
		else if (this.state == 7)
		{
			stopShots = true;
			// animate background
			graphics.drawRegion(this.lavaBackground, 0, 0, this.lavaBackground.getWidth(), this.lavaOffset, 0, 0, 0, 20);
			// The sweep grows 10 px a frame over the 320 px strip, so the strike lasts 32 frames.
			this.lavaOffset += 10;
			if (this.lavaOffset >= this.lavaBackground.getHeight())
			{
				this.lavaOffset = 0;
				this.bonusPoints = 0;
				// Entry 6's price is taken here, when the strike ends, not when it is chosen.
				this.gold -= GameData.towerTable[6][0].cost;
				// clearEnemies runs while the state is still 7, so this sweep grants rewards;
				// state 2 is set only afterwards.
				this.clearEnemies();
				this.state = 2;
			}
		}
	}

	private void drawCursor()
	{
		if (this.heldTurret != null)
		{
			// held item (turret)
			this.bufferGraphics.drawImage(securityMarks[this.heldTurret.kind][0], this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 3);
			if (this.canBuildHere()) // valid building cursor
			{
				// One corner image is drawn four times, anchored at the tile centre bottom-right,
				// bottom-left, top-right and top-left with different transforms, so it frames the
				// tile. Kind 5 uses the second frame set.
				this.bufferGraphics.drawImage(this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0], this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 40);
				this.bufferGraphics.drawRegion(this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0], 0, 0, this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getWidth(), this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getHeight(), 2, this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 36);
				this.bufferGraphics.drawRegion(this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0], 0, 0, this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getWidth(), this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getHeight(), 1, this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 24);
				this.bufferGraphics.drawRegion(this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0], 0, 0, this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getWidth(), this.selectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getHeight(), 7, this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 20);
			}
			else
			{
				this.bufferGraphics.drawImage(this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0], this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 40);
				this.bufferGraphics.drawRegion(this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0], 0, 0, this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getWidth(), this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getHeight(), 2, this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 36);
				this.bufferGraphics.drawRegion(this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0], 0, 0, this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getWidth(), this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getHeight(), 1, this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 24);
				this.bufferGraphics.drawRegion(this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0], 0, 0, this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getWidth(), this.unselectedFrames[this.heldTurret.kind == 5 ? 1 : 0].getHeight(), 7, this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 20);
			}
		}
		else
		{
			// Without a held turret, the cursor image shows whether the tile can take a tower.
			this.bufferGraphics.drawImage(this.canBuildHere() ? this.chooseCursor : this.chooseOffCursor, this.cursorCol * tileSize + (tileSize >> 1), this.cursorRow * tileSize + (tileSize >> 1), 3);
		}

	}

	private boolean canBuildHere()
	{
		// Buildable means the terrain passes isTypeThree and no turret is on the tile; an enemy
		// code does not block building.
		return GameData.isTypeThree(this.grid[this.cursorRow][this.cursorCol] % this.codeBase) && (this.grid[this.cursorRow][this.cursorCol] < this.codeBase || this.grid[this.cursorRow][this.cursorCol] >= this.codeBase * (this.maxTurrets + 1));
	}

	private void paintTurrets()
	{
		for (int turretIndex = 0; turretIndex < this.turretCount; ++turretIndex)
		{
			if (this.turrets[turretIndex] != null)
			{
				this.turrets[turretIndex].draw(this.bufferGraphics);
				this.bufferGraphics.setColor(16711680); // red
				// One pip per upgrade tier along the top edge of the turret's tile.
				for (int tier = 0; tier < this.turrets[turretIndex].tier; ++tier)
				{
					// one pip per upgrade tier along the turret's top edge
					this.bufferGraphics.drawImage(this.healthPip, this.turrets[turretIndex].col * tileSize + tier * (this.healthPip.getWidth() + 2), this.turrets[turretIndex].row * tileSize, 3);
				}
			}
		}

	}

	/**
	 * Draw the shot effects of all turrets.
	 */
	private void paintTurretOverlays()
	{
		for (int turretIndex = 0; turretIndex < this.turretCount; ++turretIndex)
		{
			if (this.turrets[turretIndex] != null)
			{
				this.turrets[turretIndex].drawEffect(this.bufferGraphics);
			}
		}

	}

	/**
	 * Draw all currently allocated enemies.
	 */
	private void paintEnemies()
	{
		if (this.enemies != null)
		{
			for (int enemyIndex = 0; enemyIndex < this.enemies.length; ++enemyIndex)
			{
				if (this.enemies[enemyIndex] != null)
				{
					this.enemies[enemyIndex].render(this.bufferGraphics);
				}
			}
		}

	}

	/**
	 * Check budget and tier limits to determine if a turret is eligible for
	 * another upgrade.
	 *
	 * @param turretIndex
	 *            Target turret id.
	 * @return true when upgrade can proceed.
	 */
	private boolean canUpgrade(int turretIndex)
	{
		if (turretIndex >= 0 && turretIndex < this.maxTurrets && this.turrets[turretIndex] != null)
		{
			// An upgrade needs gold for the next tier's cost and a tier below 5.
			int nextTier = this.turrets[this.selectedTurret].tier + 1 >= 5 ? 5 : this.turrets[this.selectedTurret].tier + 1;
			return this.gold >= GameData.towerTable[this.turrets[turretIndex].kind][nextTier].cost && this.turrets[turretIndex].tier < 5;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sweep the creatures on the map: kinds 5 to 9 lose health and are removed
	 * when it runs out, others are removed once on the map. Rewards are granted
	 * only during the bonus strike.
	 */
	private void clearEnemies()
	{
		if (this.enemies != null)
		{
			for (int enemyIndex = 0; enemyIndex < this.waveEnemyCount; ++enemyIndex)
			{
				if (this.enemies[enemyIndex] != null)
				{
					// Kinds 5 to 9 lose half of the wave's health points per sweep and leave only
					// at 0 or below, for 100 score each. Other kinds are removed outright once
					// tileCol is above 0.
					if (this.enemies[enemyIndex].kind >= 5 && this.enemies[enemyIndex].kind <= 9)
					{
						if ((this.enemies[enemyIndex].health -= GameData.waveHealth[this.wave - 1] >> 1) <= 0)
						{
							// Rewards are given only during the lava strike.
							if (this.state == 7)
							{
								this.gold += GameData.waveRewards[this.wave - 1];
								this.killCount += 100;
							}

							this.enemies[enemyIndex] = null;
						}
					}
					else if (this.enemies[enemyIndex].tileCol > 0)
					{
						if (this.state == 7)
						{
							this.gold += GameData.waveRewards[this.wave - 1];
							++this.killCount;
							++this.waveKills;
						}

						this.enemies[enemyIndex] = null;
					}
				}
			}

			stopShots = false;
		}
	}

	/**
	 * Prepare everything for the next wave: load new enemy graphics and spawn
	 * entries.
	 */
	private void startWave()
	{
		stopShots = false;
		// With keepProgress, the lives, kills and bonus at the start of this wave are recorded.
		if (this.keepProgress)
		{
			this.savedLives = this.lives;
			this.savedKills = this.killCount;
			this.savedBonus = this.bonusPoints;
		}

		stopShots = false;

		try
		{
			monsterImage = Image.createImage("/monster/mo" + GameData.waveKinds[this.wave - 1] + ".png");
		}
		catch (Exception crashE)
		{
			crashE.printStackTrace();
		}

		// Creep kind 3 splits on death, so its waves get 50% more slots: 10 enemies give 15 slots.
		this.maxEnemies = (int) GameData.waveSizes[this.wave - 1];
		byte enemyKind;
		this.maxEnemies = (enemyKind = GameData.waveKinds[this.wave - 1]) == 3 ? GameData.waveSizes[this.wave - 1] + (GameData.waveSizes[this.wave - 1] >> 1) : (int) GameData.waveSizes[this.wave - 1];
		// Kind 2 enemies are spaced 50 px apart at spawn; other kinds one tile apart.
		byte spawnSpacing = enemyKind == 2 ? (byte) 50 : tileSize;
		this.waveEnemyCount = GameData.waveSizes[this.wave - 1];
		this.enemies = new Creep[this.maxEnemies];
		for (int spawnIndex = 0; spawnIndex < this.waveEnemyCount; ++spawnIndex)
		{
			Creep enemyBase;
			(enemyBase = new Creep((byte) -1, (byte) this.random.nextInt(this.paths.length))).health = GameData.waveHealth[this.wave - 1] + (this.stage - 1) * 30;
			// Walking enemies start at column -1 so their first step enters column 0; flying kinds
			// start at 0.
			enemyBase.tileCol = enemyKind != 4 && enemyKind != 6 && enemyKind != 9 ? -1 : 0;
			enemyBase.tileRow = this.spawnRow;
			enemyBase.spriteHeight = monsterImage.getHeight();
			enemyBase.spriteWidth = monsterImage.getWidth() - 10;
			enemyBase.kind = enemyKind;
			enemyBase.direction = 0;
			enemyBase.speedX = GameData.waveSpeeds[this.wave - 1];
			enemyBase.speedY = GameData.waveSpeeds[this.wave - 1];
			// Enemies queue off the left edge: with 25 px spacing the first starts at x -13 and
			// the second at -38.
			enemyBase.x = -(spawnIndex + 1) * spawnSpacing + (tileSize >> 1);
			enemyBase.y = tileSize * this.spawnRow + tileSize / 2;
			enemyBase.goalX = 0;
			enemyBase.goalY = tileSize * this.spawnRow + tileSize / 2;
			// startX is the map's right edge, 0 + 25 * 20 = 500, where flying enemies escape.
			enemyBase.startX = enemyBase.goalX + tileSize * this.mapCols;
			enemyBase.startY = tileSize * this.exitRow + tileSize / 2;
			// Health 120 with a sprite width of 30 gives scale 4; scale is never below 1.
			enemyBase.scale = enemyBase.health > enemyBase.spriteWidth ? enemyBase.health / enemyBase.spriteWidth : 1;
			this.enemies[spawnIndex] = enemyBase;
		}

	}

	/**
	 * Advance to the next wave, grant bonuses or trigger the victory screen if
	 * all waves are cleared.
	 */
	private void nextWave()
	{
		++this.wave;
		this.state = 2;
		// After wave 50 the run ends as won, and the wave stays at 50 for the HUD.
		if (this.wave > 50)
		{
			this.state = 9;
			this.victory = true;
			this.wave = 50;
			this.isFresh = true;
			return;
		}
		else
		{
			if (this.escapedCount == 0 && this.wave - 2 >= 0)
			{
				// A wave with no escapes pays 10% of its size in gold and twice its size in score,
				// and kind-3 waves count three times their size. 12 enemies give 1 gold and 24
				// points; a kind-3 wave of 12 gives 3 gold and 72 points.
				this.gold = (int) ((double) this.gold + (double) (GameData.waveKinds[this.wave - 2] == 3 ? GameData.waveSizes[this.wave - 2] * 3 : (int) GameData.waveSizes[this.wave - 2]) * 0.1D);
				this.killCount += (GameData.waveKinds[this.wave - 2] == 3 ? GameData.waveSizes[this.wave - 2] * 3 : (int) GameData.waveSizes[this.wave - 2]) * 2;
			}

			// These values are the restore point for the next wave; carriedTurrets marks every
			// turret placed so far as carried.
			this.savedGold = this.gold; // on pass
			this.savedLives = this.lives; // on pass
			this.savedBonus = this.bonusPoints; // on pass
			this.isFresh = false;
			this.freeSlotCount = 0;
			this.showWaveBanner = false;
			this.escapedCount = 0;
			this.waveRunning = false;
			this.upgradeChoice = 0;
			this.selectedTurret = 0;
			this.enemiesAlive = false;
			this.carriedTurrets = this.turretCount; // on pass
			stopShots = true;
			this.waveKills = 0;
			// Snapshots from the finished wave are no longer needed.
			if (this.soldTurrets != null)
			{
				this.soldTurrets.removeAllElements();
			}

			this.enemies = null;
		}
	}

	/**
	 * Create extra enemies after splitter type (3) dies based on freed slots.
	 */
	private void spawnSplitEnemies(Creep parent)
	{
		// Only a splitter that stands on one of the map's columns splits.
		if (parent.tileCol >= 0 && parent.tileCol < this.mapCols)
		{
			Creep enemyCopy;
			// With 3 recorded slots, all children reuse freed slots. Otherwise the free slots are
			// used first, and the rest are appended after waveEnemyCount while room remains, up to
			// 3 children in total. With one free slot, one child reuses it and two are appended.
			if (this.freeSlotCount >= 3)
			{
				for (int slot = 0; slot < this.freeSlotCount; ++slot)
				{
					if (this.freeSlots[slot] >= 0)
					{
						(enemyCopy = new Creep(parent.pathStep, parent.pathIndex)).health = GameData.waveHealth[this.wave - 1] >> 1;
						enemyCopy.tileCol = parent.tileCol;
						enemyCopy.tileRow = parent.tileRow;
						enemyCopy.kind = 10;
						enemyCopy.spriteHeight = monsterImage.getHeight() >> 1;
						enemyCopy.spriteWidth = monsterImage.getWidth() >> 1;
						enemyCopy.direction = parent.direction;
						enemyCopy.speedX = parent.speedX;
						enemyCopy.speedY = parent.speedY;
						enemyCopy.x = enemyCopy.tileCol * tileSize + (tileSize >> 1);
						enemyCopy.y = enemyCopy.tileRow * tileSize + (tileSize >> 1);
						enemyCopy.atTarget = parent.atTarget;
						enemyCopy.damage = parent.damage;
						// Children get staggered spawnDelay values: 1, 6, 11.
						enemyCopy.spawnDelay = 1 + 5 * slot;
						enemyCopy.scale = enemyCopy.health > enemyCopy.spriteWidth ? enemyCopy.health / enemyCopy.spriteWidth : 1;
						this.enemies[this.freeSlots[slot]] = enemyCopy;
						this.grid[parent.tileRow][parent.tileCol] = (this.freeSlots[slot] + this.maxTurrets + 1) * this.codeBase + this.grid[parent.tileRow][parent.tileCol] % this.codeBase;
						this.moveEnemy(this.freeSlots[slot]);
					}
				}
			}
			else
			{
				int slot;
				for (slot = 0; slot < this.freeSlotCount; ++slot)
				{
					(enemyCopy = new Creep(parent.pathStep, parent.pathIndex)).health = GameData.waveHealth[this.wave - 1] >> 1;
					enemyCopy.tileCol = parent.tileCol;
					enemyCopy.tileRow = parent.tileRow;
					enemyCopy.kind = 10;
					enemyCopy.spriteHeight = monsterImage.getHeight() >> 1;
					enemyCopy.spriteWidth = monsterImage.getWidth() >> 1;
					enemyCopy.direction = parent.direction;
					enemyCopy.speedX = parent.speedX;
					enemyCopy.speedY = parent.speedY;
					enemyCopy.x = enemyCopy.tileCol * tileSize + (tileSize >> 1);
					enemyCopy.y = enemyCopy.tileRow * tileSize + (tileSize >> 1);
					enemyCopy.atTarget = parent.atTarget;
					enemyCopy.damage = parent.damage;
					enemyCopy.spawnDelay = 1 + 10 * slot;
					enemyCopy.scale = enemyCopy.health > enemyCopy.spriteWidth ? enemyCopy.health / enemyCopy.spriteWidth : 1;
					this.enemies[this.freeSlots[slot]] = enemyCopy;
					this.moveEnemy(this.freeSlots[slot]);
					this.grid[parent.tileRow][parent.tileCol] = (this.freeSlots[slot] + this.maxTurrets + 1) * this.codeBase + this.grid[parent.tileRow][parent.tileCol] % this.codeBase;
				}

				for (slot = 0; slot < 3 - this.freeSlotCount && this.waveEnemyCount < this.maxEnemies; ++slot)
				{
					(enemyCopy = new Creep(parent.pathStep, parent.pathIndex)).health = GameData.waveHealth[this.wave - 1] >> 1;
					enemyCopy.tileCol = parent.tileCol;
					enemyCopy.tileRow = parent.tileRow;
					enemyCopy.kind = 10;
					enemyCopy.spriteHeight = monsterImage.getHeight() >> 1;
					enemyCopy.spriteWidth = monsterImage.getWidth() >> 1;
					enemyCopy.direction = parent.direction;
					enemyCopy.speedX = parent.speedX;
					enemyCopy.speedY = parent.speedY;
					enemyCopy.x = enemyCopy.tileCol * tileSize + (tileSize >> 1);
					enemyCopy.y = enemyCopy.tileRow * tileSize + (tileSize >> 1);
					enemyCopy.atTarget = parent.atTarget;
					enemyCopy.damage = parent.damage;
					enemyCopy.spawnDelay = 5 + 5 * slot;
					enemyCopy.scale = enemyCopy.health > enemyCopy.spriteWidth ? enemyCopy.health / enemyCopy.spriteWidth : 1;
					this.enemies[this.waveEnemyCount] = enemyCopy;
					this.grid[parent.tileRow][parent.tileCol] = (this.waveEnemyCount + this.maxTurrets + 1) * this.codeBase + this.grid[parent.tileRow][parent.tileCol] % this.codeBase;
					this.moveEnemy(this.waveEnemyCount);
					++this.waveEnemyCount;
				}
			}

			// The freed slots are used up by this split, so later splits start from new kills.
			this.freeSlotCount = 0;
		}
	} // end fn
}
