package game;

import javax.microedition.lcdui.Image;

/** Test support: runs the game's frames by hand (paint, then tick), as GameCanvas.run does. */
class Play {
    static GameCanvas canvas;
    static Image screen;

    static void boot() {
        Emulator.boot();
        // The canvas exists only after the emulator has booted, and the engine must have it
        // attached before any tick.
        canvas = GameCanvas.instance;
        GameCanvas.engine.attachCanvas(canvas);
        // An off-screen image of 176 × 220 pixels to paint each frame into.
        screen = Image.createImage(176, 220);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameCanvas.updateKeys();
            // Cleared before each paint, as in the game loop; otherwise the frame's work could be
            // skipped.
            GameCanvas.frameDone = 0;
            canvas.paint(screen.getGraphics());
            GameCanvas.engine.tick(canvas);
        }
    }

    /** Holds a key (a canvas key code) for n frames, then lets it go for one. */
    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
        // The frame with the key up lets the next hold() count as a fresh press.
        frames(1);
    }

    /** Through loading (scene 1) and resume (scene 3) into play of the level. */
    static void startLevel(int level) {
        Game.level = level;
        Game.nextScene = 1;
        // Three frames: loading (scene 1), resume (scene 3), then play (scene 2).
        frames(3);
    }

    static void place(int i, int x, int y, int dir) {
        Actor a = Game.actors[i];
        // Positions are 8.8 fixed point: x 40 becomes 10240. Setting prevX and prevY too means no
        // movement from the old spot is seen.
        a.posX = a.prevX = x << 8;
        a.posY = a.prevY = y << 8;
        a.dir = dir;
    }
}
