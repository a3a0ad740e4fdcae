package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Firing, shots, blasts, guards that see and fire, the alarm, reserves, items, deaths. */
public class CombatTest {

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    /** Level 4 with only guard 6 left, standing on open ground (tile row 13) east of player 0. */
    static Actor duel(int guardX, int guardDir) {
        Play.startLevel(4);
        // Starts at 2 so that players 0 and 1 stay active; every other actor is switched off.
        for (int k = 2; k < Game.actorCount; k++) {
            Game.actors[k].state = 0;
        }
        Play.place(0, 40, 216, 0);
        Play.place(1, 40, 236, 0);
        Actor guard = Game.actors[6];
        guard.state = 1;
        guard.hitPoints = 3;
        Play.place(6, guardX, 218, guardDir); // 2 px off the row: outside level 5 a guard sees nothing exactly along a row
        Play.frames(1);
        return guard;
    }

    /**
     * Counts the live shots of one actor: a pickup row counts when field 4 is nonzero and field 12
     * holds the owner's index.
     */
    static int liveShotsOf(int owner) {
        int n = 0;
        for (int i = 0; i < 64; i++) {
            if (Game.pickups[i][4] != 0 && Game.pickups[i][12] == owner) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void playerShotKillsGuard() {
        Actor guard = duel(90, 0);
        // Fires up to eight times and stops as soon as the guard starts dying.
        for (int i = 0; i < 8 && guard.state > 0; i++) {
            Play.hold(-5, 2);
        }
        assertTrue("the guard is dying", guard.state < 0);
        Play.frames(14);
        // After 14 frames of dying the guard's state reads -14. Other tests set this same value by
        // hand to put an actor aside.
        assertEquals("and waits in reserve", -14, guard.state);
    }

    @Test
    public void guardThatSeesPlayerTurnsChasesFiresAndRaisesAlarm() {
        Actor guard = duel(120, 0);
        // A lockTarget of 0 means no alarm.
        Play.frames(5); // facing away: it does not see the player
        assertEquals(0, Game.lockTarget);
        // Direction 4 faces west, towards player 0 at x 40.
        guard.dir = 4;
        int x = guard.posX;
        Play.frames(10);
        assertEquals(-1, Game.lockTarget);
        assertEquals(1, guard.engaged);
        assertTrue("it comes closer", guard.posX < x);
        int hp = Game.actors[0].hitPoints;
        int shots = 0;
        // Counts live shots in every frame, so a shot that flies for several frames is counted
        // several times; only a count above zero is needed.
        for (int i = 0; i < 30; i++) {
            Play.frames(1);
            shots += liveShotsOf(6);
        }
        assertTrue("it fires", shots > 0);
        assertTrue("and hits", Game.actors[0].hitPoints < hp);
        assertEquals(Game.ALARM_TICKS, Game.alertLevel);

        // Just past the view's right edge the guard is not updated and keeps engaged: the alarm runs out.
        Play.place(6, GameCanvas.cameraX + 135, 218, 4);
        // The alarm lasts exactly ALARM_TICKS frames after the last sighting: it still holds one
        // frame before that and clears on the next.
        Play.frames(Game.ALARM_TICKS - 1);
        assertEquals(-1, Game.lockTarget);
        Play.frames(1);
        assertEquals(0, Game.lockTarget);
        assertEquals(0, Game.alertLevel);
    }

    @Test
    public void shotsStopAtFullWallsNotLowWallsAndBlastsKillNearby() {
        duel(300, 0);
        // Guard 6 is switched off so it neither fires nor blocks the shots.
        Game.actors[6].state = 0;
        // Level 4: low wall at tile row 11, columns 8..10; full wall at row 14, columns 13..15.
        Play.place(0, 152, 208, 6); // below the low wall, facing north
        Play.hold(-5, 1);
        Play.frames(6);
        assertEquals("still flying, beyond the low wall", 1, liveShotsOf(0));
        Play.frames(10);
        assertEquals("stopped by the full wall in row 4", 0, liveShotsOf(0));

        // The '0' key passes control to player 1, who throws the explosives below.
        Play.hold(48, 1);
        Game.actors[1].kind = 2; // player B with explosives
        Play.place(1, 232, 200, 2); // above the full wall, facing south
        Actor near = Game.actors[7];
        Actor far = Game.actors[8];
        near.state = far.state = 1;
        near.hitPoints = far.hitPoints = 3;
        Play.place(7, 240, 219, 0);
        Play.place(8, 280, 200, 0);
        Play.hold(-5, 1);
        Play.frames(6);
        assertEquals(0, liveShotsOf(1));
        assertTrue("a guard by the blast dies", near.hitPoints == 0);
        assertEquals("one farther does not", 3, far.hitPoints);

        Play.place(1, 232, 200, 1); // an explosive thrown south-east, standing still
        Play.hold(-5, 1);
        Play.frames(3);
        assertEquals("does not land on its thrower", 30, Game.actors[1].hitPoints);
    }

    @Test
    public void reservesReviveAtRevivePointsAndSpawnersReleaseThem() {
        Play.startLevel(1);
        // Reserve actors 4 and 5 wait in alert mode; one a tick comes back at the next revive point off screen.
        assertEquals(1, Game.actors[4].state);
        // No shift is applied here, so spawnPoints holds the same fixed-point values as posX.
        // Entry 3 is read as the y of the second point.
        assertEquals(Game.spawnPoints[0], Game.actors[4].posX);
        Play.frames(1);
        assertEquals(Game.spawnPoints[3], Game.actors[5].posY);
        Play.frames(2); // 8 and 9 at the other two points; 9, shot, then waits in reserve again
        // -14 sends actor 9 back into reserve.
        Game.actors[9].state = -14;
        Play.place(0, 248, 120, 6);
        Play.place(1, 236, 120, 6);
        Play.frames(25); // the players by spawner 0, which lets one out every 24 ticks
        assertTrue(Game.spawners[0][3] >= 1);
        int released = 0;
        for (int k = 8; k < Game.actorCount; k++) {
            // Only actors that start 512 below this spawner's point count as released by it.
            if (Game.actors[k].startX == Game.spawners[0][0] && Game.actors[k].startY == Game.spawners[0][1] + 512) {
                released++;
            }
        }
        // Field 3 of a spawner counts its releases.
        assertEquals(Game.spawners[0][3], released);
    }

    @Test
    public void itemsAndSwitchesGoWhenTouched() {
        Play.startLevel(2);
        Play.place(0, 200, 134, 6);
        Play.frames(15); // through the door into the building
        // gameMode 1 means inside a building.
        assertEquals(1, Game.gameMode);
        Play.place(0, 40, 104, 6);
        Play.hold(-1, 8); // north into switch row 15 at (32..48, 80..96)
        // Field 6 of a sprite row drops to 0 once the sprite is touched.
        assertEquals(0, Game.spriteTable[15][6]);
        assertEquals(1, Game.switchState);

        Play.startLevel(0);
        Play.place(0, 104, 246, 6);
        Play.frames(15);
        Play.place(0, 40, 64, 6);
        Play.hold(-1, 10); // north into item 6 at (32..48, 32..48)
        assertEquals(1, Game.actors[0].items[6]);
        assertEquals(0, Game.spriteTable[0][6]);
    }

    @Test
    public void deadPlayerHandsOverAndBothDeadFailTheLevel() {
        Play.startLevel(0);
        Game.actors[0].hitPoints = 0;
        Play.frames(1);
        assertTrue(Game.actors[0].state < 0);
        // Control passes to the surviving player 1.
        assertEquals(1, Game.playerIndex);
        Play.hold(48, 1); // '0' does not switch back to a dead player
        assertEquals(1, Game.playerIndex);
        Play.frames(14);
        // After 14 frames the dead player sits at state 0, not at the -14 a guard reaches.
        assertEquals(0, Game.actors[0].state);
        assertEquals(2, Game.nextScene);
        Game.actors[1].hitPoints = 0;
        Play.frames(15);
        assertEquals(4, Game.nextScene);
        // levelResult 1 marks a failed level.
        assertEquals(1, Game.levelResult);
        Play.hold(-5, 1);
        assertEquals("fire goes back to the title", 0, Game.nextScene);
    }
}
