package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Levels load, the player walks and is stopped by walls, '0' switches, the partner follows. */
public class WalkAndPathTest {

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    @Test
    public void walkStopsAtWallCameraFollowsAndSwitch() {
        Play.startLevel(0);
        assertEquals(2, Game.nextScene);
        assertEquals("the arrow points north to the door", 6, Game.arrowDir);
        Actor a = Game.actors[0];
        Play.place(0, 88, 256, 0);
        Play.hold(-4, 56); // right, along tile row 16
        // The player walks 2 px a frame: 88 + 2 × 56 = 200.
        assertEquals(88 + 2 * 56, a.posX >> 8);
        // The camera keeps the player 64 px from the left edge: x 200 gives cameraX 136.
        assertEquals(a.posX / 256 - 64, GameCanvas.cameraX);
        Play.hold(-2, 60); // down, into the map's south wall (tile row 21, from pixel 336)
        // The check allows posY of 330 or 331 only, just short of pixel 336.
        assertTrue("stopped by the wall", (a.posY >> 8) + 4 < 336 && (a.posY >> 8) + 6 >= 336);
        // Being blocked leaves stepCount at 0.
        assertEquals(0, a.stepCount);

        Play.hold(48, 1); // '0'
        assertEquals(1, Game.playerIndex);
        int x1 = Game.actors[1].posX;
        Play.hold(-3, 10);
        assertTrue("the other player walks now", Game.actors[1].posX < x1);
    }

    @Test
    public void partnerWalksAroundALowWall() {
        Play.startLevel(0);
        // A partner standing on its target, in the target's own path node, keeps to it.
        Actor b = Game.actors[1];
        Play.place(1, 100, 260, 0);
        b.targetX = b.posX;
        b.targetY = b.posY;
        GameLogic.computePath(b);
        // Starts from the first waypoint of the fresh path.
        b.pathIndex = 0;
        for (int t = 0; t < 5; t++) {
            GameLogic.moveAlongPath(0, 0, b);
        }
        assertTrue(GameLogic.distanceSquared(b.posX, b.posY, 100 << 8, 260 << 8) <= 25);

        // Level 0 has a low wall in tile row 18, columns 4..6: the leader below it, the partner above.
        Play.place(0, 88, 320, 2);
        Play.place(1, 88, 276, 2);
        Play.frames(80);
        assertTrue("the partner got round", b.posY >> 8 > 304);
        assertTrue("and is near", GameLogic.distanceSquared(b.posX, b.posY, Game.actors[0].posX, Game.actors[0].posY) <= 24 * 24);

        // Level 2: the way down from the wide yard (tile rows 28, 29) is at its west end, and a low
        // wall lies right below the yard's edge on the way there.
        Play.startLevel(2);
        // Only the two players are left active, so that no guard affects the route.
        for (int k = 2; k < Game.actorCount; k++) {
            Game.actors[k].state = 0;
        }
        Play.place(0, 101, 517, 2);
        Play.place(1, 172, 464, 2);
        Play.frames(150);
        b = Game.actors[1];
        assertTrue("the partner is not caught on the low wall",
                GameLogic.distanceSquared(b.posX, b.posY, Game.actors[0].posX, Game.actors[0].posY) <= 24 * 24);
    }

    /** Every map and region: nodes joined by at most five neighbours, and a route between any two ends on floor. */
    @Test
    public void pathsEndOnFloorBetweenAllNodesOfAllMaps() {
        // Maps 0 to 5 are levels; maps 6 to 21 are rooms 2 to 17 of level 5.
        for (int map = 0; map < 22; map++) {
            Play.startLevel(Math.min(map, 5));
            if (map > 5) {
                Game.stage = map - 4;
                Game.loadMap("/room" + Game.stage + ".txt", 0);
            }
            // Only maps 0 to 2 have a second region (mode 1, inside a building).
            for (int mode = 0; mode < (map < 3 ? 2 : 1); mode++) {
                Game.gameMode = mode;
                Game.enterRegion();
                assertTrue(Game.pathCount > 0);
                for (int i = 0; i < Game.pathCount; i++) {
                    assertTrue("map " + map + " node " + i, GameLogic.countNeighbors(i) <= 5);
                    for (int j = 0; j < Game.pathCount; j++) {
                        Actor a = Game.actors[1];
                        // midpoint(i, i) gives a point inside node i, in the same fixed point as
                        // posX.
                        int[] from = GameLogic.midpoint(i, i);
                        int[] to = GameLogic.midpoint(j, j);
                        a.posX = from[0];
                        a.posY = from[1];
                        a.targetX = to[0];
                        a.targetY = to[1];
                        a.searchLimit = 0;
                        GameLogic.computePath(a);
                        // A -1 ends the path before the array does.
                        for (int k = 0; k < a.pathX.length && a.pathX[k] != -1; k++) {
                            // Path points are pixels, shifted to 8.8 for isBlocked.
                            assertEquals("map " + map + " route " + i + "-" + j, 0,
                                    Game.isBlocked(a.pathX[k] << 8, a.pathY[k] << 8));
                        }
                    }
                }
            }
        }
    }
}
