package game;

/** A walkable rectangle of the 8 px grid, used by the path search of GameLogic. */
class PathNode {
    int topLeft;
    int bottomRight;
    /**
     * Six neighbour slots; -1 fills each one that is unused.
     */
    byte[] neighbors = { -1, -1, -1, -1, -1, -1 };
    int weight = 1;
    int level = -1;
}
