/*
 * Checks the pause menu: the right soft key or hideNotify moves play (scene 3 to resume) into
 * scene 5. The tests check that play is frozen while paused, that Sound toggles and asks for
 * music, and that Continue returns to play while Quit goes to the title.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu: from the right soft key or a hidden canvas; Continue, Sound and Quit. */
public class PauseTest {

    @BeforeClass
    public static void boot() {
        Play.boot();
    }

    @Test
    public void pauseFromPlayThenContinueWhereItStopped() {
        Play.startLevel(1);
        Play.hold(-3, 5);
        int x = Game.actors[0].posX;
        int y = Game.actors[1].posY;
        // Cleared first, so the 1 read later can only come from opening the menu.
        Play.canvas.stopPending = 0;
        Play.hold(-7, 1); // right soft key
        assertEquals(5, Game.nextScene);
        assertEquals(3, Game.resumeScene);
        Play.frames(20);
        assertEquals("opening it stops the music", 1, Play.canvas.stopPending);
        // The position is unchanged after 20 frames, so paused frames do not move actors.
        assertEquals(x, Game.actors[0].posX);

        // Down moves the cursor to Sound; the first fire turns sound off, the second turns it on
        // and asks for music.
        Play.hold(-2, 1); // Sound off, then on again
        Play.hold(-5, 1);
        assertEquals(0, Play.canvas.soundEnabled);
        Play.canvas.playPending = 0;
        Play.hold(-5, 1);
        assertEquals(1, Play.canvas.soundEnabled);
        assertEquals(1, Play.canvas.playPending);

        Play.hold(-1, 1);
        Play.canvas.playPending = 0;
        Play.hold(-5, 1); // Continue
        assertEquals(2, Game.nextScene);
        assertEquals(1, Play.canvas.playPending);
        assertEquals(x, Game.actors[0].posX);
        assertEquals(y, Game.actors[1].posY);
    }

    @Test
    public void hidingTheCanvasInPlayPausesAndQuitGoesToTheTitle() {
        Play.startLevel(0);
        Play.canvas.hideNotify();
        Play.frames(1);
        assertEquals(5, Game.nextScene);
        assertEquals(3, Game.resumeScene);
        // Two steps down from Continue reach Quit.
        Play.hold(-2, 1);
        Play.hold(-2, 1);
        Play.hold(-5, 1); // Quit
        assertEquals(0, Game.nextScene);
    }
}
