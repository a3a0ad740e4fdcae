/*
 * Runs the whole game from a scene number, nextScene: tick advances the scene logic and paint
 * draws whichever scene nextScene names. The scenes are 0 title menu, 1 loading, 2 play, 3 resume,
 * 4 level end and 5 pause. Loading reads a map text into tileMap, with each 16 px tile stored as
 * 2x2 cells of 8 px, plus keyed records for actors, objects, routes, spawners and exits.
 * enterRegion then cuts the walkable tiles of the current region (building or outside) into linked
 * rectangles for path finding and resets camera bounds. Each play tick moves the controlled
 * player, lets the other follow along a path, runs the GameLogic updates in a fixed order, then
 * handles pickups, the alarm, deaths, messages and the camera. All state is static and shared with
 * GameLogic.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The engine: scenes (title, loading, play, resume, level end, pause), the map data, drawing and the
 * play tick that joins the rules of GameLogic. GameCanvas repaints until paint sets frameDone, then
 * calls tick.
 */
class Game {

    /**
     * Slots 0 and 1 are the two players and slots 2 up are enemies; loadMap renews only the enemy
     * slots, so the players survive a map change.
     */
    static Actor[] actors;
    static int actorCount = 12;
    /**
     * Always 0 or 1; the other player is found with playerIndex ^ 1.
     */
    static int playerIndex;
    // x and y step of each direction (0 E, 1 SE, 2 S, ... 7 NE): 2 px a tick.
    static int[] directionDeltas = { 512, 0, 362, 362, 0, 512, -362, 362, -512, 0, -362, -362, 0, -512, 362, -362 };

    /**
     * Shot rows: [0],[1] fixed-point position, [2],[3] half width and height in pixels, [4]
     * non-zero while live, [5] type (picks the colour), [9] height that lifts the drawing.
     */
    static int[][] pickups = new int[64][13];
    /**
     * Burst rows: [0],[1] position in plain pixels, [2] non-zero while shown (the radius when [3]
     * is non-zero), [3] 0 for a small white flash.
     */
    static int[][] bursts = new int[64][4];
    /**
     * Object rows: [0],[1] top left and [2],[3] size, all fixed point; [4] kind (3 item, 4
     * switch); [5] item slot; [6] 1 while present; [7] 1 draws the broken frame and keeps the row
     * through a room reload in level 5.
     */
    static int[][] spriteTable = new int[0][8];
    /**
     * Rows of spriteTable in use: fixed at 18 in level 5, otherwise one past the last row with a
     * kind.
     */
    static int objectCount;
    /**
     * Large object rows: [0],[1] centre and [2],[3] size in fixed point, [4] kind (5 in [4] or [5]
     * marks a wreck), [7],[8] the step, [12] cleared after the last route point, [13] route point
     * count, [14] the current route point.
     */
    static int[][] actorStates = new int[6][17];
    /**
     * Route points of each large object in fixed point, appended by R records at the index held in
     * actorStates[k][13].
     */
    static int[][] routeX = new int[6][16];
    static int[][] routeY = new int[6][16];
    /**
     * One row per W record: fixed-point x, y and a zero.
     */
    static int[][] waypoints = new int[0][3];
    static int waypointIndex;
    /**
     * Direction of the HUD arrow; -1 hides it.
     */
    static int arrowDir = -1;
    /**
     * One row per S record: fixed-point x, y, then 2 and 0.
     */
    static int[][] spawners = new int[6][4];
    /**
     * Fixed-point x, y pairs from V records; spawnLimit holds the count of ints, twice the number
     * of points.
     */
    static int[] spawnPoints = new int[0];
    static int spawnIndex, spawnLimit;
    /**
     * Path nodes of the region in play; pathCount is their number, and their indices are what
     * neighbors hold.
     */
    static PathNode[] blocks = new PathNode[0];
    static int pathCount;
    static byte[][] routes;
    /**
     * One byte per 8 px cell: low nibble is wall height (0 floor), high nibble the floor type.
     */
    static byte[] tileMap = new byte[0];
    /**
     * Map size in 16 px tiles; the cell grid is twice as wide and twice as tall.
     */
    static int mapCols, mapRows;
    /**
     * gameMode is 1 while the players are inside the building, 0 outside; stage is the current
     * room in level 5.
     */
    static int level, stage, gameMode;
    /**
     * The building fills the pixel rectangle from (0, 0) to (areaMaxX, areaMaxY); exitX, exitY is
     * its exit as seen from inside.
     */
    static int areaMaxX, areaMaxY, exitX, exitY;
    /**
     * choices[3] == 1 wins and choices[0] == -1 fails the level when a message ends.
     */
    static int[] choices = new int[4];
    static int hintShown, dirFlag, bonusTimer, switchState, blinkTimer;
    /**
     * messageTimer counts down in steps of 10 ticks, so a value of 3 keeps the box up for 30
     * ticks.
     */
    static int messageId, messageTimer;
    /**
     * While fadeState is above 0 play is frozen and it counts down one per tick; phase 1 makes the
     * map change when it reaches 0.
     */
    static int fadeState, phase, exitIndex;
    /**
     * lockTarget -1 means the alarm is up and shows ALARM; alertLevel is the countdown that ends
     * it.
     */
    static int lockTarget, alertLevel;
    static int interactHint;
    /**
     * Fixed-point point the player aims at when its kind is 3.
     */
    static int aimX, aimY;
    static int[] bfSlots = new int[8];
    static int[] roomFlags = new int[18 * 4];
    static int frameCounter;
    static int blastRadiusSq = 128;
    static int difficulty;
    /**
     * resumeScene is where the pause menu returns; sceneStep counts the ticks spent in the current
     * scene, 0 on its first tick.
     */
    static int nextScene, resumeScene, sceneStep;

    // The engine's own state.
    static GameCanvas canvas;
    /**
     * The door as seen from outside, in pixels; leaving the building places the players 16 px
     * below it.
     */
    static int doorX, doorY;
    /**
     * Per exit 0..3 of a level 5 room (from T records): the room it leads to and where a player
     * arriving by it stands.
     */
    static int[] exitTargets = new int[4];
    static int[] arriveX = new int[4];
    static int[] arriveY = new int[4];
    /**
     * Highlighted menu item; reset to 0 on every scene change.
     */
    static int cursor;
    static int messageClock;      // ticks the message has shown
    static int levelResult;       // scene 4: 0 done, 1 failed, 2 game won
    /**
     * Kept so turning sound back on in the pause menu can load the level's track.
     */
    static String musicName;
    /**
     * State of the linear congruential generator in nextRandom.
     */
    static int randomSeed = 12345;
    /**
     * Five 16x16 floor and wall tiles cut from the tiles sheet, chosen per tile in paintWorld.
     */
    static Sprite[] tiles = new Sprite[5];
    static Sprite actorSheet, objectSheet, largeSprite;

    // Ticks the alarm runs on after the last enemy loses sight of the players.
    static final int ALARM_TICKS = 100;
    /**
     * Colour of the fade bars.
     */
    static final int BLACK = 0xff000000;
    /**
     * A map row character picks the byte at the same index of TILE_VALUES, so '#' gives 0x02
     * (height 2) and ',' gives 0x10 (floor type 1); a character outside this string gives index
     * -1.
     */
    static final String TILE_CHARS = ".,+=#";
    static final byte[] TILE_VALUES = { 0x00, 0x10, 0x20, 0x01, 0x02 };
    // The direction walked for the arrows held (up/down, left/right); -1 for none.
    static final int[] KEY_DIRS = { 5, 6, 7, 4, -1, 0, 3, 2, 1 };
    // Where players face when they arrive by exit 0 (north), 1 (south), 2 (east), 3 (west).
    static final int[] ARRIVAL_DIRS = { 2, 6, 4, 0 };

    /**
     * Indexed by level, then messageId; '|' splits a message over two lines, and null shows an
     * empty box.
     */
    static final String[][] MESSAGES = {
        { null, null, "Papers found.|Now get out.", null, "Both here.|Mission done!" },
        { null, "Fuel dump|destroyed.", "All crates|destroyed.", "Plans taken.|Head out.", "Regrouped.|Mission done!" },
        { null, "Depot|destroyed.", "Power cut.|Get out.", "Regrouped.|Mission done!", null, null, "Guards patrol|this zone." },
        { null, "Supplies|collected.", "Crates blown.", "Extraction.|Mission done!", null, null, "The convoy|stopped. Failed." },
        { null, null, "West disk|found.", "East disk|found.", "Extraction.|Mission done!" },
        { null, null, "All targets|destroyed.", null, "Base cleared!" },
    };

    /**
     * Registers this engine with GameLogic, whose update methods are later handed GameLogic.game.
     */
    Game() {
        new GameLogic().setGame(this);
    }

    /**
     * Stored statically because loading, music and sound switching reach the canvas from static
     * methods.
     */
    void attachCanvas(GameCanvas c) {
        canvas = c;
    }

    // ---------------------------------------------------------------- frame

    void paint(GameCanvas c) {
        // Scenes are drawn from nextScene, so a scene set by tick shows from the next frame on;
        // scenes 2 and 3 both show the world.
        Graphics g = GameCanvas.graphics;
        g.setClip(0, 0, c.getWidth(), c.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, c.getWidth(), c.getHeight());
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (nextScene == 0) {
            text("MILEENTRY", 8, 8, 0xffffff);
            drawMenu(new String[] { "Start", "Sound: " + (c.soundEnabled == 1 ? "on" : "off"),
                    "Difficulty: " + (difficulty == 1 ? "hard" : "normal"), "Exit" });
        } else if (nextScene == 2 || nextScene == 3) {
            paintWorld(c);
        } else if (nextScene == 4) {
            text(levelResult == 0 ? "Level complete" : levelResult == 1 ? "Mission failed" : "You won the game!",
                    8, 40, 0xffffff);
            text("Press fire", 8, 70, 0xa0a0a0);
        } else if (nextScene == 5) {
            text("Paused", 8, 8, 0xffffff);
            drawMenu(new String[] { "Continue", "Sound: " + (c.soundEnabled == 1 ? "on" : "off"), "Quit" });
        } else {
            text("Loading...", 8, 56, 0xffffff);
        }
        // Tells GameCanvas a frame is drawn, so it may run the next tick.
        GameCanvas.frameDone = 1;
    }

    /**
     * Scene transitions happen only here; a method that sets nextScene elsewhere (endLevel) is
     * picked up by the check at the end.
     */
    void tick(GameCanvas c) {
        frameCounter++;
        // Kept so the end of the tick can tell whether the scene changed.
        int scene = nextScene;
        if (scene == 0) {
            // Items 0 Start, 1 Sound, 2 Difficulty, 3 Exit, matching the list in paint.
            int choice = menuChoice(4);
            if (choice == 0) {
                level = 0;
                nextScene = 1;
            } else if (choice == 1) {
                toggleSound();
            } else if (choice == 2) {
                difficulty ^= 1;
            } else if (choice == 3) {
                GameCanvas.exitRequested = 1;
            }
        } else if (scene == 1) {
            // The whole load runs in this one tick, after a frame showing "Loading..." has been
            // drawn.
            loadLevel();
            nextScene = 3;
        } else if (scene == 2) {
            // Key 17 opens the pause menu; returning through scene 3 restarts the music and clears
            // keys.
            if (GameCanvas.newlyPressed[17] == 1) {
                resumeScene = 3;
                nextScene = 5;
            } else {
                play();
            }
        } else if (scene == 3) {
            // Clearing keys here keeps the fire press that closed the pause menu from firing in
            // play.
            c.requestPlay();
            GameCanvas.clearKeys();
            nextScene = 2;
        } else if (scene == 4) {
            // Only the first tick of the scene stops the music.
            if (sceneStep == 0) {
                c.requestStop();
            }
            if (GameCanvas.newlyPressed[23] == 1) {
                // Result 0 moves on to the next level; a failed level or the won game goes back to
                // the title.
                if (levelResult == 0) {
                    level++;
                    nextScene = 1;
                } else {
                    nextScene = 0;
                }
            }
        } else if (scene == 5) {
            if (sceneStep == 0) {
                cursor = 0;
                c.requestStop();
            }
            int choice = menuChoice(3);
            if (choice == 0) {
                // Returns to scene 3, so music and key clearing run before play resumes.
                nextScene = resumeScene;
            } else if (choice == 1) {
                toggleSound();
            } else if (choice == 2) {
                nextScene = 0;
            }
        }
        // A new scene starts with sceneStep 0 and the cursor on the first item.
        if (nextScene != scene) {
            sceneStep = 0;
            cursor = 0;
        } else {
            sceneStep++;
        }
    }

    /** Moves the cursor with up/down; returns the item chosen with fire, else -1. */
    static int menuChoice(int items) {
        if (GameCanvas.newlyPressed[19] == 1) {
            // Adding items - 1 wraps upward: with 4 items, cursor 0 goes to (0 + 3) % 4 = 3.
            cursor = (cursor + items - 1) % items;
        }
        if (GameCanvas.newlyPressed[20] == 1) {
            cursor = (cursor + 1) % items;
        }
        // Fire (key 23) returns the cursor as moved in this same tick.
        return GameCanvas.newlyPressed[23] == 1 ? cursor : -1;
    }

    static void toggleSound() {
        if (canvas.soundEnabled == 1) {
            canvas.stopMusic();
            canvas.soundEnabled = 0;
        } else {
            canvas.soundEnabled = 1;
            if (nextScene == 5 && musicName != null) {
                // The level's track was not loaded while the sound was off.
                canvas.loadMusic(musicName);
                canvas.requestPlay();
            }
        }
    }

    // ---------------------------------------------------------------- loading

    static void loadLevel() {
        // Everything a level leaves behind is cleared, including the choices that end it and the
        // alarm.
        choices = new int[4];
        hintShown = dirFlag = bonusTimer = switchState = blinkTimer = 0;
        messageId = messageTimer = fadeState = phase = exitIndex = 0;
        lockTarget = alertLevel = interactHint = gameMode = playerIndex = 0;
        roomFlags = new int[18 * 4];
        bfSlots = new int[8];
        // All actors, players included, start fresh; P and E records fill them in.
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            actors[i] = new Actor();
        }
        // Level 5 is a set of rooms starting at room 1; its 18 object rows are made once here and
        // kept across rooms.
        if (level == 5) {
            stage = 1;
            spriteTable = new int[18][8];
            objectCount = 18;
            loadMap("/room1.txt", 1);
        } else {
            stage = 0;
            loadMap("/map" + level + ".txt", 1);
        }
        Sprite sheet = GameCanvas.loadSprite(null, "/tiles");
        for (int i = 0; i < tiles.length; i++) {
            // Each of the five tiles is a 16 px wide slice of the sheet at x = i * 16; without
            // sheet pixels nothing is copied.
            tiles[i] = GameCanvas.createSprite(GameCanvas.freeSprite(tiles[i]), 16, 16);
            if (sheet.pixels != null) {
                GameCanvas.copySprite(sheet, tiles[i], i * 16, 0, 16, 16, 0, 0);
            }
        }
        GameCanvas.freeSprite(sheet);
        actorSheet = GameCanvas.loadSprite(GameCanvas.freeSprite(actorSheet), "/actors");
        objectSheet = GameCanvas.loadSprite(GameCanvas.freeSprite(objectSheet), "/objects");
        largeSprite = GameCanvas.loadSprite(GameCanvas.freeSprite(largeSprite), "/large");
        musicName = "/music" + level;
        canvas.loadMusic(musicName);
    }

    /** Reads one map; a whole load (newLevel 1) also places the players and resets the object table. */
    static void loadMap(String name, int newLevel) {
        // The map text must fit in 8192 bytes; at is a one-element cursor that nextInt advances.
        byte[] data = new byte[8192];
        int length = canvas.readResource(name, data);
        int[] at = { 0 };
        mapCols = nextInt(data, length, at);
        mapRows = nextInt(data, length, at);
        // Cells per cell row: two per tile.
        int rowCells = mapCols * 2;
        tileMap = new byte[rowCells * mapRows * 2];
        for (int ty = 0; ty < mapRows; ty++) {
            // Skips the line break and any blanks before each tile row.
            while (data[at[0]] <= ' ') {
                at[0]++;
            }
            for (int tx = 0; tx < mapCols; tx++) {
                byte v = TILE_VALUES[TILE_CHARS.indexOf(data[at[0]++])];
                // Top-left cell of the tile's 2x2 block; with mapCols 10, tile (3, 1) gives 1 * 2
                // * 20 + 6 = 46, and the block is cells 46, 47, 66 and 67.
                int cell = ty * 2 * rowCells + tx * 2;
                tileMap[cell] = tileMap[cell + 1] = tileMap[cell + rowCells] = tileMap[cell + rowCells + 1] = v;
            }
        }
        // Slots 0 and 1 are not renewed, so players keep hit points and items across maps.
        for (int i = 2; i < actorCount; i++) {
            actors[i] = new Actor();
        }
        actorStates = new int[6][17];
        routeX = new int[6][16];
        routeY = new int[6][16];
        spawners = new int[6][4];
        pickups = new int[64][13];
        bursts = new int[64][4];
        // In level 5 the kept table is written in place, so rows keep [7] between visits.
        int[][] objects = level == 5 ? spriteTable : new int[32][8];
        int[][] waypointRows = new int[16][];
        int waypointCount = 0;
        int[] points = new int[32];
        int pointCount = 0;
        areaMaxX = areaMaxY = spawnIndex = 0;
        // Each record is a key letter and numbers: A, X, D, W, V take 2; S, R 3; T 4; P 6; L and O
        // 7; E 8. Any other key reads and drops 7 numbers.
        while (at[0] < length) {
            byte key = data[at[0]++];
            // Blanks between records are skipped.
            if (key <= ' ') {
                continue;
            }
            int a = nextInt(data, length, at);
            int b = nextInt(data, length, at);
            if (key == 'A') {
                areaMaxX = a;
                areaMaxY = b;
            } else if (key == 'X') {
                exitX = a;
                exitY = b;
            } else if (key == 'D') {
                doorX = a;
                doorY = b;
            } else if (key == 'W') {
                // At most 16 W records fit, and at most 16 V points.
                waypointRows[waypointCount++] = new int[] { a << 8, b << 8, 0 };
            } else if (key == 'V') {
                points[pointCount++] = a << 8;
                points[pointCount++] = b << 8;
            } else {
                int c = nextInt(data, length, at);
                if (key == 'S') {
                    spawners[a] = new int[] { b << 8, c << 8, 2, 0 };
                } else if (key == 'R') {
                    // actorStates[a][13] is both the slot written and the route length; at most 16
                    // points fit.
                    routeX[a][actorStates[a][13]] = b << 8;
                    routeY[a][actorStates[a][13]++] = c << 8;
                } else {
                    int d = nextInt(data, length, at);
                    if (key == 'T') {
                        // Exit a leads to room b, arriving at (c, d) in pixels; continue drops out
                        // before reading more numbers.
                        exitTargets[a] = b;
                        arriveX[a] = c;
                        arriveY[a] = d;
                        continue;
                    }
                    int e = nextInt(data, length, at);
                    int f = nextInt(data, length, at);
                    if (key == 'P') {
                        // Player records count only on a whole load; on a room change the players
                        // keep their state and changeMap places them.
                        if (newLevel == 1) {
                            GameLogic.setEntityState(a, b << 8, c << 8, 1, d, e, f);
                        }
                    } else if (key == 'L') {
                        int[] large = actorStates[a];
                        large[0] = b << 8;
                        large[1] = c << 8;
                        large[2] = d << 8;
                        large[3] = e << 8;
                        large[4] = f;
                        // The seventh number goes to [12], which moveTowards clears after the last
                        // route point.
                        large[12] = nextInt(data, length, at);
                    } else {
                        int g = nextInt(data, length, at);
                        if (key == 'E') {
                            GameLogic.setEntityState(a, b << 8, c << 8, e, d, f, g);
                            actors[a].mode = nextInt(data, length, at);
                        } else if (key == 'O' && objects[a][7] == 0) {
                            // In level 5 a row keeps its flags once its target is destroyed.
                            objects[a] = new int[] { b << 8, c << 8, d << 8, e << 8, f, g, 1, 0 };
                        }
                    }
                }
            }
        }
        // Rows with kind 0 between used rows still count: kinds at rows 0 and 5 give objectCount
        // 6.
        if (level != 5) {
            objectCount = 0;
            for (int r = 0; r < objects.length; r++) {
                if (objects[r][4] != 0) {
                    objectCount = r + 1;
                }
            }
        }
        spriteTable = objects;
        waypoints = new int[waypointCount][];
        // Trims the waypoint rows to the number read.
        System.arraycopy(waypointRows, 0, waypoints, 0, waypointCount);
        waypointIndex = 0;
        arrowDir = -1;
        spawnPoints = new int[pointCount];
        System.arraycopy(points, 0, spawnPoints, 0, pointCount);
        spawnLimit = pointCount;
        // Runs last, since the path nodes depend on the tiles, the building area and the actors'
        // positions.
        enterRegion();
    }

    /** Reads the next (possibly negative) decimal number from the map text. */
    static int nextInt(byte[] data, int length, int[] at) {
        int i = at[0];
        // Skips anything that is neither a digit nor '-', so records may be separated by any such
        // characters.
        while (i < length && data[i] != '-' && (data[i] < '0' || data[i] > '9')) {
            i++;
        }
        int sign = 1;
        // A '-' not followed by a digit yields 0; at the end of the text the result is also 0.
        if (i < length && data[i] == '-') {
            sign = -1;
            i++;
        }
        int value = 0;
        while (i < length && data[i] >= '0' && data[i] <= '9') {
            value = value * 10 + data[i++] - '0';
        }
        at[0] = i;
        return sign * value;
    }

    /** After the players changed region or map: path nodes, routes, camera bounds and camera. */
    static void enterRegion() {
        // Rebuilt on each region change, because walkable() accepts only tiles of the region in
        // play.
        buildPathNodes();
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // Old routes refer to node numbers of the previous region, so all are dropped and
            // nearest nodes found again.
            a.routeSet = a.routeReady = a.pathIndex = 0;
            a.pathX = a.pathY = null;
            a.currentNodes = GameLogic.nearestNodesOf(a.posX, a.posY, (byte) 0);
        }
        // Inside, the camera stays within the building; outside it may cover the whole map in
        // pixels.
        if (gameMode == 1) {
            GameCanvas.setBounds(0, 0, areaMaxX, areaMaxY);
        } else {
            GameCanvas.setBounds(0, 0, mapCols << 4, mapRows << 4);
        }
        GameCanvas.followCamera(actors[playerIndex].posX >> 8, actors[playerIndex].posY >> 8, 0);
    }

    /**
     * Cuts the walkable tiles of the region in play (the building inside, or all the rest) into
     * rectangles, growing each right then down, and joins those that share an edge.
     */
    static void buildPathNodes() {
        int w = mapCols;
        // Per tile, the node number + 1 that holds it, 0 while unclaimed.
        int[] owner = new int[w * mapRows];
        // Capped at 127 because node numbers are stored as bytes in neighbors; after that further
        // free tiles get no node.
        int[] rect = new int[127 * 4];
        PathNode[] nodes = new PathNode[127];
        int n = 0;
        for (int ty = 0; ty < mapRows; ty++) {
            for (int tx = 0; tx < w; tx++) {
                if (n == 127 || freeTile(tx, ty, owner) == 0) {
                    continue;
                }
                int rw = 1;
                while (tx + rw < w && freeTile(tx + rw, ty, owner) == 1) {
                    rw++;
                }
                // Grows down only while every tile of the full width is free, so each node is a
                // solid rectangle.
                int rh = rowsFree(tx, ty, rw, owner);
                for (int y = ty; y < ty + rh; y++) {
                    for (int x = tx; x < tx + rw; x++) {
                        owner[y * w + x] = n + 1;
                    }
                }
                // The node's area reaches one tile over into a neighbour where a whole strip is
                // walkable, so that neighbours overlap and the route point between them (the centre
                // of the overlap) lies clear of the walls beside their shared edge.
                int x0 = tx - walkable(tx - 1, ty, tx - 1, ty + rh - 1);
                int x1 = tx + rw - 1 + walkable(tx + rw, ty, tx + rw, ty + rh - 1);
                int y0 = ty - walkable(x0, ty - 1, x1, ty - 1);
                int y1 = ty + rh - 1 + walkable(x0, ty + rh, x1, ty + rh);
                PathNode node = new PathNode();
                // topLeft and bottomRight are cell indices: with mapCols 10, tile (2, 3) gives 3 *
                // 2 * 20 + 2 * 2 = 124 for its top-left cell.
                node.topLeft = y0 * 2 * (w * 2) + x0 * 2;
                node.bottomRight = (y1 * 2 + 1) * (w * 2) + x1 * 2 + 1;
                // The tile rectangle itself, with exclusive right and bottom edges, used only for
                // finding neighbours.
                rect[n * 4] = tx;
                rect[n * 4 + 1] = ty;
                rect[n * 4 + 2] = tx + rw;
                rect[n * 4 + 3] = ty + rh;
                nodes[n++] = node;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                int overlapX = Math.min(rect[i * 4 + 2], rect[j * 4 + 2]) - Math.max(rect[i * 4], rect[j * 4]);
                int overlapY = Math.min(rect[i * 4 + 3], rect[j * 4 + 3]) - Math.max(rect[i * 4 + 1], rect[j * 4 + 1]);
                // Rectangles never overlap, so they touch when one overlap is 0 and the other
                // positive: x ranges 0..3 and 3..5 with y ranges 0..2 and 1..4 give overlapX 0 and
                // overlapY 1. Corner contact (both 0) does not link.
                if ((overlapX == 0 && overlapY > 0) || (overlapY == 0 && overlapX > 0)) {
                    link(nodes[i], j);
                    link(nodes[j], i);
                }
            }
        }
        // Trims the node array to the number built.
        blocks = new PathNode[n];
        System.arraycopy(nodes, 0, blocks, 0, n);
        pathCount = n;
    }

    /** Rows, from ty down, whose tiles tx..tx+rw-1 are all free. */
    static int rowsFree(int tx, int ty, int rw, int[] owner) {
        // Starts at 1 because row ty was already found free over this width.
        int rh = 1;
        while (ty + rh < mapRows) {
            for (int x = tx; x < tx + rw; x++) {
                if (freeTile(x, ty + rh, owner) == 0) {
                    return rh;
                }
            }
            rh++;
        }
        return rh;
    }

    static void link(PathNode node, int other) {
        // A slot holding -1 counts as free; when all six are taken the link is not recorded.
        for (int k = 0; k < 6; k++) {
            if (node.neighbors[k] == -1) {
                node.neighbors[k] = (byte) other;
                return;
            }
        }
    }

    /** 1 when the tile is walkable, in the region in play and not yet in a node. */
    static int freeTile(int tx, int ty, int[] owner) {
        // Claimed tiles count as not free, so each tile ends up in at most one node.
        return owner[ty * mapCols + tx] == 0 ? walkable(tx, ty, tx, ty) : 0;
    }

    /** 1 when every tile from (x0, y0) to (x1, y1) is on the map, floor and in the region in play. */
    static int walkable(int x0, int y0, int x1, int y1) {
        for (int ty = y0; ty <= y1; ty++) {
            for (int tx = x0; tx <= x1; tx++) {
                // A tile is inside when its right and bottom edges lie within the building: with
                // areaMaxX 64, tiles 0..3 are inside.
                boolean inside = (tx + 1) << 4 <= areaMaxX && (ty + 1) << 4 <= areaMaxY;
                // inside must match gameMode, so inside the building only its tiles count and
                // outside only the others; only the tile's top-left cell height is read.
                if (tx < 0 || ty < 0 || tx >= mapCols || ty >= mapRows || inside != (gameMode == 1)
                        || (tileMap[ty * 2 * (mapCols * 2) + tx * 2] & 15) != 0) {
                    return 0;
                }
            }
        }
        return 1;
    }

    // ---------------------------------------------------------------- play

    static void play() {
        // During a fade nothing moves; the last fade tick with phase 1 switches the map.
        if (fadeState > 0) {
            fadeState--;
            if (fadeState == 0 && phase == 1) {
                phase = 0;
                changeMap();
            }
            return;
        }
        // prevX and prevY are where stepSprite puts an actor back when a move hits a wall.
        for (int i = 0; i < actorCount; i++) {
            actors[i].prevX = actors[i].posX;
            actors[i].prevY = actors[i].posY;
        }
        Actor player = actors[playerIndex];
        int dx = GameCanvas.currKeyStates[22] - GameCanvas.currKeyStates[21];
        int dy = GameCanvas.currKeyStates[20] - GameCanvas.currKeyStates[19];
        // Arrows give dx and dy in -1..1, and (dy + 1) * 3 + dx + 1 indexes KEY_DIRS; up and right
        // give index 2, direction 7 (NE).
        int dir = KEY_DIRS[(dy + 1) * 3 + dx + 1];
        if (player.state > 0 && dir >= 0) {
            player.dir = dir;
            // X and y are moved and checked one at a time, so a diagonal move into a wall still
            // slides along it.
            player.posX += directionDeltas[dir << 1];
            stepSprite(0, player);
            player.posY += directionDeltas[(dir << 1) + 1];
            stepSprite(1, player);
            // Cycles 1..4 while walking, 0 while standing.
            player.stepCount = player.stepCount % 4 + 1;
        } else {
            player.stepCount = 0;
        }
        if (GameCanvas.newlyPressed[23] == 1 && player.state > 0) {
            GameLogic.findTargetEntity();
            if (player.kind == 3) {
                if (player.target >= 0) {
                    aimX = actors[player.target].posX;
                    aimY = actors[player.target].posY;
                } else {
                    // Without a target a kind 3 player aims 64 px ahead: 512 << 5 is 64 px in
                    // fixed point.
                    aimX = player.posX + (directionDeltas[player.dir << 1] << 5);
                    aimY = player.posY + (directionDeltas[(player.dir << 1) + 1] << 5);
                }
            }
            GameLogic.spawnProjectile(player, playerIndex);
            // Fire also closes a message, and closing it may end the level.
            if (messageTimer != 0) {
                messageTimer = 0;
                messageEnded();
            }
        }
        Actor other = actors[playerIndex ^ 1];
        // Key 24 hands control to the other player if alive; the one left behind gets resetFlag.
        if (GameCanvas.newlyPressed[24] == 1 && other.state > 0) {
            playerIndex ^= 1;
            player.resetFlag = 1;
            other = player;
            player = actors[playerIndex];
        }
        // The player not controlled follows the controlled one along a path, stopping when
        // GameLogic.distanceSquared gives 400 or less.
        if (other.state > 0 && player.state > 0) {
            GameLogic.assignTarget(playerIndex ^ 1, player.posX, player.posY, (byte) 0);
            if (other.routeSet == 1 && other.routeReady == 0) {
                GameLogic.computePath(other);
                other.pathIndex = 0;
            }
            if (other.routeReady == 1
                    && GameLogic.distanceSquared(other.posX, other.posY, player.posX, player.posY) > 400) {
                GameLogic.moveAlongPath(player.posX, player.posY, other);
            } else {
                other.stepCount = 0;
            }
        }
        // The GameLogic updates run in this order each tick, before pickups, the alarm and deaths
        // are handled.
        GameLogic.resetInactiveSlot(GameLogic.game);
        GameLogic.updateEnemies(GameLogic.game);
        GameLogic.updateProjectiles(GameLogic.game);
        GameLogic.updateLevelEvents(GameLogic.game);
        GameLogic.separateActors(0);
        GameLogic.separateActors(1);
        takeObjects();
        updateAlarm();
        updatePlayers();
        if (blinkTimer > 0) {
            blinkTimer--;
        }
        // Cycles 0..35, one step a tick.
        bfSlots[4] = (bfSlots[4] + 1) % 36;
        if (messageTimer == 0) {
            messageClock = 0;
        } else if (++messageClock % 10 == 0 && --messageTimer == 0) {
            messageEnded();
        }
        // The camera follows whoever is controlled after any switch this tick.
        GameCanvas.followCamera(actors[playerIndex].posX >> 8, actors[playerIndex].posY >> 8, 0);
    }

    /** Items (kind 3) and switches (kind 4) go when a living player touches them. */
    static void takeObjects() {
        for (int r = 0; r < objectCount; r++) {
            int[] o = spriteTable[r];
            // Skips rows already taken, rows of other kinds and, in level 5, rows of other rooms
            // (the row index is the room).
            if (o[6] != 1 || (o[4] != 3 && o[4] != 4) || (level == 5 && r != stage)) {
                continue;
            }
            for (int i = 0; i < 2; i++) {
                Actor a = actors[i];
                // The box is boxSize px square starting boxOffset px from the centre: -5..+4 with
                // the defaults; the edge test is inclusive.
                int x = (a.posX >> 8) + a.boxOffset;
                int y = (a.posY >> 8) + a.boxOffset;
                if (a.state > 0 && x <= (o[0] + o[2]) >> 8 && x + a.boxSize >= o[0] >> 8
                        && y <= (o[1] + o[3]) >> 8 && y + a.boxSize >= o[1] >> 8 && o[6] == 1) {
                    o[6] = 0;
                    if (o[4] == 3) {
                        // The item's slot in items (0..10) comes from o[5]; switches only raise a
                        // count.
                        a.items[o[5]] = 1;
                    } else {
                        switchState++;
                    }
                }
            }
        }
    }

    /**
     * The alarm is held while an engaged enemy stands in the window GameLogic.updateEnemies updates
     * (screen 0..128, inside the building only its area), then runs out: enemies outside it keep a
     * stale engaged flag.
     */
    static void updateAlarm() {
        // Runs only while the alarm is up.
        if (lockTarget != -1) {
            return;
        }
        int engaged = 0;
        for (int k = 2; k < actorCount; k++) {
            Actor a = actors[k];
            if (a.state > 0 && a.engaged == 1 && GameLogic.inRect((a.posX >> 8) - GameCanvas.cameraX,
                    (a.posY >> 8) - GameCanvas.cameraY, 0, 0, 128, 128) == 1
                    && (gameMode != 1 || (a.posX <= areaMaxX << 8 && a.posY <= areaMaxY << 8))) {
                engaged = 1;
            }
        }
        // alertLevel is 0 on the first alarm tick, so it starts full; with no engaged enemy seen
        // it reaches 0 100 ticks after the last refill and clears the alarm.
        if (engaged == 1 || alertLevel == 0) {
            alertLevel = ALARM_TICKS;
        } else if (--alertLevel == 0) {
            lockTarget = 0;
        }
    }

    /** Players with no hit points die; the other takes over; with both gone the level fails. */
    static void updatePlayers() {
        for (int i = 0; i < 2; i++) {
            Actor a = actors[i];
            // A negative state is a death countdown: -1, then one less per tick until -14 turns it
            // into 0, 13 ticks later.
            if (a.state > 0 && a.hitPoints <= 0) {
                a.state = -1;
            } else if (a.state < 0 && --a.state < -13) {
                a.state = 0;
            }
        }
        // Control passes to the survivor as soon as the controlled player starts dying.
        if (actors[playerIndex].state <= 0 && actors[playerIndex ^ 1].state > 0) {
            playerIndex ^= 1;
        }
        // The level fails only when both countdowns are over, so the last death plays out first.
        if (actors[0].state == 0 && actors[1].state == 0) {
            endLevel(1);
        }
    }

    static void messageEnded() {
        // A win in level 5 is the end of the game.
        if (choices[3] == 1) {
            endLevel(level == 5 ? 2 : 0);
        } else if (choices[0] == -1) {
            endLevel(1);
        }
    }

    static void endLevel(int result) {
        levelResult = result;
        nextScene = 4;
    }

    /** At the end of a fade: in or out of the building (levels 0..2), or to the next room (level 5). */
    static void changeMap() {
        // Live shots are dropped so none carry over to the new map.
        pickups = new int[64][13];
        int x, y, facing;
        if (level == 5) {
            int from = exitIndex;
            stage = exitTargets[from];
            loadMap("/room" + stage + ".txt", 0);
            // A player arrives by the opposite exit of the new room (0 and 1, 2 and 3 pair up):
            // leaving by exit 2 places them at exit 3's point, facing ARRIVAL_DIRS[3] = 0, east.
            // These values are read after loadMap, so they are the new room's.
            x = arriveX[from ^ 1];
            y = arriveY[from ^ 1];
            facing = ARRIVAL_DIRS[from ^ 1];
        } else {
            gameMode ^= 1;
            // Entering, players stand 16 px above the exit facing north (6); leaving, 16 px below
            // the door facing south (2).
            x = gameMode == 1 ? exitX : doorX;
            y = gameMode == 1 ? exitY - 16 : doorY + 16;
            facing = gameMode == 1 ? 6 : 2;
        }
        for (int i = 0; i < 2; i++) {
            Actor a = actors[playerIndex ^ i];
            // The other player stands 12 px to the left; prev is set too so no wall check puts
            // them back at the old place.
            a.posX = a.prevX = (x - 12 * i) << 8;
            a.posY = a.prevY = y << 8;
            a.dir = facing;
        }
        // Runs after placement so nearest nodes and the camera use the new positions.
        enterRegion();
    }

    // ---------------------------------------------------------------- helpers for GameLogic

    /** 1 when the 8 px cell under the fixed-point point is a wall of any height (or off the map). */
    static int isBlocked(int x, int y) {
        return cellHeight(x >> 8, y >> 8) >= 1 ? 1 : 0;
    }

    static int cellHeight(int px, int py) {
        // Anything off the map counts as a wall of height 3.
        if (px < 0 || py < 0 || px >= mapCols << 4 || py >= mapRows << 4) {
            return 3;
        }
        // Pixels to cells by >> 3; a cell row is mapCols << 1 cells long.
        return tileMap[(py >> 3) * (mapCols << 1) + (px >> 3)] & 15;
    }

    /** Undoes the last move on one axis when the actor's box touches a wall; 1 then. */
    static int stepSprite(int axis, Actor a) {
        int x = (a.posX >> 8) + a.boxOffset;
        int y = (a.posY >> 8) + a.boxOffset;
        // Checks every 8 px cell under the box, up to its last pixel (y + boxSize - 1).
        for (int cy = y >> 3; cy <= (y + a.boxSize - 1) >> 3; cy++) {
            for (int cx = x >> 3; cx <= (x + a.boxSize - 1) >> 3; cx++) {
                if (cellHeight(cx << 3, cy << 3) >= 1) {
                    if (axis == 0) {
                        // Only the axis just moved is undone, which play relies on to slide along
                        // walls.
                        a.posX = a.prevX;
                    } else {
                        a.posY = a.prevY;
                    }
                    return 1;
                }
            }
        }
        return 0;
    }

    /** 1 when a cell under the shot's box (pixels) is higher than the shot. */
    static int canMove(int x, int y, int halfW, int halfH, int height, int type) {
        // Returns 1 when blocked: cells at or below the shot's height let it pass.
        for (int cy = (y - halfH) >> 3; cy <= (y + halfH) >> 3; cy++) {
            for (int cx = (x - halfW) >> 3; cx <= (x + halfW) >> 3; cx++) {
                if (cellHeight(cx << 3, cy << 3) > height) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * 1 when the shot at (x1, y1) is within about 7 px of the actor at (x2, y2): close enough that a
     * shot moving 12 px a tick does not pass through, not so close that an explosive thrown
     * diagonally lands on its thrower.
     */
    static int isNear(int x1, int y1, int x2, int y2) {
        // Each axis is truncated to whole pixels before squaring; 48 is a radius of just under 7
        // px.
        int dx = (x1 - x2) >> 8;
        int dy = (y1 - y2) >> 8;
        return dx * dx + dy * dy <= 48 ? 1 : 0;
    }

    static int nextRandom() {
        // Int overflow wraps, as the generator needs; the low 8 bits are dropped and 23 bits kept,
        // giving 0..8388607.
        randomSeed = randomSeed * 1103515245 + 12345;
        return (randomSeed >>> 8) & 0x7fffff;
    }

    /** Guard k walks straight on and turns right when a wall stops it. */
    static void updatePatrol(int k) {
        Actor a = actors[k];
        a.prevX = a.posX;
        a.prevY = a.posY;
        a.posX += directionDeltas[a.dir << 1];
        int blocked = stepSprite(0, a);
        a.posY += directionDeltas[(a.dir << 1) + 1];
        blocked |= stepSprite(1, a);
        if (blocked == 1) {
            // Adding 2 turns a quarter right: 6 (N) becomes 0 (E), 7 (NE) becomes 1 (SE).
            a.dir = (a.dir + 2) & 7;
            a.stepCount = 0;
        } else {
            a.stepCount = a.stepCount % 4 + 1;
        }
    }

    /** Large object k steps toward the route point; at it, on to the next one, stopping after the last. */
    static void moveTowards(int x, int y, int k) {
        int[] o = actorStates[k];
        int dx = (x - o[0]) >> 8;
        int dy = (y - o[1]) >> 8;
        // Within 2 px the object snaps to the point and moves on; after the last point [12] is
        // cleared.
        if (dx * dx + dy * dy <= 4) {
            o[0] = x;
            o[1] = y;
            if (++o[14] >= o[13]) {
                o[12] = 0;
            }
        } else {
            GameLogic.setAimVector(o[0], o[1], x, y, k);
            // The step GameLogic.setAimVector stores in [7] and [8] is subtracted from the
            // position.
            o[0] -= o[7];
            o[1] -= o[8];
        }
    }

    // ---------------------------------------------------------------- drawing

    static void paintWorld(GameCanvas c) {
        int camX = GameCanvas.cameraX;
        int camY = GameCanvas.cameraY;
        // Only tiles that touch the 128 px view are drawn.
        for (int ty = camY >> 4; ty <= (camY + 127) >> 4 && ty < mapRows; ty++) {
            for (int tx = camX >> 4; tx <= (camX + 127) >> 4 && tx < mapCols; tx++) {
                int v = tileMap[ty * 2 * (mapCols * 2) + tx * 2];
                // Height 2 or more draws tile 3, height 1 tile 2, floor type 2 tile 4; other
                // floors use their type (0 or 1) as the tile.
                int t = (v & 15) >= 2 ? 3 : (v & 15) == 1 ? 2 : v >> 4 == 2 ? 4 : v >> 4;
                GameCanvas.drawSprite(tiles[t], (tx << 4) - camX, (ty << 4) - camY);
            }
        }
        if (gameMode == 0 && areaMaxX > 0) {
            // Outside, the building is drawn as one roof rectangle that hides its inside.
            GameCanvas.fillRect(-camX, -camY, areaMaxX, areaMaxY, 0xff5a3a2a);
        }
        for (int r = 0; r < objectCount; r++) {
            int[] o = spriteTable[r];
            int frame = o[4] == 3 ? 1 : o[4] == 4 ? 2 : o[4] == 20 ? 3 : 0;
            // Frame 4 marks a broken object or kind 21 and is drawn even when the row is gone.
            if (o[7] == 1 || o[4] == 21) {
                frame = 4;
            } else if (o[6] == 0 || o[4] == 0) {
                continue;
            }
            // In level 5 only the current room's row shows; anything under the roof is hidden from
            // outside.
            if ((level != 5 || r == stage) && hidden(o[0], o[1]) == 0) {
                c.drawSpriteCamera(objectSheet, o[0] >> 8, o[1] >> 8, Math.min(o[2] >> 8, 16),
                        Math.min(o[3] >> 8, 16), frame * 16, 0, 0);
            }
        }
        for (int k = 0; k < 6; k++) {
            int[] o = actorStates[k];
            // A wreck blinks while blinkTimer runs (hidden when its bit 1 is set) and is drawn as
            // a grey box.
            boolean wreck = o[4] == 5 || o[5] == 5;
            if ((o[4] == 0 && !wreck) || (wreck && (blinkTimer & 2) != 0)) {
                continue;
            }
            int w = o[2] >> 8;
            int h = o[3] >> 8;
            // Large objects are stored by centre, so they are drawn from centre minus half the
            // size.
            int x = (o[0] >> 8) - (w >> 1);
            int y = (o[1] >> 8) - (h >> 1);
            if (wreck) {
                GameCanvas.fillRect(x - camX, y - camY, w, h, 0xff282828);
            } else {
                c.drawSpriteCamera(largeSprite, x, y, Math.min(w, 32), Math.min(h, 32), 0, 0, 0);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            Actor a = actors[i];
            // Dying actors blink: states -1..-4 are hidden, -5..-8 shown, -9..-12 hidden, -13
            // shown.
            if (a.state == 0 || a.state == -14 || (a.state < 0 && (a.state & 2) != 0)
                    || hidden(a.posX, a.posY) == 1) {
                continue;
            }
            int x = a.posX >> 8;
            int y = a.posY >> 8;
            // Directions 3..5 (SW, W, NW) face left, so the sprite is mirrored.
            int mirror = a.dir >= 3 && a.dir <= 5 ? 1 : 0;
            // Players use frames 0 and 1; every enemy shares frame 2.
            c.drawSpriteCamera(actorSheet, x - 8, y - 8, 16, 16, Math.min(i, 2) * 16, 0, mirror);
            // Facing line: 512 >> 6 is 8 px straight, 362 >> 6 is 5 px on each axis diagonally.
            GameCanvas.drawLine(x - camX, y - camY, x - camX + (directionDeltas[a.dir << 1] >> 6),
                    y - camY + (directionDeltas[(a.dir << 1) + 1] >> 6), 0xffffff);
            if (i == playerIndex) {
                GameCanvas.fillRect(x - camX - 1, y - camY - 12, 3, 2, 0xffffffff);
                // Shown once interactHint reaches 2.
                if (interactHint >= 2) {
                    GameCanvas.fillRect(x - camX + 6, y - camY - 14, 3, 6, 0xffffff00);
                }
            }
        }
        for (int i = 0; i < 64; i++) {
            int[] p = pickups[i];
            if (p[4] != 0) {
                int color = p[5] <= 0 ? 0xffffff60 : p[5] == 4 ? 0xff60ffff : p[5] == 20 ? 0xffff40ff : 0xffff6020;
                // Drawn centred with half sizes p[2], p[3]; the height p[9] lifts it by (p[9] >>
                // 15) << 2, so 65536 lifts it 8 px.
                GameCanvas.fillRect((p[0] >> 8) - camX - p[2], (p[1] >> 8) - camY - p[3] - ((p[9] >> 15) << 2),
                        p[2] * 2, p[3] * 2, color);
            }
            int[] b = bursts[i];
            if (b[2] != 0) {
                // A flash (b[3] 0) is a fixed 4 px white square; otherwise an orange square of
                // radius b[2].
                int r = b[3] == 0 ? 2 : b[2];
                GameCanvas.fillRect(b[0] - camX - r, b[1] - camY - r, r * 2, r * 2, b[3] == 0 ? 0xffffffff : 0xffffa020);
            }
        }
        drawHud();
        if (fadeState > 0) {
            // Ten bars, 13 px apart, each 14 - fadeState tall: fadeState 13 gives 1 px strips and
            // fadeState 1 gives 13 px, which closes the screen.
            for (int y = 0; y < 128; y += 13) {
                GameCanvas.fillRect(0, y, 128, 14 - fadeState, BLACK);
            }
        }
    }

    /** 1 for a point inside the building while the players are outside (under its roof). */
    static int hidden(int x, int y) {
        // Matches the roof rectangle drawn in paintWorld.
        return gameMode == 0 && x >> 8 < areaMaxX && y >> 8 < areaMaxY ? 1 : 0;
    }

    static void drawHud() {
        for (int i = 0; i < 2; i++) {
            // Each player's hit points, never shown below 0; ">" marks the controlled one, grey
            // when not alive.
            text((i == playerIndex ? ">" : " ") + (i == 0 ? "A " : "B ") + Math.max(actors[i].hitPoints, 0),
                    2 + i * 34, 1, actors[i].state > 0 ? 0xffffff : 0x808080);
        }
        if (lockTarget == -1) {
            text("ALARM", 70, 1, 0xff3030);
        }
        if (level != 5 && arrowDir >= 0) {
            // The arrow's half length is 8 px straight, 5 px per axis diagonally, centred at (116,
            // 20) with a dot at its head.
            int dx = directionDeltas[arrowDir << 1] >> 6;
            int dy = directionDeltas[(arrowDir << 1) + 1] >> 6;
            GameCanvas.drawLine(116 - dx, 20 - dy, 116 + dx, 20 + dy, 0xffff00);
            GameCanvas.fillRect(115 + dx, 19 + dy, 3, 3, 0xffffff00);
        }
        if (messageTimer != 0) {
            // An id past the end of the level's row shows the empty box, as a null entry does.
            String message = messageId < MESSAGES[level].length ? MESSAGES[level][messageId] : null;
            GameCanvas.fillRect(4, 90, 120, 34, 0xff102040);
            GameCanvas.drawRect(4, 90, 119, 33, 0xffffff);
            int bar = message == null ? -1 : message.indexOf('|');
            if (message != null) {
                text(bar < 0 ? message : message.substring(0, bar), 8, 93, 0xffffff);
                text(bar < 0 ? "" : message.substring(bar + 1), 8, 107, 0xffffff);
            }
        }
    }

    static void drawMenu(String[] items) {
        for (int i = 0; i < items.length; i++) {
            // Items are 16 px apart from y 36; the highlighted one is yellow.
            text((i == cursor ? "> " : "  ") + items[i], 8, 36 + i * 16, i == cursor ? 0xffff00 : 0xc0c0c0);
        }
    }

    static void text(String s, int x, int y, int color) {
        Graphics g = GameCanvas.graphics;
        // Text is clipped to the 128 px square view.
        g.setClip(0, 0, 128, 128);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
