/*
 * Runs the whole game screen. A repaint thread drives paint, which on the sea view advances ship
 * and camera movement, income and the mission checks, then draws the scrolling tile map, ships,
 * HUD, minimap and dialogs; in other states it hands drawing to the menu, colony and battle
 * screens. The world is a 16x16 grid of map cells, and each cell expands into an 8x8 block of
 * 16-pixel tiles taken from island templates. That gives a 128x128 tile array, which colonies and
 * buildings overwrite in place. Most fields are static and shared with MenuScreens, ColonyScreen,
 * BattleScreen, Fleet and PathFinder. reloadImages must run before the sea view is drawn, because
 * it creates the scroll buffers and, through initMap, the tile and island arrays; settings and one
 * saved game persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The single instance receives the platform's paint and key callbacks and owns the repaint thread.
 * Most of the game data it works on lives in static fields that the other screen classes read and
 * write directly.
 */
public final class IslandConquestCanvas extends Canvas implements Runnable {

    /**
     * Current game mode (0 - sea map, 1 - colony, 2 - ship menu, 3 - battle)
     */
    public static int gameMode = 0;
    /**
     * Game type (0 - missions, 1 - random map)
     */
    public static int campaignFlag = 0;
    /**
     * Zero-based mission number. It names the mission map resource, selects the setup in
     * applyMissionSetup, the rules in checkMissionResult and the briefing text, and goes up by one
     * when a won mission is confirmed.
     */
    public static int missionIndex = 0;
    /**
     * Highest reached mission for each side
     */
    public static int unlockedEnglandMissions = 0;
    /**
     * Persisted in the settings record next to unlockedEnglandMissions. handleKey only ever raises
     * these values, to the index of the next mission after a win.
     */
    public static int unlockedFranceMissions = 0;
    /**
     * When true, the next reloadImages call builds a fresh map and applies the mission setup or
     * the saved game, then clears the flag. Later reloads therefore keep the current map and
     * colonies.
     */
    public static boolean sameMission = true;
    /**
     * Current menu screen id
     */
    private int menuPage = 0;

    /**
     * Tile edge in pixels. It must stay equal to 1 << tileShiftBits: pixel-to-tile conversions
     * shift by tileShiftBits, while loadGame and steerEnemyAlongRoute use 16 directly.
     */
    public static int tileSize = 16;

    /**
     * Shift that turns pixels into tiles, 4 for 16-pixel tiles.
     */
    private static int tileShiftBits = 4;
    /**
     * Width of the off-screen map buffer: the 208-pixel screen plus one spare tile on each side,
     * 240 pixels in all. The buffer can slide by up to a tile before its contents have to be
     * shifted.
     */
    private static int bufferWidth = 208 + (tileSize << 1);
    public static int screenCenterX = 104;
    public static int screenCenterY = 104;
    /**
     * Works out to 224 pixels, which is 14 tile rows.
     */
    private static int bufferHeight = 208 + (tileSize << 1) - 28 + 12;
    /**
     * Tiles held by the buffer: 240 >> 4 = 15 columns and, on the next line, 224 >> 4 = 14 rows.
     */
    private static int visibleTilesX = bufferWidth >> tileShiftBits;
    private static int visibleTilesY = bufferHeight >> tileShiftBits;
    /**
     * Tiles per row of the tile sheet, written as a shift. tileImageRect splits a tile id into
     * column id & 15 and row id >> 4.
     */
    private static int chunkShift = 4;
    /**
     * Map cells per row of the 16x16 cell grid, used by tileIdAt and the random map generator.
     */
    private static int mapRowWidth = 16;
    /**
     * World size of one map cell in pixels
     */
    static int mapScale = 128;
    /**
     * Off-screen copy of the visible tiles. drawSea blits it at the current offsets, and the
     * scroll methods shift its contents by whole tiles instead of redrawing everything.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * One-tile-wide column buffer that shiftMapLeft uses to move the map image right, one column
     * at a time.
     */
    private static Image mapStrip;
    private static Graphics mapStripGraphics;
    /**
     * One-tile-high row buffer that shiftMapUp uses in the same way, vertically.
     */
    private static Image mapStripV;
    private static Graphics mapStripVGraphics;
    /**
     * Horizontal scroll offset of the camera
     */
    private static int mapOffsetX = -tileSize;
    /**
     * Vertical scroll offset of the camera
     */
    private static int mapOffsetY = -tileSize;
    /**
     * Map tile at the buffer's top-left corner. worldToScreenX/Y subtract tileColumn and tileRow
     * times 16 to place ships, and redrawMap and the shift methods read tiles relative to them.
     */
    private static int tileColumn = 25;
    private static int tileRow = 25;
    /**
     * Player input direction on each axis, -1, 0 or 1. Key presses set it, key releases clear it,
     * and steerToward overwrites it while the camera travels.
     */
    private static int dirX = 0;
    private static int dirY = 0;
    /**
     * Camera focus in world pixels. With the starting values it is (25 << 4) + 104 + 16 = 520 on
     * both axes, the same point as the starting ship position, so the ship starts centred.
     */
    private static int scrollX = (tileColumn << tileShiftBits) + screenCenterX - mapOffsetX;
    private static int scrollY = (tileRow << tileShiftBits) + screenCenterY - mapOffsetY;
    /**
     * Tile ids for the whole 128x128 world, indexed row * 128 + column. initMap builds it from the
     * island templates, and it is overwritten when colonies and buildings appear.
     */
    private static byte[] tileData;
    /**
     * islesData and islesLandData each hold 30 templates of 64 bytes (8x8 tiles). islesData is
     * only scanned for marker tile positions; islesLandData supplies the tiles that drawTile
     * copies into the map.
     */
    private static byte[] islesData;
    private static byte[] islesLandData;
    /**
     * One byte per map cell of the 16x16 grid. 100 marks open sea; any other value is the index of
     * the island template drawn there.
     */
    public static byte[] mapTypes;
    /**
     * Tile sheet that tileImageRect cuts into rectangles, 16 tiles per row.
     */
    private static Image tileSheet;
    private static Image tileSheetTemp;
    /**
     * Ship sprite sheet
     */
    private static Image heroSheet;
    public static Image cityImage;
    /**
     * Resource icons image
     */
    public static Image resourceImage;
    /**
     * Bottom bar panel image
     */
    public static Image panelImage;
    /**
     * Backdrop drawn full-screen behind the ship menu.
     */
    public static Image shipMapImage;
    public static Image isleMapImage;
    /**
     * Map frame image used by the minimap
     */
    public static Image mapBackground;
    public static Image waterImage;
    /**
     * Dialog frame image
     */
    public static Image messageBox;
    /**
     * Building icon strip
     */
    public static Image buildingIcons;
    /**
     * Attack and defence icon strip
     */
    public static Image attackDefIcons;
    /**
     * Portrait image sheet
     */
    public static Image portraitImage;
    /**
     * Explosion effect image
     */
    public static Image explosionImage;
    /**
     * Cursor pointer image
     */
    public static Image cursorImage;
    /**
     * Blue infantry image
     */
    public static Image infantryBlueImage;
    /**
     * Red infantry image
     */
    public static Image infantryRedImage;
    /**
     * Blue musketeer image
     */
    public static Image musketeerBlueImage;
    /**
     * Red musketeer image
     */
    public static Image musketeerRedImage;
    /**
     * Blue commander image
     */
    public static Image commanderBlueImage;
    /**
     * Red commander image
     */
    public static Image commanderRedImage;
    /**
     * Blue cannon image
     */
    public static Image cannonBlueImage;
    /**
     * Red cannon image
     */
    public static Image cannonRedImage;
    /**
     * Peasant icon image
     */
    public static Image peasantIcon;
    /**
     * Blue unit images
     */
    public static Image[] blueUnitImages = new Image[4];
    /**
     * Red unit images
     */
    public static Image[] redUnitImages = new Image[4];
    /**
     * Red side icon sheet
     */
    public static Image redIcon;
    /**
     * Blue side icon sheet
     */
    public static Image blueIcon;
    /**
     * Arrow pointer image
     */
    public static Image arrowImage;
    public static Image backImage;
    public static Image logoImage;
    public static Image logoImageAlt;
    /**
     * Initialised while logoImage is still null; loadImages assigns it again after loading the
     * logos.
     */
    public static Image currentLogo = logoImage;
    /**
     * Flag sprite sheet
     */
    public static Image flagsImage;
    public static Image mapMissImage;
    /**
     * Port backdrop image
     */
    public static Image portImage;
    /**
     * Source rectangles {x, y, width, height} in heroSheet for the eight ship headings. They are
     * indexed by the direction value 0 to 7 that turnHero and turnEnemy maintain, and both ships
     * use this same table.
     */
    private static int[][] unitFrameRects = new int[][]{new int[]{0, 0, 54, 30}, new int[]{54, 0, 30, 35}, new int[]{84, 0, 25, 36}, new int[]{109, 0, 31, 35}, new int[]{140, 0, 54, 30}, new int[]{251, 0, 32, 37}, new int[]{226, 0, 25, 37}, new int[]{194, 0, 32, 36}};
    /**
     * Each frame table holds {x, y, width, height} source rectangles for drawFramed, which clips
     * to the width and height and shifts the sheet by x and y.
     */
    public static int[][] resourceFrames = new int[][]{new int[]{0, 0, 15, 15}, new int[]{14, 0, 15, 15}, new int[]{28, 0, 15, 15}, new int[]{42, 0, 15, 15}};
    public static int[][] flagFrames = new int[][]{new int[]{0, 6, 36, 30}, new int[]{36, 0, 55, 46}};
    /**
     * Entries 0 to 5 are the building icons shown above the minimap. Entries 6 to 8 are the built,
     * buildable and locked markers drawn on colonies.
     */
    public static int[][] iconFrames = new int[][]{new int[]{48, 0, 16, 13}, new int[]{64, 0, 16, 13}, new int[]{80, 0, 16, 13}, new int[]{48, 13, 16, 13}, new int[]{64, 13, 16, 13}, new int[]{80, 13, 16, 13}, new int[]{96, 0, 8, 8}, new int[]{96, 8, 8, 8}, new int[]{96, 16, 8, 8}, new int[]{104, 0, 24, 24}, new int[]{128, 0, 24, 24}, new int[]{152, 0, 24, 24}, new int[]{176, 0, 24, 24}, new int[]{200, 0, 24, 24}, new int[]{224, 0, 24, 24}};
    public static int[][] buttonFrames = new int[][]{new int[]{42, 0, 10, 16}, new int[]{36, 16, 12, 12}, new int[]{0, 4, 16, 10}, new int[]{0, 15, 12, 13}, new int[]{32, 0, 10, 16}, new int[]{12, 16, 12, 12}, new int[]{16, 4, 16, 10}, new int[]{24, 16, 12, 12}, new int[]{52, 0, 20, 20}};
    public static int[][] islandFramesA = new int[][]{new int[]{0, 2, 16, 30}, new int[]{16, 2, 13, 30}, new int[]{29, 2, 15, 31}, new int[]{44, 0, 15, 33}, new int[]{59, 2, 20, 30}, new int[]{59, 2, 20, 30}, new int[]{79, 5, 35, 28}, new int[]{0, 40, 16, 28}, new int[]{16, 39, 14, 29}, new int[]{30, 40, 16, 28}, new int[]{46, 33, 18, 35}, new int[]{65, 39, 19, 29}, new int[]{16, 39, 14, 29}, new int[]{84, 53, 41, 15}};
    public static int[][] islandFramesB = new int[][]{new int[]{0, 1, 16, 32}, new int[]{16, 1, 13, 32}, new int[]{29, 1, 15, 32}, new int[]{44, 0, 15, 33}, new int[]{59, 1, 20, 32}, new int[]{59, 1, 20, 32}, new int[]{79, 7, 35, 25}, new int[]{0, 38, 16, 30}, new int[]{16, 37, 14, 31}, new int[]{30, 38, 16, 30}, new int[]{46, 33, 19, 35}, new int[]{65, 37, 19, 31}, new int[]{16, 37, 14, 31}, new int[]{84, 53, 38, 15}};
    public static int[][] islandFramesC = new int[][]{new int[]{0, 0, 18, 31}, new int[]{18, 0, 15, 31}, new int[]{33, 0, 16, 31}, new int[]{49, 0, 15, 31}, new int[]{64, 4, 20, 27}, new int[]{84, 4, 24, 27}, new int[]{108, 15, 30, 16}, new int[]{0, 32, 17, 28}, new int[]{17, 31, 15, 29}, new int[]{32, 32, 16, 28}, new int[]{48, 34, 21, 26}, new int[]{70, 32, 24, 28}, new int[]{17, 31, 15, 29}, new int[]{94, 41, 45, 19}};
    public static int[][] islandFramesD = new int[][]{new int[]{0, 0, 18, 32}, new int[]{18, 0, 15, 32}, new int[]{33, 0, 16, 31}, new int[]{49, 0, 15, 31}, new int[]{64, 4, 20, 28}, new int[]{84, 4, 24, 28}, new int[]{108, 16, 30, 16}, new int[]{0, 33, 17, 30}, new int[]{17, 32, 15, 31}, new int[]{32, 33, 16, 30}, new int[]{48, 35, 22, 28}, new int[]{70, 34, 24, 29}, new int[]{17, 32, 15, 31}, new int[]{94, 44, 45, 19}};
    public static int[][] shipFramesA = new int[][]{new int[]{0, 0, 16, 31}, new int[]{16, 0, 13, 31}, new int[]{29, 0, 15, 31}, new int[]{44, 0, 14, 31}, new int[]{58, 0, 16, 31}, new int[]{74, 0, 20, 31}, new int[]{94, 10, 33, 21}, new int[]{0, 35, 16, 28}, new int[]{16, 34, 14, 29}, new int[]{30, 35, 16, 28}, new int[]{46, 34, 19, 29}, new int[]{65, 31, 19, 32}, new int[]{16, 34, 14, 29}, new int[]{85, 48, 43, 15}};
    public static int[][] shipFramesB = new int[][]{new int[]{0, 0, 16, 32}, new int[]{16, 0, 13, 32}, new int[]{29, 0, 15, 32}, new int[]{44, 0, 14, 32}, new int[]{58, 0, 16, 32}, new int[]{74, 0, 20, 32}, new int[]{94, 13, 33, 19}, new int[]{0, 34, 16, 30}, new int[]{16, 33, 14, 31}, new int[]{30, 34, 16, 30}, new int[]{46, 33, 19, 31}, new int[]{65, 32, 20, 32}, new int[]{65, 32, 20, 32}, new int[]{85, 49, 43, 15}};
    public static int[][] shipFramesC = new int[][]{new int[]{0, 0, 32, 40}, new int[]{32, 0, 32, 40}, new int[]{32, 0, 32, 40}, new int[]{64, 3, 32, 37}, new int[]{96, 1, 33, 39}, new int[]{129, 0, 34, 38}, new int[]{163, 23, 36, 16}, new int[]{0, 40, 42, 30}, new int[]{0, 40, 42, 30}, new int[]{0, 40, 42, 30}, new int[]{42, 41, 42, 29}, new int[]{84, 41, 42, 29}, new int[]{126, 40, 42, 30}, new int[]{168, 49, 71, 22}};
    public static int[][] shipFramesD = new int[][]{new int[]{0, 1, 32, 39}, new int[]{32, 0, 32, 39}, new int[]{32, 0, 32, 39}, new int[]{64, 2, 32, 38}, new int[]{96, 2, 33, 38}, new int[]{129, 0, 34, 38}, new int[]{163, 23, 36, 16}, new int[]{0, 40, 42, 31}, new int[]{42, 40, 42, 31}, new int[]{42, 40, 42, 31}, new int[]{84, 40, 42, 31}, new int[]{126, 40, 42, 31}, new int[]{126, 40, 42, 31}, new int[]{168, 50, 71, 22}};
    /**
     * Portrait frame rectangles
     */
    public static int[][] portraitFrames = new int[][]{new int[]{0, 0, 61, 48}, new int[]{60, 0, 61, 48}, new int[]{120, 0, 61, 48}, new int[]{0, 47, 61, 48}, new int[]{60, 47, 61, 48}, new int[]{61, 96, 61, 48}};
    /**
     * Unit icon frames (blue)
     */
    public static int[][] cityIconFrames = new int[][]{new int[]{0, 0, 13, 32}, new int[]{13, 0, 15, 32}, new int[]{28, 0, 13, 32}, new int[]{41, 2, 32, 38}};
    /**
     * Small unit icon frames (blue)
     */
    public static int[][] resourceIconFrames = new int[][]{new int[]{0, 0, 13, 14}, new int[]{13, 0, 15, 14}, new int[]{28, 0, 13, 14}, new int[]{0, 32, 16, 14}};
    /**
     * Unit icon frames (red)
     */
    public static int[][] cityIconFramesRed = new int[][]{new int[]{0, 0, 13, 31}, new int[]{13, 0, 15, 32}, new int[]{28, 0, 13, 31}, new int[]{41, 4, 32, 36}};
    /**
     * Small unit icon frames (red)
     */
    public static int[][] resourceIconFramesRed = new int[][]{new int[]{0, 0, 13, 14}, new int[]{13, 0, 15, 14}, new int[]{28, 0, 13, 14}, new int[]{0, 32, 16, 12}};
    /**
     * islandFrameSets and shipFrameSets each group four of the frame tables above, so a caller can
     * pick a table by index.
     */
    public static int[][][] islandFrameSets = new int[][][]{islandFramesA, islandFramesC, shipFramesA, shipFramesC};
    public static int[][][] shipFrameSets = new int[][][]{islandFramesB, islandFramesD, shipFramesB, shipFramesD};
    /**
     * Logo background music
     */
    public static SoundPlayer logoMusic = new SoundPlayer("/logo.mid");
    /**
     * Battle background music
     */
    public static SoundPlayer battleMusic = new SoundPlayer("/battle.mid");

    /**
     * Current direction frame of the player ship
     */
    private static int heroDirection = 0;

    /**
     * Player ship world X coordinate
     */
    private static int heroScreenX = (tileColumn << tileShiftBits) + screenCenterX - mapOffsetX;
    /**
     * Player ship world Y coordinate
     */
    private static int heroScreenY = (tileRow << tileShiftBits) + screenCenterY - mapOffsetY;
    /**
     * Troops on the player's ship
     */
    public static int[] shipTroops = new int[]{10, 0, 50, 0, 0};
    /**
     * Enemy ship position in world pixels, moved by moveEnemy and saved with the game.
     */
    public static int enemyX;
    public static int enemyY;
    private static int enemyDirection = 0;
    /**
     * Enemy heading on each axis, -1, 0 or 1. steerEnemyAlongRoute sets it from the route, and
     * isWalkable zeroes it when the ship reaches Fleet.targetIsland.
     */
    private static int enemyDirX = 1;
    private static int enemyDirY = -1;
    /**
     * Troops on the enemy ship, indexed like shipTroops. Index 0 is drawn with the peasant icon,
     * and the four military counts at 1 to 4 decide the win and loss checks.
     */
    public static int[] enemyShipTroops = new int[]{10, 0, 0, 0, 0};
    /**
     * Enemy stock of the four resources, in the same order as shipResources. collectEnemyIncome
     * keeps every entry at 10 or more.
     */
    public static int[] enemyResources = new int[]{100, 100, 100, 100};
    /**
     * Side effects of isWalkable: whether the enemy ship's last checked position lies in an island
     * cell, and that island's index.
     */
    public static boolean enemyAtIsland = false;
    public static int enemyIsland = 0;
    /**
     * canMoveTo sets this when the player ship is blocked by an island cell, with selectedIsland
     * holding that island's index. The next move over open sea resets it.
     */
    boolean islandSelected = false;
    public static int selectedIsland = -1;
    /**
     * Parallel arrays indexed by island number, created in initMap in cell scan order. islandIds
     * holds each island's map cell (0 to 255), and islandTileOffsets holds the tileData index of
     * its town tile.
     */
    public static int[] islandIds;
    public static int[] islandTileOffsets;
    /**
     * tileData indices of each island's extraction, garrison and house/barracks/academy sites. The
     * marker arrays hold 0 when the island's template has no such site.
     */
    private static int[] shipTileOffsets;
    private static int[] flagTileOffsets;
    private static int[] markerOffsetsA;
    private static int[] markerOffsetsB;
    private static int[] markerOffsetsC;
    /**
     * Resource type of each island, 0 to 4, derived from its template group in initMap.
     * islandOwned holds 0 for free, 1 for a player colony and 2 for an enemy colony.
     */
    public static int[] islandTypes;
    public static int[] islandOwned;
    /**
     * addColony appends one random name from islandNames on each call.
     */
    public static Vector colonyNames = new Vector();
    /**
     * Player colonies
     */
    public static Vector colonies = new Vector();
    /**
     * Position in colonies of selectedColony; the # key steps it.
     */
    public static int colonyIndex = 0;
    /**
     * Colony the camera was last sent to. Its counts feed the troop popup while viewState is 2.
     */
    public static AnimationState selectedColony;
    /**
     * Camera state (0 - follows the ship, 1 - free scroll, 2 - at a colony,
     * 3 - moving to a target)
     */
    private static int viewState = 0;
    /**
     * Player resources
     */
    public static int[] shipResources = new int[]{100, 100, 100, 100};
    /**
     * Difficulty and speed, each 0 to 2. resetGame reads them to set step sizes and income
     * multipliers, and both are persisted in the settings record.
     */
    public static int c_difficulty = 1;
    public static int c_speed = 1;
    /**
     * While true, paint shows only the loading bar and keyPressed ignores every key.
     */
    public static boolean loading = false;
    /**
     * Per-glyph pixel widths handed to the BitmapFont instances below.
     */
    public static int[] fontWidthsLarge = new int[]{9, 9, 7, 9, 8, 8, 9, 10, 6, 6, 10, 6, 14, 10, 8, 9, 9, 8, 7, 7, 10, 10, 12, 9, 9, 7, 4, 4, 4, 4, 2, 8, 8, 8, 8, 8, 8, 8, 7, 8, 8, 12, 10, 10, 11, 10, 10, 11, 12, 6, 9, 12, 10, 14, 11, 11, 10, 11, 12, 8, 10, 11, 12, 16, 12, 12, 10, 6, 6, 7, 6, 7, 8, 9, 8, 5};
    public static int[] fontWidthsSmall = new int[]{4, 4, 4, 4, 4, 2, 4, 4, 1, 1, 4, 1, 7, 4, 5, 4, 4, 2, 4, 2, 4, 4, 5, 3, 4, 3, 1, 1, 1, 1, 2, 4, 2, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 5, 5, 6, 6, 1, 4, 5, 4, 8, 6, 6, 6, 6, 6, 5, 5, 5, 5, 7, 5, 5, 5, 3, 2, 4, 2, 2, 5, 3, 4, 0};
    /**
     * Only the ten entries at indices 31 to 40 are non-zero, so this font gives width to those
     * glyphs alone.
     */
    public static int[] fontWidthsNum = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final BitmapFont largeFont = new BitmapFont("/GASwh12.png", fontWidthsLarge, (byte) 0);
    public static final BitmapFont numberFont = new BitmapFont("/fontNumSmall.png", fontWidthsNum, (byte) 0);
    public static final BitmapFont smallFont = new BitmapFont("/font_small.png", fontWidthsSmall, (byte) 0);
    public static Midlet midlet;
    /**
     * Goal of a camera trip in viewState 3, in world pixels. steerToward also compares it with the
     * ship position to decide whether the trip ends in follow mode or at a colony.
     */
    private static int savedHeroX;
    private static int savedHeroY;
    /**
     * Time of the last income update
     */
    public static long lastUpdateTime;
    /**
     * Update interval (ms)
     */
    public static int updateInterval = 3000;
    /**
     * Pause dialog state
     */
    private static boolean pauseShown = false;
    /**
     * Loading progress (0-100)
     */
    public static int loadProgress = 0;
    private static boolean debugShown = false;
    /**
     * Minimap visible flag
     */
    public static boolean minimapShown = true;
    /**
     * Flipped on every minimap frame during an attack warning, so the attacked colony's frame
     * blinks.
     */
    public static boolean blinkOn = false;
    /**
     * Minimap placement: panelX = 104 - 64 = 40 and panelY = 104 - 64 - 14 = 26, which centres the
     * 128-pixel map horizontally. panelIconX = 47 is where the icon rows start.
     */
    public static final int panelX = screenCenterX - 64;
    public static final int panelIconX = panelX + 7;
    public static final int panelY = screenCenterY - 64 - 14;
    /**
     * Selected minimap overlay
     */
    public static int menuSelection = 0;
    /**
     * Selected row of the ship menu's list and detail pages. cityMenuCol is the selected troop
     * column on the transfer page, 0 to 4.
     */
    private int cityMenuRow = 0;
    public static int cityMenuCol = 0;
    /**
     * Once requested, the troop popup stays for 30 frames, counted by popupTimer in drawHud.
     */
    public static boolean showTroopsPopup = false;
    public static int popupTimer = 0;
    /**
     * drawHud repaints the bottom panel only when this is 15 or more, then sets it to 0. Code that
     * changes resources or may have covered the panel sets it back to 15.
     */
    public static int hudDirty = 15;
    /**
     * X positions of the four resource numbers on the bottom panel.
     */
    public static final int[] hudX = new int[]{23, 75, 125, 174};
    /**
     * Colony name list
     */
    private static final String[] islandNames = new String[]{"Jamaica", "Barbados", "Nomre de Diose", "Martinique", "San Domingo", "Guadeloupe", "Caicos", "Antigua", "Kar-Nikobare", "Ceram Sea", "Mannaune", "Halmahera"};
    /**
     * Message dialog visible flag
     */
    public static boolean messageVisible = false;
    /**
     * Message dialog text
     */
    public static String messageText = "";
    /**
     * Message dialog mode (0 - closes by itself, 1 - Ok, 2 - Ok/No)
     */
    public static int messageType = 0;
    /**
     * Lifetime in frames of a self-closing message (type 0), and the number of frames it has been
     * shown so far.
     */
    public static int messageDuration = 0;
    public static int messageElapsed = 0;
    /**
     * Action id handled when the message is closed
     */
    public static int messageAction = 0;
    /**
     * Index into portraitFrames, or -1 for no portrait, which also moves the text up.
     */
    public static int messageIcon = -1;
    /**
     * Heading the hero sprite is turning toward, plus a counter so turnHero acts only on every
     * 11th call.
     */
    static int heroTargetDirection = 0;
    static int heroAnimCounter = 0;
    /**
     * The same pair for the enemy sprite.
     */
    static int enemyTargetDirection = 0;
    static int enemyTurnDelay = 0;
    /**
     * While attackIncoming is true, drawAttackWarning counts attackTimer up over about 40 frames.
     * It then starts the defensive battle with the stored troop arrays and target island.
     */
    public static boolean attackIncoming = false;
    public static int attackTimer = 0;
    public static int attackTarget = 0;
    public static int[] attackTroops;
    public static int[] attackDefence;
    /**
     * Index of the next PathFinder.path cell the enemy ship is steering toward.
     */
    static int routeIndex = 0;
    /**
     * Movement steps of the enemy ship and of the player ship
     */
    public static int enemyStepSize = 2;
    /**
     * Pixels the player ship and camera move per frame while following the ship.
     */
    public static int stepSizeScroll = 2;
    /**
     * Multipliers applied to peasant counts when income is collected.
     */
    public static int incomeScale = 5;
    public static int enemyIncomeScale = 5;
    /**
     * Per-template positions (row * 8 + column inside the 8x8 block) of the marker tiles found in
     * islesData, one array per marker kind. -100 means the template has none.
     */
    private static int[] cachedA = new int[30];
    private static int[] cachedB = new int[30];
    private static int[] cachedC = new int[30];
    private static int[] cachedD = new int[30];
    private static int[] cachedE = new int[30];
    private static int[] cachedF = new int[30];
    /**
     * Shared random generator
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Result of the last saveGame call, persisted in the settings record.
     */
    public static boolean savedFlag = false;

    public IslandConquestCanvas(Midlet midletIn) {
        // Settings are read first, so difficulty, speed, sound and unlocked missions are in place
        // before the menu appears.
        midlet = midletIn;
        loadSettings();
        setFullScreenMode(true);
        // 0 selects the menu, so the first paints go to MenuScreens.
        screenState = 0;
        // loadImages runs on this thread before the repaint thread starts, so the first paint
        // already has the menu images.
        loadImages();
        new Thread(this).start();
        MenuScreens.canvas = this;
    }

    /**
     * Field initialisers run before any constructor body, so the constructor's 0 replaces this 1.
     */
    public static int screenState = 1;

    /**
     * Prepares a new game. It clears colonies on both sides, gives each side 500 of every resource
     * and 10 on index 0 of its ship, and derives speeds and income from c_difficulty and c_speed.
     * Example: difficulty 1 with speed 1 gives step 4 for the player, 4 - 1 = 3 for the enemy, and
     * income 5 on both sides. Difficulty 0 with speed 0 gives enemy step 2 >> 1 = 1, enemy income
     * 3 - 2 = 1 and player income 3 + 2 = 5.
     */
    public static void resetGame() {
        messageVisible = false;
        // Enemy starting point in world pixels, tile 107, 27. generateRandomMap and loadMissionMap
        // also set enemyX and enemyY.
        enemyX = 1712;
        enemyY = 432;
        colonies.removeAllElements();
        Fleet.colonies.removeAllElements();
        gameMode = 0;
        viewState = 0;
        // Both arrays have four entries, so one loop fills both.
        for (int i = 0; i < shipResources.length; i++) {
            shipResources[i] = 500;
            enemyResources[i] = 500;
        }
        shipTroops[0] = 10;
        enemyShipTroops[0] = 10;
        // Index 0 was set above; every military count on both ships starts at 0.
        for (int i = 1; i < shipTroops.length; i++) {
            shipTroops[i] = 0;
            enemyShipTroops[i] = 0;
        }
        switch (c_difficulty) {
            case 0:
                enemyStepSize = 2;
                stepSizeScroll = 2;
                incomeScale = 3;
                enemyIncomeScale = 3;
                break;
            case 1:
                enemyStepSize = 4;
                stepSizeScroll = 4;
                incomeScale = 5;
                enemyIncomeScale = 5;
                break;
            case 2:
                enemyStepSize = 8;
                stepSizeScroll = 8;
                incomeScale = 8;
                enemyIncomeScale = 8;
                break;
        }
        switch (c_speed) {
            case 0:
                enemyStepSize >>= 1;
                enemyIncomeScale -= 2;
                incomeScale += 2;
                break;
            case 1:
                if (c_difficulty != 0) {
                    enemyStepSize--;
                }
                break;
            case 2:
                enemyIncomeScale++;
                break;
        }
        // Research, battle stats and the fifth unit row's build costs are static state on other
        // screens. They are reset here so a new game does not inherit them from the previous one.
        for (int i = 0; i < ColonyScreen.researched.length; i++) {
            ColonyScreen.researched[i] = false;
        }
        for (int i = 0; i < BattleScreen.defaultStats.length; i++) {
            BattleScreen.stats[i] = BattleScreen.defaultStats[i];
        }
        for (int i = 0; i < ColonyScreen.unitBuildCosts[4].length; i++) {
            ColonyScreen.unitBuildCosts[4][i] = 300;
        }
        // Hands control to the midlet's task 1 and queues the first tutorial message.
        midlet.startTask(1);
        showTutorial(0);
    }

    /**
     * Adds the prebuilt colonies, troops and stock a mission starts with, chosen by side
     * (MenuScreens.countryIndex) and missionIndex. Missions not listed start with resetGame's
     * values. It runs after initMap, and every island number it passes must exist on that
     * mission's map.
     */
    private static void applyMissionSetup() {
        if (MenuScreens.countryIndex == 0) {
            switch (missionIndex) {
                case 0:
                    shipResources[1] = 3000;
                    shipResources[0] = 3000;
                    shipResources[3] = 3000;
                    shipResources[2] = 3000;
                    shipTroops[0] = 20;
                    enemyShipTroops[0] = 20;
                    enemyResources[1] = 1500;
                    enemyResources[0] = 1500;
                    enemyResources[3] = 1500;
                    enemyResources[2] = 1500;
                    return;
                case 1:
                    // Eight enemy colonies, each with 10 on index 0, random troops and an
                    // extraction site. checkMissionResult wins this mission once the player owns
                    // all eight of these islands.
                    addUnit(false, 10, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    addUnit(false, 11, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    addUnit(false, 12, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    addUnit(false, 14, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    addUnit(false, 15, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    addUnit(false, 17, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    addUnit(false, 18, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    addUnit(false, 19, 10, random(5, 30), random(5, 20), random(5, 20), random(2, 4), true, false, false, false);
                    shipTroops[0] = 50;
                    shipTroops[1] = 20;
                    shipTroops[3] = 5;
                    shipResources[1] = 5000;
                    shipResources[0] = 5000;
                    shipResources[3] = 5000;
                    shipResources[2] = 5000;
                    return;
                case 2:
                case 3:
                case 4:
                    return;
                case 5:
                    // Eight player colonies on islands 21 to 28. checkMissionResult fails this
                    // mission as soon as any of them is no longer player-owned.
                    addUnit(true, 21, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    addUnit(true, 22, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    addUnit(true, 23, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    addUnit(true, 24, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    addUnit(true, 25, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    addUnit(true, 26, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    addUnit(true, 27, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    addUnit(true, 28, 10, random(5, 20), random(5, 20), random(5, 15), 1, true, false, false, false);
                    enemyShipTroops[0] = 50;
                    enemyShipTroops[1] = 30;
                    enemyResources[1] = 10000;
                    enemyResources[0] = 10000;
                    enemyResources[3] = 10000;
                    enemyResources[2] = 10000;
                    break;
            }
            return;
        }
        switch (missionIndex) {
            case 0:
                shipResources[1] = 3000;
                shipResources[0] = 3000;
                shipResources[3] = 3000;
                shipResources[2] = 3000;
                shipTroops[0] = 20;
                return;
            case 3:
                // Six player colonies, matching the islands checkMissionResult requires for this
                // side's mission 3: 8, 10, 14, 15 and one of 11 or 13.
                addUnit(true, 8, 10, 0, random(5, 20), 3, 1, true, false, false, false);
                addUnit(true, 10, 10, 0, random(5, 20), 3, 1, true, false, false, false);
                addUnit(true, 11, 10, 0, random(5, 20), 3, 1, true, false, false, false);
                addUnit(true, 13, 10, 0, random(5, 20), 3, 1, true, false, false, false);
                addUnit(true, 14, 10, 0, random(5, 20), 3, 1, true, false, false, false);
                addUnit(true, 15, 10, 0, random(5, 20), 3, 1, true, false, false, false);
                enemyResources[1] = 7000;
                enemyResources[0] = 7000;
                enemyResources[3] = 7000;
                enemyResources[2] = 7000;
                enemyShipTroops[0] = 50;
                enemyShipTroops[1] = 50;
                enemyShipTroops[2] = 10;
                return;
            case 6:
                addUnit(false, 10, 10, 10, random(5, 20), 10, 0, true, false, false, false);
                addUnit(false, 11, 10, 10, random(5, 20), 10, 0, true, false, false, false);
                addUnit(false, 12, 10, 10, random(5, 20), 10, 0, true, false, false, false);
                addUnit(false, 14, 10, 10, random(5, 20), 10, 0, true, false, false, false);
                addUnit(false, 15, 10, 10, random(5, 20), 10, 0, true, false, false, false);
                addUnit(false, 17, 10, 10, random(5, 20), 10, 0, true, false, false, false);
                addUnit(false, 18, 10, 10, random(5, 20), 10, 0, true, false, false, false);
                break;
        }
    }

    /**
     * Add a new player colony or enemy colony with the given troops and
     * buildings
     */
    private static void addUnit(boolean pcolony, int kind, int n0, int n1, int n2, int n3, int n4, boolean f0, boolean f1, boolean f2, boolean f3) {
        // Creates the colony, overwrites its five counts, then writes the tiles of each requested
        // building with repaint off. addEnemyColony redraws the buffer itself. A player colony
        // added here shows on screen only after a later redrawMap, such as the one reloadImages
        // makes after setup.
        AnimationState unit;
        if (pcolony) {
            unit = addColony(kind, false);
        } else {
            unit = addEnemyColony(kind);
        }
        // Setting counts after creation replaces any troops addEnemyColony has just moved off the
        // enemy ship.
        unit.counts[0] = n0;
        unit.counts[1] = n1;
        unit.counts[2] = n2;
        unit.counts[3] = n3;
        unit.counts[4] = n4;
        // Parameter-to-flag mapping: f0 is the extraction site in flags[3], the flag income
        // collection reads; f1 is flags[1]; f2 is flags[2]; f3 is the garrison in flags[4].
        // flags[0] (houses) is not set here.
        if (f0) {
            drawExtraction(unit.kind, false);
            unit.flags[3] = true;
        }
        if (f1) {
            drawBarracks(unit.kind, false);
            unit.flags[1] = true;
        }
        if (f2) {
            drawAcademy(unit.kind, false);
            unit.flags[2] = true;
        }
        // The garrison flag tile depends on which side owns the colony, so pcolony is passed on.
        if (f3) {
            drawGarrison(unit.kind, pcolony, false);
            unit.flags[4] = true;
        }
    }

    /**
     * Game logic runs inside paint. Each repaint issued by the run loop advances the world once
     * through updateGame and then draws it, so frame rate and game speed are tied together.
     */
    protected final void paint(Graphics g) {
        if (loading) {
            drawLoading(g);
        } else {
            switch (screenState) {
                case 0:
                    MenuScreens.render(g);
                    break;
                case 1:
                    // While paused, updateGame is skipped and drawEnemy also holds the enemy ship,
                    // so the scene stays frozen under the pause box.
                    if (!pauseShown) {
                        updateGame();
                    }
                    drawWorld(g);
            }
        }
    }

    /**
     * When the canvas is hidden during the sea, colony or ship-menu views, the pause box is
     * raised; in battle it is not. Sound stops in every case.
     */
    protected final void hideNotify() {
        if (screenState == 1 && gameMode != 3) {
            pauseShown = true;
        }
        SoundPlayer.stopCurrent();
    }

    /**
     * The bottom panel is only repainted when hudDirty reaches 15, so a repaint is forced here
     * after the screen was covered.
     */
    protected final void showNotify() {
        hudDirty = 15;
    }

    /**
     * One step of world logic per frame. It moves according to viewState (0 follows the ship, 1
     * free-scrolls at 8 pixels, 3 travels to savedHeroX/Y, 2 stays put), collects income every
     * updateInterval milliseconds outside battle, then tests for the end of the mission.
     */
    private void updateGame() {
        switch (viewState) {
            case 0:
                moveOnTile();
                break;
            case 1:
                moveStep(8);
                break;
            case 3:
                steerToward(savedHeroX, savedHeroY);
                break;
        }
        // Example: with the default 3000 ms interval and incomeScale 5, a colony with 12 on index
        // 0 and an extraction site adds 60 of its resource every three seconds.
        if (gameMode != 3 && System.currentTimeMillis() - lastUpdateTime > updateInterval) {
            collectPlayerIncome();
            collectEnemyIncome();
            lastUpdateTime = System.currentTimeMillis();
            hudDirty = 15;
        }
        // The result dialog is reopened on every frame while the condition holds, and only key -7,
        // handled as action 500 or 501 in handleKey, leaves it. A win returns first, so one frame
        // never reports both.
        if (checkMissionResult() == 1) {
            showMessage("Excellent! The mission is completed!", 1, 50, 500, 0);
            return;
        }
        if (checkMissionResult() == 2) {
            showMessage("Mission failed!", 1, 50, 501, 4);
        }
    }

    /**
     * Check mission victory/failure conditions
     *
     * @return result code (0-no, 1-win, 2-lose)
     */
    private static int checkMissionResult() {
        // Returns 1 when the current mission is won, 2 when it is lost, and 0 otherwise. Random
        // maps and missions without their own rule use checkDefaultResult. The usual loss is no
        // colonies, no military troops (indices 1 to 4) on the ship and an idle Fleet.
        if (campaignFlag == 0) {
            if (MenuScreens.countryIndex == 0) {
                switch (missionIndex) {
                    case 0:
                        return checkDefaultResult();
                    case 1:
                        // Win: the player owns islands 10, 11, 12, 14, 15, 17, 18 and 19, the ones
                        // applyMissionSetup gave to the enemy.
                        if (islandOwned[10] == 1 && islandOwned[11] == 1 && islandOwned[12] == 1 && islandOwned[14] == 1 && islandOwned[15] == 1 && islandOwned[17] == 1
                                && islandOwned[18] == 1 && islandOwned[19] == 1) {
                            return 1;
                        }
                        if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                            return 2;
                        }
                        return 0;
                    case 2:
                        // Resource index 2 is the stock fed by type-2 islands, which
                        // drawIslandPrompt labels gold.
                        if (shipResources[2] >= 30000) {
                            return 1;
                        }
                        if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                            return 2;
                        }
                        return 0;
                    case 3:
                        return checkDefaultResult();
                    case 4:
                        // Win once 200 troops of kind 4 are on the ship.
                        if (shipTroops[4] >= 200) {
                            return 1;
                        }
                        if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                            return 2;
                        }
                        return 0;
                    case 5:
                        if (checkDefaultResult() == 1) {
                            return 1;
                        }
                        // Losing any of the eight islands handed over by applyMissionSetup means
                        // defeat. This is checked only after the win test.
                        for (int i = 21; i <= 28; i++) {
                            if (islandOwned[i] != 1) {
                                return 2;
                            }
                        }
                        return 0;
                    case 6:
                        return checkDefaultResult();
                    case 7:
                        if (islandOwned[0] == 1 && islandOwned[5] == 1 && islandOwned[7] == 1 && islandOwned[9] == 1 && islandOwned[17] == 1 && islandOwned[18] == 1
                                && islandOwned[21] == 1 && islandOwned[22] == 1 && islandOwned[24] == 1 && islandOwned[25] == 1) {
                            return 1;
                        }
                        if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                            return 2;
                        }
                        return 0;
                    case 8:
                        // Resource index 0 is fed by type-4 islands, labelled wood in
                        // drawIslandPrompt.
                        if (shipResources[0] >= 25000) {
                            return 1;
                        }
                        if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                            return 2;
                        }
                        return 0;
                    case 9:
                        return checkDefaultResult();
                    default:
                        return 0;
                }
            }
            // Rules for the other side's missions.
            switch (missionIndex) {
                case 0:
                case 2:
                case 5:
                case 9:
                    return checkDefaultResult();
                case 1:
                    // Win with at least 100 troops of kind 1 and 50 of kind 4 on the ship.
                    if (shipTroops[1] >= 100 && shipTroops[4] >= 50) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                        return 2;
                    }
                    return 0;
                case 3:
                    if (checkDefaultResult() == 1) {
                        return 1;
                    }
                    // The player must keep islands 8, 10, 14 and 15 and at least one of 11 and 13.
                    // Losing that set is defeat even if colonies remain elsewhere.
                    if (islandOwned[8] == 1 && islandOwned[10] == 1 && (islandOwned[11] == 1 || islandOwned[13] == 1) && islandOwned[14] == 1 && islandOwned[15] == 1) {
                        return 0;
                    }
                    return 2;
                case 4:
                    if (shipResources[0] >= 40000) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                        return 2;
                    }
                    return 0;
                case 6:
                    if (islandOwned[0] == 1 && islandOwned[1] == 1 && islandOwned[2] == 1 && islandOwned[3] == 1 && islandOwned[4] == 1 && islandOwned[5] == 1) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                        return 2;
                    }
                    return 0;
                case 7:
                    if (shipResources[2] >= 50000) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                        return 2;
                    }
                    return 0;
                case 8:
                    // Resource index 1 comes from type-0 and type-1 islands, labelled food.
                    if (shipResources[1] >= 25000) {
                        return 1;
                    }
                    if (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) {
                        return 2;
                    }
                    return 0;
                default:
                    return 0;
            }
        }
        return checkDefaultResult();
    }

    /**
     * The player wins when the enemy has no colonies, no military on its ship and Fleet is idle,
     * and loses under the same three conditions for the player's side. The win test comes first,
     * so if both hold the player wins.
     */
    private static int checkDefaultResult() {
        if (Fleet.colonies.isEmpty() && enemyShipTroops[1] + enemyShipTroops[2] + enemyShipTroops[3] + enemyShipTroops[4] == 0 && Fleet.isIdle()) {
            return 1;
        }
        return (colonies.isEmpty() && shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] == 0 && Fleet.isIdle()) ? 2 : 0;
    }

    /**
     * Add resource income from the player's colonies
     */
    private static void collectPlayerIncome() {
        // Only colonies with an extraction site (flags[3]) produce. Each adds counts[0] ×
        // incomeScale to the resource of its island type: types 0 and 1 to index 1, type 2 to
        // index 2, type 3 to index 3, type 4 to index 0.
        for (int i = 0; i < colonies.size(); i++) {
            AnimationState unit = (AnimationState) colonies.elementAt(i);
            if (unit.flags[3]) {
                switch (unit.islandType) {
                    case 0:
                    case 1:
                        shipResources[1] += unit.counts[0] * incomeScale;
                        break;
                    case 2:
                        shipResources[2] += unit.counts[0] * incomeScale;
                        break;
                    case 3:
                        shipResources[3] += unit.counts[0] * incomeScale;
                        break;
                    case 4:
                        shipResources[0] += unit.counts[0] * incomeScale;
                        break;
                }
            }
        }
    }

    /**
     * Main render demultiplexer
     *
     * @param g graphics context
     */
    private void drawWorld(Graphics g) {
        // Layers are drawn back to front: sea buffer, enemy, hero, then the colony screen or ship
        // menu, bottom panel, minimap, message, attack warning, debug sheet and pause box. Battle
        // draws its own screen and returns before any overlay. drawEnemy and drawIslandPrompt also
        // change state, so they run on every frame outside battle.
        if (gameMode != 3) {
            drawSea(g);
            drawEnemy(g);
            drawHero(g);
            drawIslandPrompt();
        }
        if (gameMode == 1) {
            ColonyScreen.paint(g);
        } else if (gameMode == 2) {
            drawShipMenu(g);
        } else if (gameMode == 3) {
            BattleScreen.paint(g);
            return;
        }
        if (gameMode != 3) {
            drawHud(g);
        }
        // The minimap is hidden while a message is open, so the dialog stays readable.
        if (minimapShown && !messageVisible) {
            drawMinimap(g);
        }
        drawMessage(g);
        if (attackIncoming) {
            drawAttackWarning();
        }
        if (debugShown) {
            drawResourceDebug(g);
        }
        if (pauseShown) {
            drawPauseMenu(g);
        }
    }

    /**
     * Shows step i of the tutorial, only in mission 0 of the campaign. Steps 1, 2, 5, 8 and 10
     * follow automatically when handleKey closes a dialog carrying action 200, 201, 202, 203 or
     * 204. Step 3 follows the first colony's message (action 300), and callers request the other
     * steps.
     */
    public static void showTutorial(int i) {
        if (campaignFlag != 0) {
            return;
        }
        switch (missionIndex) {
            case 0:
                switch (i) {
                    case 0:
                        // The greeting differs between the two sides in wording only.
                        if (MenuScreens.countryIndex == 0) {
                            showMessage("You are welcome on board, admiral! My name is Jack Stone, I'm the captain of the ship named \u00abFast\u00bb. Let me  bring you up to date", 1, 50, 200, 1);
                            return;
                        }
                        showMessage("You are welcome on board, admiral! My name is  Jacques  Mathieu,  I\u2019m the captain of the ship named \u00abFast\u00bb. Let me  bring you up to date.", 1, 50, 200, 1);
                        return;
                    case 1:
                        showMessage("Now I will show you the map of this region. To  conceal or to show it in the future press - 1", 1, 50, 201, 1);
                        return;
                    case 2:
                        showMessage("Sir! I propose you to move to the nearest island and conquer it!", 1, 50, -1, 1);
                        return;
                    case 3:
                        showMessage("Excellent! Peasants must be landed to this island. We must build them a house and make them to extract resources. The ship menu- button  fire, to move to the city - #", 1, 50, -1, 1);
                        return;
                    case 4:
                        showMessage("Excellent! Resource extraction has been started in this island. Each island contains one of the resource types.", 1, 50, 202, 1);
                        return;
                    case 5:
                        showMessage("So, to begin with, you need to colonize 4 islands for extraction all the resources-food, wood, metal and gold. To return to the ship press *", 1, 50, -1, 1);
                        return;
                    case 6:
                        showMessage("In case all the islands are captures and all the resources are extracted, it is a hot time to build the houses for peasants in the island with some food.", 1, 50, -1, 1);
                        return;
                    case 7:
                        showMessage("Now we can increase the population. For this purpose, enter the city menu, choose there  Units, then Peasants, and with a help of icon, (with hammer painted) bring the new peasants up.", 1, 50, 203, 1);
                        return;
                    case 8:
                        showMessage("Bring up the peasants in this island and separate them among all our colonies. To go the peasants on board use the icon, pained with a ship, in a city menu", 1, 50, -1, 1);
                        return;
                    case 9:
                        showMessage("You are on the right track. It is a hot time to build military constructions, to instruct the military and to show the enemy how powerful our empire is! But don\u2019t forget to protect our own islands \u2013leave garrisons on them", 1, 50, 204, 1);
                        return;
                    case 10:
                        showMessage("In order to win this mission you need to colonize all islands. Every new military construction allows to increase your army", 1, 50, -1, 1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Draws a 140x80 box centred on the screen; keyPressed closes it with key -6.
     */
    private static void drawPauseMenu(Graphics g) {
        g.setColor(12183243);
        g.fillRect(screenCenterX - 70, screenCenterY - 45, 140, 80);
        g.setColor(9916193);
        g.drawRect(screenCenterX - 70, screenCenterY - 45, 140, 80);
        largeFont.drawString(g, "Pause", screenCenterX, screenCenterY, 33);
        smallFont.drawString(g, "Continue", screenCenterX - 70 + 6, screenCenterY + 35 - 5, 36);
    }

    /**
     * loadProgress, 0 to 100, is used directly as the width in pixels of the green fill inside the
     * 100-pixel frame.
     */
    private static void drawLoading(Graphics g) {
        // -1 sets the colour to white, since only the low 24 bits of the value are used.
        g.setColor(-1);
        g.fillRect(0, 0, 208, 208);
        largeFont.drawString(g, "LOADING", screenCenterX, screenCenterY, 33);
        g.setColor(65280);
        g.drawRect(screenCenterX - 50, screenCenterY + 30, 100, 10);
        g.fillRect(screenCenterX - 50, screenCenterY + 30 + 2, loadProgress, 6);
    }

    /**
     * Draw resource debug overlay
     *
     * @param g graphics context
     */
    private static void drawResourceDebug(Graphics g) {
        // Covers the whole screen with the enemy's stock, the Fleet strength figures and the enemy
        // ship's troops. drawWorld shows it only when debugShown is set.
        g.setColor(-1);
        g.fillRect(0, 0, 208, 208);
        smallFont.drawString(g, "food " + enemyResources[1], 5, 5, 0);
        smallFont.drawString(g, "metal " + enemyResources[3], 5, 15, 0);
        smallFont.drawString(g, "gold " + enemyResources[2], 5, 25, 0);
        smallFont.drawString(g, "wood " + enemyResources[0], 5, 35, 0);
        smallFont.drawString(g, "en str " + Fleet.strength, 5, 50, 0);
        smallFont.drawString(g, "en str1 " + Fleet.targetStrength, 5, 65, 0);
        smallFont.drawString(g, "en u on ship " + enemyShipTroops[0] + " , " + enemyShipTroops[1] + " , " + enemyShipTroops[2] + " , " + enemyShipTroops[3], 5, 80, 0);
    }

    /**
     * Draw minimap and icons
     *
     * @param g graphics context
     */
    private static void drawMinimap(Graphics g) {
        // The 128x128 panel shows one pixel per map tile. Drawn over it are the player ship; the
        // enemy ship, its route and enemy colony counts (only once ColonyScreen.researched[0] is
        // set); the view rectangle; a blinking frame round an attacked colony; the icon rows; and
        // the overlay chosen by menuSelection. That overlay is nothing for 0, building state for 1
        // to 5, counts of one troop kind for 6 to 10, and resource-type colours for 11.
        g.setColor(14600357);
        g.fillRect(panelX, panelY, 128, 128);
        g.setColor(9916193);
        g.fillRect(panelX - 8, panelY, 8, 128);
        g.fillRect(panelX + 128, panelY, 8, 128);
        g.setColor(13593902);
        g.fillRect(panelX - 4, panelY, 4, 128);
        g.fillRect(panelX + 128, panelY, 4, 128);
        g.drawImage(mapBackground, panelX - 16, panelY, 36);
        g.drawImage(mapBackground, panelX - 16, panelY + 128, 0);
        // Tile 25 is the value drawTile writes for open sea, so sea stays as background. The two
        // town tiles used by addColony and addEnemyColony, 67 and 70, become 2x2 red and blue
        // dots, and other land becomes a single pixel.
        for (int i = 0; i < tileData.length; i++) {
            int x = i % 128;
            int y = i >> 7;
            if (tileData[i] != 25) {
                if (tileData[i] == 67) {
                    g.setColor(16711680);
                    g.fillRect(panelX + x - 1, panelY + y - 1, 2, 2);
                } else if (tileData[i] == 70) {
                    g.setColor(255);
                    g.fillRect(panelX + x - 1, panelY + y - 1, 2, 2);
                } else {
                    g.setColor(10848856);
                    g.fillRect(panelX + x, panelY + y, 1, 1);
                }
            }
        }
        // A world pixel shifted by 4 is a tile coordinate, which is exactly one minimap pixel.
        int heroMapX = pixelToTileX(heroScreenX);
        int heroMapY = pixelToTileY(heroScreenY);
        // The player's colour is red on side 0 and blue otherwise, which matches the player's own
        // town dots.
        if (MenuScreens.countryIndex == 0) {
            g.setColor(16711680);
        } else {
            g.setColor(255);
        }
        g.fillRect(panelX + heroMapX, panelY + heroMapY, 2, 2);
        if (ColonyScreen.researched[0]) {
            int targetMapX = pixelToTileX(enemyX);
            int targetMapY = pixelToTileY(enemyY);
            if (MenuScreens.countryIndex == 0) {
                g.setColor(255);
            } else {
                g.setColor(16711680);
            }
            g.fillRect(panelX + targetMapX, panelY + targetMapY, 2, 2);
            smallFont.drawString(g, "" + enemyShipTroops[1], panelX + targetMapX, panelY + targetMapY, 0);
            // Route entries are map cells. cell % 16 << 3 gives the minimap x of the cell's 8x8
            // block, so cell 35 is outlined at (24, 16).
            if (PathFinder.path != null) {
                for (int i = 0; i < PathFinder.path.length; i++) {
                    int x = PathFinder.path[i] % 16 << 3;
                    int y = PathFinder.path[i] >> 4 << 3;
                    g.setColor(0);
                    g.drawRect(panelX + x, panelY + y, 8, 8);
                }
            }
            for (int i = 0; i < Fleet.colonies.size(); i++) {
                AnimationState unit = (AnimationState) Fleet.colonies.elementAt(i);
                int id = islandIds[unit.kind];
                int x = id % 16 * 8;
                int y = id / 16 * 8;
                int index;
                // With a troop overlay (6 to 10) enemy colonies show that kind's count; otherwise
                // they show counts[0].
                if (menuSelection > 5 && menuSelection < 11) {
                    index = menuSelection - 6;
                } else {
                    index = 0;
                }
                smallFont.drawString(g, "" + unit.counts[index], panelX + x, panelY + y, 0);
            }
        }
        // Rectangle at tileColumn, tileRow marking the current view on the minimap.
        g.drawRect(panelX + tileColumn, panelY + tileRow, 11, 13);
        // blinkOn flips every frame, so the red frame shows on alternate frames.
        if (attackIncoming) {
            int id = islandIds[attackTarget];
            int x = id % 16 * 8;
            int y = id / 16 * 8;
            if (blinkOn) {
                g.setColor(16711680);
                g.drawRect(panelX + x, panelY + y, 10, 10);
            }
            blinkOn = !blinkOn;
        }
        for (int i = 0; i < 6; i++) {
            drawFramed(g, buildingIcons, iconFrames[i], panelIconX + i * 20, panelY - 7, 36);
        }
        drawFramed(g, peasantIcon, new int[]{2, 0, 19, 14}, panelIconX, panelY + 128 + 7, 20);
        for (int i = 0; i < resourceIconFrames.length - 1; i++) {
            if (MenuScreens.countryIndex == 0) {
                drawFramed(g, redIcon, resourceIconFramesRed[i], panelIconX + 23 + 20 * i, panelY + 128 + 7, 20);
            } else {
                drawFramed(g, blueIcon, resourceIconFrames[i], panelIconX + 23 + 20 * i, panelY + 128 + 7, 20);
            }
        }
        if (MenuScreens.countryIndex == 0) {
            drawFramed(g, redIcon, resourceIconFramesRed[3], panelIconX + 20 + 60, panelY + 128 + 9, 20);
        } else {
            drawFramed(g, blueIcon, resourceIconFrames[3], panelIconX + 20 + 60, panelY + 128 + 9 - 2, 20);
        }
        drawFramed(g, resourceImage, new int[]{57, 0, 16, 14}, panelIconX + 20 + 80, panelY + 128 + 7, 20);
        g.setColor(16711680);
        // For values below 6 the selector frames the top icon row, otherwise the bottom row, 20
        // pixels per icon.
        if (menuSelection < 6) {
            g.drawRect(panelIconX - 1 + menuSelection * 20, panelY - 7 - 14, 17, 14);
        } else {
            g.drawRect(panelIconX - 1 + (menuSelection - 6) * 20, panelY + 128 + 6, 17, 15);
        }
        if (menuSelection == 0) {
            return;
        }
        for (int i = 0; i < colonies.size(); i++) {
            AnimationState unit = (AnimationState) colonies.elementAt(i);
            int id = islandIds[unit.kind];
            int x = id % 16 * 8;
            int y = id / 16 * 8;
            if (menuSelection < 6) {
                // flags[menuSelection - 1] is the building the selected icon stands for.
                // iconFrames 6 marks it built, 7 buildable on this island type, 8 locked.
                if (unit.flags[menuSelection - 1]) {
                    drawFramed(g, buildingIcons, iconFrames[6], panelX + x, panelY + y, 0);
                } else if (ColonyScreen.buildingUnlocked[menuSelection - 1][unit.islandType]) {
                    drawFramed(g, buildingIcons, iconFrames[7], panelX + x, panelY + y, 0);
                } else {
                    drawFramed(g, buildingIcons, iconFrames[8], panelX + x, panelY + y, 0);
                }
            } else if (menuSelection < 11) {
                int count = unit.counts[menuSelection - 6];
                smallFont.drawString(g, "" + count, panelX + x, panelY + y, 20);
            } else {
                // Colour by island resource type, with the same grouping income uses (types 0 and
                // 1 together).
                switch (unit.islandType) {
                    case 0:
                    case 1:
                        g.setColor(65280);
                        break;
                    case 2:
                        g.setColor(16769792);
                        break;
                    case 3:
                        g.setColor(7698040);
                        break;
                    case 4:
                        g.setColor(10438658);
                        break;
                }
                g.fillRect(panelX + x, panelY + y, 8, 8);
            }
        }
    }

    /**
     * Three pages, keyed by menuPage. Page 0 lists the unit kinds with a frame round cityMenuRow.
     * Page 1 shows that kind's picture, description, count on the ship and ship limit. Page 2
     * shows ship and colony counts side by side, with the arrow under cityMenuCol; it reads the
     * player colony on selectedIsland, whose existence handleKey checks before opening that page.
     */
    private void drawShipMenu(Graphics g) {
        g.drawImage(shipMapImage, 0, 0, 0);
        g.setColor(0);
        smallFont.drawString(g, "Fast", screenCenterX + 10, 10, 17);
        switch (menuPage) {
            case 0:
                for (int i = 0; i < ColonyScreen.unitNames.length; i++) {
                    largeFont.drawString(g, ColonyScreen.unitNames[i], screenCenterX, 30 + 26 * i, 17);
                    if (cityMenuRow == i) {
                        g.drawRect(30, 30 + 26 * i - 5, 148, 25);
                    }
                }
                break;
            case 1:
                largeFont.drawString(g, ColonyScreen.unitNames[cityMenuRow], screenCenterX, 20, 17);
                switch (cityMenuRow) {
                    case 0:
                        g.drawImage(peasantIcon, 50, 40, 0);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // Rows 1 to 4 use the side's icon sheet at frame cityMenuRow - 1, and row
                        // 4 is drawn 6 pixels higher.
                        if (MenuScreens.countryIndex == 0) {
                            drawFramed(g, redIcon, cityIconFramesRed[cityMenuRow - 1], 50, 40, 0);
                        } else {
                            drawFramed(g, blueIcon, cityIconFrames[cityMenuRow - 1], 50, 40, 0);
                        }
                        break;
                    case 4:
                        if (MenuScreens.countryIndex == 0) {
                            drawFramed(g, redIcon, cityIconFramesRed[cityMenuRow - 1], 50, 34, 0);
                        } else {
                            drawFramed(g, blueIcon, cityIconFrames[cityMenuRow - 1], 50, 34, 0);
                        }
                        break;
                }
                for (int i = 0; i < 5; i++) {
                    if (i < 3) {
                        smallFont.drawString(g, ColonyScreen.unitDescriptions[cityMenuRow][i], 92, 40 + i * 10, 0);
                    } else {
                        smallFont.drawString(g, ColonyScreen.unitDescriptions[cityMenuRow][i], ColonyScreen.descX2, 40 + i * 10, 17);
                    }
                }
                largeFont.drawString(g, "" + shipTroops[cityMenuRow], 45, 40, 24);
                smallFont.drawString(g, "max " + maxTroopsFor(cityMenuRow), 45, 55, 24);
                if (islandSelected && findColony(selectedIsland) != null) {
                    largeFont.drawString(g, "Do land?", screenCenterX, 135, 17);
                    AnimationState unit = findColony(selectedIsland);
                    smallFont.drawString(g, "On island: " + unit.counts[cityMenuRow], screenCenterX, 155, 17);
                }
                break;
            case 2: {
                AnimationState unit = findColony(selectedIsland);
                smallFont.drawString(g, "Ship", screenCenterX, 25, 17);
                smallFont.drawString(g, "Island", screenCenterX, 178, 33);
                g.drawImage(peasantIcon, 10, 40, 0);
                g.drawImage(peasantIcon, 10, 162, 36);
                smallFont.drawString(g, "" + shipTroops[0], 15, 80, 0);
                smallFont.drawString(g, "" + unit.counts[0], 15, 127, 36);
                // One column per military kind, 36 pixels apart, with ship numbers above and
                // colony numbers below.
                for (int i = 0; i < shipTroops.length - 1; i++) {
                    if (MenuScreens.countryIndex == 0) {
                        drawFramed(g, redIcon, cityIconFramesRed[i], 46 + i * 36, 40, 0);
                        drawFramed(g, redIcon, cityIconFramesRed[i], 46 + i * 36, 162, 36);
                    } else {
                        drawFramed(g, blueIcon, cityIconFrames[i], 46 + i * 36, 40, 0);
                        drawFramed(g, blueIcon, cityIconFrames[i], 46 + i * 36, 162, 36);
                    }
                    smallFont.drawString(g, "" + shipTroops[i + 1], 51 + i * 36, 80, 0);
                    smallFont.drawString(g, "" + unit.counts[i + 1], 51 + i * 36, 127, 36);
                }
                g.drawImage(arrowImage, 10 + cityMenuCol * 36, 93, 0);
                break;
            }
        }
        smallFont.drawString(g, "Back", 199, 178, 40);
        smallFont.drawString(g, "Ok", 9, 178, 36);
    }

    /**
     * Maximum number of troops of a type the ship can carry
     */
    private static int maxTroopsFor(int i) {
        // The limit is the number of player colonies that have this kind's flag
        // (ColonyScreen.resourceSlotIndex[i]) times ColonyScreen.unitCapacity[i]; for example, 3
        // such colonies with capacity 10 allow 30. With no such colony the page shows 20, while
        // the loading check in handleKey uses the product alone.
        int count = countFlagged(colonies, ColonyScreen.resourceSlotIndex[i]);
        if (count > 0) {
            return count * ColonyScreen.unitCapacity[i];
        }
        return 20;
    }

    /**
     * Draws the bottom panel and resource numbers only when hudDirty says so. It then draws the
     * troop popup at the top for 30 frames after a request.
     */
    private static void drawHud(Graphics g) {
        if (hudDirty >= 15) {
            g.drawImage(panelImage, 0, 208, 36);
            numberFont.drawString(g, "" + shipResources[0], hudX[0], 200, 36);
            numberFont.drawString(g, "" + shipResources[1], hudX[1], 200, 36);
            numberFont.drawString(g, "" + shipResources[2], hudX[2], 200, 36);
            numberFont.drawString(g, "" + shipResources[3], hudX[3], 200, 36);
            hudDirty = 0;
        }
        if (showTroopsPopup) {
            if (popupTimer < 30) {
                popupTimer++;
                g.setColor(12183243);
                g.fillRect(screenCenterX - 50, 0, 100, 30);
                g.setColor(13593902);
                g.drawRect(screenCenterX - 50, 0, 100, 30);
                int[] troops = shipTroops;
                // Shows the colony's counts while the camera rests at a colony (viewState 2), and
                // the ship's otherwise.
                switch (viewState) {
                    case 0:
                        troops = shipTroops;
                        break;
                    case 2:
                        troops = selectedColony.counts;
                        break;
                }
                drawFramed(g, peasantIcon, new int[]{0, 0, 19, 14}, screenCenterX - 43 + 0 - 6, 2, 20);
                smallFont.drawString(g, "" + troops[0], screenCenterX - 43 + 0, 15, 20);
                for (int i = 0; i < resourceIconFrames.length - 1; i++) {
                    if (MenuScreens.countryIndex == 0) {
                        drawFramed(g, redIcon, resourceIconFramesRed[i], screenCenterX - 25 + 20 * i + 1, 2, 20);
                    } else {
                        drawFramed(g, blueIcon, resourceIconFrames[i], screenCenterX - 25 + 20 * i + 1, 2, 20);
                    }
                    smallFont.drawString(g, "" + troops[i + 1], screenCenterX - 25 + 20 * i + 1, 15, 20);
                }
                if (MenuScreens.countryIndex == 0) {
                    drawFramed(g, redIcon, resourceIconFramesRed[3], screenCenterX - 25 + 60 - 6, 4, 20);
                } else {
                    drawFramed(g, blueIcon, resourceIconFrames[3], screenCenterX - 25 + 60 - 6, 4, 20);
                }
                smallFont.drawString(g, "" + troops[4], screenCenterX - 25 + 60, 15, 20);
                return;
            }
            // After 30 frames the popup is cleared and its timer reset for the next request.
            showTroopsPopup = false;
            popupTimer = 0;
        }
    }

    /**
     * Runs every frame. While the player keeps steering into the island blocking the ship, it
     * opens a yes/no question: colonize a free island (action 101) or attack an enemy one (action
     * 102). With no military on board it only reports that. Own colonies get no prompt.
     */
    private void drawIslandPrompt() {
        if (islandSelected && (dirX != 0 || dirY != 0) && viewState == 0) {
            if (islandOwned[selectedIsland] == 0) {
                String text = "";
                switch (islandTypes[selectedIsland]) {
                    case 0:
                    case 1:
                        text = "food.";
                        break;
                    case 2:
                        text = "gold.";
                        break;
                    case 3:
                        text = "metall.";
                        break;
                    case 4:
                        text = "wood.";
                        break;
                }
                showMessage("Is this island to be colonized? Rich in " + text, 2, 10, 101, 1);
                return;
            }
            if (islandOwned[selectedIsland] == 2) {
                if (shipTroops[1] + shipTroops[2] + shipTroops[3] + shipTroops[4] > 0) {
                    AnimationState unit = findEnemyColony(selectedIsland);
                    String defence;
                    // Defence weight: each kind-1 troop counts 1, kind 2 counts 3, kind 3 counts 8
                    // and kind 4 counts 50. For example, 10 + 5 × 3 = 25 falls in the 20 to 39
                    // band.
                    int strength = unit.counts[1] * 1 + unit.counts[2] * 3 + unit.counts[3] * 8 + unit.counts[4] * 50;
                    if (strength < 20) {
                        defence = "\u0417\u0430\u0449\u0438\u0449\u0435\u043d \u043e\u0447\u0435\u043d\u044c \u0441\u043b\u0430\u0431\u043e.";
                    } else if (strength < 40) {
                        defence = "Weak defence.";
                    } else if (strength < 100) {
                        defence = "Average defence.";
                    } else if (strength < 200) {
                        defence = "Good defence.";
                    } else {
                        defence = "Strong defecne.";
                    }
                    showMessage("Is this island to be attacked?" + defence, 2, 10, 102, 1);
                    return;
                }
                showMessage("There are no troops in the ship to attack this island!", 0, 50, -1, 1);
            }
        }
    }

    /**
     * Make the island a player colony
     */
    private static AnimationState addColony(int i, boolean repaint) {
        // Marks the island as player-owned, appends its state and a random name, and writes the
        // 2x2 town tiles; +1 is the tile to the right and +128 the tile below, since tileData rows
        // are 128 wide. The second tile depends on the side, and addEnemyColony uses the opposite
        // one, so the minimap can tell the sides apart. With repaint set, the buffer is redrawn
        // and a message shown; the first colony's message carries action 300, which chains to
        // tutorial step 3.
        islandOwned[i] = 1;
        colonies.addElement(new AnimationState(i));
        colonyNames.addElement(islandNames[random(0, islandNames.length - 1)]);
        tileData[islandTileOffsets[i]] = 66;
        if (MenuScreens.countryIndex == 0) {
            tileData[islandTileOffsets[i] + 1] = 67;
        } else {
            tileData[islandTileOffsets[i] + 1] = 70;
        }
        tileData[islandTileOffsets[i] + 128] = 68;
        tileData[islandTileOffsets[i] + 128 + 1] = 69;
        if (repaint) {
            redrawMap();
            if (colonies.size() == 1) {
                showMessage("The colonization is completed!", 0, 50, 300, 2);
            } else if (!messageVisible) {
                showMessage("The colonization is completed!", 0, 50, -1, 2);
            }
        }
        // The new state is the last element, so callers get it directly.
        return (AnimationState) colonies.elementAt(colonies.size() - 1);
    }

    /**
     * Turns an enemy colony into a player colony. drawTile first restores the island's template
     * tiles, wiping the enemy's town and buildings, and then addColony draws the new town and
     * redraws. An enemy colony must exist on island i.
     */
    public static void captureColony(int i) {
        drawTile(islandIds[findEnemyColony(i).kind]);
        for (int j = 0; j < Fleet.colonies.size(); j++) {
            if (((AnimationState) Fleet.colonies.elementAt(j)).kind == i) {
                Fleet.colonies.removeElementAt(j);
            }
        }
        addColony(i, true);
    }

    /**
     * The inverse, for a lost player colony: restore the template tiles and drop the colony. The
     * island held in enemyIsland, the last one isWalkable saw the enemy ship at, is then freed and
     * handed to colonizeEnemyIsland, which claims it only if the enemy ship still stands at an
     * island. If the camera is away from the ship, it is sent back.
     */
    public static void loseColony(int i) {
        int kind = findColony(i).kind;
        drawTile(islandIds[kind]);
        for (int j = 0; j < colonies.size(); j++) {
            if (((AnimationState) colonies.elementAt(j)).kind == i) {
                colonies.removeElementAt(j);
            }
        }
        islandOwned[enemyIsland] = 0;
        colonizeEnemyIsland();
        if (viewState != 0) {
            viewState = 3;
            savedHeroX = heroScreenX;
            savedHeroY = heroScreenY;
        }
    }

    /**
     * Draws the two house tiles at the island's house site. An offset of 0 means the template has
     * no such site, and nothing is written. The tile ids match the markers initMap looks for, so
     * buildings appear where the template marked them.
     */
    public static void drawHouses(int i, boolean repaint) {
        if (markerOffsetsA[i] != 0) {
            tileData[markerOffsetsA[i]] = 64;
            tileData[markerOffsetsA[i] + 1] = 65;
        }
        if (repaint) {
            redrawMap();
        }
    }

    /**
     * Barracks occupy a 2x2 block at markerOffsetsB.
     */
    public static void drawBarracks(int i, boolean repaint) {
        if (markerOffsetsB[i] != 0) {
            tileData[markerOffsetsB[i]] = 78;
            tileData[markerOffsetsB[i] + 1] = 79;
            tileData[markerOffsetsB[i] + 128] = 94;
            tileData[markerOffsetsB[i] + 128 + 1] = 95;
        }
        if (repaint) {
            redrawMap();
        }
    }

    /**
     * The academy uses the same 2x2 layout at markerOffsetsC.
     */
    public static void drawAcademy(int i, boolean repaint) {
        if (markerOffsetsC[i] != 0) {
            tileData[markerOffsetsC[i]] = 90;
            tileData[markerOffsetsC[i] + 1] = 91;
            tileData[markerOffsetsC[i] + 128] = 106;
            tileData[markerOffsetsC[i] + 128 + 1] = 107;
        }
        if (repaint) {
            redrawMap();
        }
    }

    /**
     * The flag tile depends on owner and side: a player colony gets 92 on side 0 and 93 otherwise,
     * and an enemy colony gets the reverse. The pole tile goes directly below.
     */
    public static void drawGarrison(int i, boolean playerColony, boolean repaint) {
        if (flagTileOffsets[i] != 0) {
            if (playerColony) {
                if (MenuScreens.countryIndex != 0) {
                    tileData[flagTileOffsets[i]] = 93;
                } else {
                    tileData[flagTileOffsets[i]] = 92;
                }
            } else if (MenuScreens.countryIndex == 0) {
                tileData[flagTileOffsets[i]] = 93;
            } else {
                tileData[flagTileOffsets[i]] = 92;
            }
            tileData[flagTileOffsets[i] + 128] = 108;
        }
        if (repaint) {
            redrawMap();
        }
    }

    /**
     * The extraction site's tiles depend on the island's resource type. Type 2 is one tile wide;
     * the others are 2x2.
     */
    public static void drawExtraction(int i, boolean repaint) {
        switch (islandTypes[i]) {
            case 0:
                tileData[shipTileOffsets[i]] = 86;
                tileData[shipTileOffsets[i] + 1] = 87;
                tileData[shipTileOffsets[i] + 128] = 103;
                tileData[shipTileOffsets[i] + 128 + 1] = 103;
                break;
            case 1:
                tileData[shipTileOffsets[i]] = 80;
                tileData[shipTileOffsets[i] + 1] = 81;
                tileData[shipTileOffsets[i] + 128] = 96;
                tileData[shipTileOffsets[i] + 1 + 128] = 97;
                break;
            case 2:
                tileData[shipTileOffsets[i]] = 88;
                tileData[shipTileOffsets[i] + 128] = 104;
                break;
            case 3:
                tileData[shipTileOffsets[i]] = 84;
                tileData[shipTileOffsets[i] + 1] = 85;
                tileData[shipTileOffsets[i] + 128] = 100;
                tileData[shipTileOffsets[i] + 128 + 1] = 101;
                break;
            case 4:
                tileData[shipTileOffsets[i]] = 82;
                tileData[shipTileOffsets[i] + 1] = 83;
                tileData[shipTileOffsets[i] + 128] = 98;
                tileData[shipTileOffsets[i] + 128 + 1] = 99;
                break;
        }
        if (repaint) {
            redrawMap();
        }
    }

    /**
     * Show in-game modal message
     *
     * @param text     message text
     * @param type     message kind
     * @param duration wait time
     * @param action   message action id
     * @param icon     portrait id
     */
    public static void showMessage(String text, int type, int duration, int action, int icon) {
        // Replaces any open message. Type 0 closes itself after duration frames, type 1 waits for
        // Ok, type 2 offers Ok and No. action is the code handleKey or drawMessage acts on when
        // the dialog closes, or -1 for none.
        messageText = text;
        messageType = type;
        messageDuration = duration;
        messageAction = action;
        messageElapsed = 0;
        messageVisible = true;
        messageIcon = icon;
    }

    /**
     * Render the modal message
     *
     * @param g context
     */
    private static void drawMessage(Graphics g) {
        // Draws the dialog frame, wrapped text, optional portrait and key labels. For type 0 it
        // also counts frames: the Ok label appears after 10 frames, and when messageDuration is
        // reached the dialog closes by itself, running action 300 if that is set.
        if (!messageVisible) {
            return;
        }
        g.drawImage(messageBox, screenCenterX, 164, 33);
        if (messageIcon != -1) {
            drawWrappedText(g, messageText, 130, screenCenterX, 64);
        } else {
            drawWrappedText(g, messageText, 130, screenCenterX, 24);
        }
        if (messageIcon != -1) {
            drawFramed(g, portraitImage, portraitFrames[messageIcon], screenCenterX, 60, 33);
        }
        switch (messageType) {
            case 0:
                if (messageElapsed < messageDuration) {
                    messageElapsed++;
                    if (messageElapsed > 10) {
                        smallFont.drawString(g, "Ok", screenCenterX + 72 - 7, 160, 40);
                        break;
                    }
                } else {
                    messageVisible = false;
                    if (messageAction != -1) {
                        switch (messageAction) {
                            case 300:
                                showTutorial(3);
                                break;
                        }
                        return;
                    }
                }
                break;
            case 1:
                smallFont.drawString(g, "Ok", screenCenterX + 72 - 7, 160, 40);
                break;
            case 2:
                smallFont.drawString(g, "No", screenCenterX + 72 - 7, 160, 40);
                smallFont.drawString(g, "Ok", screenCenterX - 72 + 7, 160, 36);
                break;
        }
    }

    /**
     * Draw wrapped text
     *
     * @param g     context
     * @param width line width
     * @param x     x
     * @param y     y
     */
    public static void drawWrappedText(Graphics g, String text, int width, int x, int y) {
        // Text wider than width is split by wrapText into up to 30 lines, drawn one below another
        // with each line the font height plus 1 pixel apart. Shorter text is drawn once, and the
        // empty cache then draws nothing.
        String[] cache = new String[30];
        if (smallFont.stringWidth(text) > width) {
            wrapText(text, width, cache, 50);
        } else {
            smallFont.drawString(g, text, x, y, 17);
        }
        for (int i = 0; i < 30; i++) {
            if (cache[i] != null) {
                smallFont.drawString(g, cache[i], x, y, 17);
                y += smallFont.getLineHeight() + 1;
            }
        }
    }

    /**
     * Split text into lines into the cache
     *
     * @param text     text
     * @param width    line width
     * @param cache    result cache
     * @param maxWords max words
     */
    private static void wrapText(String text, int width, String[] cache, int maxWords) {
        // Splits text at single spaces into at most maxWords words. It then fills each line
        // greedily, adding words while the line plus the next word stays narrower than width. A
        // word too wide on its own still gets a line of its own.
        String[] parts = new String[maxWords];
        int start = 0;
        int count = 0;
        int space = text.indexOf(" ", 0);
        while (space != -1) {
            parts[count] = text.substring(start, space);
            start = space + 1;
            count++;
            // When no further space follows, the rest of the text becomes the last word.
            if ((space = text.indexOf(" ", start)) == -1) {
                parts[count] = text.substring(start);
            }
        }
        int line = 0;
        int word = 0;
        while (word < maxWords && parts[word] != null) {
            cache[line] = parts[word];
            word++;
            while (smallFont.stringWidth(cache[line] + parts[word]) < width && parts[word] != null) {
                cache[line] = cache[line] + " " + parts[word];
                word++;
            }
            line++;
        }
    }

    /**
     * Turn the player ship sprite toward its movement direction
     */
    private static void turnHero() {
        // Acts only on every 11th call. It maps the held direction to a heading (0 left, 1
        // up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6 down, 7 down-left), keeping the old
        // target when no key is held, and turns one step the shorter way round the eight headings.
        // Example: at 1 with target 7, going up costs 6 steps and going down 2, so it steps to 0,
        // then to -1, which wraps to 7.
        if (heroAnimCounter < 10) {
            heroAnimCounter++;
            return;
        }
        heroAnimCounter = 0;
        if (dirX == -1) {
            if (dirY == -1) {
                heroTargetDirection = 1;
            } else if (dirY == 1) {
                heroTargetDirection = 7;
            } else {
                heroTargetDirection = 0;
            }
        } else if (dirX == 1) {
            if (dirY == -1) {
                heroTargetDirection = 3;
            } else if (dirY == 1) {
                heroTargetDirection = 5;
            } else {
                heroTargetDirection = 4;
            }
        } else if (dirY == -1) {
            heroTargetDirection = 2;
        } else if (dirY == 1) {
            heroTargetDirection = 6;
        }
        if (heroTargetDirection > heroDirection) {
            if (heroTargetDirection - heroDirection < heroDirection + (8 - heroTargetDirection)) {
                heroDirection++;
            } else {
                heroDirection--;
            }
        } else if (heroTargetDirection < heroDirection) {
            if (8 - heroDirection + heroTargetDirection < heroDirection - heroTargetDirection) {
                heroDirection++;
            } else {
                heroDirection--;
            }
        }
        if (heroDirection < 0) {
            heroDirection = 7;
        } else if (heroDirection > 7) {
            heroDirection = 0;
        }
    }

    /**
     * Turn the enemy ship sprite toward its movement direction
     */
    private static void turnEnemy() {
        // Same turning rule as turnHero, applied to the enemy's heading with its own counter.
        if (enemyTurnDelay < 10) {
            enemyTurnDelay++;
            return;
        }
        enemyTurnDelay = 0;
        if (enemyDirX == -1) {
            if (enemyDirY == -1) {
                enemyTargetDirection = 1;
            } else if (enemyDirY == 1) {
                enemyTargetDirection = 7;
            } else {
                enemyTargetDirection = 0;
            }
        } else if (enemyDirX == 1) {
            if (enemyDirY == -1) {
                enemyTargetDirection = 3;
            } else if (enemyDirY == 1) {
                enemyTargetDirection = 5;
            } else {
                enemyTargetDirection = 4;
            }
        } else if (enemyDirY == -1) {
            enemyTargetDirection = 2;
        } else if (enemyDirY == 1) {
            enemyTargetDirection = 6;
        }
        if (enemyTargetDirection > enemyDirection) {
            if (enemyTargetDirection - enemyDirection < enemyDirection + (8 - enemyTargetDirection)) {
                enemyDirection++;
            } else {
                enemyDirection--;
            }
        } else if (enemyTargetDirection < enemyDirection) {
            if (8 - enemyDirection + enemyTargetDirection < enemyDirection - enemyTargetDirection) {
                enemyDirection++;
            } else {
                enemyDirection--;
            }
        }
        if (enemyDirection < 0) {
            enemyDirection = 7;
        } else if (enemyDirection > 7) {
            enemyDirection = 0;
        }
    }

    /**
     * Draw the player ship at its screen position
     *
     * @param g context
     */
    private static void drawHero(Graphics g) {
        // Screen position comes from worldToScreenX/Y. The sprite is anchored at its bottom centre
        // and clipped to the 208x180 sea area.
        turnHero();
        drawFramedClipped(g, heroSheet, unitFrameRects[heroDirection], worldToScreenX(heroScreenX), worldToScreenY(heroScreenY), 33);
    }

    /**
     * Stores the attack and returns to the sea view. drawAttackWarning then runs its countdown
     * each frame, and during it keys and enemy movement are held.
     */
    public static void startAttack(int[] attack, int[] defence, int target) {
        attackIncoming = true;
        attackTarget = target;
        attackTroops = attack;
        attackDefence = defence;
        gameMode = 0;
    }

    /**
     * Timeline from attackTimer 0: one frame to reach 1, the message on the next, counting up to
     * 20, then 20 frames with the minimap forced on. At 40 the flags are cleared and the defensive
     * battle starts, about 41 frames in all.
     */
    private static void drawAttackWarning() {
        if (attackTimer == 1) {
            showMessage("Our colony was attacked!", 0, 20, -1, 0);
            attackTimer++;
            return;
        }
        if (attackTimer < 20) {
            attackTimer++;
            return;
        }
        if (attackTimer < 40) {
            attackTimer++;
            minimapShown = true;
            attackIncoming = true;
            return;
        }
        attackIncoming = false;
        attackTimer = 0;
        minimapShown = false;
        BattleScreen.startBattle(false, attackTroops, attackDefence, attackTarget);
    }

    /**
     * Steer the enemy ship toward the next cell of its path
     */
    private static void steerEnemyAlongRoute() {
        // Heads for the centre of the next route cell, cell % 16 * 128 + 64 in x; cell 35 gives
        // (448, 320). Within 60 pixels on an axis, that axis stops; when both are within range,
        // the route moves on to the next cell. At the end of the route the ship stops.
        // PathFinder.path must be set before this runs.
        if (routeIndex >= PathFinder.path.length) {
            enemyDirX = 0;
            enemyDirY = 0;
            return;
        }
        int cell = PathFinder.path[routeIndex];
        int cellX = cell % 16 * 8 * 16 + 64;
        int cellY = cell / 16 * 8 * 16 + 64;
        if (enemyX > cellX + 60) {
            enemyDirX = -1;
        } else if (enemyX < cellX - 60) {
            enemyDirX = 1;
        } else {
            enemyDirX = 0;
        }
        if (enemyY > cellY + 60) {
            enemyDirY = -1;
        } else if (enemyY < cellY - 60) {
            enemyDirY = 1;
        } else {
            enemyDirY = 0;
        }
        if (Math.abs(enemyX - cellX) <= 60 && Math.abs(enemyY - cellY) <= 60) {
            routeIndex++;
            enemyDirX = 0;
            enemyDirY = 0;
        }
    }

    private static void moveEnemy() {
        // Fleet.update decides whether the enemy is moving, and each axis then steps enemyStepSize
        // pixels if isWalkable allows it. isWalkable can zero both directions when the target
        // island is reached, and the y step sees that within the same frame.
        Fleet.update();
        if (!Fleet.moving) {
            return;
        }
        steerEnemyAlongRoute();
        turnEnemy();
        switch (enemyDirX) {
            case -1:
                if (isWalkable(enemyX - enemyStepSize, enemyY)) {
                    enemyX -= enemyStepSize;
                }
                break;
            case 1:
                if (isWalkable(enemyX + enemyStepSize, enemyY)) {
                    enemyX += enemyStepSize;
                }
                break;
        }
        switch (enemyDirY) {
            case -1:
                if (isWalkable(enemyX, enemyY - enemyStepSize)) {
                    enemyY -= enemyStepSize;
                }
                break;
            case 1:
                if (isWalkable(enemyX, enemyY + enemyStepSize)) {
                    enemyY += enemyStepSize;
                }
                break;
        }
    }

    /**
     * Make the free island the enemy ship stands at an enemy colony
     */
    public static AnimationState colonizeEnemyIsland() {
        // Returns the new enemy colony, or null when the enemy ship is not at an island or that
        // island is already owned.
        if (enemyAtIsland && islandOwned[enemyIsland] == 0) {
            return addEnemyColony(enemyIsland);
        }
        return null;
    }

    /**
     * Like addColony, but with owner 2, the other town tile and an immediate redraw. Half of each
     * military count on the enemy ship, rounded down, moves to the colony: 7 gives the colony 3
     * and leaves 4 on board. Index 0 stays on the ship.
     */
    private static AnimationState addEnemyColony(int index) {
        islandOwned[index] = 2;
        AnimationState unit = new AnimationState(index);
        Fleet.colonies.addElement(unit);
        tileData[islandTileOffsets[index]] = 66;
        if (MenuScreens.countryIndex == 0) {
            tileData[islandTileOffsets[index] + 1] = 70;
        } else {
            tileData[islandTileOffsets[index] + 1] = 67;
        }
        tileData[islandTileOffsets[index] + 128] = 68;
        tileData[islandTileOffsets[index] + 128 + 1] = 69;
        redrawMap();
        for (int i = 1; i < enemyShipTroops.length; i++) {
            int half = enemyShipTroops[i] >> 1;
            unit.counts[i] = half;
            enemyShipTroops[i] -= half;
        }
        return (AnimationState) Fleet.colonies.elementAt(Fleet.colonies.size() - 1);
    }

    /**
     * Enemy movement is tied to drawing, and it stops in battle, while paused and during an attack
     * warning.
     */
    private static void drawEnemy(Graphics g) {
        if (gameMode != 3 && !pauseShown && !attackIncoming) {
            moveEnemy();
        }
        drawFramedClipped(g, heroSheet, unitFrameRects[enemyDirection], worldToScreenX(enemyX), worldToScreenY(enemyY), 33);
    }

    /**
     * Add resource income from the enemy colonies
     */
    private static void collectEnemyIncome() {
        // Same income rule as collectPlayerIncome, using enemyIncomeScale; afterwards every
        // resource is raised to at least 10.
        for (int i = 0; i < Fleet.colonies.size(); i++) {
            AnimationState unit = (AnimationState) Fleet.colonies.elementAt(i);
            if (unit.flags[3]) {
                switch (unit.islandType) {
                    case 0:
                    case 1:
                        enemyResources[1] += unit.counts[0] * enemyIncomeScale;
                        break;
                    case 2:
                        enemyResources[2] += unit.counts[0] * enemyIncomeScale;
                        break;
                    case 3:
                        enemyResources[3] += unit.counts[0] * enemyIncomeScale;
                        break;
                    case 4:
                        enemyResources[0] += unit.counts[0] * enemyIncomeScale;
                        break;
                }
            }
        }

        // The floor applies to all four stocks, including those no colony feeds.
        for (int i = 0; i < enemyResources.length; i++) {
            if (enemyResources[i] < 10) {
                enemyResources[i] = 10;
            }
        }
    }

    /**
     * Linear search by island index; returns null when the enemy has no colony there.
     */
    public static AnimationState findEnemyColony(int i) {
        for (int j = 0; j < Fleet.colonies.size(); j++) {
            AnimationState unit = (AnimationState) Fleet.colonies.elementAt(j);
            if (unit.kind == i) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Clipping to 208x180 keeps the buffer off the bottom panel, and the negative offsets let the
     * spare edge tiles hang off screen.
     */
    private static void drawSea(Graphics graphics) {
        graphics.setClip(0, 0, 208, 180);
        drawImage(graphics, mapImage, mapOffsetX, mapOffsetY, 0);
        graphics.setClip(0, 0, 208, 208);
    }

    /**
     * Tests the player ship's next position. In free scroll, anything inside the tile array
     * passes. Otherwise the point must lie strictly inside the 2048-pixel world, and any map cell
     * holding an island blocks the whole 128-pixel cell: the ship stops at the cell edge, and the
     * island is recorded as selected for the prompt and the ship menu.
     */
    private boolean canMoveTo(int x, int y) {
        int index = tileIndex(x, y);
        if (index >= 0 && index < tileData.length) {
            if (viewState == 1) {
                return true;
            }
            if (x > 0 && x < 128 * tileSize && y > 0 && y < 128 * tileSize) {
                int id = tileIdAt(x, y);
                // Cleared before the scan, so moving on open sea drops the selection.
                islandSelected = false;
                for (int i = 0; i < islandIds.length; i++) {
                    if (islandIds[i] == id) {
                        islandSelected = true;
                        selectedIsland = i;
                        return false;
                    }
                }
                return alwaysTrue();
            }
            return false;
        }
        return false;
    }

    /**
     * Enemy-side counterpart: islands never block the enemy ship, but the cell it enters is
     * recorded in enemyAtIsland and enemyIsland, and reaching Fleet.targetIsland stops it. Only
     * positions outside the tile array are refused.
     */
    private static boolean isWalkable(int x, int y) {
        if (tileIndex(x, y) < 0 || tileIndex(x, y) >= tileData.length) {
            return false;
        }
        int id = tileIdAt(x, y);
        enemyAtIsland = false;
        for (int i = 0; i < islandIds.length; i++) {
            if (islandIds[i] == id) {
                enemyAtIsland = true;
                enemyIsland = i;
                if (enemyIsland == Fleet.targetIsland) {
                    enemyDirX = 0;
                    enemyDirY = 0;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Linear search of the player's colonies by island index; returns null when the island is not
     * a player colony.
     */
    public static AnimationState findColony(int i) {
        for (int j = 0; j < colonies.size(); j++) {
            AnimationState unit = (AnimationState) colonies.elementAt(j);
            if (unit.kind == i) {
                return unit;
            }
        }
        return null;
    }

    /**
     * canMoveTo's result for a free position.
     */
    private static boolean alwaysTrue() {
        return true;
    }

    /**
     * Move the player ship and scroll the map with it
     */
    private void moveOnTile() {
        // Moves the ship stepSizeScroll pixels on each held axis. When the ship is at or past the
        // screen centre in the direction of travel and the buffer can still scroll, camera and
        // ship move together, so the ship stays centred. Near a map edge the scroll call refuses,
        // and only the ship moves, off-centre.
        switch (dirX) {
            case -1:
                if (canMoveTo(heroScreenX - stepSizeScroll, heroScreenY)) {
                    // The && skips scrollLeft while the ship is right of centre, so the ship first
                    // walks back to the centre before the map scrolls.
                    if (worldToScreenX(heroScreenX) <= screenCenterX && scrollLeft(-stepSizeScroll)) {
                        heroScreenX -= stepSizeScroll;
                        scrollX -= stepSizeScroll;
                    } else {
                        heroScreenX -= stepSizeScroll;
                    }
                }
                break;
            case 1:
                if (canMoveTo(heroScreenX + stepSizeScroll, heroScreenY)) {
                    if (worldToScreenX(heroScreenX) >= screenCenterX && scrollRight(stepSizeScroll)) {
                        heroScreenX += stepSizeScroll;
                        scrollX += stepSizeScroll;
                    } else {
                        heroScreenX += stepSizeScroll;
                    }
                }
                break;
        }
        switch (dirY) {
            case -1:
                if (canMoveTo(heroScreenX, heroScreenY - stepSizeScroll)) {
                    if (worldToScreenY(heroScreenY) <= screenCenterY && scrollUp(-stepSizeScroll)) {
                        heroScreenY -= stepSizeScroll;
                        scrollY -= stepSizeScroll;
                    } else {
                        heroScreenY -= stepSizeScroll;
                    }
                }
                break;
            case 1:
                if (canMoveTo(heroScreenX, heroScreenY + stepSizeScroll)) {
                    if (worldToScreenY(heroScreenY) >= screenCenterY && scrollDown(stepSizeScroll)) {
                        heroScreenY += stepSizeScroll;
                        scrollY += stepSizeScroll;
                    } else {
                        heroScreenY += stepSizeScroll;
                    }
                }
                break;
        }
    }

    /**
     * Moves only the camera, i pixels on each held axis. Returns false when neither axis moved,
     * either because no direction is set or because both scrolls hit the map edge.
     */
    private boolean moveStep(int i) {
        boolean movedX = true;
        boolean movedY = true;
        switch (dirX) {
            case -1:
                if (scrollLeft(-i)) {
                    scrollX -= i;
                } else {
                    movedX = false;
                }
                break;
            case 0:
                movedX = false;
                break;
            case 1:
                if (scrollRight(i)) {
                    scrollX += i;
                } else {
                    movedX = false;
                }
                break;
        }
        switch (dirY) {
            case -1:
                if (scrollUp(-i)) {
                    scrollY -= i;
                } else {
                    movedY = false;
                }
                break;
            case 0:
                movedY = false;
                break;
            case 1:
                if (scrollDown(i)) {
                    scrollY += i;
                } else {
                    movedY = false;
                }
                break;
        }
        if (!movedY && !movedX) {
            return false;
        }
        return true;
    }

    /**
     * Drives the camera toward a world point by setting dirX/dirY itself. It steps 8 pixels until
     * an axis is within 8 of its goal, then 1 pixel so the goal is met exactly: from 500 to 530 it
     * goes 508, 516, 524, then 525 up to 530. Arriving, or being stopped by the map edge, ends the
     * trip: viewState 0 when the goal is the ship's position, otherwise viewState 2 with the
     * colony screen reset.
     */
    private void steerToward(int goalX, int goalY) {
        if (scrollX < goalX) {
            dirX = 1;
        } else if (scrollX > goalX) {
            dirX = -1;
        } else {
            dirX = 0;
        }
        if (scrollY < goalY) {
            dirY = 1;
        } else if (scrollY > goalY) {
            dirY = -1;
        } else {
            dirY = 0;
        }
        if (scrollX == goalX && scrollY == goalY) {
            if (scrollX == heroScreenX && scrollY == heroScreenY) {
                viewState = 0;
            } else {
                viewState = 2;
                ColonyScreen.screenState = 0;
            }
            dirX = 0;
            dirY = 0;
        }
        if (Math.abs(scrollX - goalX) < 8 && scrollX != goalX || Math.abs(scrollY - goalY) < 8 && scrollY != goalY) {
            if (!moveStep(1)) {
                if (savedHeroX == heroScreenX && savedHeroY == heroScreenY) {
                    viewState = 0;
                } else {
                    viewState = 2;
                    ColonyScreen.screenState = 0;
                }
                dirX = 0;
                dirY = 0;
            }
        } else if (!moveStep(8)) {
            if (savedHeroX == heroScreenX && savedHeroY == heroScreenY) {
                viewState = 0;
                showTroopsPopup = true;
                popupTimer = 0;
            } else {
                viewState = 2;
                ColonyScreen.screenState = 0;
                showTroopsPopup = true;
                popupTimer = 0;
            }
            dirX = 0;
            dirY = 0;
        }
    }

    /**
     * mapOffsetY stays between -32 and 0, and lowering it by i scrolls down. Past -32 the buffer
     * shifts one tile and the offset resets to -16 minus the overshoot: -30 with i = 4 gives -34,
     * overshoot 2, new offset -18. On the last tile row the offset is instead clamped to -32,
     * scrollY is re-derived, and false is returned.
     */
    private boolean scrollDown(int i) {
        if (tileRow + visibleTilesY > 128) {
            return false;
        }
        mapOffsetY -= i;
        if (tileRow + visibleTilesY == 128) {
            if (mapOffsetY < -(tileSize << 1)) {
                mapOffsetY = -(tileSize << 1);
                scrollY = (tileRow << tileShiftBits) + screenCenterY - mapOffsetY;
                return false;
            }
        } else if (mapOffsetY <= -(tileSize << 1)) {
            int overshoot = Math.abs(mapOffsetY + (tileSize << 1));
            shiftMapDown();
            mapOffsetY = -tileSize;
            mapOffsetY -= overshoot;
        }
        return true;
    }

    /**
     * Mirror of scrollDown, called with negative i. The offset rises, and at 0 or above the buffer
     * shifts up and the offset becomes -16 plus the overshoot, so -2 with i = -4 gives 2 and then
     * -14. At row 0 it is clamped to 0 instead.
     */
    private boolean scrollUp(int i) {
        if (tileRow < 0) {
            return false;
        }
        mapOffsetY -= i;
        if (tileRow == 0) {
            if (mapOffsetY >= 0) {
                mapOffsetY = 0;
                scrollY = (tileRow << tileShiftBits) + screenCenterY - mapOffsetY;
                return false;
            }
        } else if (mapOffsetY >= 0) {
            int overshoot = mapOffsetY;
            shiftMapUp();
            mapOffsetY = -tileSize;
            mapOffsetY += overshoot;
        }
        return true;
    }

    /**
     * Horizontal version of scrollDown, over the 15 buffer columns.
     */
    private boolean scrollRight(int i) {
        if (tileColumn + visibleTilesX > 128) {
            return false;
        }
        mapOffsetX -= i;
        if (tileColumn + visibleTilesX == 128) {
            if (mapOffsetX < -(tileSize << 1)) {
                mapOffsetX = -(tileSize << 1);
                scrollX = (tileColumn << tileShiftBits) + screenCenterX - mapOffsetX;
                return false;
            }
        } else if (mapOffsetX <= -(tileSize << 1)) {
            int overshoot = Math.abs(mapOffsetX + (tileSize << 1));
            shiftMapRight();
            mapOffsetX = -tileSize;
            mapOffsetX -= overshoot;
        }
        return true;
    }

    /**
     * Horizontal version of scrollUp.
     */
    private boolean scrollLeft(int i) {
        if (tileColumn < 0) {
            return false;
        }
        mapOffsetX -= i;
        if (tileColumn == 0) {
            if (mapOffsetX > 0) {
                mapOffsetX = 0;
                scrollX = (tileColumn << tileShiftBits) + screenCenterX - mapOffsetX;
                return false;
            }
        } else if (mapOffsetX >= 0) {
            int overshoot = mapOffsetX;
            shiftMapLeft();
            mapOffsetX = -tileSize;
            mapOffsetX += overshoot;
        }
        return true;
    }

    /**
     * Repaints the whole buffer from tileData at the current tileColumn and tileRow. This is
     * needed after tiles change, because the scroll methods only redraw the row or column they
     * expose. An exception is printed, and the rest of the buffer is left as it was.
     */
    private static void redrawMap() {
        try {
            for (int i = 0; i < visibleTilesY; i++) {
                for (int j = 0; j < visibleTilesX; j++) {
                    short sid = tileAt(tileColumn + j, tileRow + i);
                    drawFramed(mapGraphics, tileSheet, tileImageRect(sid), j << tileShiftBits, i << tileShiftBits, 0);
                }
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    /**
     * Moves the buffer one tile to the right. Each column is copied through mapStrip into the
     * column to its right, starting from the rightmost, so no column is overwritten before it is
     * read (i = 2 copies column 13 to 14, and i = 15 copies column 0 to 1). The freed column 0 is
     * then drawn from the new tileColumn.
     */
    private static void shiftMapLeft() {
        tileColumn--;
        for (int i = 2; i < visibleTilesX + 1; i++) {
            mapStripGraphics.drawImage(mapImage, -bufferWidth + (i << tileShiftBits), 0, 0);
            mapGraphics.drawImage(mapStrip, bufferWidth - (i - 1 << tileShiftBits), 0, 0);
        }
        for (int i = 0; i < visibleTilesY; i++) {
            short sid = tileAt(tileColumn, tileRow + i);
            drawFramed(mapGraphics, tileSheet, tileImageRect(sid), 0, i << tileShiftBits, 0);
        }
    }

    /**
     * Draws the buffer onto itself one tile to the left, then fills the last column from tile
     * column tileColumn + 14.
     */
    private static void shiftMapRight() {
        tileColumn++;
        mapGraphics.drawImage(mapImage, -tileSize, 0, 0);
        for (int i = 0; i < visibleTilesY; i++) {
            short sid = tileAt(tileColumn + visibleTilesX - 1, tileRow + i);
            drawFramed(mapGraphics, tileSheet, tileImageRect(sid), bufferWidth - tileSize, i << tileShiftBits, 0);
        }
    }

    /**
     * Vertical version of shiftMapLeft through mapStripV, ending with the new top row.
     */
    private static void shiftMapUp() {
        tileRow--;
        for (int i = 2; i < visibleTilesY + 1; i++) {
            mapStripVGraphics.drawImage(mapImage, 0, -bufferHeight + (i << tileShiftBits), 0);
            mapGraphics.drawImage(mapStripV, 0, bufferHeight - (i - 1 << tileShiftBits), 0);
        }
        for (int i = 0; i < visibleTilesX; i++) {
            short sid = tileAt(tileColumn + i, tileRow);
            drawFramed(mapGraphics, tileSheet, tileImageRect(sid), i << tileShiftBits, 0, 0);
        }
    }

    /**
     * Vertical version of shiftMapRight, filling the new bottom row.
     */
    private static void shiftMapDown() {
        tileRow++;
        mapGraphics.drawImage(mapImage, 0, -tileSize, 0);
        for (int i = 0; i < visibleTilesX; i++) {
            short sid = tileAt(tileColumn + i, tileRow + visibleTilesY - 1);
            drawFramed(mapGraphics, tileSheet, tileImageRect(sid), i << tileShiftBits, bufferHeight - tileSize, 0);
        }
    }

    /**
     * Sheet rectangle of a tile id, with 16 tiles per sheet row. Id 67 is column 3, row 4, giving
     * {48, 64, 16, 16}.
     */
    private static int[] tileImageRect(int tile) {
        return new int[]{(tile - ((tile >> chunkShift) << chunkShift)) << tileShiftBits, (tile >> chunkShift) << tileShiftBits, tileSize, tileSize};
    }

    /**
     * Converts tile coordinates to an unsigned tile id. Positions whose linear index falls outside
     * the array read as 25, the open-sea id.
     */
    private static short tileAt(int x, int y) {
        int index = (y << 7) + x;
        if (index >= 0 && index < tileData.length) {
            return unsignedByte(tileData[index]);
        }
        return 25;
    }

    /**
     * World pixel to tileData index: (520, 520) is tile 32, 32, so the index is 32 * 128 + 32 =
     * 4128.
     */
    private static int tileIndex(int x, int y) {
        int tileX = pixelToTileX(x);
        int tileY = pixelToTileY(y);
        return (tileY << 7) + tileX;
    }

    /**
     * World pixel to map cell 0 to 255, each cell 128 pixels square: (520, 520) is cell 4, 4, id
     * 68.
     */
    public static int tileIdAt(int x, int y) {
        int cellX = x / mapScale;
        int cellY = y / mapScale;
        return cellY * mapRowWidth + cellX;
    }

    private static int pixelToTileX(int x) {
        return x >> tileShiftBits;
    }

    private static int pixelToTileY(int y) {
        return y >> tileShiftBits;
    }

    /**
     * World to screen: subtract the buffer's world origin and add the scroll offset. The starting
     * ship at 520, with tileColumn 25 and offset -16, lands at 520 - 400 - 16 = 104, the screen
     * centre.
     */
    private static int worldToScreenX(int x) {
        return x - (tileColumn << tileShiftBits) + mapOffsetX;
    }

    private static int worldToScreenY(int y) {
        return y - (tileRow << tileShiftBits) + mapOffsetY;
    }

    /**
     * tileData index to the world pixel of the tile's left edge (and, below, its top edge): index
     * 4128 gives 32 * 16 = 512.
     */
    private static int tileXOffset(int offset) {
        return offset % 128 << tileShiftBits;
    }

    private static int tileYOffset(int offset) {
        return offset / 128 << tileShiftBits;
    }

    /**
     * Keys are dropped during loading and during the attack warning. While paused, only key -6 is
     * taken, and it only closes the pause box. Otherwise keys go to this class during the game and
     * to MenuScreens elsewhere.
     */
    protected final void keyPressed(int key) {
        if (!loading && !attackIncoming) {
            if (screenState == 1) {
                if (pauseShown && key != -6) {
                    return;
                }
                if (pauseShown && key == -6) {
                    pauseShown = false;
                    return;
                }
                handleKey(key);
            } else {
                MenuScreens.handleKey(key);
            }
        }
    }

    /**
     * An open message takes every key first: -6 confirms its action, -7 declines or continues, and
     * other keys are swallowed. After that, the colony screen gets all keys except *, # and 0,
     * battle gets every key, and the rest drive the sea view and the ship menu. Positive codes are
     * the digit, * and # characters.
     */
    private void handleKey(int key) {
        if (messageVisible) {
            hudDirty = 15;
            if (key == -6) {
                // Only actions -1, 101, 102, 104 and 105 react to -6, so tutorial and
                // mission-result dialogs close only with -7.
                switch (messageAction) {
                    case -1:
                        messageVisible = false;
                        return;
                    case 101:
                        messageVisible = false;
                        addColony(selectedIsland, true);
                        return;
                    case 102:
                        for (int i = 0; i < Fleet.colonies.size(); i++) {
                            AnimationState unit = (AnimationState) Fleet.colonies.elementAt(i);
                            if (unit.kind == selectedIsland) {
                                messageVisible = false;
                                BattleScreen.startBattle(true, shipTroops, unit.counts, selectedIsland);
                                return;
                            }
                        }
                        return;
                    case 104:
                        // Quitting asks a second question; its action 105 saves on -6 and leaves
                        // without saving on -7.
                        showMessage("Save the current game? (This will wipe out all previously saved games)", 2, 50, 105, 0);
                        return;
                    case 105:
                        savedFlag = saveGame();
                        midlet.startTask(0);
                        screenState = 0;
                        MenuScreens.screen = 1;
                        messageVisible = false;
                        break;
                }
                return;
            }
            if (key == -7) {
                switch (messageAction) {
                    case -1:
                    case 101:
                    case 102:
                    case 104:
                        messageVisible = false;
                        return;
                    case 105:
                        midlet.startTask(0);
                        screenState = 0;
                        MenuScreens.screen = 1;
                        messageVisible = false;
                        return;
                    case 200:
                        showTutorial(1);
                        return;
                    case 201:
                        showTutorial(2);
                        return;
                    case 202:
                        showTutorial(5);
                        return;
                    case 203:
                        showTutorial(8);
                        return;
                    case 204:
                        showTutorial(10);
                        return;
                    // Confirming a campaign win advances the mission, raises this side's unlocked
                    // mission and returns to menu screen 12. Once missionIndex reaches 10, the
                    // menu is told to show its info instead and no unlock is recorded. sameMission
                    // makes the next reload build the new map.
                    case 500:
                        if (campaignFlag == 0) {
                            missionIndex++;
                            sameMission = true;
                            midlet.startTask(0);
                            screenState = 0;
                            MenuScreens.screen = 12;
                            if (missionIndex >= 10) {
                                MenuScreens.showingInfo = 1;
                            } else if (MenuScreens.countryIndex == 0) {
                                if (unlockedEnglandMissions < missionIndex) {
                                    unlockedEnglandMissions = missionIndex;
                                }
                            } else if (unlockedFranceMissions < missionIndex) {
                                unlockedFranceMissions = missionIndex;
                            }
                        } else {
                            midlet.startTask(0);
                            screenState = 0;
                            MenuScreens.screen = 1;
                        }
                        messageVisible = false;
                        return;
                    // After a defeat the same mission is offered again, and sameMission forces a
                    // rebuilt map.
                    case 501:
                        sameMission = true;
                        midlet.startTask(0);
                        screenState = 0;
                        MenuScreens.screen = 12;
                        messageVisible = false;
                        break;
                }
            }
            return;
        }
        // *, 0 and # still work from the colony screen, to return to the ship, scroll freely or
        // move to the next colony.
        if (gameMode == 1 && key != 42 && key != 48 && key != 35) {
            ColonyScreen.handleKey(key);
            return;
        }
        if (gameMode == 3) {
            BattleScreen.handleKey(key);
            return;
        }
        switch (key) {
            case -7:
                minimapShown = false;
                // In the ship menu this goes back one page; from the sea view it asks whether to
                // quit.
                if (gameMode == 2) {
                    if (menuPage == 1) {
                        menuPage = 0;
                        return;
                    }
                    gameMode = 0;
                    return;
                }
                if (gameMode == 0) {
                    showMessage("Do you really want to quit the game?", 2, 50, 104, 0);
                }
                break;
            case -6:
            case -5:
            case 53:
                minimapShown = false;
                // At a colony this opens the colony screen. Following the ship, -6 toggles pause,
                // while -5 and 5 open the ship menu, going straight to the transfer page when the
                // ship is at one of the player's colonies.
                if (gameMode == 0) {
                    if (viewState == 2) {
                        gameMode = 1;
                        return;
                    }
                    if (viewState == 0) {
                        if (key != -6) {
                            gameMode = 2;
                            if (islandSelected && findColony(selectedIsland) != null) {
                                menuPage = 2;
                                return;
                            }
                            menuPage = 0;
                            return;
                        }
                        pauseShown = !pauseShown;
                        return;
                    }
                    break;
                }
                if (gameMode == 2) {
                    if (menuPage == 0) {
                        menuPage = 1;
                        return;
                    }
                    // Page 1 lands one troop of the selected row on the colony, up to
                    // ColonyScreen.unitCosts for the island type; the break leaves the key
                    // handled.
                    if (menuPage == 1 && islandSelected && findColony(selectedIsland) != null && shipTroops[cityMenuRow] > 0) {
                        AnimationState unit = findColony(selectedIsland);
                        if (unit.counts[cityMenuRow] < ColonyScreen.unitCosts[unit.islandType][cityMenuRow]) {
                            shipTroops[cityMenuRow]--;
                            unit.counts[cityMenuRow]++;
                            break;
                        }
                        showMessage("There is no space in the island!", 0, 50, -1, 1);
                        return;
                    }
                }
                break;
            case -4:
            case 54:
                if (gameMode == 0) {
                    // With the minimap hidden, the arrows steer the ship. With it shown, left and
                    // right cycle the overlay from 0 to 11 with wrap-around, and up and down do
                    // nothing.
                    if (!minimapShown) {
                        dirX = 1;
                        return;
                    }
                    if (menuSelection < 11) {
                        menuSelection++;
                        return;
                    }
                    menuSelection = 0;
                    return;
                }
                // On the transfer page the column wraps over the five troop kinds.
                if (gameMode == 2 && menuPage == 2) {
                    if (cityMenuCol < shipTroops.length - 1) {
                        cityMenuCol++;
                        return;
                    }
                    cityMenuCol = 0;
                    return;
                }
                break;
            case -3:
            case 52:
                if (gameMode == 0) {
                    if (!minimapShown) {
                        dirX = -1;
                        return;
                    }
                    if (menuSelection > 0) {
                        menuSelection--;
                        return;
                    }
                    menuSelection = 11;
                    return;
                }
                if (gameMode == 2 && menuPage == 2) {
                    if (cityMenuCol > 0) {
                        cityMenuCol--;
                        return;
                    }
                    cityMenuCol = shipTroops.length - 1;
                    return;
                }
                break;
            case -2:
            case 56:
                if (gameMode == 0) {
                    if (!minimapShown) {
                        dirY = 1;
                        return;
                    }
                    break;
                }
                if (gameMode == 2) {
                    if (menuPage != 2) {
                        if (cityMenuRow < ColonyScreen.unitNames.length - 1) {
                            cityMenuRow++;
                            return;
                        }
                        cityMenuRow = 0;
                        return;
                    }
                    // Down on the transfer page lands one troop of the selected kind, limited by
                    // troopCapacity. Up moves one back aboard, limited by the number of colonies
                    // with that kind's flag times unitCapacity.
                    if (islandSelected && findColony(selectedIsland) != null && shipTroops[cityMenuCol] > 0) {
                        AnimationState unit = findColony(selectedIsland);
                        if (unit.counts[cityMenuCol] < troopCapacity(unit, cityMenuCol, colonies)) {
                            shipTroops[cityMenuCol]--;
                            unit.counts[cityMenuCol]++;
                            break;
                        }
                        showMessage("There is no space in the island!", 0, 50, -1, 1);
                        return;
                    }
                }
                break;
            case -1:
            case 50:
                if (gameMode == 0) {
                    if (!minimapShown) {
                        dirY = -1;
                        return;
                    }
                    break;
                }
                if (gameMode == 2) {
                    if (menuPage != 2) {
                        if (cityMenuRow > 0) {
                            cityMenuRow--;
                            return;
                        }
                        cityMenuRow = ColonyScreen.unitNames.length - 1;
                        return;
                    }
                    if (islandSelected && findColony(selectedIsland) != null) {
                        AnimationState unit = findColony(selectedIsland);
                        if (unit.counts[cityMenuCol] > 0) {
                            if (shipTroops[cityMenuCol] < countFlagged(colonies, ColonyScreen.resourceSlotIndex[cityMenuCol]) * ColonyScreen.unitCapacity[cityMenuCol]) {
                                shipTroops[cityMenuCol]++;
                                unit.counts[cityMenuCol]--;
                                break;
                            }
                            showMessage("There is no space in the ship!", 0, 50, -1, 1);
                        }
                        return;
                    }
                }
                break;
            // Cycles the camera through the player's colonies. From outside a colony it starts at
            // the colony the ship is at, or else the first one; at a colony it steps to the next
            // and wraps. The camera then travels (viewState 3) to that colony's town tile.
            case 35:
                minimapShown = false;
                if (colonies.size() > 0) {
                    if (viewState != 2) {
                        if (islandSelected && findColony(selectedIsland) != null) {
                            for (int i = 0; i < colonies.size(); i++) {
                                if (((AnimationState) colonies.elementAt(i)).kind == selectedIsland) {
                                    selectedColony = (AnimationState) colonies.elementAt(i);
                                    colonyIndex = i;
                                }
                            }
                        } else {
                            selectedColony = (AnimationState) colonies.elementAt(0);
                            colonyIndex = 0;
                        }
                    } else {
                        colonyIndex++;
                        if (colonyIndex >= colonies.size()) {
                            colonyIndex = 0;
                        }
                        selectedColony = (AnimationState) colonies.elementAt(colonyIndex);
                    }
                    if (colonies.size() > colonyIndex) {
                        viewState = 3;
                        savedHeroX = tileXOffset(islandTileOffsets[selectedColony.kind]);
                        savedHeroY = tileYOffset(islandTileOffsets[selectedColony.kind]);
                    }
                }
                gameMode = 0;
                return;
            // When the camera is not following the ship, sends it back to the ship and prepares
            // menuPage for the next ship menu. The troop popup is requested either way.
            case 42:
                minimapShown = false;
                if (viewState != 0) {
                    viewState = 3;
                    savedHeroX = heroScreenX;
                    savedHeroY = heroScreenY;
                    if (islandSelected && findColony(selectedIsland) != null) {
                        menuPage = 2;
                    } else {
                        menuPage = 0;
                    }
                }
                showTroopsPopup = true;
                gameMode = 0;
                return;
            // 0 switches to free scrolling at 8 pixels per frame.
            case 48:
                minimapShown = false;
                viewState = 1;
                gameMode = 0;
                return;
            // 1 toggles the minimap on the sea view; the panel is marked dirty in any mode.
            case 49:
                if (gameMode == 0) {
                    minimapShown = !minimapShown;
                }
                hudDirty = 15;
                return;
            case 51:
                return;
            // 7 shows the mission briefing, entry missionIndex * 2 + 1 of Midlet.texts, in
            // campaign play only.
            case 55:
                if (campaignFlag != 0) {
                    return;
                }
                showMessage(Midlet.texts[missionIndex * 2 + 1], 1, 30, -1, -1);
                return;
            case 57:
                return;
        }
    }

    /**
     * Releasing either key of an axis stops motion on that axis only, so a diagonal ends one axis
     * at a time.
     */
    protected final void keyReleased(int key) {
        switch (key) {
            case -4:
            case -3:
            case 52:
            case 54:
                dirX = 0;
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                dirY = 0;
                break;
        }
    }

    /**
     * Endless frame loop. serviceRepaints waits for the pending paint, so each pass runs exactly
     * one paint and therefore one game step. The 5 ms sleep yields the CPU, and an interrupt
     * simply starts the next pass.
     */
    public final void run() {
        while (true) {
            repaint();
            serviceRepaints();
            Thread.yield();
            try {
                Thread.sleep(5L);
                continue;
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Frees the sea-view images and loads the menu set, raising loadProgress for the loading bar.
     * Logos are loaded only while the menu is on screen 0, and a failure reading the help labels
     * is printed.
     */
    public static void loadImages() {
        // References are dropped before System.gc, so the garbage collector may reclaim the large
        // sheets before the next set is loaded.
        tileSheetTemp = null;
        tileSheet = null;
        heroSheet = null;
        cityImage = null;
        resourceImage = null;
        panelImage = null;
        shipMapImage = null;
        isleMapImage = null;
        mapBackground = null;
        messageBox = null;
        buildingIcons = null;
        attackDefIcons = null;
        portraitImage = null;
        peasantIcon = null;
        explosionImage = null;
        arrowImage = null;
        mapImage = null;
        mapStrip = null;
        mapStripV = null;
        System.gc();
        loadProgress = 10;
        backImage = loadImage("/mBack.png");
        if (MenuScreens.screen == 0) {
            logoImage = loadImage("/l.png");
            logoImageAlt = loadImage("/logo.png");
        }
        loadProgress = 20;
        currentLogo = logoImage;
        mapMissImage = loadImage("/mapMiss.png");
        blueIcon = loadImage("/sBlic.png");
        redIcon = loadImage("/sRedic.png");
        loadProgress = 50;
        flagsImage = loadImage("/flags.png");
        portImage = loadImage("/portM.png");
        waterImage = loadImage("/sw.png");
        loadProgress = 70;
        try {
            Midlet.loadLabels(midlet, "/help.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        loadProgress = 100;
    }

    /**
     * Prepares the sea view. It drops menu and battle images, creates the 240x224 map buffer with
     * its column and row strips, and loads the sea-view images and the side's portrait sheet. If
     * sameMission is set, it builds the map and then loads the saved game or applies the mission
     * setup; initMap has to come first, because both write into the tile and island arrays it
     * creates. It ends with a full redrawMap and the ship-following view.
     */
    public final void reloadImages() {
        backImage = null;
        logoImage = null;
        logoImageAlt = null;
        currentLogo = null;
        mapMissImage = null;
        flagsImage = null;
        explosionImage = null;
        cursorImage = null;
        portImage = null;
        BattleScreen.background = null;
        infantryBlueImage = null;
        infantryRedImage = null;
        musketeerBlueImage = null;
        musketeerRedImage = null;
        commanderBlueImage = null;
        commanderRedImage = null;
        cannonBlueImage = null;
        cannonRedImage = null;
        blueUnitImages[0] = null;
        blueUnitImages[1] = null;
        blueUnitImages[2] = null;
        blueUnitImages[3] = null;
        redUnitImages[0] = null;
        redUnitImages[1] = null;
        redUnitImages[2] = null;
        redUnitImages[3] = null;
        waterImage = null;
        panelImage = null;
        explosionImage = null;
        cursorImage = null;
        System.gc();
        mapImage = Image.createImage(bufferWidth, bufferHeight);
        mapGraphics = mapImage.getGraphics();
        mapStrip = Image.createImage(tileSize, bufferHeight);
        mapStripGraphics = mapStrip.getGraphics();
        mapStripV = Image.createImage(bufferWidth, tileSize);
        mapStripVGraphics = mapStripV.getGraphics();
        tileSheetTemp = loadImage("/tile.png");
        tileSheet = tileSheetTemp;
        loadProgress = 10;
        heroSheet = loadImage("/hero.png");
        cityImage = loadImage("/zdania.png");
        resourceImage = loadImage("/resourses.png");
        panelImage = loadImage("/pan.png");
        isleMapImage = loadImage("/mIsle.png");
        shipMapImage = loadImage("/mShip.png");
        mapBackground = loadImage("/map1.png");
        loadProgress = 40;
        messageBox = loadImage("/mess.png");
        buildingIcons = loadImage("/icBS.png");
        attackDefIcons = loadImage("/icAtDef.png");
        if (MenuScreens.countryIndex == 0) {
            portraitImage = loadImage("/portrets.png");
        } else {
            portraitImage = loadImage("/portrets1.png");
        }
        loadProgress = 60;
        peasantIcon = loadImage("/peas.png");
        arrowImage = loadImage("/obArrow.png");
        loadProgress = 80;
        if (sameMission) {
            initMap();
            if (MenuScreens.loadRequested) {
                loadGame();
                MenuScreens.loadRequested = false;
            } else if (campaignFlag == 0) {
                applyMissionSetup();
            }
            sameMission = false;
        }
        loadProgress = 90;
        redrawMap();
        hudDirty = 15;
        gameMode = 0;
        viewState = 0;
        loadProgress = 100;
    }

    /**
     * Frees the sea-view images and loads the battle set. One of two backgrounds is picked at
     * random, and blueUnitImages and redUnitImages are filled in the order infantry, musketeer,
     * commander, cannon.
     */
    public static void loadBattleImages() {
        tileSheetTemp = null;
        tileSheet = null;
        heroSheet = null;
        cityImage = null;
        resourceImage = null;
        panelImage = null;
        shipMapImage = null;
        isleMapImage = null;
        mapBackground = null;
        messageBox = null;
        buildingIcons = null;
        attackDefIcons = null;
        portraitImage = null;
        peasantIcon = null;
        arrowImage = null;
        mapImage = null;
        mapStrip = null;
        mapStripV = null;
        System.gc();
        loadProgress = 10;
        if (random(0, 1) == 1) {
            BattleScreen.background = loadImage("/backBat1.png");
        } else {
            BattleScreen.background = loadImage("/backBat2.png");
        }
        loadProgress = 20;
        infantryBlueImage = loadImage("/pehotinesBlue.png");
        infantryRedImage = loadImage("/pehotinesRed.png");
        musketeerBlueImage = loadImage("/mushketerBlue.png");
        musketeerRedImage = loadImage("/mushketerRed.png");
        loadProgress = 30;
        commanderBlueImage = loadImage("/komandirBlue.png");
        commanderRedImage = loadImage("/komandirRed.png");
        cannonBlueImage = loadImage("/pushkaBlue.png");
        cannonRedImage = loadImage("/pushkaRed.png");
        loadProgress = 40;
        blueUnitImages[0] = infantryBlueImage;
        blueUnitImages[1] = musketeerBlueImage;
        blueUnitImages[2] = commanderBlueImage;
        blueUnitImages[3] = cannonBlueImage;
        redUnitImages[0] = infantryRedImage;
        redUnitImages[1] = musketeerRedImage;
        redUnitImages[2] = commanderRedImage;
        redUnitImages[3] = cannonRedImage;
        waterImage = loadImage("/sw.png");
        loadImage("/iconBat.png");
        loadProgress = 60;
        loadImage("/panKol.png");
        panelImage = loadImage("/panB.png");
        loadProgress = 80;
        explosionImage = loadImage("/vzriv.png");
        cursorImage = loadImage("/cur.png");
        loadProgress = 100;
    }

    /**
     * Build a random 16x16 map of island types and start positions
     */
    private static void generateRandomMap() {
        // Fills the 256 cells. First, one island from each of the template groups 6-11, 12-17 and
        // 18-23 goes on a random free cell. Then each empty cell has a 1 in 11 chance (random(0,
        // 10) == 5) of an island from the next group in turn, cycling 0, 6, 12, 18, 24; otherwise
        // it becomes sea (100). Start cells for both ships are then drawn from cells 16 to 111
        // (rows 1 to 6), skipping the first and last column and any island.
        mapTypes = new byte[256];
        for (int i = 0; i < mapTypes.length; i++) {
            mapTypes[i] = 0;
        }
        for (int i = 0; i < 1; i++) {
            for (int type = 6; type < 24; type += 6) {
                int cell;
                // Keeps drawing until a free cell turns up.
                for (cell = random(0, 255); mapTypes[cell] != 0; cell = random(0, 255)) {
                }
                mapTypes[cell] = (byte) random(type, type + 5);
            }
        }
        int nextType = 0;
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < mapRowWidth; col++) {
                if (random(0, 10) == 5) {
                    if (mapTypes[row * 16 + col] == 0) {
                        mapTypes[row * 16 + col] = (byte) random(nextType, nextType + 5);
                        nextType += 6;
                        // After 24 the group wraps to 0, so template values stay within 0 to 29,
                        // the 30 templates initMap loads.
                        if (nextType > 24) {
                            nextType = 0;
                        }
                    }
                } else if (mapTypes[row * 16 + col] == 0) {
                    mapTypes[row * 16 + col] = 100;
                }
            }
        }
        int start;
        for (start = random(16, 111); mapTypes[start] != 100 || start % 16 == 0 || start % 16 == 15; start = random(16, 111)) {
        }
        // A ship starts at the centre of its cell, col * 128 + 64, and the view starts 2 tiles
        // left of and 3 tiles above the cell's corner. Example: cell 35 puts the ship at (448,
        // 320) with tileColumn 22 and tileRow 13.
        heroScreenX = start % 16 * 8 * tileSize + 64;
        heroScreenY = start / 16 * 8 * tileSize + 64;
        tileColumn = start % 16 * 8 - 2;
        tileRow = start / 16 * 8 - 3;
        scrollX = (tileColumn << tileShiftBits) + screenCenterX - mapOffsetX;
        scrollY = (tileRow << tileShiftBits) + screenCenterY - mapOffsetY;
        int enemyStart;
        for (enemyStart = random(16, 111); mapTypes[enemyStart] != 100 || enemyStart % 16 == 0 || enemyStart % 16 == 15; enemyStart = random(16, 111)) {
        }
        enemyX = enemyStart % 16 * 8 * tileSize + 64;
        enemyY = enemyStart / 16 * 8 * tileSize + 64;
    }

    /**
     * Reads the 256 cell bytes of the mission map, from a file with an f suffix for the second
     * side. In the file, 0 is sea, 31 and 32 are the player and enemy start cells (both then
     * become sea), and any other value is a template index plus 1, hence the decrement.
     */
    private void loadMissionMap() {
        InputStream resourceAsStream;
        if (MenuScreens.countryIndex == 0) {
            resourceAsStream = getClass().getResourceAsStream("/m" + missionIndex + ".png");
        } else {
            resourceAsStream = getClass().getResourceAsStream("/m" + missionIndex + "f.png");
        }
        try {
            mapTypes = new byte[256];
            resourceAsStream.read(mapTypes, 0, 256);
            resourceAsStream.close();
        } catch (IOException ex) {
        }
        for (int i = 0; i < mapTypes.length; i++) {
            if (mapTypes[i] == 0) {
                mapTypes[i] = 100;
            } else if (mapTypes[i] == 31) {
                heroScreenX = i % 16 * 8 * tileSize + 64;
                heroScreenY = i / 16 * 8 * tileSize + 64;
                tileColumn = i % 16 * 8 - 2;
                tileRow = i / 16 * 8 - 3;
                scrollX = (tileColumn << tileShiftBits) + screenCenterX - mapOffsetX;
                scrollY = (tileRow << tileShiftBits) + screenCenterY - mapOffsetY;
                mapTypes[i] = 100;
            } else if (mapTypes[i] == 32) {
                enemyX = i % 16 * 8 * tileSize + 64;
                enemyY = i / 16 * 8 * tileSize + 64;
                mapTypes[i] = 100;
            } else {
                mapTypes[i]--;
            }
        }
    }

    /**
     * Builds the world for the current mapTypes. It loads the two template sets, finds each
     * template's marker tiles, expands every cell into tileData, and numbers the islands in cell
     * order with their type and building sites. When loadRequested is set for a random map,
     * generation is skipped and the mapTypes filled by resumeSavedGame are used.
     */
    private void initMap() {
        if (campaignFlag == 1) {
            if (!MenuScreens.loadRequested) {
                try {
                    generateRandomMap();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            loadMissionMap();
        }
        InputStream islesStream = getClass().getResourceAsStream("/isles.png");
        try {
            islesData = new byte[1920];
            islesStream.read(islesData, 0, 1920);
            islesStream.close();
        } catch (IOException ex) {
        }
        InputStream landStream = getClass().getResourceAsStream("/islesLand.png");
        try {
            islesLandData = new byte[1920];
            landStream.read(islesLandData, 0, 1920);
            landStream.close();
        } catch (IOException ex) {
        }
        // -100 marks "no marker" until the scan finds one.
        for (int i = 0; i < 30; i++) {
            cachedA[i] = -100;
            cachedB[i] = -100;
            cachedC[i] = -100;
            cachedD[i] = -100;
            cachedE[i] = -100;
            cachedF[i] = -100;
        }
        // Each island template is an 8x8 block of 64 tiles
        for (int i = 0; i < 1920; i++) {
            int template = i / 64;
            // This equals i % 64, the position inside the template's 8x8 block.
            int cell = (i / 8 - template * 8) * 8 + i % 8;
            // The marker ids are the top-left tiles the builders later write: 66 for the town
            // (addColony), 64 and 122 for houses, 78 for barracks, 90 for the academy, 92 for the
            // flag, and 80 to 88 for the extraction sites of drawExtraction.
            switch (islesData[i]) {
                case 64:
                    cachedD[template] = cell;
                    break;
                case 66:
                    cachedA[template] = cell;
                    break;
                case 78:
                    cachedE[template] = cell;
                    break;
                case 80:
                    cachedB[template] = cell;
                    break;
                case 82:
                    cachedB[template] = cell;
                    break;
                case 84:
                    cachedB[template] = cell;
                    break;
                case 86:
                    cachedB[template] = cell;
                    break;
                case 88:
                    cachedB[template] = cell;
                    break;
                case 90:
                    cachedF[template] = cell;
                    break;
                case 92:
                    cachedC[template] = cell;
                    break;
                case 122:
                    cachedD[template] = cell;
                    break;
            }
        }
        try {
            tileData = new byte[16384];
            for (int i = 0; i < 256; i++) {
                drawTile(i);
            }
        } catch (Exception ex) {
        }
        Vector islands = new Vector();
        Vector origins = new Vector();
        // Every non-sea cell is an island, and its index is its position in this list. origins
        // holds the tileData index of the cell's top-left tile, row * 1024 + column * 8.
        for (int i = 0; i < 256; i++) {
            if (mapTypes[i] != 100) {
                islands.addElement(new Integer(i));
                origins.addElement(new Integer(i / 16 * 128 * 8 + i % 16 * 8));
            }
        }
        islandIds = new int[islands.size()];
        islandOwned = new int[islands.size()];
        islandTileOffsets = new int[islands.size()];
        flagTileOffsets = new int[islands.size()];
        markerOffsetsA = new int[islands.size()];
        shipTileOffsets = new int[islands.size()];
        markerOffsetsB = new int[islands.size()];
        markerOffsetsC = new int[islands.size()];
        islandTypes = new int[islands.size()];
        for (int i = 0; i < islands.size(); i++) {
            islandIds[i] = ((Integer) islands.elementAt(i)).intValue();
            islandOwned[i] = 0;
            // Five groups of six templates give the resource type: group 0 is type 0, group 1 type
            // 3, group 2 type 4, group 3 type 1, group 4 type 2.
            switch (mapTypes[islandIds[i]] / 6) {
                case 0:
                    islandTypes[i] = 0;
                    break;
                case 1:
                    islandTypes[i] = 3;
                    break;
                case 2:
                    islandTypes[i] = 4;
                    break;
                case 3:
                    islandTypes[i] = 1;
                    break;
                case 4:
                    islandTypes[i] = 2;
                    break;
            }
            int origin = ((Integer) origins.elementAt(i)).intValue();
            // A template position (row * 8 + col) becomes a tileData delta of row * 128 + col.
            // Cell 35 has origin 2 * 1024 + 24 = 2072, and a marker at template position 19 (row
            // 2, column 3) gives 2072 + 259 = 2331.
            int offset = cachedA[mapTypes[islandIds[i]]] / 8 * 128 + cachedA[mapTypes[islandIds[i]]] % 8;
            islandTileOffsets[i] = origin + offset;
            offset = cachedC[mapTypes[islandIds[i]]] / 8 * 128 + cachedC[mapTypes[islandIds[i]]] % 8;
            flagTileOffsets[i] = origin + offset;
            offset = cachedB[mapTypes[islandIds[i]]] / 8 * 128 + cachedB[mapTypes[islandIds[i]]] % 8;
            shipTileOffsets[i] = origin + offset;
            // Optional sites stay 0 when the template lacks them, which drawHouses, drawBarracks
            // and drawAcademy read as "no site".
            if (cachedD[mapTypes[islandIds[i]]] != -100) {
                offset = cachedD[mapTypes[islandIds[i]]] / 8 * 128 + cachedD[mapTypes[islandIds[i]]] % 8;
                markerOffsetsA[i] = origin + offset;
            }
            if (cachedE[mapTypes[islandIds[i]]] != -100) {
                offset = cachedE[mapTypes[islandIds[i]]] / 8 * 128 + cachedE[mapTypes[islandIds[i]]] % 8;
                markerOffsetsB[i] = origin + offset;
            }
            if (cachedF[mapTypes[islandIds[i]]] != -100) {
                offset = cachedF[mapTypes[islandIds[i]]] / 8 * 128 + cachedF[mapTypes[islandIds[i]]] % 8;
                markerOffsetsC[i] = origin + offset;
            }
        }
    }

    /**
     * Write the 8x8 tile block of a map cell into the tile map
     */
    private static void drawTile(int cell) {
        // The cell origin is row * 1024 + column * 8, so cell 35 starts at 2072. Sea cells are
        // filled with tile 25, and an island cell gets its template's 64 tiles. Rewriting the
        // template also wipes buildings when a colony changes hands.
        int origin = cell / 16 * 128 * 8 + cell % 16 * 8;
        if (mapTypes[cell] == 100) {
            for (int row = 0; row < 8; row++) {
                for (int col = 0; col < 8; col++) {
                    tileData[origin + row * 128 + col] = 25;
                }
            }
            return;
        }
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                tileData[origin + row * 128 + col] = islesLandData[mapTypes[cell] * 64 + row * 8 + col];
            }
        }
    }

    /**
     * Counts the colony states in the vector whose flags[flag] is set. Ship and island limits
     * multiply their per-colony capacity by this number.
     */
    public static int countFlagged(Vector vector, int flag) {
        int count = 0;
        for (int i = 0; i < vector.size(); i++) {
            AnimationState unit = (AnimationState) vector.elementAt(i);
            if (unit.flags[flag]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns null instead of throwing when an image cannot be created; drawImage, drawFramed and
     * drawFramedClipped skip null images.
     */
    private static Image loadImage(String path) {
        try {
            System.out.println("" + path);
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Draws the {x, y, width, height} part of a sheet. It clips to the destination rectangle and
     * draws the whole sheet shifted by -x and -y, so only that part shows; anchors are resolved by
     * anchorOffsetX/Y. Example: rect {48, 0, 16, 13} at (47, 19) with anchor 36 (left, bottom)
     * clips to (47, 6) and draws the sheet at (-1, 6). The clip is reset to the buffer size before
     * and after.
     */
    public static void drawFramed(Graphics graphics, Image image, int[] rect, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
        int left = x + anchorOffsetX(rect[2], anchor);
        int top = y + anchorOffsetY(rect[3], anchor);
        graphics.clipRect(left, top, rect[2], rect[3]);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, left - rect[0], top - rect[1], 0);
        }
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Same as drawFramed, but the clip is the 208x180 sea area, so ships never cover the bottom
     * panel.
     */
    private static void drawFramedClipped(Graphics graphics, Image image, int[] rect, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        graphics.setClip(0, 0, 208, 180);
        int left = x + anchorOffsetX(rect[2], anchor);
        int top = y + anchorOffsetY(rect[3], anchor);
        graphics.clipRect(left, top, rect[2], rect[3]);
        if ((graphics.getClipWidth() | graphics.getClipWidth()) > 0) {
            graphics.drawImage(image, left - rect[0], top - rect[1], 0);
        }
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Bit 1 (HCENTER) moves left by half the width, and bit 8 (RIGHT) by the full width; HCENTER
     * wins if both are set. A 31-pixel frame, centred, moves 15 pixels.
     */
    private static int anchorOffsetX(int width, int anchor) {
        if ((anchor & 1) == 1) {
            return -(width >>> 1);
        }
        if ((anchor & 8) == 8) {
            return -width;
        }
        return 0;
    }

    /**
     * Bit 2 (VCENTER) moves up by half the height, and bit 32 (BOTTOM) by the full height.
     */
    private static int anchorOffsetY(int height, int anchor) {
        if ((anchor & 2) == 2) {
            return -(height >>> 1);
        }
        if ((anchor & 0x20) == 32) {
            return -height;
        }
        return 0;
    }

    /**
     * Random integer in [min, max], both ends included. Masking the sign bit keeps the value
     * non-negative before the modulo, so random(2, 4) yields 2, 3 or 4. max must not be below min.
     */
    public static int random(int min, int max) {
        return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
    }

    /**
     * Maps a signed byte to 0 to 255: -1 becomes 255.
     */
    private static short unsignedByte(byte value) {
        return (short) (value >= 0 ? value : 256 + value);
    }

    /**
     * Rewrites the settings store from scratch, so its one record is always record 1, the id
     * loadSettings reads. Layout: sound flag, difficulty, speed, savedFlag, then the two
     * unlocked-mission counters. Any failure is dropped after the store is closed.
     */
    public static void saveSettings() {
        RecordStore store = null;
        try {
            try {
                if (recordStoreExists("SSTORE_CW")) {
                    RecordStore.deleteRecordStore("SSTORE_CW");
                }
            } catch (RecordStoreException ex) {
            }
            store = RecordStore.openRecordStore("SSTORE_CW", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(50);
            DataOutputStream data = new DataOutputStream(baos);
            data.writeBoolean(SoundPlayer.isEnabled());
            data.writeInt(c_difficulty);
            data.writeInt(c_speed);
            data.writeBoolean(savedFlag);
            data.writeInt(unlockedEnglandMissions);
            data.writeInt(unlockedFranceMissions);
            store.addRecord(baos.toByteArray(), 0, baos.size());
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
            return;
        }
    }

    /**
     * Rewrites the game store with a single record. It holds mission, side and map mode; both ship
     * positions; the five troop counts and four resources as player/enemy pairs; then each side's
     * colony count followed by island, counts and flags per colony. For random maps the 256 cell
     * bytes come last, where resumeSavedGame can find them. Returns false on any exception.
     */
    private static boolean saveGame() {
        RecordStore store = null;
        try {
            try {
                if (recordStoreExists("GSTORE_CW")) {
                    RecordStore.deleteRecordStore("GSTORE_CW");
                }
            } catch (RecordStoreException ex) {
            }
            store = RecordStore.openRecordStore("GSTORE_CW", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream(500);
            DataOutputStream data = new DataOutputStream(baos);
            data.writeInt(missionIndex);
            data.writeInt(MenuScreens.countryIndex);
            data.writeInt(campaignFlag);
            data.writeInt(heroScreenX);
            data.writeInt(heroScreenY);
            data.writeInt(enemyX);
            data.writeInt(enemyY);
            for (int i = 0; i < shipTroops.length; i++) {
                data.writeInt(shipTroops[i]);
                data.writeInt(enemyShipTroops[i]);
            }
            for (int i = 0; i < shipResources.length; i++) {
                data.writeInt(shipResources[i]);
                data.writeInt(enemyResources[i]);
            }
            data.writeInt(colonies.size());
            for (int i = 0; i < colonies.size(); i++) {
                AnimationState unit = (AnimationState) colonies.elementAt(i);
                data.writeInt(unit.kind);
                for (int j = 0; j < unit.counts.length; j++) {
                    data.writeInt(unit.counts[j]);
                }
                for (int j = 0; j < unit.flags.length; j++) {
                    data.writeBoolean(unit.flags[j]);
                }
            }
            data.writeInt(Fleet.colonies.size());
            for (int i = 0; i < Fleet.colonies.size(); i++) {
                AnimationState unit = (AnimationState) Fleet.colonies.elementAt(i);
                data.writeInt(unit.kind);
                for (int j = 0; j < unit.counts.length; j++) {
                    data.writeInt(unit.counts[j]);
                }
                for (int j = 0; j < unit.flags.length; j++) {
                    data.writeBoolean(unit.flags[j]);
                }
            }
            if (campaignFlag == 1) {
                for (int i = 0; i < mapTypes.length; i++) {
                    data.writeByte(mapTypes[i]);
                }
            }
            store.addRecord(baos.toByteArray(), 0, baos.size());
            store.closeRecordStore();
            return true;
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ex2) {
            }
            return false;
        }
    }

    /**
     * Reads the settings record in the order saveSettings writes it. With no store the defaults
     * remain, and a read error keeps whatever was read before it.
     */
    private static void loadSettings() {
        RecordStore store = null;
        try {
            if (recordStoreExists("SSTORE_CW")) {
                store = RecordStore.openRecordStore("SSTORE_CW", false);
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                SoundPlayer.setEnabled(dis.readBoolean());
                c_difficulty = dis.readInt();
                c_speed = dis.readInt();
                savedFlag = dis.readBoolean();
                unlockedEnglandMissions = dis.readInt();
                unlockedFranceMissions = dis.readInt();
                store.closeRecordStore();
            }
            return;
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                return;
            } catch (RecordStoreException ex2) {
                return;
            }
        }
    }

    /**
     * Restores the game from record 1. initMap must have run first, because colonies are
     * re-created through addUnit, which writes tiles and ownership. The view is placed 2 tiles
     * left of and 3 above the ship's tile, clamped at 0.
     */
    public static final void loadGame() {
        RecordStore store = null;
        try {
            if (recordStoreExists("GSTORE_CW")) {
                store = RecordStore.openRecordStore("GSTORE_CW", false);
                ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                missionIndex = dis.readInt();
                MenuScreens.countryIndex = dis.readInt();
                campaignFlag = dis.readInt();
                heroScreenX = dis.readInt();
                heroScreenY = dis.readInt();
                // Example: a ship at (520, 520) gives tileColumn 30 and tileRow 29.
                tileColumn = heroScreenX / 16 - 2;
                tileRow = heroScreenY / 16 - 3;
                if (tileRow < 0) {
                    tileRow = 0;
                }
                if (tileColumn < 0) {
                    tileColumn = 0;
                }
                scrollX = (tileColumn << tileShiftBits) + screenCenterX - mapOffsetX;
                scrollY = (tileRow << tileShiftBits) + screenCenterY - mapOffsetY;
                enemyX = dis.readInt();
                enemyY = dis.readInt();
                for (int i = 0; i < shipTroops.length; i++) {
                    shipTroops[i] = dis.readInt();
                    enemyShipTroops[i] = dis.readInt();
                }
                for (int i = 0; i < shipResources.length; i++) {
                    shipResources[i] = dis.readInt();
                    enemyResources[i] = dis.readInt();
                }
                colonies.removeAllElements();
                Fleet.colonies.removeAllElements();
                int colonyCount = dis.readInt();
                for (int i = 0; i < colonyCount; i++) {
                    int kind = dis.readInt();
                    int count0 = dis.readInt();
                    int count1 = dis.readInt();
                    int count2 = dis.readInt();
                    int count3 = dis.readInt();
                    int count4 = dis.readInt();
                    // Reads the five flags in saved order: flags[0] houses, then 1 and 2. The
                    // inline reads take flags[3] as the extraction argument and flags[4] as the
                    // garrison argument, since Java evaluates arguments left to right.
                    boolean houses = dis.readBoolean();
                    boolean flag1 = dis.readBoolean();
                    boolean flag2 = dis.readBoolean();
                    addUnit(true, kind, count0, count1, count2, count3, count4, dis.readBoolean(),
                            flag1, flag2, dis.readBoolean());
                    // addUnit has no houses parameter, so that flag and its tiles are applied
                    // afterwards.
                    if (houses) {
                        findColony(kind).flags[0] = true;
                        drawHouses(kind, false);
                    }
                }
                int enemyCount = dis.readInt();
                // addEnemyColony gives each colony half the enemy ship's troops: keep those that were saved
                int[] enemyTroops = new int[enemyShipTroops.length];
                System.arraycopy(enemyShipTroops, 0, enemyTroops, 0, enemyTroops.length);
                for (int i = 0; i < enemyCount; i++) {
                    int kind = dis.readInt();
                    int count0 = dis.readInt();
                    int count1 = dis.readInt();
                    int count2 = dis.readInt();
                    int count3 = dis.readInt();
                    int count4 = dis.readInt();
                    // The enemy colony's flags[0] is read and ignored.
                    dis.readBoolean();
                    boolean flag1 = dis.readBoolean();
                    boolean flag2 = dis.readBoolean();
                    addUnit(false, kind, count0, count1, count2, count3, count4, dis.readBoolean(),
                            flag1, flag2, dis.readBoolean());
                }
                System.arraycopy(enemyTroops, 0, enemyShipTroops, 0, enemyTroops.length);
                // The cell bytes sit at the end of the record, where saveGame wrote them.
                if (campaignFlag == 1) {
                    mapTypes = new byte[256];
                    for (int i = 0; i < mapTypes.length; i++) {
                        mapTypes[i] = dis.readByte();
                    }
                }
                store.closeRecordStore();
            }
            return;
        } catch (Exception ex) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                return;
            } catch (RecordStoreException ex2) {
                return;
            }
        }
    }

    /**
     * Read from the saved game what the menu needs before its map is built
     */
    public static void resumeSavedGame() {
        // Reads only what must be known before the map is built: mission, side, map mode, and for
        // random maps the 256 cell bytes from the end of the record. Setting loadRequested makes
        // initMap skip generation and makes reloadImages call loadGame. Failures are printed.
        MenuScreens.loadRequested = true;
        try {
            RecordStore store = RecordStore.openRecordStore("GSTORE_CW", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
            missionIndex = dis.readInt();
            MenuScreens.countryIndex = dis.readInt();
            campaignFlag = dis.readInt();
            if (campaignFlag == 1) {
                mapTypes = new byte[256];
                System.arraycopy(record, record.length - 256, mapTypes, 0, 256);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Probes a store by opening it without creating it; any exception counts as absent.
     */
    private static boolean recordStoreExists(String string) {
        try {
            RecordStore.openRecordStore(string, false).closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Room on an island for one troop kind. For index 0 it is the island type's
     * ColonyScreen.unitCosts value; for the others, that value times the number of colonies in
     * vector with the kind's flag, e.g. 10 × 2 = 20.
     */
    static int troopCapacity(AnimationState unit, int index, Vector vector) {
        int capacity = ColonyScreen.unitCosts[unit.islandType][index];
        if (index == 0) {
            return capacity;
        }
        return countFlagged(vector, ColonyScreen.resourceSlotIndex[index]) * capacity;
    }
}
