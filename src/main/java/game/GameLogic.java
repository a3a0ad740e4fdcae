/*
 * Runs the per-tick game logic on the static state held in Game. It moves and resolves the 64 shot
 * slots and 64 burst slots, fires shots for actors, and drives enemy sight, chasing, firing and
 * respawning. It also runs each level's scripted triggers and exits, and plans and follows routes
 * over a graph of rectangular path nodes. Positions are fixed point with 8 fractional bits, so >>
 * 8 gives pixels, and many tests subtract GameCanvas.cameraX/cameraY to work in screen space.
 * Route planning runs computePath, nearestNodesOf, markReachable rounds, buildRoutes with
 * routeSearch, extractPath and fillWaypoints, and moveAlongPath then walks obj.pathX/pathY, which
 * end in a -1 pair. The parts communicate largely through shared flags such as lockTarget,
 * choices, messageTimer and fadeState.
 */
package game;

/**
 * Every member except setGame is static, and setGame writes the static game field, so all
 * instances share the same state.
 */
class GameLogic {

    /**
     * Set by setGame; the methods here read shared state through the Game class statics instead.
     */
    static Game game;
    /**
     * Tile edge in pixels; tileSize << 7 is half a tile in fixed point (16 * 128 = 2048 = 8 px *
     * 256), added to tile coordinates to reach a tile's centre line.
     */
    static int tileSize = 16;
    /**
     * log2 of tileSize: n << tileBits << 8 turns tile index n into fixed point, e.g. 6 << 4 << 8 =
     * 24576 = 96 px * 256.
     */
    static int tileBits = 4;
    /**
     * Pixel shift to an 8-pixel map cell (tileSize >> 1); the tile map read by canSeeTarget has
     * mapCols << 1 such cells per row.
     */
    static int tileShift = 3;

    /**
     * Stores g in the static field, so the latest call wins for every instance.
     */
    void setGame(Game g) {
        game = g;
    }

    /**
     * Clears route state on both player slots: slot playerIndex ^ 1 (0 and 1 swap) loses its path
     * when its resetFlag is 1, and the current player's routeSet/routeReady pair is cleared once
     * both are 1.
     */
    static void resetInactiveSlot(Game g1) {
        // The flag is consumed here, so the clearing runs once per set; updateLevelEvents toggles
        // resetFlag on the player in level 3.
        if (Game.actors[Game.playerIndex ^ 1].resetFlag == 1) {
            Game.actors[Game.playerIndex ^ 1].resetFlag = 0;
            Game.actors[Game.playerIndex ^ 1].routeSet = 0;
            Game.actors[Game.playerIndex ^ 1].routeReady = 0;
            // With pathX and pathY null, moveAlongPath cannot run for this actor until computePath
            // builds new arrays.
            Game.actors[Game.playerIndex ^ 1].pathX = null;
            Game.actors[Game.playerIndex ^ 1].pathY = null;
        }
        // Clearing both flags sends the next assignTarget call for this slot down its routeReady
        // == 0 branch, which sets a fresh target and routeSet = 1.
        if (Game.actors[Game.playerIndex].routeSet == 1 && Game.actors[Game.playerIndex].routeReady == 1) {
            Game.actors[Game.playerIndex].routeSet = 0;
            Game.actors[Game.playerIndex].routeReady = 0;
        }
    }

    /**
     * Tests the point (px, py) against the 8x8 cell beside (x, y) in direction
     * dir; returns 2 + ext on a hit, else 1.
     */
    static int checkDirectionalHit(int dir, int px, int py, int x, int y, int ext) {
        // Cell size in pixels. The object's own cell is (x..x+8, y..y+8); each box below is the
        // neighbouring cell the point must stand in while facing dir toward the object, with the
        // codes of directionCode (0 right, 2 down, 4 left, 6 up, odd codes diagonal).
        int r = 8;
        // Facing right (0): the point must lie in the cell left of the object, e.g. x = 40, y = 20
        // gives the box 32..40 by 20..28, bounds inclusive.
        if (dir == 0 && inRect(px, py, x - r, y, x, y + r) == 1) return 2 + ext;
        if (dir == 2 && inRect(px, py, x, y - r, x + r, y) == 1) return 2 + ext;
        if (dir == 4 && inRect(px, py, x + r, y, x + (r * 2), y + r) == 1) return 2 + ext;
        if (dir == 6 && inRect(px, py, x, y + r, x + r, y + (r * 2)) == 1) return 2 + ext;
        // Diagonals use the corner cells: dir 1 (right and down) needs the point up and to the
        // left of the object.
        if (dir == 1 && inRect(px, py, x - r, y - r, x, y) == 1) return 2 + ext;
        if (dir == 3 && inRect(px, py, x + r, y - r, x + (r * 2), y) == 1) return 2 + ext;
        if (dir == 5 && inRect(px, py, x + r, y + r, x + (r * 2), y + (r * 2)) == 1) return 2 + ext;
        if (dir == 7 && inRect(px, py, x - r, y + r, x, y + (r * 2)) == 1) return 2 + ext;
        // No match for dir, or a dir outside 0..7, gives 1; updateLevelEvents keeps the largest
        // result in interactHint, so a hit with a higher ext outranks a lower one.
        return 1;
    }

    /** Point-in-rect test, bounds inclusive. */
    static int inRect(int px, int py, int minX, int minY, int maxX, int maxY) {
        // Returns 1 or 0 rather than a boolean, so callers compare with == 1; both corners are
        // included, so a point exactly on maxX or maxY is inside.
        return (px < minX || px > maxX || py < minY || py > maxY) ? 0 : 1;
    }

    /** Squared distance in pixels between two fixed-point positions. */
    static int distanceSquared(int x1, int y1, int x2, int y2) {
        // Subtraction binds tighter than >>, so this is (x1 - x2) >> 8; the arithmetic shift
        // floors, so a difference of -1 fixed-point unit becomes -1 px and +255 becomes 0.
        int dx = x1 - x2 >> 8;
        int dy = y1 - y2 >> 8;
        // Example: 10 px apart in x and 20 px in y gives 100 + 400 = 500; callers compare against
        // squared pixel thresholds such as 400 for 20 px.
        return dx * dx + dy * dy;
    }

    /**
     * Get the direction code from the actor's position toward the target by
     * normalising the offset to one step on each axis.
     */
    static byte directionTo(int tx, int ty, Actor obj) {
        // Indexed by (ny + 1) * 3 + (nx + 1): row ny = -1 gives 5, 6, 7, row 0 gives 4, centre, 0,
        // row 1 gives 3, 2, 1, so 0 is right, 2 down, 4 left and 6 up, matching directionCode. The
        // centre entry is 0.
        byte[] dirTable = { 5, 6, 7, 4, 0, 0, 3, 2, 1 };
        int dx = tx - obj.posX >> 8;
        int dy = ty - obj.posY >> 8;
        // Pixel distance, rounded down; coinciding pixel positions return 0 (right) at once, which
        // also keeps the divisions below from dividing by zero.
        int dist = isqrt(dx * dx + dy * dy);
        if (dist == 0)
            return 0;
        // (2 * component) / distance truncates toward zero into -2..2, so an axis counts once its
        // component is at least half the distance. Example: dx = 10, dy = 3 gives dist 10, nx = 2
        // and ny = 0, index 5, direction 0; dx = dy = 10 gives dist 14, nx = ny = 1, index 8,
        // direction 1.
        int nx = (dx << 1) / dist;
        int ny = (dy << 1) / dist;
        // ±2 appears when one component reaches the rounded-down distance, as in the first
        // example; folding it to ±1 keeps the index inside 0..8.
        if (nx == -2)
            nx = -1;
        if (nx == 2)
            nx = 1;
        if (ny == -2)
            ny = -1;
        if (ny == 2)
            ny = 1;
        // nx,ny in {-1,0,1} -> index: (ny+1)*3+(nx+1) -> dirTable
        return dirTable[(ny + 1) * 3 + (nx + 1)];
    }

    /** Integer square root (bitwise digit-by-digit method). */
    static int isqrt(int s) {
        // Start at the largest power of four not above s; for s = 0 the loop runs bit down to 0
        // and the result is 0. Callers pass sums of squares, so s is non-negative.
        int bit = 1 << 30;
        while (bit > s)
            bit >>= 2;
        // Each step decides one result bit: res holds the partial root scaled by the remaining
        // bit, and s the remainder.
        int res = 0;
        while (bit != 0) {
            // Trace for s = 109: bit starts at 64; 109 ≥ 64 leaves s = 45, res = 64; 45 < 80
            // halves res to 32; 45 ≥ 36 leaves s = 9, res = 20; 9 < 21 halves res to 10; the
            // result is 10, the floor of 10.44.
            if (s >= res + bit) {
                s -= res + bit;
                res = (res >> 1) + bit;
            } else {
                res >>= 1;
            }
            bit >>= 2;
        }
        // floor(sqrt(s)) with no rounding up, so distances derived from it are slightly short.
        return res;
    }

    /**
     * Update all projectiles: move them, check wall, actor, sprite and state
     * object hits, deal damage.
     */
    static void updateProjectiles(Game g1) {
        // Sixteen samples of one sine period scaled to ±32767, indexed by a type 1 shot's
        // remaining life. Shot slot fields as used here: [0],[1] fixed-point position, [2],[3]
        // size in pixels, [4] life, [5] type, [6] direction, [7] type 4 age, [8] base height, [9]
        // arc term, [10],[11] velocity, [12] owner actor slot. Burst slots: [0],[1] pixel
        // position, [2] life, [3] type.
        short[] sinTable = { 0, 12539, 23170, 30273, 32767, 30273, 23170, 12539,
                -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540 };
        // All 64 slots of both pools are walked each tick; a slot is free when its life counter
        // (index 2 of a burst, index 4 of a shot) is 0.
        for (int i = 0; i < 64; i++) {
            // Bursts only count down here; they are freed by reaching 0 and reused by
            // spawnBurst.
            if (Game.bursts[i][2] != 0)
                Game.bursts[i][2]--;
            // The life is decremented first, so the rest of this block runs once more on the tick
            // the shot reaches 0; the checks below use [4] == 0 to spot that final tick.
            if (Game.pickups[i][4] != 0) {
                Game.pickups[i][4]--;
                // Type 4 shots also age in [7] and end with a type 0 burst once [7] passes 10,
                // whatever life they have left.
                if (Game.pickups[i][5] == 4) {
                    Game.pickups[i][7]++;
                    if (Game.pickups[i][7] > 10) {
                        Game.pickups[i][4] = 0;
                        Game.pickups[i][7] = 0;
                        spawnBurst(Game.pickups[i][0] >> 8, Game.pickups[i][1] >> 8, 0);
                    }
                }
                // A type 1 shot that has just run out bursts at its next position and clears the
                // hit points of every live actor within the blast radius.
                if (Game.pickups[i][4] == 0 && Game.pickups[i][5] == 1) {
                    // The burst lands one velocity step ahead, where the shot would be after this
                    // tick's move.
                    spawnBurst((Game.pickups[i][0] + (Game.pickups[i][10])) >> 8,
                            (Game.pickups[i][1] + (Game.pickups[i][11])) >> 8, 1);
                    // Blast loop over every actor slot; the distance uses pixel offsets, so the
                    // squared sum stays small.
                    int j = 0;
                    while (j < Game.actorCount) {
                        if (Game.actors[j].state > 0) {
                            int dx = Game.actors[j].posX - Game.pickups[i][0];
                            int dx2 = dx >> 8;
                            int dy = Game.actors[j].posY - Game.pickups[i][1];
                            int dy2 = dy >> 8;
                            // The blast radius is compared as a squared pixel distance against
                            // blastRadiusSq, so the radius in pixels is its square root.
                            if (dx2 * dx2 + dy2 * dy2 < Game.blastRadiusSq) {
                                Game.actors[j].hitPoints = 0;
                                // Stage 0 raises no alert, and every alert in this method also
                                // skips stages 8, 9, 14, 16 and 17, where lockTarget is left as it
                                // is.
                                if (Game.stage > 0) {
                                    int s = Game.stage;
                                    if (s != 8 && s != 9 && s != 14 && s != 16 && s != 17)
                                        Game.lockTarget = -1;
                                }
                                // Four roomFlags entries belong to each stage; entry 3 of the
                                // current stage is cleared when a shot kills an actor here.
                                if (Game.stage > 0)
                                    Game.roomFlags[Game.stage * 4 + 3] = 0;
                            }
                        }
                        j++;
                    }
                }
                // Type 2 shots leave a type 2 burst at their position on every live tick, a trail
                // in the burst pool.
                if (Game.pickups[i][5] == 2)
                    spawnBurst(Game.pickups[i][0] >> 8, Game.pickups[i][1] >> 8, 2);
                // Arc for type 1: life 4 gives 32767 * 3 = 98301, so [9] >> 15 adds 2 to the
                // height, and life 0 gives 0. Type 1 shots made in this class start with life 8 or
                // 1, so the index stays within the table.
                if (Game.pickups[i][5] == 1)
                    Game.pickups[i][9] = sinTable[Game.pickups[i][4]] * 3;
                // One step per tick; velocities are fixed point per tick, e.g. 3072 is 12 px.
                Game.pickups[i][0] += Game.pickups[i][10];
                Game.pickups[i][1] += Game.pickups[i][11];
                // Map size in pixels from 16-pixel tiles; the shot's pixel size is kept as a
                // margin from every edge.
                int levelHeight = Game.mapRows << 4;
                int levelWidth = Game.mapCols << 4;
                // Example: with mapRows = 20 the height is 320, so a 2-pixel shot ends once its
                // pixel y reaches 318. Leaving the map ends the shot without a burst and, outside
                // the excluded stages, sets lockTarget to -1.
                if (Game.pickups[i][1] >> 8 >= levelHeight - (Game.pickups[i][3])) {
                    Game.pickups[i][4] = 0;
                    if (Game.stage > 0 && Game.stage != 8 && Game.stage != 9 && Game.stage != 14
                            && Game.stage != 16 && Game.stage != 17)
                        Game.lockTarget = -1;
                } else if (Game.pickups[i][0] >> 8 >= levelWidth - (Game.pickups[i][2])) {
                    Game.pickups[i][4] = 0;
                    if (Game.stage > 0 && Game.stage != 8 && Game.stage != 9 && Game.stage != 14
                            && Game.stage != 16 && Game.stage != 17)
                        Game.lockTarget = -1;
                } else if (Game.pickups[i][1] >> 8 < (Game.pickups[i][3])) {
                    Game.pickups[i][4] = 0;
                    if (Game.stage > 0 && Game.stage != 8 && Game.stage != 9 && Game.stage != 14
                            && Game.stage != 16 && Game.stage != 17)
                        Game.lockTarget = -1;
                } else if (Game.pickups[i][0] >> 8 < (Game.pickups[i][2])) {
                    Game.pickups[i][4] = 0;
                    if (Game.stage > 0 && Game.stage != 8 && Game.stage != 9 && Game.stage != 14
                            && Game.stage != 16 && Game.stage != 17)
                        Game.lockTarget = -1;
                } else {
                    // canMove receives the shot's pixel position, size, current height ([8] plus
                    // the arc term) and type; a result of 1 ends the shot.
                    if (Game.canMove(Game.pickups[i][0] >> 8, Game.pickups[i][1] >> 8,
                            Game.pickups[i][2],
                            Game.pickups[i][3],
                            Game.pickups[i][8] + (Game.pickups[i][9] >> 15),
                            Game.pickups[i][5]) == 1) {
                        Game.pickups[i][4] = 0;
                        // Types above 0 other than 4 (1, 2, and the 6 and 20 shots of
                        // spawnProjectile) explode with a type 1 burst raised by the arc and the
                        // blast-radius kill; other types leave a type 0 burst.
                        if (Game.pickups[i][5] > 0 && Game.pickups[i][5] != 4) {
                            // Lift in pixels: [9] / 3 recovers the sine sample and >> 11 scales
                            // it, so 32767 gives 15 px and a flat shot 0.
                            int lift = Game.pickups[i][9] / 3 >> 11;
                            // Burst 0's life is cleared so slot 0 is free for the burst spawned
                            // next.
                            Game.bursts[0][2] = 0;
                            spawnBurst(Game.pickups[i][0] >> 8,
                                    (Game.pickups[i][1] >> 8) - lift, 1);
                            if (Game.stage > 0) {
                                int s = Game.stage;
                                if (s != 8 && s != 9 && s != 14 && s != 16 && s != 17 && Game.pickups[i][5] < 3)
                                    Game.lockTarget = -1;
                            }
                            // Level 3 only: an explosion at pixel row 304 (tile row 19) while
                            // choices[0] is 1 sets bonusTimer and gives actor states 1 and 2 [4] =
                            // 1 and a 25-tick countdown in [16], which updateLevelEvents runs
                            // down.
                            if (Game.level == 3 && Game.choices[0] == 1 &&
                                    (Game.pickups[i][1] >> 8) == 304) {
                                Game.bonusTimer = 1;
                                Game.actorStates[1][4] = 1;
                                Game.actorStates[2][4] = 1;
                                Game.actorStates[1][16] = 25;
                                Game.actorStates[2][16] = 25;
                            }
                            int j = 0;
                            while (j < Game.actorCount) {
                                if (Game.actors[j].state > 0) {
                                    int dx = Game.actors[j].posX - Game.pickups[i][0];
                                    int dx2 = dx >> 8;
                                    int dy = Game.actors[j].posY - Game.pickups[i][1];
                                    int dy2 = dy >> 8;
                                    if (dx2 * dx2 + dy2 * dy2 < Game.blastRadiusSq) {
                                        Game.actors[j].hitPoints = 0;
                                        if (Game.stage > 0) {
                                            int s2 = Game.stage;
                                            if (s2 != 8 && s2 != 9 && s2 != 14 && s2 != 16 && s2 != 17)
                                                Game.lockTarget = -1;
                                        }
                                        if (Game.stage > 0)
                                            Game.roomFlags[Game.stage * 4 + 3] = 0;
                                    }
                                }
                                j++;
                            }
                        } else {
                            // Non-exploding shots end with a type 0 burst.
                            spawnBurst(Game.pickups[i][0] >> 8, Game.pickups[i][1] >> 8, 0);
                            if (Game.stage > 0) {
                                int s3 = Game.stage;
                                if (s3 != 8 && s3 != 9 && s3 != 14 && s3 != 16 && s3 != 17)
                                    Game.lockTarget = -1;
                            }
                        }
                    }
                    // Actor hits need the actor inside the 14-pixel on-screen test and the shot at
                    // height 1 or below. For an arcing type 1 shot that holds only at life 0,
                    // since entry 1 of the table already gives 12539 * 3 >> 15 = 1 and height 2.
                    int j2 = 0;
                    while (j2 < Game.actorCount) {
                        if (Game.actors[j2].state > 0) {
                            // Screen position minus 7 centres the 14 by 14 box that inBounds tests
                            // on the actor.
                            int selX = (Game.actors[j2].posX >> 8) - GameCanvas.cameraX - 7;
                            int selY = (Game.actors[j2].posY >> 8) - GameCanvas.cameraY - 7;
                            if (inBounds(selX, selY, 14, 14) != 0) {
                                if (Game.pickups[i][8] + (Game.pickups[i][9] >> 15) <= 1) {
                                    if (Game.isNear(Game.pickups[i][0], Game.pickups[i][1],
                                            Game.actors[j2].posX,
                                            Game.actors[j2].posY) == 1) {
                                        // Explosive shots burst raised by the arc, as at walls;
                                        // the actor is killed below whatever its side.
                                        if (Game.pickups[i][5] > 0 && Game.pickups[i][5] != 4) {
                                            int lift = Game.pickups[i][9] / 3 >> 11;
                                            Game.bursts[0][2] = 0;
                                            spawnBurst(Game.pickups[i][0] >> 8,
                                                    (Game.pickups[i][1] >> 8) - lift, 1);
                                        } else {
                                            // For other shots, owner slots 0 and 1 are one side
                                            // and every higher slot the other: the shot bursts on
                                            // an actor of the opposite side.
                                            if (j2 < 2 && Game.pickups[i][12] > 1)
                                                spawnBurst(Game.pickups[i][0] >> 8,
                                                        Game.pickups[i][1] >> 8, 0);
                                            if (j2 > 1 && Game.pickups[i][12] < 2)
                                                spawnBurst(Game.pickups[i][0] >> 8,
                                                        Game.pickups[i][1] >> 8, 0);
                                            // Same-side contact returns from updateProjectiles at
                                            // once, so the shot flies on and the slots after i are
                                            // not updated this tick.
                                            if ((j2 < 2 && Game.pickups[i][12] < 2) || (j2 > 1 && Game.pickups[i][12] > 1))
                                                return;
                                        }
                                        // From here the shot is used up.
                                        Game.pickups[i][4] = 0;
                                        if (Game.pickups[i][5] > 0
                                                && Game.pickups[i][5] != 4) {
                                            // Type 20 only clears the hit points; it does not raise the
                                            // alert.
                                            if (Game.pickups[i][5] == 20)
                                                Game.actors[j2].hitPoints = 0;
                                            else {
                                                Game.actors[j2].hitPoints = 0;
                                                if (Game.stage > 0) {
                                                    int s4 = Game.stage;
                                                    if (s4 != 8 && s4 != 9 && s4 != 14 && s4 != 16
                                                            && s4 != 17)
                                                        Game.lockTarget = -1;
                                                }
                                                if (Game.stage > 0)
                                                    Game.roomFlags[Game.stage * 4 + 3] = 0;
                                                // Level 3: killing a player-side actor with an
                                                // explosive copies actor state 0's box into state 5,
                                                // marks it with [5] = 5 and a 25-tick countdown,
                                                // starts blinkTimer at 40 and clears state 0's [12],
                                                // which stops its route movement.
                                                if (j2 < 2 && Game.level == 3) {
                                                    Game.actorStates[5][5] = 5;
                                                    Game.actorStates[5][0] = Game.actorStates[0][0];
                                                    Game.actorStates[5][1] = Game.actorStates[0][1];
                                                    Game.actorStates[5][2] = Game.actorStates[0][2];
                                                    Game.actorStates[5][3] = Game.actorStates[0][3];
                                                    Game.actorStates[5][16] = 25;
                                                    Game.blinkTimer = 40;
                                                    Game.actorStates[0][12] = 0;
                                                }
                                            }
                                        } else if (j2 < 2 && Game.pickups[i][12] > 1)
                                            Game.actors[j2].hitPoints--;
                                        else if (j2 > 1 && Game.pickups[i][12] < 2) {
                                            // A non-explosive player shot takes one hit point from
                                            // an enemy; updateEnemies moves a live actor at 0 or
                                            // fewer into the dying state.
                                            Game.actors[j2].hitPoints--;
                                            // Owner kind 3 shots kill an actor outright instead of
                                            // taking one hit point.
                                            if (Game.actors[Game.pickups[i][12]].kind == 3)
                                                Game.actors[j2].hitPoints = 0;
                                            if (Game.actors[j2].hitPoints == 0) {
                                                int s5 = Game.stage;
                                                if (s5 > 0) {
                                                    if (s5 != 8 && s5 != 9 && s5 != 14 && s5 != 16 && s5 != 17)
                                                        Game.lockTarget = -1;
                                                }
                                            }
                                            if (Game.actors[j2].hitPoints == 0 && Game.stage > 0)
                                                Game.roomFlags[Game.stage * 4 + 3] = 0;
                                        }
                                    }
                                }
                            }
                        }
                        j2++;
                    }
                    // Sprite objects. The condition holds for every shot except a type 1 or 2 shot
                    // on its final tick against an on-screen sprite of kind 1 or 2; that case
                    // takes the blast branch further down.
                    int j3 = 0;
                    while (j3 < Game.objectCount) {
                        if ((Game.pickups[i][5] != 1 && Game.pickups[i][5] != 2)
                                || Game.pickups[i][4] != 0
                                || (Game.spriteTable[j3][4] != 1 && Game.spriteTable[j3][4] != 2)
                                || inBounds((Game.spriteTable[j3][0] >> 8) - GameCanvas.cameraX,
                                        (Game.spriteTable[j3][1] >> 8) - GameCanvas.cameraY,
                                        Game.spriteTable[j3][2] >> 8,
                                        Game.spriteTable[j3][3] >> 8) != 1) {
                            // Sprite [0..3] are fixed-point position and size here; the shot's
                            // point must lie inside that box and the sprite must be on screen.
                            int max_x = Game.spriteTable[j3][0] + Game.spriteTable[j3][2];
                            if (inRect(Game.pickups[i][0], Game.pickups[i][1],
                                    Game.spriteTable[j3][0],
                                    Game.spriteTable[j3][1], max_x,
                                    Game.spriteTable[j3][1]
                                            + Game.spriteTable[j3][3]) == 1
                                    && inBounds((Game.spriteTable[j3][0] >> 8)
                                            - (GameCanvas.cameraX),
                                            (Game.spriteTable[j3][1] >> 8)
                                                    - (GameCanvas.cameraY),
                                            Game.spriteTable[j3][2] >> 8,
                                            Game.spriteTable[j3][3] >> 8) == 1) {
                                // Type 2 shots stop on sprites of kind 2 or lower and destroy
                                // them: [4] and [6] are cleared and [7] is set to 1, which the
                                // level scripts count. In level 5 only the sprite whose index
                                // equals stage is affected.
                                if (Game.pickups[i][5] == 2
                                        && Game.spriteTable[j3][4] <= 2) {
                                    if ((Game.level == 5 && j3 == Game.stage)
                                            || Game.level != 5) {
                                        spawnBurst(Game.pickups[i][0] >> 8,
                                                Game.pickups[i][1] >> 8, 1);
                                        Game.pickups[i][4] = 0;
                                        Game.spriteTable[j3][4] = 0;
                                        Game.spriteTable[j3][6] = 0;
                                        Game.spriteTable[j3][7] = 1;
                                    }
                                    // In gameMode 0 the waypoint at the sprite's position is
                                    // retired even when the level 5 rule left the sprite standing.
                                    if (Game.gameMode == 0)
                                        deactivateWaypoint(Game.spriteTable[j3][0],
                                                Game.spriteTable[j3][1]);
                                } else if (((Game.pickups[i][5] <= 0
                                        && Game.spriteTable[j3][4] <= 2)
                                        || (Game.pickups[i][5] == 4
                                                && Game.spriteTable[j3][4] <= 2))
                                        && ((Game.level == 5 && j3 == Game.stage)
                                                || Game.level != 5)) {
                                    // Non-explosive shots (type 0 or below) and type 4 stop on
                                    // sprites of kind 2 or lower with a small burst; types 1, 6
                                    // and 20 pass through.
                                    Game.pickups[i][4] = 0;
                                    spawnBurst(Game.pickups[i][0] >> 8,
                                            Game.pickups[i][1] >> 8, 0);
                                }
                            }
                        } else {
                            // Blast branch: squared pixel distance from the sprite's centre
                            // (position plus half size) to the shot, against blastRadiusSq.
                            int max_x = (Game.spriteTable[j3][0]
                                    + (Game.spriteTable[j3][2] >> 1));
                            int dx = max_x - Game.pickups[i][0];
                            int dx2 = dx >> 8;
                            int dy = (Game.spriteTable[j3][1]
                                    + (Game.spriteTable[j3][3] >> 1))
                                    - Game.pickups[i][1];
                            int dy2 = dy >> 8;
                            if (dx2 * dx2 + dy2 * dy2 < Game.blastRadiusSq) {
                                if ((Game.level == 5 && j3 == Game.stage)
                                        || Game.level != 5) {
                                    Game.spriteTable[j3][4] = 0;
                                    Game.spriteTable[j3][6] = 0;
                                    Game.spriteTable[j3][7] = 1;
                                }
                                if (Game.gameMode == 0)
                                    deactivateWaypoint(Game.spriteTable[j3][0],
                                            Game.spriteTable[j3][1]);
                            }
                        }
                        j3++;
                    }
                    // Six scripted actor states: [0],[1] centre and [2],[3] size, all fixed point,
                    // so half sizes give the box; [4] != 0 marks them present.
                    int j4 = 0;
                    while (j4 < 6) {
                        if (Game.actorStates[j4][4] > 0) {
                            // A type 1 shot on its final tick takes this branch and so skips the
                            // box test below.
                            if (Game.pickups[i][5] == 1 && Game.pickups[i][4] == 0) {
                                int dx = Game.actorStates[j4][0] - Game.pickups[i][0];
                                int d1 = dx >> 8;
                                int dy = Game.actorStates[j4][1] - Game.pickups[i][1];
                                int d2 = dy >> 8;
                            } else if (inRect(Game.pickups[i][0], Game.pickups[i][1],
                                    Game.actorStates[j4][0]
                                            - (Game.actorStates[j4][2] >> 1),
                                    Game.actorStates[j4][1]
                                            - (Game.actorStates[j4][3] >> 1),
                                    Game.actorStates[j4][0]
                                            + (Game.actorStates[j4][2] >> 1),
                                    Game.actorStates[j4][1]
                                            + (Game.actorStates[j4][3] >> 1)) == 1
                                    && inBounds((Game.actorStates[j4][0] >> 8)
                                            - (GameCanvas.cameraX)
                                            - (Game.actorStates[j4][2] >> 9),
                                            (Game.actorStates[j4][1] >> 8)
                                                    - (GameCanvas.cameraY)
                                                    - (Game.actorStates[j4][3] >> 9),
                                            Game.actorStates[j4][2] >> 8,
                                            Game.actorStates[j4][3] >> 8) == 1) {
                                // Type 2 shots stop on every state except 0 with a type 1 burst;
                                // in level 3 states 1 and 2 then get [4] = 5.
                                if (Game.pickups[i][5] == 2) {
                                    if (j4 != 0) {
                                        spawnBurst(Game.pickups[i][0] >> 8,
                                                Game.pickups[i][1] >> 8, 1);
                                        Game.pickups[i][4] = 0;
                                        if (Game.level == 3 && (j4 == 1 || j4 == 2))
                                            Game.actorStates[j4][4] = 5;
                                    }
                                } else if (Game.pickups[i][5] <= 0) {
                                    // Non-explosive shots stop on any present state with a type 0
                                    // burst.
                                    Game.pickups[i][4] = 0;
                                    spawnBurst(Game.pickups[i][0] >> 8,
                                            Game.pickups[i][1] >> 8, 0);
                                }
                            }
                        }
                        j4++;
                    }
                }
            }
        }
    }

    /**
     * Spawn a projectile from an actor into the first free slot; the actor's
     * kind selects the shot pattern.
     */
    static void spawnProjectile(Actor src, int owner) {
        // No shots while a message is showing.
        if (Game.messageTimer != 0)
            return;
        // The source's last step, added to the spawn point so the shot starts one such step
        // further along.
        int posDiff = src.posX - src.prevX;
        int posDiff2 = src.posY - src.prevY;
        // The spawn point is raised by 1024 (4 px) unless the source faces 1, 2 or 3 (down-right,
        // down, down-left).
        int gravOffset = 1024;
        // Only the first free slot (life 0) is filled and the method returns; with all 64 busy
        // nothing is fired.
        int i = 0;
        while (i < 64) {
            if (Game.pickups[i][4] != 0) {
                i++;
                continue;
            }
            // [6] and [12] are written before the kind checks, so an early return below leaves
            // them in a slot whose life is still 0, which keeps it free.
            Game.pickups[i][6] = src.dir;
            Game.pickups[i][12] = owner;
            if (Game.pickups[i][6] > 0 && Game.pickups[i][6] < 4)
                gravOffset = 0;
            // The shot type defaults to the source's kind; kinds 3 and 4 override it below.
            byte shotType = src.kind;
            if (src.kind == 0) {
                Game.pickups[i][0] = src.posX;
                Game.pickups[i][1] = src.posY - gravOffset;
                // target -1 fires along the facing direction at four times the direction step,
                // plus jitter (frameCounter * 13 & 0x7f) - 64 in -64..63; the same jitter goes on
                // both axes.
                if (src.target == -1) {
                    Game.pickups[i][10] = (Game.directionDeltas[src.dir << 1] << 2)
                            + (Game.frameCounter * 13 & 0x7f) - 64;
                    Game.pickups[i][11] = (Game.directionDeltas[(src.dir << 1) + 1] << 2)
                            + (Game.frameCounter * 13 & 0x7f) - 64;
                } else {
                    int tx;
                    int ty;
                    // target 20 and up names sprite target - 20, aimed 2048 (8 px) right of and
                    // below its corner; -10 names actor state 1; any other value is an actor slot,
                    // aimed 512 (2 px) below its position.
                    if (src.target >= 20) {
                        tx = Game.spriteTable[src.target - 20][0] + 2048 - src.posX >> 8;
                        ty = Game.spriteTable[src.target - 20][1] + 2048 - src.posY >> 8;
                    } else if (src.target == -10) {
                        tx = Game.actorStates[1][0] - src.posX >> 8;
                        ty = Game.actorStates[1][1] + 512 - src.posY >> 8;
                    } else {
                        tx = Game.actors[src.target].posX - src.posX >> 8;
                        ty = Game.actors[src.target].posY + 512 - src.posY >> 8;
                    }
                    // Zero distance aborts the shot.
                    int oDist = isqrt(tx * tx + ty * ty);
                    if (oDist == 0)
                        return;
                    // Speed normalised to 3 << 10 = 3072 per tick (12 px). Example: offset (30,
                    // 40) px gives dist 50 and velocity (1843, 2457).
                    int vel_x = (tx << 10) * 3 / oDist;
                    int vel_y = (ty << 10) * 3 / oDist;
                    Game.pickups[i][10] = vel_x;
                    Game.pickups[i][11] = vel_y;
                }
                Game.pickups[i][0] += posDiff;
                Game.pickups[i][1] += posDiff2;
                // Kind 0: life 48 ticks, 2-pixel size, base height 1, no arc.
                Game.pickups[i][4] = 48;
                Game.pickups[i][8] = 1;
                Game.pickups[i][9] = 0;
                Game.pickups[i][2] = 2;
                Game.pickups[i][3] = 2;
            } else if (src.kind == 1) {
                Game.pickups[i][0] = src.posX;
                Game.pickups[i][1] = src.posY - gravOffset;
                // Kind 1: an 8-tick, 4-pixel type 1 shot at twice the direction step; its life
                // indexes sinTable in updateProjectiles and its expiry explodes.
                Game.pickups[i][4] = 8;
                Game.pickups[i][10] = Game.directionDeltas[src.dir << 1] << 1;
                Game.pickups[i][11] = Game.directionDeltas[(src.dir << 1) + 1] << 1;
                Game.pickups[i][0] += posDiff;
                Game.pickups[i][1] += posDiff2;
                Game.pickups[i][8] = 1;
                Game.pickups[i][9] = 0;
                Game.pickups[i][2] = 4;
                Game.pickups[i][3] = 4;
            } else if (src.kind == 2) {
                Game.pickups[i][0] = src.posX;
                Game.pickups[i][1] = src.posY - gravOffset;
                // Kind 2: a 128-tick type 2 shot at four times the direction step.
                Game.pickups[i][4] = 128;
                Game.pickups[i][10] = Game.directionDeltas[src.dir << 1] << 2;
                Game.pickups[i][11] = Game.directionDeltas[(src.dir << 1) + 1] << 2;
                Game.pickups[i][0] += posDiff;
                Game.pickups[i][1] += posDiff2;
                Game.pickups[i][8] = 1;
                Game.pickups[i][9] = 0;
                Game.pickups[i][2] = 4;
                Game.pickups[i][3] = 4;
            } else if (src.kind == 3) {
                // Kind 3 aims at aimX/aimY and fires a type -1 shot, which updateProjectiles
                // handles as non-explosive.
                int tx = Game.aimX - src.posX >> 8;
                int ty = Game.aimY - src.posY >> 8;
                int oDist = isqrt(tx * tx + ty * ty);
                if (oDist == 0)
                    return;
                int vel_x = (tx << 10) * 3 / oDist;
                int vel_y = (ty << 10) * 3 / oDist;
                Game.pickups[i][0] = src.posX;
                Game.pickups[i][1] = src.posY - gravOffset;
                Game.pickups[i][4] = 128;
                shotType = -1;
                Game.pickups[i][10] = vel_x;
                Game.pickups[i][11] = vel_y;
                Game.pickups[i][0] += posDiff;
                Game.pickups[i][1] += posDiff2;
                Game.pickups[i][8] = 1;
                Game.pickups[i][9] = 0;
                Game.pickups[i][2] = 2;
                Game.pickups[i][3] = 2;
            } else if (src.kind == 4) {
                // 36 spawn offsets around the source, one pair per tenth of a quarter turn
                // starting at +x, about 320 units (1.25 px) out; pair 9 is (0, 320), straight
                // down.
                int[] offsets = { 320, 0, 304, 48, 288, 112, 272, 160,
                        240, 192, 192, 240, 160, 272, 112, 288,
                        48, 304, 0, 320, -48, 304, -112, 288,
                        -160, 272, -192, 240, -240, 192, -272, 160,
                        -288, 112, -304, 48, -320, 0, -304, -48,
                        -288, -112, -272, -160, -240, -192, -192, -240,
                        -160, -272, -112, -288, -48, -304, 0, -320,
                        48, -304, 112, -288, 160, -272, 192, -240,
                        240, -192, 272, -160, 288, -112, 304, -48 };
                // bfSlots[4] picks the ring position and must be 0..35; the ranges map it to a
                // direction code, e.g. 9 (straight down) to 2 and 0..2 or 34..35 to 0 (right).
                int sp = Game.bfSlots[4];
                if (sp >= 3 && sp <= 6)
                    Game.pickups[i][6] = 1;
                else if (sp >= 7 && sp <= 11)
                    Game.pickups[i][6] = 2;
                else if (sp >= 12 && sp <= 15)
                    Game.pickups[i][6] = 3;
                else if (sp >= 16 && sp <= 20)
                    Game.pickups[i][6] = 4;
                else if (sp >= 21 && sp <= 24)
                    Game.pickups[i][6] = 5;
                else if (sp >= 25 && sp <= 29)
                    Game.pickups[i][6] = 6;
                else if (sp >= 30 && sp <= 33)
                    Game.pickups[i][6] = 7;
                else
                    Game.pickups[i][6] = 0;
                Game.pickups[i][0] = src.posX + offsets[sp << 1];
                Game.pickups[i][1] = src.posY + offsets[(sp << 1) + 1];
                if (src.target == -1) {
                    // Ring velocities of radius 768 in the same order as offsets; shifted left by
                    // 2 they give about 3072 per tick, plus the same jitter as kind 0.
                    int[] ringVelocities = { 768, 0, 756, 133, 721, 262, 665,
                            384, 588, 493, 493, 588, 384, 665, 262, 721, 133,
                            756, 0, 768, -133, 756, -262, 721, -384, 665, -493,
                            588, -588, 493, -665, 384, -721, 262, -756, 133,
                            -768, 0, -756, -133, -721, -262, -665, -384, -588,
                            -493, -493, -588, -384, -665, -262, -721, -133,
                            -756, 0, -768, 133, -756, 262, -721, 384, -665,
                            493, -588, 588, -493, 665, -384, 721, -262, 756,
                            -133 };
                    int dx3 = (ringVelocities[sp << 1] << 2)
                            + (Game.frameCounter * 13 & 0x7f) - 64;
                    Game.pickups[i][10] = dx3;
                    int dy3 = (ringVelocities[(sp << 1) + 1] << 2)
                            + (Game.frameCounter * 13 & 0x7f) - 64;
                    Game.pickups[i][11] = dy3;
                } else {
                    int tx = Game.actors[src.target].posX - src.posX >> 8;
                    int ty = Game.actors[src.target].posY + 512 - src.posY >> 8;
                    int oDist = isqrt(tx * tx + ty * ty);
                    if (oDist == 0)
                        return;
                    int vel_x = (tx << 10) * 3 / oDist;
                    int vel_y = (ty << 10) * 3 / oDist;
                    Game.pickups[i][10] = vel_x;
                    Game.pickups[i][11] = vel_y;
                }
                Game.pickups[i][0] += posDiff;
                Game.pickups[i][1] += posDiff2;
                Game.pickups[i][4] = 48;
                Game.pickups[i][8] = 1;
                Game.pickups[i][9] = 0;
                Game.pickups[i][2] = 2;
                Game.pickups[i][3] = 2;
                // On difficulty 1 the ring shot becomes a 128-tick, 4-pixel type 2 shot; otherwise
                // it stays type 4, which updateProjectiles ages in [7].
                if (Game.difficulty == 1) {
                    shotType = 2;
                    Game.pickups[i][4] = 128;
                    Game.pickups[i][2] = 4;
                    Game.pickups[i][3] = 4;
                }
            } else if (src.kind == 20 || src.kind == 6) {
                Game.pickups[i][0] = src.posX;
                Game.pickups[i][1] = src.posY - gravOffset;
                Game.pickups[i][4] = 3;
                // Kinds 20 and 6: a 3-tick, 4-pixel shot using direction 2's step (indices 4 and
                // 5), so it heads down whatever the facing, and without the source's last step
                // added.
                Game.pickups[i][10] = Game.directionDeltas[4] << 1;
                Game.pickups[i][11] = Game.directionDeltas[5] << 1;
                Game.pickups[i][8] = 1;
                Game.pickups[i][9] = 0;
                Game.pickups[i][2] = 4;
                Game.pickups[i][3] = 4;
            }
            // Written for every kind; for a kind no branch handles, the slot gets this type but
            // keeps life 0 and stays free.
            Game.pickups[i][5] = shotType;
            return;
        }
    }

    /**
     * Main enemy AI: tracks players, detects collisions, manages patrols/chase/attack
     * states.
     */
    static void updateEnemies(Game g1) {
        // Last squared distance to the player; it carries over from actor to actor and decides
        // below whether an actor closes in.
        int cache_dist = 0;
        int k = 0;
        // Blocking pass: every live actor inside the box of an on-screen actor state whose [5] is
        // not 5 is handled according to that state's [12].
        while (k < Game.actorCount) {
            if (Game.actors[k].state > 0) {
                int i = 0;
                while (i < 6) {
                    if (inBounds((Game.actorStates[i][0] >> 8) - GameCanvas.cameraX
                            - (Game.actorStates[i][2] >> 9),
                            (Game.actorStates[i][1] >> 8) - GameCanvas.cameraY
                                    - (Game.actorStates[i][3] >> 9),
                            Game.actorStates[i][2] >> 8,
                            Game.actorStates[i][3] >> 8) != 0
                            && Game.actorStates[i][5] != 5
                            && inRect((Game.actors[k].posX >> 8) - GameCanvas.cameraX,
                                    (Game.actors[k].posY >> 8) - GameCanvas.cameraY,
                                    (Game.actorStates[i][0] >> 8) - GameCanvas.cameraX
                                            - (Game.actorStates[i][2] >> 8 >> 1),
                                    (Game.actorStates[i][1] >> 8) - GameCanvas.cameraY
                                            - (Game.actorStates[i][3] >> 8 >> 1),
                                    (Game.actorStates[i][0] >> 8) - GameCanvas.cameraX
                                            + (Game.actorStates[i][2] >> 8 >> 1),
                                    (Game.actorStates[i][1] >> 8) - GameCanvas.cameraY
                                            + (Game.actorStates[i][3] >> 8 >> 1)) == 1) {
                        // A still state ([12] == 0) acts as a wall: the actor is put back to its
                        // previous position and stepCount is reset.
                        if (Game.actorStates[i][12] == 0) {
                            Game.actors[k].posX = Game.actors[k].prevX;
                            Game.actors[k].posY = Game.actors[k].prevY;
                            Game.actors[k].stepCount = 0;
                        } else if (i <= 0) {
                            if (k < 2) {
                                // While the level 3 bonus runs, a player inside moving state 0 is
                                // pushed one step sideways away from its centre with a temporary
                                // direction that is restored afterwards; enemies are put back
                                // instead, and moving states other than 0 do not block.
                                if (Game.bonusTimer == 1 && Game.level == 3) {
                                    int dir = Game.actors[k].dir;
                                    if (Game.actors[k].posX > Game.actorStates[i][0])
                                        Game.actors[k].dir = 0;
                                    else
                                        Game.actors[k].dir = 4;
                                    Game.actors[k].posX += Game.directionDeltas[(Game.actors[k].dir << 1) + 0];
                                    Game.actors[k].posY += Game.directionDeltas[(Game.actors[k].dir << 1) + 1];
                                    Game.actors[k].dir = dir;
                                }
                            } else {
                                Game.actors[k].posX = Game.actors[k].prevX;
                                Game.actors[k].posY = Game.actors[k].prevY;
                                Game.actors[k].stepCount = 0;
                            }
                        }
                    }
                    i++;
                }
            }
            k++;
        }
        // Respawn from spawnPoints: the first actor from slot 4 to actorCount - 3 that is free
        // (state -14) and in mode 1 takes the next pair, but only while that point is off screen
        // and spawnIndex is below spawnLimit.
        int k2 = 4;
        while (k2 < Game.actorCount - 2) {
            if (Game.actors[k2].state == -14 && Game.actors[k2].mode == 1
                    && Game.spawnIndex + 1 < Game.spawnPoints.length
                    && inBounds((Game.spawnPoints[Game.spawnIndex] >> 8) - GameCanvas.cameraX,
                            (Game.spawnPoints[Game.spawnIndex + 1] >> 8) - GameCanvas.cameraY,
                            14, 14) == 0
                    && Game.spawnIndex < Game.spawnLimit) {
                // spawnIndex advances by two, one per coordinate, so it points at an x value
                // between calls.
                Game.actors[k2].startX = Game.actors[k2].posX = Game.spawnPoints[Game.spawnIndex++];
                Game.actors[k2].startY = Game.actors[k2].posY = Game.spawnPoints[Game.spawnIndex++];
                Game.actors[k2].state = 1;
                Game.actors[k2].hitPoints = 1;
                Game.actors[k2].kind = 0;
                // Ends the search, so at most one actor respawns per tick.
                k2 = Game.actorCount;
            }
            k2++;
        }
        // Slots 0 and 1 are skipped; the AI runs for enemies only.
        for (int k3 = 2; k3 < Game.actorCount; k3++) {
            // Dying countdown: state -1 drops by one per tick until -14, the free state that
            // respawns and spawners look for, 13 ticks later.
            if (Game.actors[k3].state > -14 && Game.actors[k3].state < 0)
                Game.actors[k3].state--;
            // Only live actors inside the 0..128 screen square are updated, and in gameMode 1 also
            // only those within areaMaxX/areaMaxY (pixels, compared in fixed point).
            if (Game.actors[k3].state > 0
                    && inRect((Game.actors[k3].posX >> 8) - GameCanvas.cameraX,
                            (Game.actors[k3].posY >> 8) - GameCanvas.cameraY, 0, 0,
                            128, 128) != 0
                    && (Game.gameMode != 1
                            || (Game.actors[k3].posX <= Game.areaMaxX << 8
                                    && Game.actors[k3].posY <= Game.areaMaxY << 8))) {
                // A live actor with no hit points left starts dying; state 2 also clears bfSlots[6].
                if (Game.actors[k3].hitPoints <= 0) {
                    if (Game.actors[k3].state == 2)
                        Game.bfSlots[6] = 0;
                    if (Game.actors[k3].state > 0) {
                        Game.actors[k3].state = -1;
                    }
                }
                // routeSet == 0: the enemy is steered here.
                if (Game.actors[k3].routeSet == 0) {
                    // Level 4: an idle enemy also watches the other player slot, turns to it and
                    // sometimes fires.
                    if (canSeeTarget(Game.actors[Game.playerIndex ^ 1].posX,
                            Game.actors[Game.playerIndex ^ 1].posY,
                            Game.actors[k3]) == 1 && Game.level == 4
                            && Game.actors[k3].state == 1) {
                        Game.actors[k3].engaged = 1;
                        Game.actors[k3].dir = directionTo(
                                Game.actors[Game.playerIndex ^ 1].posX,
                                Game.actors[Game.playerIndex ^ 1].posY,
                                Game.actors[k3]);
                        // (r & 15) == 1 holds for one low-nibble value in 16; (r & 5) == 1 needs
                        // bit 0 set and bit 2 clear. Either way a shot follows, aimed or along the
                        // facing.
                        if ((Game.nextRandom() & 15) == 1) {
                            if ((Game.nextRandom() & 5) == 1)
                                Game.actors[k3].target = Game.playerIndex ^ 1;
                            else
                                Game.actors[k3].target = -1;
                            spawnProjectile(Game.actors[k3], k3);
                        }
                    }
                    if (canSeeTarget(Game.actors[Game.playerIndex].posX,
                            Game.actors[Game.playerIndex].posY,
                            Game.actors[k3]) == 1) {
                        if (Game.actors[k3].state == 1) {
                            Game.actors[k3].engaged = 1;
                            Game.actors[k3].dir = directionTo(
                                    Game.actors[Game.playerIndex].posX,
                                    Game.actors[Game.playerIndex].posY,
                                    Game.actors[k3]);
                            // First sighting switches mode 0 to 1 and raises the alert except on
                            // stages 8, 9, 14, 16 and 17; unlike updateProjectiles this check does
                            // not require stage > 0.
                            if (Game.actors[k3].mode == 0) {
                                Game.actors[k3].mode = 1;
                                if (Game.stage != 8 && Game.stage != 9
                                        && Game.stage != 14 && Game.stage != 16
                                        && Game.stage != 17)
                                    Game.lockTarget = -1;
                            }
                            // In level 4, a mode 2 enemy that sees the player while lockTarget is
                            // 0 raises it to -1.
                            if (Game.lockTarget == 0 && Game.actors[k3].mode == 2
                                    && Game.level == 4)
                                Game.lockTarget = -1;
                            // Squared pixel distance to the player, stored on the actor and kept
                            // in cache_dist for the chase test.
                            cache_dist = distanceSquared(
                                    Game.actors[Game.playerIndex].posX,
                                    Game.actors[Game.playerIndex].posY,
                                    Game.actors[k3].posX, Game.actors[k3].posY);
                            Game.actors[k3].distSq = cache_dist;
                            // Random branch: either mark the player as target with no shot, or
                            // fire along the facing direction.
                            if ((Game.nextRandom() & 15) == 1) {
                                if ((Game.nextRandom() & 5) == 1)
                                    Game.actors[k3].target = Game.playerIndex;
                                else {
                                    Game.actors[k3].target = -1;
                                    spawnProjectile(Game.actors[k3], k3);
                                }
                            }
                            // Once alerted, every third frame the enemy fires an aimed shot at the
                            // player.
                            if (Game.lockTarget == -1
                                    && Game.frameCounter % 3 == 0) {
                                Game.actors[k3].target = Game.playerIndex;
                                spawnProjectile(Game.actors[k3], k3);
                            }
                        }
                        // Chase: a state 1 enemy steps toward the player only while farther than
                        // 4096 squared pixels (64 px) and while actor state 0 is not moving ([12]
                        // == 0).
                        if (Game.actors[k3].state == 1
                                && Game.actorStates[0][12] == 0
                                && cache_dist > 4096) {
                            Game.actors[k3].prevX = Game.actors[k3].posX;
                            Game.actors[k3].prevY = Game.actors[k3].posY;
                            // X and Y are stepped separately, each followed by stepSprite on that
                            // axis; only the Y result is kept as blocked.
                            Game.actors[k3].posX += Game.directionDeltas[(Game.actors[k3].dir << 1) + 0];
                            Game.stepSprite(0, Game.actors[k3]);
                            Game.actors[k3].posY += Game.directionDeltas[(Game.actors[k3].dir << 1) + 1];
                            int blocked = Game.stepSprite(1, Game.actors[k3]);
                            Game.actors[k3].stepCount++;
                            // stepCount cycles 1..4 while walking.
                            if (Game.actors[k3].stepCount == 5)
                                Game.actors[k3].stepCount = 1;
                            // Blocked and back at the previous position on both axes means no
                            // progress, so stepCount drops to 0.
                            if (blocked == 1
                                    && Game.actors[k3].posX == Game.actors[k3].prevX
                                    && Game.actors[k3].posY == Game.actors[k3].prevY)
                                Game.actors[k3].stepCount = 0;
                        }
                    } else {
                        Game.actors[k3].engaged = 0;
                    }
                } else if (canSeeTarget(Game.actors[Game.playerIndex].posX,
                        Game.actors[Game.playerIndex].posY,
                        Game.actors[k3]) == 1) {
                    // With a route set the enemy is not moved here; on sight it only faces the
                    // player, stores the distance and fires when the low nibble of nextRandom is
                    // 1.
                    Game.actors[k3].engaged = 1;
                    Game.actors[k3].dir = directionTo(Game.actors[Game.playerIndex].posX,
                            Game.actors[Game.playerIndex].posY,
                            Game.actors[k3]);
                    cache_dist = Game.actors[k3].distSq = distanceSquared(
                            Game.actors[Game.playerIndex].posX,
                            Game.actors[Game.playerIndex].posY,
                            Game.actors[k3].posX, Game.actors[k3].posY);
                    if ((Game.nextRandom() & 15) == 1)
                        spawnProjectile(Game.actors[k3], k3);
                }
                // Overlapping actors are pushed apart only while this one is on screen.
                if (inBounds((Game.actors[k3].posX >> 8) - GameCanvas.cameraX - 7,
                        (Game.actors[k3].posY >> 8) - GameCanvas.cameraY - 7,
                        14, 14) == 1)
                    separateActors(k3);
            }
        }
        // Level 5 gets no guide arrow update.
        if (Game.level != 5)
            updateGuideArrow(g1);
        int j = 0;
        while (j < 6) {
            // Spawners act only in gameMode 0 with no dirFlag or message, while spawner [2] is 2,
            // its count [3] is below 5 and the player is within tileSize << 9 = 8192 squared
            // pixels (about 90 px).
            if (!(Game.gameMode != 0 || Game.dirFlag != 0 || Game.messageTimer != 0
                    || Game.spawners[j][3] >= 5 || Game.spawners[j][2] != 2
                    || distanceSquared(Game.actors[Game.playerIndex].posX,
                            Game.actors[Game.playerIndex].posY,
                            Game.spawners[j][0],
                            Game.spawners[j][1]) >= tileSize << 9)) {
                int k4 = 8;
                while (k4 < Game.actorCount) {
                    // Every 24th frame the first free mode 1 actor from slot 8 up is placed 512 (2
                    // px) below the spawner, alive with 1 hit point and facing the player.
                    if (Game.actors[k4].state == -14 && Game.frameCounter % 24 == 0 &&
                            Game.actors[k4].mode == 1) {
                        // After the fifth spawn [2] is set to 0, which stops this spawner.
                        Game.spawners[j][3]++;
                        if (Game.spawners[j][3] == 5)
                            Game.spawners[j][2] = 0;
                        // A spawn sets lockTarget to 0, which level 2 uses to return enemies to
                        // mode 0 with 1 hit point.
                        Game.lockTarget = 0;
                        Game.actors[k4].state = 1;
                        Game.actors[k4].startX = Game.actors[k4].posX = Game.spawners[j][0];
                        Game.actors[k4].startY = Game.actors[k4].posY = Game.spawners[j][1] + 512;
                        Game.actors[k4].hitPoints = 1;
                        Game.actors[k4].kind = 0;
                        Game.actors[k4].dir = directionTo(Game.actors[Game.playerIndex].posX,
                                Game.actors[Game.playerIndex].posY,
                                Game.actors[k4]);
                        k4 = Game.actorCount;
                    }
                    k4++;
                }
            }
            j++;
        }
    }

    /** Per-level scripted events: triggers, messages, exits and moving objects. */
    static void updateLevelEvents(Game g1) {
        // Reach in pixels for the level 3 trigger boxes; sprite cells are 8 px.
        int reach = 8;
        // Most checks set a choices[] entry (or hintShown) that they also test, so each message or
        // step fires once; gameMode selects between the two phases of a level's script.
        if (Game.level == 0) {
            if (Game.gameMode == 0 && Game.messageTimer == 0) {
                // Target point: tile (6, 15) plus half a tile in x, i.e. (26624, 61440) fixed
                // point or (104, 240) px; 100 squared pixels is 10 px, and the player must face 5,
                // 6 or 7 (upward).
                if (distanceSquared(Game.actors[0].posX, Game.actors[0].posY,
                        (6 << tileBits << 8) + (tileSize << 7), 15 << tileBits << 8) <= 100
                        && Game.choices[0] == 0 && Game.actors[0].dir >= 5 && Game.fadeState == 0) {
                    // fadeState 13 with phase 1 starts the transition, the same pair startExit
                    // writes.
                    Game.fadeState = 13;
                    Game.phase = 1;
                    // Waypoints are matched by exact fixed-point coordinates, so this passes the
                    // tile corner, without the half-tile offset used in the distance test.
                    deactivateWaypoint(6 << tileBits << 8, 15 << tileBits << 8);
                    Game.dirFlag = 1;
                    Game.choices[0] = 1;
                }
                // Both player slots within 600 squared pixels (about 24 px) of tile (12.5, 17).
                if (distanceSquared(Game.actors[0].posX, Game.actors[0].posY,
                        (12 << tileBits << 8) + (tileSize << 7), 17 << tileBits << 8) < 600
                        && distanceSquared(Game.actors[1].posX, Game.actors[1].posY,
                                (12 << tileBits << 8) + (tileSize << 7), 17 << tileBits << 8) < 600
                        && Game.choices[1] == 1 && Game.choices[3] == 0) {
                    Game.messageId = 4;
                    Game.messageTimer = 15;
                    Game.choices[3] = 1;
                }
            } else if (Game.gameMode == 1) {
                // Either player holding item 6 with actors 2 and 3 down unlocks the exit below.
                if ((Game.actors[0].items[6] == 1 || Game.actors[1].items[6] == 1)
                        && Game.actors[2].state <= 0 && Game.actors[3].state <= 0 && Game.choices[1] == 0) {
                    Game.actors[Game.playerIndex].itemFlags[6] = 1;
                    Game.choices[1] = 1;
                    Game.messageId = 2;
                    Game.messageTimer = 5;
                }
                // Exit: within 570 squared pixels (about 23 px) of exitX/exitY, given in pixels,
                // facing 2 (down), with no transition running.
                if (distanceSquared(Game.actors[Game.playerIndex].posX, Game.actors[Game.playerIndex].posY,
                        Game.exitX << 8, Game.exitY << 8) <= 570 && Game.choices[1] == 1
                        && Game.actors[0].dir == 2 && Game.gameMode == 1 && Game.fadeState == 0) {
                    Game.fadeState = 13;
                    Game.phase = 1;
                }
            }
        } else if (Game.level == 1) {
            if (Game.gameMode == 0 && Game.messageTimer == 0) {
                // Sprites whose [6] is 0 count as cleared; updateProjectiles clears [6] when it
                // destroys a sprite.
                if (Game.spriteTable[10][6] == 0 && Game.spriteTable[11][6] == 0 && Game.choices[0] == 0) {
                    Game.messageId = 1;
                    Game.messageTimer = 35;
                    Game.choices[0] = 1;
                }
                if (Game.spriteTable[0][6] == 0 && Game.spriteTable[1][6] == 0 && Game.spriteTable[2][6] == 0
                        && Game.spriteTable[3][6] == 0 && Game.spriteTable[4][6] == 0
                        && Game.spriteTable[5][6] == 0 && Game.spriteTable[6][6] == 0
                        && Game.spriteTable[7][6] == 0 && Game.spriteTable[8][6] == 0
                        && Game.spriteTable[9][6] == 0 && Game.choices[1] == 0) {
                    Game.messageId = 2;
                    Game.messageTimer = 10;
                    Game.choices[1] = 1;
                }
                // Within 130 squared pixels (about 11 px) of tile (2.5, 11) facing 6 (up), once
                // per dirFlag.
                if (distanceSquared(Game.actors[Game.playerIndex].posX, Game.actors[Game.playerIndex].posY,
                        (2 << tileBits << 8) + (tileSize << 7), 11 << tileBits << 8) <= 130
                        && Game.dirFlag == 0 && Game.actors[Game.playerIndex].dir == 6 && Game.fadeState == 0) {
                    Game.fadeState = 13;
                    Game.phase = 1;
                    Game.dirFlag = 1;
                    deactivateWaypoint(2 << tileBits << 8, 11 << tileBits << 8);
                }
                if (distanceSquared(Game.actors[0].posX, Game.actors[0].posY,
                        (20 << tileBits << 8) + (tileSize << 7), 15 << tileBits << 8) < 600
                        && distanceSquared(Game.actors[1].posX, Game.actors[1].posY,
                                (20 << tileBits << 8) + (tileSize << 7), 15 << tileBits << 8) < 600
                        && Game.choices[0] == 1 && Game.choices[1] == 1 && Game.choices[2] == 1
                        && Game.choices[3] == 0) {
                    // The message waits until no live actor from slot 2 up is inside the 14-pixel
                    // on-screen test.
                    int allClear = 1;
                    for (int k = 2; k < Game.actorCount; k++) {
                        if (inBounds((Game.actors[k].posX >> 8) - GameCanvas.cameraX - 7,
                                (Game.actors[k].posY >> 8) - GameCanvas.cameraY - 7, 14, 14) == 1
                                && Game.actors[k].state > 0) {
                            allClear = 0;
                        }
                    }
                    if (allClear == 1) {
                        Game.messageId = 4;
                        Game.messageTimer = 5;
                        Game.choices[3] = 1;
                    }
                }
            } else if (Game.gameMode == 1) {
                // Either player holding item 9 with actors 2 and 3 down unlocks the exit below.
                if ((Game.actors[0].items[9] == 1 || Game.actors[1].items[9] == 1)
                        && Game.actors[2].state <= 0 && Game.actors[3].state <= 0 && Game.choices[2] == 0) {
                    Game.messageId = 3;
                    Game.messageTimer = 5;
                    Game.choices[2] = 1;
                }
                if (distanceSquared(Game.actors[Game.playerIndex].posX, Game.actors[Game.playerIndex].posY,
                        Game.exitX << 8, Game.exitY << 8) <= 570 && Game.choices[2] == 1
                        && Game.actors[Game.playerIndex].dir == 2 && Game.gameMode == 1 && Game.fadeState == 0) {
                    Game.fadeState = 13;
                    Game.phase = 1;
                }
            }
        } else if (Game.level == 2) {
            if (Game.gameMode == 0 && Game.messageTimer == 0) {
                // Level 2 enemies 2..7: calm ones patrol; lockTarget -1 turns mode 0 into mode 1
                // with 5 hit points, lockTarget 0 turns mode 1 back to mode 0 with 1 hit point,
                // and other values change neither.
                for (int k = 2; k < 8; k++) {
                    if (Game.actors[k].state > 0 && Game.actors[k].engaged == 0 && Game.actors[k].mode == 0
                            && Game.lockTarget != -1) {
                        Game.updatePatrol(k);
                    }
                    if (Game.lockTarget == -1 && Game.actors[k].mode == 0) {
                        Game.actors[k].mode = 1;
                        Game.actors[k].hitPoints = 5;
                        Game.actors[k].hitPoints = 5;
                    }
                    if (Game.lockTarget == 0 && Game.actors[k].mode == 1) {
                        Game.actors[k].mode = 0;
                        Game.actors[k].hitPoints = 1;
                        Game.actors[k].hitPoints = 1;
                    }
                }
                // One-time hint within 900 squared pixels (30 px) of tile corner (12, 47).
                if (distanceSquared(Game.actors[Game.playerIndex].posX, Game.actors[Game.playerIndex].posY,
                        12 << tileBits << 8, 47 << tileBits << 8) < 900 && Game.hintShown == 0) {
                    Game.messageId = 6;
                    Game.messageTimer = 1;
                    Game.hintShown = 1;
                }
                // All 13 sprites 0..12 cleared.
                if (Game.spriteTable[0][6] == 0 && Game.spriteTable[1][6] == 0 && Game.spriteTable[2][6] == 0
                        && Game.spriteTable[3][6] == 0 && Game.spriteTable[4][6] == 0
                        && Game.spriteTable[5][6] == 0 && Game.spriteTable[6][6] == 0
                        && Game.spriteTable[7][6] == 0 && Game.spriteTable[8][6] == 0
                        && Game.spriteTable[9][6] == 0 && Game.spriteTable[10][6] == 0
                        && Game.spriteTable[11][6] == 0 && Game.spriteTable[12][6] == 0
                        && Game.choices[0] == 0) {
                    Game.messageId = 1;
                    Game.messageTimer = 15;
                    Game.choices[0] = 1;
                }
                if (distanceSquared(Game.actors[Game.playerIndex].posX, Game.actors[Game.playerIndex].posY,
                        (12 << tileBits << 8) + (tileSize << 7), 8 << tileBits << 8) <= 130
                        && Game.dirFlag == 0 && Game.actors[Game.playerIndex].dir == 6 && Game.fadeState == 0) {
                    Game.fadeState = 13;
                    Game.phase = 1;
                    Game.dirFlag = 1;
                    deactivateWaypoint(12 << tileBits << 8, 8 << tileBits << 8);
                }
                // Both players near tile corner (3, 35) after the first two steps; choices[3] is
                // set together with choices[2].
                if (distanceSquared(Game.actors[0].posX, Game.actors[0].posY,
                        3 << tileBits << 8, 35 << tileBits << 8) < 600
                        && distanceSquared(Game.actors[1].posX, Game.actors[1].posY,
                                3 << tileBits << 8, 35 << tileBits << 8) < 600
                        && Game.choices[0] == 1 && Game.choices[1] == 1 && Game.choices[2] == 0) {
                    Game.messageId = 3;
                    Game.messageTimer = 5;
                    Game.choices[2] = 1;
                    Game.choices[3] = 1;
                }
            } else if (Game.gameMode == 1) {
                // Sprite 13's [7] is set when a type 2 shot destroys it in updateProjectiles.
                if (Game.spriteTable[13][7] == 1 && Game.choices[1] == 0 && Game.switchState == 2) {
                    Game.choices[1] = 1;
                    Game.messageId = 2;
                    Game.messageTimer = 20;
                }
                if (distanceSquared(Game.actors[Game.playerIndex].posX, Game.actors[Game.playerIndex].posY,
                        Game.exitX << 8, Game.exitY << 8) <= 570 && Game.choices[1] == 1
                        && Game.actors[Game.playerIndex].dir == 2 && Game.gameMode == 1 && Game.fadeState == 0) {
                    Game.fadeState = 13;
                    Game.phase = 1;
                }
            }
        } else if (Game.level == 3) {
            // interactHint is rebuilt every tick: 0 when no kind 20 sprite is in reach, else the
            // best checkDirectionalHit result, 1 or 2 plus a sprite index.
            Game.interactHint = 0;
            for (int k = 0; k < Game.objectCount; k++) {
                // Kind 20 sprites with [6] == 1 are live triggers; using one turns it into kind 21
                // with [6] = 0, so each fires once.
                if (Game.spriteTable[k][4] == 20) {
                    // Reach box from 8 px above-left of the sprite corner to 16 px below-right, in
                    // screen coordinates.
                    if (inRect((Game.actors[Game.playerIndex].posX >> 8) - GameCanvas.cameraX,
                            (Game.actors[Game.playerIndex].posY >> 8) - GameCanvas.cameraY,
                            (Game.spriteTable[k][0] >> 8) - GameCanvas.cameraX - reach,
                            (Game.spriteTable[k][1] >> 8) - GameCanvas.cameraY - reach,
                            (Game.spriteTable[k][0] >> 8) - GameCanvas.cameraX + (reach << 1),
                            (Game.spriteTable[k][1] >> 8) - GameCanvas.cameraY + (reach << 1)) == 1
                            && Game.spriteTable[k][6] == 1) {
                        // ext is the sprite index, so a hit result tells which trigger the player
                        // faces.
                        int hit = checkDirectionalHit(Game.actors[Game.playerIndex].dir,
                                (Game.actors[Game.playerIndex].posX >> 8) - GameCanvas.cameraX,
                                (Game.actors[Game.playerIndex].posY >> 8) - GameCanvas.cameraY,
                                (Game.spriteTable[k][0] >> 8) - GameCanvas.cameraX,
                                (Game.spriteTable[k][1] >> 8) - GameCanvas.cameraY, k);
                        if (hit > Game.interactHint) {
                            Game.interactHint = hit;
                        }
                    }
                    // Standing in the sprite's own 8-pixel cell fires it: the player's kind
                    // becomes 20 and spawnProjectile emits a 3-tick explosive shot heading in
                    // direction 2 from the player.
                    if (inRect((Game.actors[Game.playerIndex].posX >> 8) - GameCanvas.cameraX,
                            (Game.actors[Game.playerIndex].posY >> 8) - GameCanvas.cameraY,
                            (Game.spriteTable[k][0] >> 8) - GameCanvas.cameraX,
                            (Game.spriteTable[k][1] >> 8) - GameCanvas.cameraY,
                            (Game.spriteTable[k][0] >> 8) - GameCanvas.cameraX + reach,
                            (Game.spriteTable[k][1] >> 8) - GameCanvas.cameraY + reach) == 1
                            && Game.spriteTable[k][6] == 1) {
                        Game.actors[Game.playerIndex].kind = 20;
                        spawnProjectile(Game.actors[Game.playerIndex], Game.playerIndex);
                        Game.spriteTable[k][4] = 21;
                        Game.spriteTable[k][6] = 0;
                    } else if (inRect((Game.spriteTable[k][0] >> 8) + (reach >> 1) - GameCanvas.cameraX,
                            (Game.spriteTable[k][1] >> 8) + (reach >> 1) - GameCanvas.cameraY,
                            (Game.actorStates[0][0] >> 8) - 50 - GameCanvas.cameraX,
                            (Game.actorStates[0][1] >> 8) - 22 - GameCanvas.cameraY,
                            (Game.actorStates[0][0] >> 8) + 50 - GameCanvas.cameraX,
                            (Game.actorStates[0][1] >> 8) + 22 - GameCanvas.cameraY) == 1
                            && Game.spriteTable[k][6] == 1) {
                        // Otherwise, when the sprite's centre lies within ±50 by ±22 px of actor
                        // state 0's centre, five effects spawn in a row above it, and state 0's
                        // box is copied into state 5 with [5] = 5 and a 25-tick countdown while
                        // blinkTimer starts at 40.
                        spawnEffect((Game.actorStates[0][0] >> 8) - 20, (Game.actorStates[0][1] >> 8) - 13);
                        spawnEffect((Game.actorStates[0][0] >> 8) - 10, (Game.actorStates[0][1] >> 8) - 18);
                        spawnEffect(Game.actorStates[0][0] >> 8, (Game.actorStates[0][1] >> 8) - 13);
                        spawnEffect((Game.actorStates[0][0] >> 8) + 10, (Game.actorStates[0][1] >> 8) - 18);
                        spawnEffect((Game.actorStates[0][0] >> 8) + 20, (Game.actorStates[0][1] >> 8) - 13);
                        Game.actorStates[5][0] = Game.actorStates[0][0];
                        Game.actorStates[5][1] = Game.actorStates[0][1];
                        Game.actorStates[5][2] = Game.actorStates[0][2];
                        Game.actorStates[5][3] = Game.actorStates[0][3];
                        Game.actorStates[5][5] = 5;
                        Game.actorStates[5][16] = 25;
                        Game.blinkTimer = 40;
                        Game.spriteTable[k][4] = 21;
                        Game.spriteTable[k][6] = 0;
                    }
                }
            }
            if (Game.gameMode == 0 && Game.messageTimer == 0) {
                // Once blinking ends with the bonus running and actor 2 free, actor 2 gets state 0
                // and actor state 0 a four-point route in tiles (6.5, 12), (6, 10), (5, 8), (5,
                // 3); [12] = 1 lets the wake loop at the end move it, and [14], [15] restart at 0.
                if (Game.choices[0] == 1 && Game.blinkTimer == 0 && Game.bonusTimer == 1
                        && Game.actors[2].state == -14) {
                    Game.actors[2].state = 0;
                    Game.actorStates[0][13] = 4;
                    Game.routeX[0][0] = (6 << tileBits << 8) + (tileSize << 7);
                    Game.routeX[0][1] = 6 << tileBits << 8;
                    Game.routeX[0][2] = 5 << tileBits << 8;
                    Game.routeX[0][3] = 5 << tileBits << 8;
                    Game.routeY[0][0] = 12 << tileBits << 8;
                    Game.routeY[0][1] = 10 << tileBits << 8;
                    Game.routeY[0][2] = 8 << tileBits << 8;
                    Game.routeY[0][3] = 3 << tileBits << 8;
                    Game.actorStates[0][12] = 1;
                    Game.actorStates[0][14] = 0;
                    Game.actorStates[0][15] = 0;
                    // The player's kind becomes 7 and its resetFlag toggles; resetInactiveSlot
                    // clears the route of the slot whose flag is 1 once that slot is not the
                    // current player.
                    Game.actors[Game.playerIndex].kind = 7;
                    Game.actors[Game.playerIndex].resetFlag ^= 1;
                }
                // choices[0] becomes 1 when sprites 0..7 are all cleared, or -1 when they are not
                // and actor 0 is alive; either way this block does not run again, and -1 also
                // keeps the route block above from starting.
                if (Game.actorStates[0][12] == 0 && Game.choices[0] == 0) {
                    if (Game.spriteTable[0][6] == 0 && Game.spriteTable[1][6] == 0
                            && Game.spriteTable[2][6] == 0 && Game.spriteTable[3][6] == 0
                            && Game.spriteTable[4][6] == 0 && Game.spriteTable[5][6] == 0
                            && Game.spriteTable[6][6] == 0 && Game.spriteTable[7][6] == 0) {
                        Game.messageId = 1;
                        Game.messageTimer = 1;
                        Game.choices[0] = 1;
                    } else if (Game.actors[0].state > 0) {
                        Game.messageId = 6;
                        Game.messageTimer = 1;
                        Game.choices[0] = -1;
                    }
                }
                // Sprites 8..15 all destroyed ([7] == 1).
                if (Game.spriteTable[8][7] == 1 && Game.spriteTable[9][7] == 1 && Game.spriteTable[10][7] == 1
                        && Game.spriteTable[11][7] == 1 && Game.spriteTable[12][7] == 1
                        && Game.spriteTable[13][7] == 1 && Game.spriteTable[14][7] == 1
                        && Game.spriteTable[15][7] == 1 && Game.choices[0] == 1 && Game.choices[1] == 0) {
                    Game.messageId = 2;
                    Game.messageTimer = 1;
                    Game.choices[1] = 1;
                }
                // Both players within 1600 squared pixels (40 px) of tile centre (8.5, 1.5).
                if (distanceSquared(Game.actors[0].posX, Game.actors[0].posY,
                        (8 << tileBits << 8) + (tileSize << 7), (1 << tileBits << 8) + (tileSize << 7)) < 1600
                        && distanceSquared(Game.actors[1].posX, Game.actors[1].posY,
                                (8 << tileBits << 8) + (tileSize << 7),
                                (1 << tileBits << 8) + (tileSize << 7)) < 1600
                        && Game.choices[1] == 1 && Game.choices[2] == 0) {
                    Game.messageId = 3;
                    Game.messageTimer = 5;
                    Game.choices[2] = 1;
                    Game.choices[3] = 1;
                }
                // States 1 and 2 fire down every 5th frame while present, on screen and to the
                // right of state 0; the shot is written straight into the first free slot.
                for (int k = 1; k <= 2; k++) {
                    if (Game.actorStates[k][4] != 5
                            && inBounds((Game.actorStates[k][0] >> 8) - GameCanvas.cameraX,
                                    (Game.actorStates[k][1] >> 8) - GameCanvas.cameraY,
                                    Game.actorStates[k][2] >> 8, Game.actorStates[k][3] >> 8) != 0
                            && Game.actorStates[k][0] > Game.actorStates[0][0] && Game.frameCounter % 5 == 0) {
                        for (int slot = 0; slot < 64; slot++) {
                            if (Game.pickups[slot][4] == 0) {
                                Game.pickups[slot][0] = Game.actorStates[k][0];
                                // Spawned at the state's bottom edge: y plus its full fixed-point
                                // height.
                                Game.pickups[slot][1] = Game.actorStates[k][1] + Game.actorStates[k][3];
                                Game.pickups[slot][2] = 4;
                                Game.pickups[slot][3] = 4;
                                Game.pickups[slot][4] = 128;
                                Game.pickups[slot][5] = 2;
                                Game.pickups[slot][6] = 2;
                                Game.pickups[slot][8] = 1;
                                Game.pickups[slot][9] = 0;
                                Game.pickups[slot][10] = Game.directionDeltas[4] << 2;
                                Game.pickups[slot][11] = Game.directionDeltas[5] << 2;
                                // The owner is the last actor slot; as a type 2 shot it explodes
                                // on any actor it reaches at low height, so the owner does not
                                // limit what it hits.
                                Game.pickups[slot][12] = Game.actorCount - 1;
                                // slot = 64 ends the search after one shot.
                                slot = 64;
                            }
                        }
                    }
                }
            }
        } else if (Game.level == 4) {
            // Level 4: an alert puts actors 3..8 into mode 1.
            if (Game.lockTarget == -1) {
                Game.actors[3].mode = 1;
                Game.actors[4].mode = 1;
                Game.actors[5].mode = 1;
                Game.actors[6].mode = 1;
                Game.actors[7].mode = 1;
                Game.actors[8].mode = 1;
            }
            // Picking up item 8 or 10 retires the matching waypoint at the tile centre and shows a
            // message, once each.
            if ((Game.actors[0].items[8] == 1 || Game.actors[1].items[8] == 1) && Game.choices[0] == 0) {
                Game.choices[0] = 1;
                deactivateWaypoint((8 << tileBits << 8) + (tileSize << 7), (2 << tileBits << 8) + (tileSize << 7));
                Game.messageId = 2;
                Game.messageTimer = 5;
            }
            if ((Game.actors[0].items[10] == 1 || Game.actors[1].items[10] == 1) && Game.choices[1] == 0) {
                Game.choices[1] = 1;
                deactivateWaypoint((13 << tileBits << 8) + (tileSize << 7), (2 << tileBits << 8) + (tileSize << 7));
                Game.messageId = 3;
                Game.messageTimer = 5;
            }
            // Both players within 900 squared pixels (30 px) of tile (18.5, 13) after both items.
            if (distanceSquared(Game.actors[0].posX, Game.actors[0].posY,
                    (18 << tileBits << 8) + (tileSize << 7), 13 << tileBits << 8) < 900
                    && distanceSquared(Game.actors[1].posX, Game.actors[1].posY,
                            (18 << tileBits << 8) + (tileSize << 7), 13 << tileBits << 8) < 900
                    && Game.choices[0] == 1 && Game.choices[1] == 1 && Game.choices[2] == 0) {
                Game.messageId = 4;
                Game.messageTimer = 15;
                Game.choices[2] = 1;
                Game.choices[3] = 1;
            }
        } else if (Game.level == 5) {
            if (Game.actors[3].state > 0 && Game.fadeState == 0) {
                // Level 5 actor 3 patrols like the level 2 enemies while calm and no transition
                // runs.
                if (Game.actors[3].engaged == 0 && Game.actors[3].mode == 0 && Game.lockTarget != -1) {
                    Game.updatePatrol(3);
                }
                if (Game.lockTarget == -1 && Game.actors[3].mode == 0) {
                    Game.actors[3].mode = 1;
                    Game.actors[3].hitPoints = 5;
                    Game.actors[3].hitPoints = 5;
                }
            }
            // Sprites 8, 9, 14 and 16 destroyed.
            if (Game.spriteTable[8][7] == 1 && Game.spriteTable[9][7] == 1 && Game.spriteTable[14][7] == 1
                    && Game.spriteTable[16][7] == 1 && Game.choices[0] == 0) {
                Game.messageId = 2;
                Game.messageTimer = 7;
                Game.choices[0] = 1;
            }
            if (Game.alertLevel == 0 && Game.stage == 17 && Game.actors[2].state <= 0 && Game.choices[2] == 0
                    && Game.fadeState == 0) {
                Game.messageId = 4;
                Game.messageTimer = 20;
                Game.choices[2] = 1;
                Game.choices[3] = 1;
            }
            // Level 5 rooms: each stage has exit points with a facing rule, and the first match in
            // the else-if chain calls startExit. The exit index mostly follows the facing (6 up to
            // 0, 2 down to 1, 0 right to 2, 4 left to 3); stage 10's second exit pairs facing up
            // with 3, and stages 8, 9, 14 and 16 use 3 for facing 3 and above once bonusTimer is
            // 0.
            int px = Game.actors[Game.playerIndex].posX;
            int py = Game.actors[Game.playerIndex].posY;
            int pdir = Game.actors[Game.playerIndex].dir;
            if (Game.stage == 1) {
                // Thresholds: 130 squared pixels is about 11 px, 250 about 16 px, 300 about 17 px
                // and 500 about 22 px.
                if (distanceSquared(px, py, (1 << tileBits << 8) + (tileSize << 7), 4 << tileBits << 8) <= 130
                        && pdir == 6) {
                    startExit(0);
                }
            } else if (Game.stage == 2) {
                if (distanceSquared(px, py, (4 << tileBits << 8) + (tileSize << 7),
                        (0 << tileBits << 8) + (tileSize << 7)) <= 130 && pdir == 6) {
                    startExit(0);
                } else if (distanceSquared(px, py, (4 << tileBits << 8) + (tileSize << 7),
                        8 << tileBits << 8) <= 130 && pdir == 2) {
                    startExit(1);
                }
            } else if (Game.stage == 3) {
                if (distanceSquared(px, py, (4 << tileBits << 8) + (tileSize << 7),
                        (1 << tileBits << 8) + (tileSize << 7)) <= 130 && pdir == 6) {
                    startExit(0);
                } else if (distanceSquared(px, py, (2 << tileBits << 8) + (tileSize << 7),
                        6 << tileBits << 8) <= 130 && pdir == 2) {
                    startExit(1);
                } else if (distanceSquared(px, py, 8 << tileBits << 8,
                        (4 << tileBits << 8) + (tileSize << 7)) <= 300 && pdir == 0) {
                    startExit(2);
                } else if (distanceSquared(px, py, 1 << tileBits << 8,
                        (3 << tileBits << 8) + (tileSize << 7)) <= 300 && pdir == 4) {
                    startExit(3);
                }
            } else if (Game.stage == 4) {
                if (distanceSquared(px, py, 7 << tileBits << 8,
                        (3 << tileBits << 8) + (tileSize << 7)) <= 300 && pdir == 0) {
                    startExit(2);
                } else if (distanceSquared(px, py, 1 << tileBits << 8,
                        (3 << tileBits << 8) + (tileSize << 7)) <= 300 && pdir == 4) {
                    startExit(3);
                }
            } else if (Game.stage == 5) {
                if (distanceSquared(px, py, (3 << tileBits << 8) + (tileSize << 7), 2 << tileBits << 8) <= 130
                        && pdir == 6) {
                    startExit(0);
                } else if (distanceSquared(px, py, (4 << tileBits << 8) + (tileSize << 7),
                        7 << tileBits << 8) <= 130 && pdir == 2) {
                    startExit(1);
                }
            } else if (Game.stage == 6) {
                if (distanceSquared(px, py, (3 << tileBits << 8) + (tileSize << 7),
                        (1 << tileBits << 8) + (tileSize << 7)) <= 130 && pdir == 6) {
                    startExit(0);
                } else if (distanceSquared(px, py, (1 << tileBits << 8) + (tileSize << 7),
                        5 << tileBits << 8) <= 130 && pdir == 2) {
                    startExit(1);
                } else if (distanceSquared(px, py, (6 << tileBits << 8) + (tileSize << 7),
                        (4 << tileBits << 8) + (tileSize << 7)) <= 500 && pdir == 0) {
                    startExit(2);
                }
            } else if (Game.stage == 7) {
                if (distanceSquared(px, py, (3 << tileBits << 8) + (tileSize << 7), 5 << tileBits << 8) <= 130
                        && pdir == 2) {
                    startExit(1);
                }
            } else if (Game.stage == 8) {
                if (distanceSquared(px, py, (2 << tileBits << 8) + (tileSize << 7),
                        (1 << tileBits << 8) + (tileSize << 7)) <= 250 && pdir >= 3 && Game.bonusTimer == 0) {
                    startExit(3);
                }
            } else if (Game.stage == 9) {
                if (distanceSquared(px, py, (2 << tileBits << 8) + (tileSize << 7),
                        (1 << tileBits << 8) + (tileSize << 7)) <= 250 && pdir >= 3 && Game.bonusTimer == 0) {
                    startExit(3);
                }
            } else if (Game.stage == 10) {
                if (distanceSquared(px, py, (1 << tileBits << 8) + (tileSize << 7), 2 << tileBits << 8) <= 130
                        && pdir == 6) {
                    startExit(0);
                } else if (distanceSquared(px, py, (6 << tileBits << 8) + (tileSize << 7),
                        2 << tileBits << 8) <= 130 && pdir == 6) {
                    startExit(3);
                } else if (distanceSquared(px, py, (4 << tileBits << 8) + (tileSize << 7),
                        (7 << tileBits << 8) + (tileSize << 7)) <= 130 && pdir == 2) {
                    startExit(1);
                } else if (distanceSquared(px, py, 7 << tileBits << 8,
                        (5 << tileBits << 8) + (tileSize << 7)) <= 300 && pdir == 0) {
                    startExit(2);
                }
            } else if (Game.stage == 11) {
                if (distanceSquared(px, py, (3 << tileBits << 8) + (tileSize << 7), 3 << tileBits << 8) <= 130
                        && pdir == 6) {
                    startExit(0);
                }
            } else if (Game.stage == 12) {
                if (distanceSquared(px, py, (4 << tileBits << 8) + (tileSize << 7),
                        (0 << tileBits << 8) + (tileSize << 7)) <= 130 && pdir == 6) {
                    startExit(0);
                } else if (distanceSquared(px, py, (4 << tileBits << 8) + (tileSize << 7),
                        8 << tileBits << 8) <= 130 && pdir == 2) {
                    startExit(1);
                }
            } else if (Game.stage == 13) {
                // Stage 13's upward exit also needs alertLevel 0.
                if (distanceSquared(px, py, (3 << tileBits << 8) + (tileSize << 7), 2 << tileBits << 8) <= 130
                        && pdir == 6 && Game.alertLevel == 0) {
                    startExit(0);
                } else if (distanceSquared(px, py, tileSize << 7, 4 << tileBits << 8) <= 130 && pdir == 2) {
                    startExit(1);
                } else if (distanceSquared(px, py, 7 << tileBits << 8,
                        (3 << tileBits << 8) + (tileSize << 7)) <= 300 && pdir == 0) {
                    startExit(2);
                }
            } else if (Game.stage == 14) {
                if (distanceSquared(px, py, (2 << tileBits << 8) + (tileSize << 7),
                        (1 << tileBits << 8) + (tileSize << 7)) <= 250 && pdir >= 3 && Game.bonusTimer == 0) {
                    startExit(3);
                }
            } else if (Game.stage == 15) {
                if (distanceSquared(px, py, (2 << tileBits << 8) + (tileSize << 7), 6 << tileBits << 8) <= 130
                        && pdir == 2) {
                    startExit(1);
                } else if (distanceSquared(px, py, (5 << tileBits << 8) + (tileSize << 7),
                        (1 << tileBits << 8) + (tileSize << 7)) <= 300 && pdir == 0) {
                    startExit(2);
                }
            } else if (Game.stage == 16) {
                if (distanceSquared(px, py, (2 << tileBits << 8) + (tileSize << 7),
                        (1 << tileBits << 8) + (tileSize << 7)) <= 250 && pdir >= 3 && Game.bonusTimer == 0) {
                    startExit(3);
                }
            } else if (Game.stage == 17
                    && distanceSquared(px, py, (3 << tileBits << 8) + (tileSize << 7), 5 << tileBits << 8) <= 130
                    && pdir == 2) {
                startExit(1);
            }
        }
        // Countdown in [16] for states 1..5: effects spawn at three counts offset by the state
        // index (for k = 1 at 22, 16 and 9), each placed by one of seven offset pairs picked with
        // frameCounter % 7.
        for (int k = 1; k < 6; k++) {
            if (Game.actorStates[k][16] > 0) {
                int frame = Game.frameCounter % 7;
                short[] burstOffsets = { 0, -16, -8, -8, 8, 8, 0, 0, -8, 8, 8, -8, 0, 16 };
                if (Game.actorStates[k][16] == 23 - k) {
                    spawnEffect((Game.actorStates[k][0] >> 8) + burstOffsets[frame * 2],
                            (Game.actorStates[k][1] >> 8) + burstOffsets[frame * 2 + 1]);
                } else if (Game.actorStates[k][16] == 17 - k) {
                    spawnEffect((Game.actorStates[k][0] >> 8) + burstOffsets[frame * 2],
                            (Game.actorStates[k][1] >> 8) + burstOffsets[frame * 2 + 1]);
                } else if (Game.actorStates[k][16] == 10 - k) {
                    spawnEffect((Game.actorStates[k][0] >> 8) + burstOffsets[frame * 2],
                            (Game.actorStates[k][1] >> 8) + burstOffsets[frame * 2 + 1]);
                }
                Game.actorStates[k][16]--;
                // Below 10, outside level 0 and without the bonus running, the state's [4] becomes
                // 5.
                if (Game.level != 0 && Game.bonusTimer == 0 && Game.actorStates[k][16] < 10) {
                    Game.actorStates[k][4] = 5;
                }
            }
        }
        // 22500 squared pixels is 150 px: states 1..5 start moving ([12] = 1) when actor 0 comes
        // that close while they are still at route index 0.
        int wakeDist = 22500;
        for (int k = 0; k < 6; k++) {
            if (Game.actorStates[k][4] != 0 && Game.actorStates[k][5] != 5) {
                if (k > 0 && distanceSquared(Game.actors[0].posX, Game.actors[0].posY,
                        Game.actorStates[k][0], Game.actorStates[k][1]) < wakeDist
                        && Game.actorStates[k][14] == 0) {
                    Game.actorStates[k][12] = 1;
                }
                // Moving states step toward waypoint [14] of their route through moveTowards.
                if (Game.actorStates[k][12] == 1) {
                    Game.moveTowards(Game.routeX[k][Game.actorStates[k][14]],
                            Game.routeY[k][Game.actorStates[k][14]], k);
                }
            }
        }
    }

    /**
     * Places actor i at (x, y) and makes that its start position too.
     */
    static void setEntityState(int i, int x, int y, int state, int dir, int kind,
            int hitPoints) {
        Game.actors[i].startX = Game.actors[i].posX = x;
        Game.actors[i].startY = Game.actors[i].posY = y;
        // state and kind are stored as bytes, so values outside -128..127 wrap.
        Game.actors[i].state = (byte) state;
        Game.actors[i].dir = dir;
        Game.actors[i].kind = (byte) kind;
        Game.actors[i].hitPoints = hitPoints;
    }

    /**
     * Plans a route for obj from its position to (targetX, targetY): nodes get search levels from
     * markReachable, buildRoutes collects candidate routes, the shortest becomes obj.pathX/pathY,
     * and routeReady = 1 marks the plan done.
     */
    static void computePath(Actor obj) {
        int x = obj.posX;
        int y = obj.posY;
        // Points outside every node fall back to obj.currentNodes[0].
        byte targetNode = nearestNodesOf(obj.targetX, obj.targetY, obj.currentNodes[0])[0];
        byte startNode = nearestNodesOf(x, y, obj.currentNodes[0])[0];
        int i = 0;
        // Every node's level starts at -1 (unvisited).
        while (true) {
            if (i >= Game.pathCount)
                break;
            Game.blocks[i].level = -1;
            i++;
        }
        obj.searchLevel = 0;
        int foundDest = 0;
        Game.blocks[startNode].level = obj.searchLevel;
        if (startNode != targetNode) {
            int attempts = 0;
            // One markReachable call per level, outward from the start node at level 0.
            while (foundDest != 1) {
                foundDest = markReachable(targetNode, obj);
                attempts++;
                // After pathCount rounds without reaching the target, searchLimit drops by one,
                // which admits nodes of lower weight, and the search restarts from the start node.
                if (foundDest == 0 && attempts == Game.pathCount) {
                    for (int i2 = 0; i2 < Game.pathCount; i2++) {
                        Game.blocks[i2].level = -1;
                    }
                    obj.searchLimit--;
                    obj.searchLevel = 0;
                    Game.blocks[startNode].level = obj.searchLevel;
                    attempts = 0;
                }
            }
            buildRoutes(startNode, targetNode, obj);
        } else {
            // Same node: a two-entry path whose first pair is -1 sends moveAlongPath straight to
            // the target.
            obj.pathX = new int[2];
            obj.pathY = new int[2];
            obj.pathX[0] = -1;
            obj.pathY[0] = -1;
        }
        obj.routeReady = 1;
    }

    /** Returns up to two path nodes whose area contains the point, else defaultNode first. */
    static byte[] nearestNodesOf(int x, int y, byte defaultNode) {
        byte[] nodes = { -1, -1 };
        int count = 0;
        byte i = 0;
        while (i < Game.pathCount) {
            int topLeft = Game.blocks[i].topLeft;
            int bottomRight = Game.blocks[i].bottomRight;
            // Node areas are ranges of 8-pixel cells in a grid of mapCols << 1 columns: topLeft /
            // width is the row and the remainder the column. Example: mapCols 20 gives 40 columns;
            // topLeft 85 is row 2, column 5, so minX = 40 px and minY = 16 px, shifted to fixed
            // point.
            int topRow = topLeft / (Game.mapCols << 1);
            int minX = (topLeft - topRow * (Game.mapCols << 1)) * (tileSize >> 1) << 8;
            int minY = topLeft / (Game.mapCols << 1) * (tileSize >> 1) << 8;
            int bottomRow = bottomRight / (Game.mapCols << 1);
            // Max edges lie one cell past bottomRight: bottomRight 127 gives maxX = 64 px and maxY
            // = 32 px. The test is inclusive, so a point on a shared edge matches both nodes.
            if (inRect(x, y, minX, minY,
                    (bottomRight - bottomRow * (Game.mapCols << 1) + 1) * (tileSize >> 1) << 8,
                    (bottomRow + 1) * (tileSize >> 1) << 8) > 0 && count < 2) {
                nodes[count++] = i;
                // Setting i to pathCount stops the scan after two matches.
                if (count == 2)
                    i = (byte) Game.pathCount;
            }
            i++;
        }
        // No match: defaultNode first, -1 second.
        if (nodes[0] == -1)
            nodes[0] = defaultNode;
        return nodes;
    }

    /**
     * Raises unvisited neighbours of the current search level to the next
     * level; returns 1 when the destination lies on the current level.
     */
    static int markReachable(int dest, Actor obj) {
        // Breadth-first layer: each node at searchLevel raises its unvisited neighbours to
        // searchLevel + 1 when their weight exceeds searchLimit or they are the destination.
        for (int n = 0; n < Game.pathCount; n++) {
            if (Game.blocks[n].level == obj.searchLevel) {
                int count = countNeighbors(n);
                for (int k = 0; k < count; k++) {
                    if (Game.blocks[Game.blocks[n].neighbors[k]].level == -1
                            && (Game.blocks[Game.blocks[n].neighbors[k]].weight > obj.searchLimit
                                    || Game.blocks[n].neighbors[k] == dest)) {
                        Game.blocks[Game.blocks[n].neighbors[k]].level = obj.searchLevel + 1;
                    }
                    // Hit when the destination itself is among the current level's nodes; the
                    // level counter is then not advanced.
                    if (n == dest) {
                        return 1;
                    }
                }
            }
        }
        // The next call expands the new layer. Example: start at level 0 with neighbour D as
        // destination: the first call marks D level 1 and returns 0, the second finds D at level 1
        // and returns 1.
        obj.searchLevel++;
        return 0;
    }

    /**
     * Counts the entries of neighbors[0..5] that are not -1; callers then read
     * neighbors[0..count), so valid entries must come first.
     */
    static int countNeighbors(int i) {
        int count = 0;
        for (int i2 = 0; i2 < 6; i2++) {
            if (Game.blocks[i].neighbors[i2] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Collects candidate routes from src to dst, one per row of Game.routes (5 rows of 128 node
     * entries, -1 when unused), each starting with src, then hands the row count to extractPath.
     */
    static void buildRoutes(byte src, byte dst, Actor obj) {
        Game.routes = new byte[5][128];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 128; j++) {
                Game.routes[i][j] = -1;
            }
        }
        Game.routes[0][0] = src;
        int row = 0;
        int col = 1;
        int nc = countNeighbors(src);
        int depth = 0;
        // Each neighbour of src is tried as the second node; a success moves to the next row and
        // seeds it with src. routeSearch's own row++ changes only its local copy.
        for (int k = 0; k < nc; k++) {
            if (routeSearch(Game.blocks[src].neighbors[k], row, col,
                    dst, depth + 1, obj) == 1) {
                col = 0;
                Game.routes[row][col] = src;
                row++;
                col++;
            }
        }
        // row is the number of completed routes; with zero, extractPath still uses row 0.
        extractPath(row, obj);
    }

    /** Depth-first walk along increasing search levels, recording the route in routes[row]. */
    static int routeSearch(byte node, int row, int col, int dest, int depth, Actor obj) {
        // Nodes of weight at most searchLimit are impassable unless they are the destination.
        if (Game.blocks[node].weight <= obj.searchLimit && node != dest) {
            return 0;
        }
        // The node is recorded before its neighbours are tried; the next attempt from this
        // position writes over the same column.
        Game.routes[row][col] = node;
        col++;
        int found = 0;
        int nc = countNeighbors(node);
        if (node == dest) {
            found = 1;
        } else {
            for (int k = 0; k < nc; k++) {
                // Only neighbours one level deeper than depth, or the destination itself, are
                // followed, so routes climb the levels markReachable set.
                if (Game.blocks[Game.blocks[node].neighbors[k]].level != depth + 1
                        && Game.blocks[node].neighbors[k] != dest) {
                    continue;
                }
                if (Game.blocks[node].neighbors[k] == dest) {
                    Game.routes[row][col] = Game.blocks[node].neighbors[k];
                    col++;
                    return 1;
                }
                // Recursion goes only into nodes below the destination's level.
                if (Game.blocks[Game.blocks[node].neighbors[k]].level < Game.blocks[dest].level) {
                    found = routeSearch(Game.blocks[node].neighbors[k], row, col, dest, depth + 1, obj);
                }
                if (found == 1) {
                    row++;
                    return found;
                }
            }
        }
        return found;
    }

    /**
     * Picks the row with the fewest node entries; ties keep the earlier row because the comparison
     * is strict.
     */
    static void extractPath(int routeCount, Actor obj) {
        int shortest = 0;
        int minLen = 0;
        for (int row = 0; row < routeCount; row++) {
            int count = 0;
            for (int j = 0; j < 128; j++) {
                if (Game.routes[row][j] != -1) {
                    count++;
                }
            }
            if (row == 0) {
                minLen = count;
            }
            if (count < minLen) {
                shortest = row;
                minLen = count;
            }
        }
        // Recount for the chosen row; with no completed routes row 0 holds just src, count 1.
        int count = 0;
        for (int j2 = 0; j2 < 128; j2++) {
            if (Game.routes[shortest][j2] != -1) {
                count++;
            }
        }
        fillWaypoints(shortest, count, obj);
    }

    /** Turns route row i into waypoints: node centres and shared-edge midpoints. */
    static void fillWaypoints(int i, int i2, Actor obj) {
        // Room for two entries per node: with n nodes the loop writes n - 2 centres and n - 1 edge
        // midpoints, so at least three -1 pairs remain at the end for moveAlongPath to stop on; a
        // single node writes nothing.
        int size = i2 << 1;
        obj.pathX = null;
        obj.pathY = null;
        obj.pathX = new int[size];
        obj.pathY = new int[size];
        for (int k = 0; k < size; k++) {
            obj.pathX[k] = -1;
            obj.pathY[k] = -1;
        }
        int j = 0;
        for (int path = 0; path < i2; path++) {
            // The first and last node get no centre point: the actor starts in the first and the
            // target lies in the last.
            if (path > 0 && path < i2 - 1) {
                int topLeft = Game.blocks[Game.routes[i][path]].topLeft;
                int bottomRight = Game.blocks[Game.routes[i][path]].bottomRight;
                int topRow = topLeft / (Game.mapCols << 1);
                int minX = (topLeft - topRow * (Game.mapCols << 1)) * (tileSize >> 1) << 8;
                int minY = topLeft / (Game.mapCols << 1) * (tileSize >> 1) << 8;
                int bottomRow = bottomRight / (Game.mapCols << 1);
                int maxX = (bottomRight - bottomRow * (Game.mapCols << 1) + 1) * (tileSize >> 1) << 8;
                int maxY = (bottomRow + 1) * (tileSize >> 1) << 8;
                // Centre of the node area; for the area 40..64 by 16..32 px it is (52, 24). Stored
                // in pixels.
                int x = minX + (maxX - minX >> 1);
                int y = minY + (maxY - minY >> 1);
                obj.pathX[j] = x >> 8;
                obj.pathY[j] = y >> 8;
                j++;
            }
            // The midpoint of the edge shared with the next node follows, so waypoints alternate
            // edge, centre, edge.
            if (path < i2 - 1) {
                byte f = Game.routes[i][path];
                byte g = Game.routes[i][path + 1];
                int ng = countNeighbors(f);
                // One midpoint per neighbour entry equal to g.
                for (int n = 0; n < ng; n++) {
                    if (Game.blocks[f].neighbors[n] == g) {
                        int[] midCoords = midpoint(f, g);
                        obj.pathX[j] = midCoords[0] >> 8;
                        obj.pathY[j] = midCoords[1] >> 8;
                        j++;
                    }
                }
            }
        }
    }

    /** Centre of the overlap of the areas of two path nodes. */
    static int[] midpoint(int i, int i2) {
        int[] coords = { 0, 0 };
        int topLeft2 = Game.blocks[i2].topLeft;
        int bottomRight2 = Game.blocks[i2].bottomRight;
        int topRow2 = topLeft2 / (Game.mapCols << 1);
        int minX2 = (topLeft2 - topRow2 * (Game.mapCols << 1)) * (tileSize >> 1) << 8;
        int minY2 = topLeft2 / (Game.mapCols << 1) * (tileSize >> 1) << 8;
        int bottomRow2 = bottomRight2 / (Game.mapCols << 1);
        int maxX2 = (bottomRight2 - bottomRow2 * (Game.mapCols << 1) + 1) * (tileSize >> 1) << 8;
        int maxY2 = (bottomRight2 / (Game.mapCols << 1) + 1) * (tileSize >> 1) << 8;
        int topLeft1 = Game.blocks[i].topLeft;
        int bottomRight1 = Game.blocks[i].bottomRight;
        int topRow1 = topLeft1 / (Game.mapCols << 1);
        int minX1 = (topLeft1 - topRow1 * (Game.mapCols << 1)) * (tileSize >> 1) << 8;
        int minY1 = topLeft1 / (Game.mapCols << 1) * (tileSize >> 1) << 8;
        int bottomRow1 = bottomRight1 / (Game.mapCols << 1);
        int maxX1 = (bottomRight1 - bottomRow1 * (Game.mapCols << 1) + 1) * (tileSize >> 1) << 8;
        int maxY1 = (bottomRight1 / (Game.mapCols << 1) + 1) * (tileSize >> 1) << 8;
        // Overlap of the two areas on each axis; + binds before >>, so this halves the sum. For x
        // ranges 40..64 and 64..96 px and y ranges 16..32 and 8..48, the point is (64, 24): on the
        // shared edge, halfway along the overlap, in fixed point.
        coords[0] = Math.max(minX2, minX1) + Math.min(maxX2, maxX1) >> 1;
        coords[1] = Math.max(minY2, minY1) + Math.min(maxY2, maxY1) >> 1;
        return coords;
    }

    /**
     * Every waypoint at exactly (x, y) gets [2] = -1; unmatched coordinates change nothing but the
     * index recomputation below.
     */
    static void deactivateWaypoint(int x, int y) {
        int i = 0;
        while (true) {
            if (i >= Game.waypoints.length) {
                break;
            }
            if (Game.waypoints[i][0] == x
                    && Game.waypoints[i][1] == y) {
                Game.waypoints[i][2] = -1;
            }
            i++;
        }
        // waypointIndex becomes the first waypoint still active; if none is left it falls back to 0.
        Game.waypointIndex = 0;
        for (int i2 = 0; i2 < Game.waypoints.length; i2++) {
            if (Game.waypoints[i2][2] != -1) {
                Game.waypointIndex = i2;
                i2 = Game.waypoints.length;
            }
        }
    }

    /** Sets arrowDir to the direction from the player toward the current waypoint, -1 once reached. */
    static void updateGuideArrow(Game g1) {
        // waypointIndex is kept on the first active entry by deactivateWaypoint.
        int wayX = Game.waypoints[Game.waypointIndex][0];
        int wayY = Game.waypoints[Game.waypointIndex][1];
        int posX = Game.actors[Game.playerIndex].posX;
        int posY = Game.actors[Game.playerIndex].posY;
        // Within 16 px the arrow is hidden with -1.
        if (distanceSquared(posX, posY, wayX, wayY) < 256) {
            Game.arrowDir = -1;
            return;
        }
        int dx = posX - wayX;
        int dy = posY - wayY;
        // Extra shift of the fixed-point offsets; the ratios below do not depend on the scale.
        int absDx = dx << 8;
        int absDy = dy << 8;
        if (absDx < 0)
            absDx *= -1;
        if (absDy < 0)
            absDy *= -1;
        // Ratios times ten: 20 means one axis is twice the other. Example: waypoint 30 px right
        // and 20 px up gives yPerX = 6 and xPerY = 15, both ≤ 20, so arrow 7.
        int yPerX = absDx != 0 ? (absDy * 10 / absDx) : 0;
        int xPerY = absDy != 0 ? (absDx * 10 / absDy) : 0;
        // Diagonal arrows need both ratios ≤ 20, axis arrows one ratio above 20. With dx or dy
        // exactly 0 both ratios are 0, no branch matches and arrowDir keeps its previous value.
        if (wayX > posX && wayY < posY && yPerX <= 20 && xPerY <= 20)
            Game.arrowDir = 7;
        else if (wayX > posX && wayY > posY && yPerX <= 20 && xPerY <= 20)
            Game.arrowDir = 1;
        else if (wayX < posX && wayY < posY && yPerX <= 20 && xPerY <= 20)
            Game.arrowDir = 5;
        else if (wayX < posX && wayY > posY && yPerX <= 20 && xPerY <= 20)
            Game.arrowDir = 3;
        else if (wayY < posY && yPerX > 20)
            Game.arrowDir = 6;
        else if (wayY > posY && yPerX > 20)
            Game.arrowDir = 2;
        else if (wayX < posX && xPerY > 20)
            Game.arrowDir = 4;
        else if (wayX > posX && xPerY > 20)
            Game.arrowDir = 0;
    }

    /**
     * Returns 1 if (x, y) is on screen, the line to it is free of walls and the
     * actor faces it (or is already alerted).
     */
    static int canSeeTarget(int x, int y, Actor obj) {
        // Facing tolerance, as a ratio times ten.
        int limit = 20;
        // The target must pass the 14-pixel on-screen test.
        if (inBounds((x >> 8) - GameCanvas.cameraX - 7,
                (y >> 8) - GameCanvas.cameraY - 7, 14, 14) == 0)
            return 0;
        // Offset from the target toward the actor, in pixels.
        int dx = obj.posX - x >> 8;
        int dy = obj.posY - y >> 8;
        int dist = isqrt(dx * dx + dy * dy);
        if (dist == 0)
            return 0;
        // Ray march from the target toward the actor in 16-pixel steps: dist 50 gives samples
        // about 16, 32 and 48 px out, under 16 px none. Any sampled 8-pixel cell whose low four
        // bits are 2 or more blocks sight; lookupTile returns 3 off the map.
        int stepX = (dx << 4) / dist;
        int stepY = (dy << 4) / dist;
        int stepCount = dist >> 4;
        int curX = x >> 8;
        int curY = y >> 8;
        int k = 0;
        while (stepCount != 0) {
            curX += stepX;
            curY += stepY;
            int row = curY >> tileShift;
            if ((lookupTile(row * (Game.mapCols << 1) + (curX >> tileShift)) & 15) >= 2)
                return 0;
            stepCount--;
            k++;
        }
        // Facing test on the fixed-point offset; the extra shift does not change the ratios.
        int oDist4 = x - obj.posX << 8;
        int oDist5 = y - obj.posY << 8;
        if (oDist4 < 0)
            oDist4 *= -1;
        if (oDist5 < 0)
            oDist5 *= -1;
        // deltaTx = 10 * |dy| / |dx|: with limit 20, facing up or down needs |dy| ≥ 2|dx|, left or
        // right needs |dx| ≥ 2|dy|, and diagonals need both ratios ≤ 27.
        int deltaTx = oDist4 != 0 ? (oDist5 * 10 / oDist4) : 0;
        int deltaTy = oDist5 != 0 ? (oDist4 * 10 / oDist5) : 0;
        // Level 5 widens the straight cones (ratio ≥ 3) and narrows diagonals to ratios ≤ 10; a
        // zero ratio is replaced by the limit, so a target on the same row or column still passes
        // the straight test.
        if (Game.level == 5) {
            limit = 3;
            if (deltaTy == 0)
                deltaTy = limit;
            if (deltaTx == 0)
                deltaTx = limit;
        }
        // Directions as in directionCode: 6 up, 2 down, 0 right, 4 left, odd codes diagonal.
        if (obj.posY > y && deltaTx >= limit && obj.dir == 6)
            return 1;
        if (obj.posY < y && deltaTx >= limit && obj.dir == 2)
            return 1;
        if (obj.posX < x && deltaTy >= limit && obj.dir == 0)
            return 1;
        if (obj.posX > x && deltaTy >= limit && obj.dir == 4)
            return 1;
        if (obj.posX > x && obj.posY > y && deltaTx <= limit + 7
                && deltaTy <= limit + 7 && obj.dir == 5)
            return 1;
        if (obj.posX < x && obj.posY > y && deltaTx <= limit + 7
                && deltaTy <= limit + 7 && obj.dir == 7)
            return 1;
        if (obj.posX > x && obj.posY < y && deltaTx <= limit + 7
                && deltaTy <= limit + 7 && obj.dir == 3)
            return 1;
        if (obj.posX < x && obj.posY < y && deltaTx <= limit + 7
                && deltaTy <= limit + 7 && obj.dir == 1)
            return 1;
        // Mode 1 actors see the target whatever their facing, once line of sight holds.
        if (obj.mode == 1)
            return 1;
        return 0;
    }

    /** Separates actor i from every later actor close to it; a player bump alerts an enemy. */
    static void separateActors(int i) {
        // Each pair is handled once per call, since only later slots j > i are checked.
        if (Game.actors[i].state <= 0)
            return;
        int j = 0;
        while (j < Game.actorCount) {
            // Within 400 squared pixels (20 px).
            if (i != j && i < j && Game.actors[j].state > 0 &&
                    distanceSquared(Game.actors[i].posX, Game.actors[i].posY,
                            Game.actors[j].posX,
                            Game.actors[j].posY) < 400) {
                int ox = (Game.actors[i].posX >> 8);
                int oy = (Game.actors[i].posY >> 8);
                int x = (Game.actors[j].posX >> 8);
                int y = (Game.actors[j].posY >> 8);
                // resolveCollision moves i and j apart; stepSprite then runs on both axes for both
                // actors.
                boolean collision = resolveCollision(ox, oy, x, y,
                        Game.actors[j], Game.actors[i]) == 1;
                Game.stepSprite(0, Game.actors[i]);
                Game.stepSprite(1, Game.actors[i]);
                Game.stepSprite(0, Game.actors[j]);
                Game.stepSprite(1, Game.actors[j]);
                // A player slot bumping an enemy in mode 0 or 2 switches it to mode 1 and sets
                // lockTarget to -1 on stages above 0.
                if (i < 2 && j >= 2 && collision) {
                    if (Game.stage > 0
                            && (Game.actors[j].mode == 0 ||
                                    Game.actors[j].mode == 2)) {
                        Game.actors[j].mode = 1;
                        Game.lockTarget = -1;
                    }
                }
            }
            j++;
        }
    }

    /**
     * Two phases per slot i: with no route set, it records the target (i2, i3), the nodes
     * containing it and the search limit, and sets routeSet; with a route set, it updates the
     * target only after a move of more than 20 px and clears the route flags when the point enters
     * another node, so a new route is planned.
     */
    static void assignTarget(int i, int i2, int i3, byte limit) {
        if (Game.actors[i].routeSet != 0) {
            if (distanceSquared(Game.actors[i].posX,
                    Game.actors[i].posY, i2, i3) > 400) {
                int tx = Game.actors[i].targetX;
                if (tx != i2 || Game.actors[i].targetY != i3) {
                    Game.actors[i].targetX = i2;
                    Game.actors[i].targetY = i3;
                    Game.actors[i].searchLimit = limit;
                }
            }
            // Node tracking is stored on slot i ^ 1 (0 and 1 swap), with actor i's current node as
            // the fallback when the point lies in no node.
            Game.actors[i ^ 1].prevNode = Game.actors[i ^ 1].currentNodes[0];
            Game.actors[i ^ 1].currentNodes = nearestNodesOf(i2, i3,
                    Game.actors[i].currentNodes[0]);
            if (Game.actors[i ^ 1].currentNodes[0] != Game.actors[i ^ 1].prevNode) {
                Game.actors[i].routeSet = 0;
                Game.actors[i].routeReady = 0;
            }
        } else if (Game.actors[i].routeReady == 0) {
            Game.actors[i].targetX = i2;
            Game.actors[i].targetY = i3;
            Game.actors[i].targetNodes = nearestNodesOf(i2, i3,
                    Game.actors[i].currentNodes[0]);
            Game.actors[i].nextNode = Game.actors[i].targetNodes[0];
            Game.actors[i].routeSet = 1;
            Game.actors[i].searchLimit = limit;
        }
    }

    /** Returns 1 if a box of the given size at (x, y) overlaps the screen area. */
    static int inBounds(int x, int y, int w, int h) {
        // Callers pass a box's top-left; +7 undoes the -7 most callers apply, so a 14-pixel box at
        // screen position (sx, sy) passes for sx in -14..142 and sy in -14..128.
        int limitX = 142;
        x += 7;
        y += 7;
        if (x + w >= 0 && y + h >= 0 && x <= limitX && y <= 128) {
            return 1;
        }
        return 0;
    }

    /** Starts the exit transition with the given index unless one is running. */
    static void startExit(int index) {
        // Ignored while a transition is running, so the first exit reached keeps its index.
        if (Game.fadeState == 0) {
            Game.fadeState = 13;
            Game.exitIndex = index;
            Game.phase = 1;
        }
    }

    /**
     * Takes the first free shot slot as a type 1 shot with life 1 at pixel (x, y); nothing happens
     * when all 64 are busy.
     */
    static void spawnEffect(int x, int y) {
        int i = 0;
        while (i < 64) {
            if (Game.pickups[i][4] == 0) {
                Game.pickups[i][5] = 1;
                Game.pickups[i][0] = x << 8;
                Game.pickups[i][1] = y << 8;
                // With life 1, the next updateProjectiles tick brings it to 0 and runs the type 1
                // expiry: a type 1 burst one velocity step ahead and the blast-radius check
                // against live actors.
                Game.pickups[i][4] = 1;
                Game.pickups[i][8] = 1;
                Game.pickups[i][9] = 0;
                Game.pickups[i][2] = 2;
                Game.pickups[i][3] = 2;
                i = 64;
            }
            i++;
        }
    }

    static int lookupTile(int i) {
        // Indexes outside the map read as 3, which canSeeTarget treats as blocking (3 & 15 ≥ 2).
        if (i < 0) {
            return 3;
        }
        if (i >= Game.tileMap.length) {
            return 3;
        }
        return Game.tileMap[i];
    }

    static void findTargetEntity() {
        int maxDist = 16384;
        // The target is cleared first, so it stays -1 when no enemy qualifies.
        Game.actors[Game.playerIndex].target = -1;
        // The first enemy slot from 2 up that is alive, on screen and visible from the player's
        // facing wins; slot order, not distance, decides.
        for (int i = 2; i < Game.actorCount; i++) {
            if (Game.actors[i].state > 0) {
                if (inBounds((Game.actors[i].posX >> 8) - GameCanvas.cameraX - 7,
                        (Game.actors[i].posY >> 8) - GameCanvas.cameraY - 7, 14, 14) != 0) {
                    int visible = canSeeTarget(Game.actors[i].posX, Game.actors[i].posY,
                            Game.actors[Game.playerIndex]);
                    if (visible == 1) {
                        Game.actors[Game.playerIndex].target = i;
                        return;
                    }
                }
            }
        }
    }

    /**
     * The first free slot is used; with all 64 busy the burst is silently dropped. Types other than
     * 0..2 get no life and stay free.
     */
    static void spawnBurst(int x, int y, int type) {
        for (int i = 0; i < 64; i++) {
            if (Game.bursts[i][2] == 0) {
                Game.bursts[i][3] = type;
                // Lives: type 0 lasts 8 ticks, type 1 5 and type 2 6; updateProjectiles counts
                // them down.
                if (type == 0) {
                    Game.bursts[i][2] = 8;
                } else if (type == 1) {
                    Game.bursts[i][2] = 5;
                } else if (type == 2) {
                    Game.bursts[i][2] = 6;
                }
                Game.bursts[i][0] = x;
                Game.bursts[i][1] = y;
                return;
            }
        }
    }

    /**
     * Steps obj once toward its current waypoint in obj.pathX/pathY (pixels), advancing pathIndex
     * when within 2 px, then refreshes its current node; computePath must have built the arrays
     * first.
     */
    static void moveAlongPath(int fx, int fy, Actor obj) {
        // Comparisons are made in screen coordinates; subtracting the camera from both sides
        // leaves the differences unchanged.
        int tx = obj.pathX[obj.pathIndex] - GameCanvas.cameraX;
        int ty = obj.pathY[obj.pathIndex] - GameCanvas.cameraY;
        int curX = (obj.posX >> 8) - GameCanvas.cameraX;
        int curY = (obj.posY >> 8) - GameCanvas.cameraY;
        // A -1 pair marks the end of the waypoints and redirects to the final target; the index
        // stays on it until the route is planned again.
        if (obj.pathX[obj.pathIndex] == -1 && obj.pathY[obj.pathIndex] == -1) {
            tx = (obj.targetX >> 8) - GameCanvas.cameraX;
            ty = (obj.targetY >> 8) - GameCanvas.cameraY;
        } else if (curX >= tx - 2 && curX <= tx + 2 && curY >= ty - 2 && curY <= ty + 2) {
            // Any other waypoint counts as reached within 2 pixels on each axis; the index then advances.
            obj.pathIndex++;
            tx = obj.pathX[obj.pathIndex] - GameCanvas.cameraX;
            ty = obj.pathY[obj.pathIndex] - GameCanvas.cameraY;
            if (obj.pathX[obj.pathIndex] == -1 && obj.pathY[obj.pathIndex] == -1) {
                tx = (obj.targetX >> 8) - GameCanvas.cameraX;
                ty = (obj.targetY >> 8) - GameCanvas.cameraY;
            }
        }
        // directionCode allows 2 px per axis, so the actor moves straight once nearly aligned.
        obj.dir = directionCode(tx, ty, curX, curY);
        // stepCount cycles 1..4, as in updateEnemies.
        obj.stepCount++;
        if (obj.stepCount == 5) {
            obj.stepCount = 1;
        }
        // One step along the direction, X and Y each followed by stepSprite on that axis.
        obj.posX += Game.directionDeltas[(obj.dir << 1) + 0];
        Game.stepSprite(0, obj);
        obj.posY += Game.directionDeltas[(obj.dir << 1) + 1];
        Game.stepSprite(1, obj);
        // prevNode keeps the old node so callers can spot a node change.
        obj.prevNode = obj.currentNodes[0];
        obj.currentNodes = nearestNodesOf(obj.posX, obj.posY, obj.currentNodes[0]);
    }

    /** Direction code for stepping from (curX, curY) toward (tx, ty), with a 2 px tolerance per axis. */
    static byte directionCode(int tx, int ty, int curX, int curY) {
        // Aligned within 2 px in x with the target above gives up (6). Checks run in this order,
        // so straight moves win over diagonals when nearly aligned. Example: (10, 50) toward (11,
        // 20) gives 6, toward (30, 20) gives 7.
        if ((curX == tx - 2 || curX == tx - 1 || curX == tx + 2 || curX == tx + 1
                || curX == tx) && curY > ty) {
            return 6;
        }
        if (curX < tx && curY > ty) {
            return 7;
        }
        // Horizontal moves win when y is within 2 px.
        if (curX < tx && (curY == ty - 2 || curY == ty - 1 || curY == ty + 2
                || curY == ty + 1 || curY == ty)) {
            return 0;
        }
        if (curX < tx && curY < ty) {
            return 1;
        }
        if ((curX == tx - 2 || curX == tx - 1 || curX == tx + 2 || curX == tx + 1
                || curX == tx) && curY < ty) {
            return 2;
        }
        if (curX > tx && curY < ty) {
            return 3;
        }
        if (curX > tx && (curY == ty - 2 || curY == ty - 1 || curY == ty + 2
                || curY == ty + 1 || curY == ty)) {
            return 4;
        }
        if (curX > tx && curY > ty) {
            return 5;
        }
        // Reached only when the two positions are equal; 0 (right) is the fallback.
        return 0;
    }

    static void setAimVector(int srcX, int srcY, int tx, int ty, int objectIndex) {
        // Vector from the target toward the source, in pixels.
        int curX = srcX - tx >> 8;
        int curY = srcY - ty >> 8;
        int dist = isqrt(curX * curX + curY * curY);
        // Scaled to length 512 and stored in actor state [7], [8]; a source 30 px right of and 40
        // px below the target gives (307, 409). A zero distance leaves the old values.
        if (dist != 0) {
            Game.actorStates[objectIndex][7] = (curX << 9) / dist;
            Game.actorStates[objectIndex][8] = (curY << 9) / dist;
        }
    }

    /**
     * Pushes two overlapping actors apart depending on which corner of self's
     * box lies inside other's box; returns 1 on overlap.
     */
    static int resolveCollision(int x1, int y1, int x2, int y2, Actor other, Actor self) {
        // Boxes start boxOffset px from each actor's pixel position and span boxSize px; only
        // self's corners are tested against other's box, in the order top-left, top-right,
        // bottom-left, bottom-right, and the first corner inside decides.
        int selfX = x1 + self.boxOffset;
        int selfY = y1 + self.boxOffset;
        int otherX = x2 + other.boxOffset;
        int otherY = y2 + other.boxOffset;
        // Top-left corner inside. The push follows self's last step (pos against prev), first
        // matching branch winning, so a self that did not move takes the third branch. Self moves
        // one direction step on one axis with the other axis reset to prev; other moves the
        // opposite way when Game.isBlocked reports that spot as 0, else diagonally.
        // directionDeltas holds an x, y pair per direction code.
        if (selfX >= otherX && selfX <= otherX + other.boxSize
                && selfY >= otherY && selfY <= otherY + other.boxSize) {
            // Moving left only: self takes direction 2's y step (index 5) with x reset; other
            // takes direction 6's y step (index 13) if free, else direction 5's pair.
            if (self.posX < self.prevX && self.posY == self.prevY) {
                self.posY += Game.directionDeltas[5];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[13]) == 0) {
                    other.posY += Game.directionDeltas[13];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[11];
                    other.posX += Game.directionDeltas[10];
                }
            } else if (self.posX == self.prevX && self.posY < self.prevY) {
                self.posX += Game.directionDeltas[0];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[8], other.posY) == 0) {
                    other.posX += Game.directionDeltas[8];
                    other.posY = other.prevY;
                } else {
                    other.posX += Game.directionDeltas[2];
                    other.posY += Game.directionDeltas[3];
                }
            } else if (self.posX >= self.prevX && self.posY <= self.prevY) {
                self.posX += Game.directionDeltas[0];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[8], other.posY) == 0) {
                    other.posX += Game.directionDeltas[8];
                    other.posY = other.prevY;
                } else {
                    other.posX += Game.directionDeltas[2];
                    other.posY += Game.directionDeltas[3];
                }
            } else if (self.posX <= self.prevX && self.posY >= self.prevY) {
                self.posY += Game.directionDeltas[5];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[13]) == 0) {
                    other.posY += Game.directionDeltas[13];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[11];
                    other.posX += Game.directionDeltas[10];
                }
            } else if (self.posX <= self.prevX && self.posY <= self.prevY) {
                self.posY += Game.directionDeltas[13];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[5]) == 0) {
                    other.posY += Game.directionDeltas[5];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[7];
                    other.posX += Game.directionDeltas[6];
                }
            }
            // Returns 1 for any overlap at this corner, even when no branch moved anything.
            return 1;
        }
        // Top-right corner inside: the same pattern with x pushes mirrored, direction 4's x step
        // for self and direction 0's for other.
        if (selfX + self.boxSize >= otherX && selfX + self.boxSize <= otherX + other.boxSize
                && selfY >= otherY && selfY <= otherY + other.boxSize) {
            if (self.posX > self.prevX && self.posY == self.prevY) {
                self.posY += Game.directionDeltas[5];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[13]) == 0) {
                    other.posY += Game.directionDeltas[13];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[15];
                    other.posX += Game.directionDeltas[14];
                }
            } else if (self.posX == self.prevX && self.posY < self.prevY) {
                self.posX += Game.directionDeltas[8];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[0], other.posY) == 0) {
                    other.posX += Game.directionDeltas[0];
                    other.posY = other.prevY;
                } else {
                    other.posY += Game.directionDeltas[7];
                    other.posX += Game.directionDeltas[6];
                }
            } else if (self.posX <= self.prevX && self.posY <= self.prevY) {
                self.posX += Game.directionDeltas[8];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[0], other.posY) == 0) {
                    other.posX += Game.directionDeltas[0];
                    other.posY = other.prevY;
                } else {
                    other.posY += Game.directionDeltas[7];
                    other.posX += Game.directionDeltas[6];
                }
            } else if (self.posX >= self.prevX && self.posY >= self.prevY) {
                self.posY += Game.directionDeltas[5];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[13]) == 0) {
                    other.posY += Game.directionDeltas[13];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[15];
                    other.posX += Game.directionDeltas[14];
                }
            } else if (self.posX >= self.prevX && self.posY <= self.prevY) {
                self.posY += Game.directionDeltas[13];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[5]) == 0) {
                    other.posY += Game.directionDeltas[5];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[3];
                    other.posX += Game.directionDeltas[2];
                }
            }
            return 1;
        }
        // Bottom-left corner inside: pushes mirrored in y; one fallback also turns other to
        // direction 3.
        if (selfX >= otherX && selfX <= otherX + other.boxSize
                && selfY + self.boxSize >= otherY && selfY + self.boxSize <= otherY + other.boxSize) {
            if (self.posX < self.prevX && self.posY == self.prevY) {
                self.posY += Game.directionDeltas[13];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[5]) == 0) {
                    other.posY += Game.directionDeltas[5];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[7];
                    other.posX += Game.directionDeltas[6];
                    other.dir = 3;
                }
            } else if (self.posX == self.prevX && self.posY > self.prevY) {
                self.posX += Game.directionDeltas[0];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[8], other.posY) == 0) {
                    other.posX += Game.directionDeltas[8];
                    other.posY = other.prevY;
                } else {
                    other.posY += Game.directionDeltas[15];
                    other.posX += Game.directionDeltas[14];
                }
            } else if (self.posX <= self.prevX && self.posY <= self.prevY) {
                self.posY += Game.directionDeltas[13];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[5]) == 0) {
                    other.posY += Game.directionDeltas[5];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[15];
                    other.posX += Game.directionDeltas[14];
                }
            } else if (self.posX >= self.prevX && self.posY >= self.prevY) {
                self.posX += Game.directionDeltas[0];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[8], other.posY) == 0) {
                    other.posX += Game.directionDeltas[8];
                    other.posY = other.prevY;
                } else {
                    other.posY += Game.directionDeltas[7];
                    other.posX += Game.directionDeltas[6];
                }
            } else if (self.posX <= self.prevX && self.posY >= self.prevY) {
                self.posY += Game.directionDeltas[5];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[13]) == 0) {
                    other.posY += Game.directionDeltas[13];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[11];
                    other.posX += Game.directionDeltas[10];
                }
            }
            return 1;
        }
        // Bottom-right corner inside: self moves up or left, other down or right.
        if (selfX + self.boxSize >= otherX && selfX + self.boxSize <= otherX + other.boxSize
                && selfY + self.boxSize >= otherY && selfY + self.boxSize <= otherY + other.boxSize) {
            if (self.posX > self.prevX && self.posY == self.prevY) {
                self.posY += Game.directionDeltas[13];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[5]) == 0) {
                    other.posY += Game.directionDeltas[5];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[3];
                    other.posX += Game.directionDeltas[2];
                }
            } else if (self.posX == self.prevX && self.posY > self.prevY) {
                self.posX += Game.directionDeltas[8];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[0], other.posY) == 0) {
                    other.posX += Game.directionDeltas[0];
                    other.posY = other.prevY;
                } else {
                    other.posY += Game.directionDeltas[11];
                    other.posX += Game.directionDeltas[10];
                }
            } else if (self.posX <= self.prevX && self.posY >= self.prevY) {
                self.posX += Game.directionDeltas[8];
                self.posY = self.prevY;
                if (Game.isBlocked(other.posX + Game.directionDeltas[0], other.posY) == 0) {
                    other.posX += Game.directionDeltas[0];
                    other.posY = other.prevY;
                } else {
                    other.posY += Game.directionDeltas[11];
                    other.posX += Game.directionDeltas[10];
                }
            } else if (self.posX >= self.prevX && self.posY <= self.prevY) {
                self.posY += Game.directionDeltas[13];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[5]) == 0) {
                    other.posY += Game.directionDeltas[5];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[3];
                    other.posX += Game.directionDeltas[2];
                }
            } else if (self.posX >= self.prevX && self.posY >= self.prevY) {
                self.posY += Game.directionDeltas[5];
                self.posX = self.prevX;
                if (Game.isBlocked(other.posX, other.posY + Game.directionDeltas[13]) == 0) {
                    other.posY += Game.directionDeltas[13];
                    other.posX = other.prevX;
                } else {
                    other.posY += Game.directionDeltas[15];
                    other.posX += Game.directionDeltas[14];
                }
            }
            return 1;
        }
        // Only self's corners are tested, so an overlap in which none of them lies in other's box
        // returns 0.
        return 0;
    }
}
