package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in its host, its loop paints the title menu, the menu works and Exit ends it. */
public class TitleMenuTest {

    static void tap(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        // The game loop runs on its own thread; 250 ms lets it see the press and then the release
        // in at least one frame each.
        Thread.sleep(250);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(250);
    }

    @Test
    public void titleMenuThenExit() throws Exception {
        // Starting the MIDlet also boots the emulator, so this class needs no Play.boot().
        Emulator.start("game.MILEENTRY");
        // Waits at most 100 × 20 ms = 2 s for three painted frames.
        for (int i = 0; i < 100 && GameCanvas.frameCounter < 3; i++) {
            Thread.sleep(20);
        }
        assertTrue("the loop paints frames", GameCanvas.frameCounter >= 3);
        assertEquals(0, Game.nextScene);

        tap(-2); // down to Sound
        tap(-5);
        assertEquals(0, GameCanvas.instance.soundEnabled);
        tap(-5);
        assertEquals(1, GameCanvas.instance.soundEnabled);
        tap(-2); // Difficulty
        tap(-5);
        assertEquals(1, Game.difficulty);
        tap(-1); // up and down again: the cursor wraps over the four items
        tap(-2);
        tap(-2); // Exit
        tap(-5);
        assertEquals(1, GameCanvas.exitRequested);
        // Exit ends the MIDlet asynchronously, so this polls for up to 2 s.
        for (int i = 0; i < 100 && MILEENTRY.instance != null; i++) {
            Thread.sleep(20);
        }
        assertNull("exitApp ended the MIDlet", MILEENTRY.instance);
    }
}
