/*
 * Drives levels frame by frame through Play and checks the Game statics that the level scripts
 * set: messages and their timers, fades between outside and inside, room-to-room exits, and the
 * end-of-level result. Each test begins with Play.startLevel, which sets the level and nextScene 1
 * and then runs three frames, so state left over from an earlier test is replaced by the new
 * level's state. Positions are 8.8 fixed point, so ">> 8" gives pixels.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level scripts: messages, fades into and out of buildings, room exits, level end, failure. */
public class LevelScriptTest {

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    /**
     * Puts the current player at (x, y) and the other player (index xor 1, so 0 and 1 swap) 12 px
     * to its west, facing the same way, so both stand on a trigger together.
     */
    static void both(int x, int y, int dir) {
        Play.place(Game.playerIndex, x, y, dir);
        Play.place(Game.playerIndex ^ 1, x - 12, y, dir);
    }

    @Test
    public void levelZeroPlayedThroughItsTriggersEndsInLevelOne() {
        Play.startLevel(0);
        Play.place(0, 104, 246, 6); // at the door, facing north
        Play.frames(1);
        // One frame on the door starts the fade at 13; the next 13 frames run it out, and only
        // then is the mode inside.
        assertEquals(13, Game.fadeState);
        Play.frames(13);
        assertEquals("inside", 1, Game.gameMode);
        assertEquals(Game.exitY - 16, Game.actors[0].posY >> 8);
        assertEquals(6, Game.actors[0].dir);
        assertEquals(Game.areaMaxY, GameCanvas.maxY);

        // Actors 2 and 3 get state -14, the value a shot guard holds while waiting in reserve, so
        // they are out of play while the item message is checked.
        Game.actors[2].state = Game.actors[3].state = -14;
        both(40, 40, 6); // on item 6
        Play.frames(2);
        assertEquals(2, Game.messageId);
        assertEquals(5, Game.messageTimer);
        Play.frames(50);
        assertEquals("the message runs out", 0, Game.messageTimer);

        Play.place(0, Game.exitX, Game.exitY - 4, 2); // at the way out, facing south
        Play.frames(14);
        assertEquals("outside", 0, Game.gameMode);
        assertEquals(Game.doorY + 16, Game.actors[0].posY >> 8);
        assertEquals(2, Game.actors[0].dir);

        both(200, 272, 2); // the meeting point
        Play.frames(1);
        assertEquals(4, Game.messageId);
        // hold(-5, 1) presses fire for one frame and releases it for one more, so the level ends
        // within those two frames.
        Play.hold(-5, 1); // fire clears it and ends the level
        assertEquals(0, Game.messageTimer);
        assertEquals(4, Game.nextScene);
        assertEquals(0, Game.levelResult);
        // Fire on the result scene (4) goes on to play (scene 2) of the next level.
        Play.hold(-5, 3);
        assertEquals(2, Game.nextScene);
        assertEquals(1, Game.level);
        assertEquals("progress starts again", 0, Game.choices[0] + Game.choices[1] + Game.choices[2] + Game.choices[3]);
    }

    @Test
    public void roomExitsLeadToTheMatchingExitOfTheNextRoomAndTheLastEndsTheGame() {
        Play.startLevel(5);
        assertEquals(1, Game.stage);
        Play.place(0, 24, 68, 6); // room 1, exit 0 (north)
        Play.frames(14);
        assertEquals(2, Game.stage);
        // arriveX and arriveY are read at the new stage minus one: stage 2 reads index 1, and
        // stage 4 reads index 3.
        assertEquals(Game.arriveX[1], Game.actors[0].posX >> 8); // arrived by room 2's south exit
        assertEquals(Game.arriveY[1], Game.actors[0].posY >> 8);
        assertEquals("facing away from it", 6, Game.actors[0].dir);

        // Setting stage and loading the map by hand skips the rooms in between; this test does not
        // walk through them.
        Game.stage = 3;
        Game.loadMap("/room3.txt", 0);
        Play.place(0, 124, 72, 0); // room 3, exit 2 (east)
        Play.frames(14);
        assertEquals(4, Game.stage);
        assertEquals(Game.arriveX[3], Game.actors[0].posX >> 8);
        assertEquals(0, Game.actors[0].dir);

        Game.stage = 17;
        Game.loadMap("/room17.txt", 0);
        assertEquals(2, Game.actors[2].state);
        Game.actors[2].hitPoints = 0;
        Play.frames(30);
        assertEquals(4, Game.messageId);
        Play.hold(-5, 1);
        assertEquals(4, Game.nextScene);
        // levelResult 2 marks a won game, where level 0 ended with 0 and a failed level with 1.
        assertEquals("the game is won", 2, Game.levelResult);
        Play.hold(-5, 1);
        assertEquals(0, Game.nextScene);
    }

    @Test
    public void convoyStoppingBeforeTheItemsAreTakenFailsLevelThree() {
        Play.startLevel(3);
        Play.place(0, 184, 252, 2); // above pad 16 (180..188, 260..268), facing south onto it
        Play.frames(1);
        assertTrue("a mark warns of the pad ahead", Game.interactHint >= 2);
        int n = 0;
        // The bound of 2000 frames stops the loop when no message ever appears; the assertions
        // after it then fail.
        while (Game.messageTimer == 0 && n++ < 2000) {
            Play.frames(1);
        }
        assertEquals(6, Game.messageId);
        assertEquals(-1, Game.choices[0]);
        Play.hold(-5, 1);
        assertEquals(4, Game.nextScene);
        assertEquals(1, Game.levelResult);
    }

    @Test
    public void vehicleOverAPadWrecksAndBlinks() {
        Play.startLevel(3);
        // pad is the table row itself, so after the frame it shows the entries the wreck changed.
        int[] pad = Game.spriteTable[16];
        Game.actorStates[0][0] = pad[0];
        Game.actorStates[0][1] = pad[1];
        Play.frames(1);
        assertEquals(0, pad[6]);
        assertEquals(21, pad[4]);
        assertEquals(5, Game.actorStates[5][5]);
        // blinkTimer drops by one a frame, so 39 more frames bring it to 0.
        assertEquals(39, Game.blinkTimer);
        Play.frames(39);
        assertEquals(0, Game.blinkTimer);
    }
}
