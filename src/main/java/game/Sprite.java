package game;

/** A picture held as 16-bit ARGB 4444 pixels, row by row. */
class Sprite {
    int width;
    int height;
    /**
     * Holds width * height entries, so pixel (x, y) sits at y * width + x.
     */
    short[] pixels;
}
