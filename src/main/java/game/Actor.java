package game;

/** A player or an enemy: position in fixed point (pixels << 8), facing and the path state. */
class Actor {
    int posX, posY, prevX, prevY, startX, startY, targetX, targetY;
    int dir;
    byte state;
    byte kind;
    int mode, hitPoints, target, stepCount, engaged, distSq;
    /**
     * The box is 10 px square, starting 5 px left of and above the position: x 100 covers pixels
     * 95..104.
     */
    int boxSize = 10;
    int boxOffset = -5;
    int routeSet, routeReady, resetFlag, pathIndex, searchLevel;
    byte searchLimit;
    byte[] currentNodes = { 0, -1 };
    byte[] targetNodes = { 0, -1 };
    byte prevNode, nextNode;
    int[] pathX, pathY;
    int[] items = new int[11];
    int[] itemFlags = new int[11];
}
