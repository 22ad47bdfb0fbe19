/**
 * Enemy objects are configured by setup from an {x, y, type} triple, then advanced one tick at a
 * time by update and rendered by draw. Types 0 to 3, 5 and 6 each have their own per-state
 * behaviour in update. setState only records a requested state and resets frame, and update
 * applies the request at its next call, keeping the old state in prevState. update writes frame2,
 * the index of the picture to show, and draw uses it with the per-type static tables, then copies
 * that picture's size into width and height for the next update's screen and movement checks. The
 * static game must be set by a constructor call before setup loads data files for types 0 and 5.
 */
public final class Enemy extends Sprite {

    /**
     * Shared level screen, used for world collision, the player, effects and level data files.
     */
    static LevelScreen game;

    public static final byte NONE = 0;
    /**
     * Frame index into the type's tables, chosen by update and read by draw; a negative value
     * makes draw skip the enemy.
     */
    byte frame2;

    byte mode;

    /**
     * State replaced by the most recent transition applied in update.
     */
    byte prevState;
    /**
     * Requested state; update copies it into state whenever the two differ.
     */
    byte nextState;
    /**
     * Amount passed to player.advance when an enemy of type 0, 2, 3, 5 or 6 runs the first tick of
     * state 6.
     */
    byte attackPower;
    byte type;

    /**
     * Spawn position from setup; type 6 measures its vertical travel from startY and draws a line
     * back to this point.
     */
    short startX;
    short startY;

    boolean active;
    boolean visible;

    /**
     * Per-type tables indexed by type, shared by every enemy of that type and filled lazily by
     * setup. Types 0 and 5 get all three from a data file; types 1 to 3 get only frameRects, whose
     * rows are {x, y, width, height}.
     */
    static byte[][][] frameRects = new byte[12][][];
    static byte[][][] frameOffsets = new byte[12][][];
    static byte[][][] frameSizes = new byte[12][][];

    // Drops the cached frame tables of all enemy types
    public static void clearCache()
    {
        // Replacing the arrays with empty ones makes the next setup of each type reload or rebuild
        // its tables.
        frameRects = null;
        frameOffsets = null;
        frameSizes = null;
        frameRects = new byte[12][][];
        frameOffsets = new byte[12][][];
        frameSizes = new byte[12][][];
    }

    /**
     * Only the first enemy constructed sets the shared game; later arguments are ignored while it
     * is non-null.
     */
    public Enemy(LevelScreen levelScreen)
    {
        if ( game == null )
        {
            Enemy.game = levelScreen;
        }
    }

    /**
     * array holds x, y and type in that order. Types 4 and 6 load no frame tables, and type 4
     * keeps its default hit points, direction, health and attack power.
     */
    public void setup(final short[] array) {
        this.x = array[0];
        this.y = array[1];
        this.type = (byte) array[2];
        // The spawn point is kept so type 6 can measure travel from it.
        this.startX = this.x;
        this.startY = this.y;
        this.mirrored = true;
        // Writing state as well as calling setState means update sees no pending change on the
        // first tick, so prevState is left alone.
        this.setState((byte)7);
        this.state = 7;
        switch (this.type) {
            case 0:
                // The images returned here are not kept; draw refers to the same sheet numbers
                // again.
                SpriteDrawer.getImage(21, 0);
                SpriteDrawer.getImage(21, 1);
                // Tables load only once per type, and later enemies of the same type reuse them
                // until clearCache. The file yields offsets, sizes and rectangles in that order.
                if (Enemy.frameRects[this.type] == null) {
                    final byte[][][] frameData = game.loadLevelData("enemy0.dat");
                    Enemy.frameOffsets[this.type] = frameData[0];
                    Enemy.frameSizes[this.type] = frameData[1];
                    Enemy.frameRects[this.type] = frameData[2];
                }
                this.hitPoints = 4;
                this.direction = 4;
                this.health = 2;
                this.attackPower = 4;
                break;
            case 1:
                SpriteDrawer.getImage(22, 0);
                SpriteDrawer.getImage(22, 1);
                if (Enemy.frameRects[this.type] == null) {
                    // Frame 1, for example, is the 9 by 13 region at (0, 16); draw reads entries 2
                    // and 3 of the chosen row as the enemy's width and height.
                    Enemy.frameRects[this.type] = new byte[][] { { 0, 0, 8, 16 }, { 0, 16, 9, 13 }, { 8, 0, 8, 14 }, { 9, 14, 7, 13 }, { 16, 0, 6, 10 }, { 16, 14, 4, 9 } };
                }
                this.hitPoints = 4;
                this.direction = 2;
                this.health = 2;
                this.attackPower = 2;
                break;
            case 2:
                SpriteDrawer.getImage(23, 0);
                SpriteDrawer.getImage(23, 1);
                if (Enemy.frameRects[this.type] == null) {
                    Enemy.frameRects[this.type] = new byte[][] { { 0, 0, 32, 20 }, { 32, 0, 26, 26 }, { 0, 20, 32, 26 }, { 32, 26, 26, 20 } };
                }
                this.hitPoints = 4;
                this.direction = 3;
                this.health = 2;
                this.attackPower = 4;
                break;
            case 3:
                SpriteDrawer.getImage(24, 0);
                SpriteDrawer.getImage(24, 1);
                if (Enemy.frameRects[this.type] == null) {
                    Enemy.frameRects[this.type] = new byte[][] { { 0, 0, 40, 16 }, { 0, 16, 40, 16 }, { 0, 32, 40, 16 } };
                }
                this.hitPoints = 8;
                this.direction = 2;
                this.health = 2;
                this.attackPower = 6;
                break;
            case 4:
                // Type 4 has no branch in update or draw, so after setup it neither moves nor is
                // drawn.
                SpriteDrawer.getImage(25, 0);
                break;
            case 5:
                SpriteDrawer.getImage(26, 0);
                SpriteDrawer.getImage(26, 1);
                if (Enemy.frameRects[this.type] == null) {
                    final byte[][][] frameData = game.loadLevelData("enemy5.dat");
                    Enemy.frameOffsets[this.type] = frameData[0];
                    Enemy.frameSizes[this.type] = frameData[1];
                    Enemy.frameRects[this.type] = frameData[2];
                }
                // Much larger hit points and attack power than the other types.
                this.hitPoints = 150;
                this.direction = 4;
                this.health = 2;
                this.attackPower = 50;
                break;
            case 6:
                // No frame table: draw uses the whole image 27 and a fixed 16 by 12 size.
                SpriteDrawer.getImage(27, 0);
                SpriteDrawer.getImage(27, 1);
                this.hitPoints = 30;
                this.direction = 2;
                this.health = 2;
                this.attackPower = 5;
                break;
            // Unknown types keep the position and state set above but get no images or stats.
            default:
                break;
        }
    }

    public void setState(final byte nextState) {
        // Resetting frame here, before update applies the state, makes the new state's animation
        // start at index 0.
        this.frame = 0;
        this.nextState = nextState;
    }

    // Spawns an effect every 15 pixels along the given width
    public static void spawnEffects(final int x, final int y, final int width) {
        // Integer division: a width of 40 spawns 2 effects, at x and x + 15, and widths under 15
        // spawn none.
        for (int i = 0; i < width / 15; ++i) {
            game.addEffect(x + 15 * i, y, 0, 0, 0);
        }
    }

    /**
     * Unless flying, the sprite walks on ground and dy is ignored; flying, it moves freely by dx
     * and dy.
     */
    public static void moveActor(final Sprite sprite, final int dx, final int dy, final boolean flying) {
        // Walking: both corners 8 px below y at the shifted x are tested; if both are walkable the
        // sprite drops 8 px and does not move sideways this tick.
        if (!flying) {
            if (Enemy.game.world.checkWalkable(sprite.x + dx, sprite.y + 8) && Enemy.game.world.checkWalkable(sprite.x + dx + sprite.width, sprite.y + 8)) {
                sprite.y += 8;
            }
            else {
                // Blocked below, so y is taken from LevelMap.targetY, then the leading edge 5 px
                // above that is tested: the left edge when dx is negative, the right edge
                // otherwise. With x 100, width 20 and dx -4 the test is at x 96.
                sprite.y = LevelMap.targetY;
                if (Enemy.game.world.isPassable(sprite.x + dx + ((dx < 0) ? 0 : sprite.width), sprite.y - 5)) {
                    sprite.x += dx;
                }
                else {
                    // Turning round here reverses the next step for callers that choose dx from
                    // mirrored.
                    sprite.mirrored = !sprite.mirrored;
                }
            }
        }
        else {
            sprite.x += dx;
            sprite.y += dy;
        }
    }

    public void reactTo(final Sprite sprite, final Sprite target) {
        // Centres are used so that wide and narrow sprites are compared fairly.
        final int centre = sprite.x + sprite.width / 2;
        final int targetCentre = target.x + target.width / 2;
        switch (sprite.state) {
            case 7:
                // The request goes through this enemy's setState, whichever sprite was tested.
                if (targetCentre >= sprite.homeX - sprite.range && target.y >= sprite.y - 4 && target.y <= sprite.y + 10) {
                    this.setState((byte)13);
                    break;
                }
                break;
            case 8:
                // State 8 is kept while the target centre is within 40 px and on the side the
                // sprite faces, mirrored meaning lower x. Centre 100 and target centre 70 keeps it
                // when mirrored; unmirrored it drops straight to state 13, bypassing setState.
                if (Math.abs(centre - targetCentre) <= 40 && (centre <= targetCentre || sprite.mirrored) && (centre >= targetCentre || !sprite.mirrored)) {
                    break;
                }
                sprite.frame = 0;
                sprite.state = 13;
                break;
        }
    }

    public void update() {
        // Apply the transition requested by setState since the last tick.
        if (this.nextState != this.state) {
            this.frame = 0;
            this.prevState = this.state;
            this.state = this.nextState;
        }
        // Dispatch on type, then on state; a state with no case leaves the enemy unchanged for
        // that tick.
        switch (this.type) {
            case 0:
                switch (this.state) {
                    // Waits until within 36 px of the screen, faces the player, then starts
                    // moving.
                    case 7:
                        this.frame2 = 0;
                        if (SpriteDrawer.isOnScreen(this.x, this.y, this.width, this.height, 36)) {
                            if (this.x > Enemy.game.player.x) {
                                this.mirrored = true;
                            }
                            else {
                                this.mirrored = false;
                            }
                            this.setState((byte)13);
                            break;
                        }
                        break;
                    case 13:
                        // Four-frame hop: dy is applied directly while dx goes through moveActor,
                        // so the hop follows the ground and turns at walls.
                        if (this.mirrored) {
                            this.dxTable = new byte[] { -4, -9, -11, -6 };
                        }
                        else {
                            this.dxTable = new byte[] { 7, 5, 13, 5 };
                        }
                        this.dyTable = new byte[] { -2, -3, 5, 0 };
                        this.y += this.dyTable[this.frame];
                        this.frames = new byte[] { 1, 2, 3, 4 };
                        this.frame2 = this.frames[this.frame];
                        moveActor(this, this.dxTable[this.frame], 0, false);
                        // A lunge needs the player within 40 px horizontally, on the side faced,
                        // and both random tests to pass.
                        if (Math.abs(this.x - Enemy.game.player.x) < 50 && Math.abs(this.x - Enemy.game.player.x) < 40 && ((this.x > Enemy.game.player.x && this.mirrored) || (this.x < Enemy.game.player.x && !this.mirrored)) && SpriteDrawer.randomInt(0, 3) == 2 && SpriteDrawer.randomInt(0, 10) > 7) {
                            this.setState((byte)8);
                        }
                        // Wrap the frame back to 0 after index 3.
                        this.frame = (byte)((this.frame + 1 >= this.frames.length) ? 0 : (this.frame + 1));
                        // Once it has moved fully past the left edge of the view while facing
                        // left, it goes to state 6.
                        if (this.mirrored && this.x < LevelMap.scrollX - this.width) {
                            this.setState((byte)6);
                            break;
                        }
                        break;
                    case 6:
                        // Only the first tick of state 6 acts; incrementing frame stops it
                        // repeating, and later ticks hide the sprite. Off screen, frame still
                        // advances, so no effects or advance happen.
                        if (this.frame == 0) {
                            if (SpriteDrawer.isOnScreen(this.x, this.y, this.width, this.height, 36)) {
                                this.frame2 = 0;
                                spawnEffects(this.x, this.y, this.width);
                                Enemy.game.player.advance(this.attackPower);
                            }
                            ++this.frame;
                            break;
                        }
                        this.frame2 = -1;
                        break;
                    case 8:
                        // Five-frame leap with fixed dx that ignores walls; the dy values sum to
                        // zero, so it lands at its starting height, then returns to state 13 at
                        // frame 0.
                        this.frames = new byte[] { 2, 2, 2, 2, 3 };
                        this.frame2 = this.frames[this.frame];
                        if (this.mirrored) {
                            this.dxTable = new byte[] { -10, -14, -16, -14, -14 };
                        }
                        else {
                            this.dxTable = new byte[] { 10, 14, 16, 14, 14 };
                        }
                        this.dyTable = new byte[] { -10, -8, -6, 6, 18 };
                        this.x += this.dxTable[this.frame];
                        this.y += this.dyTable[this.frame];
                        if (++this.frame == this.frames.length) {
                            this.setState((byte)13);
                            break;
                        }
                        break;
                }
                break;
            case 1:
                switch (this.state) {
                    case 13:
                        // Bobs through three frames, moves 2 or more px a tick toward 30 px above
                        // the player's y, and steps direction px sideways.
                        this.frames = new byte[] { 0, 1, 2 };
                        this.dxTable = new byte[] { 0, -1, 0 };
                        this.dyTable = new byte[] { 0, -1, 1 };
                        this.frame2 = this.frames[this.frame];
                        this.x += this.dxTable[this.frame];
                        this.y += this.dyTable[this.frame];
                        if (this.y < Enemy.game.player.y - 30) {
                            this.y += 2 + SpriteDrawer.randomInt(0, 2);
                        }
                        else if (this.y > Enemy.game.player.y - 30) {
                            this.y -= 2 + SpriteDrawer.randomInt(0, 2);
                        }
                        if (this.mirrored) {
                            this.x -= this.direction;
                            // Turns once it has passed the player by more than 30 px: with the
                            // player at x 100, reaching x 69 gives 31 and flips mirrored.
                            if (Enemy.game.player.x - this.x > 30) {
                                this.mirrored = !this.mirrored;
                            }
                        }
                        else {
                            this.x += this.direction;
                            if (this.x - Enemy.game.player.x > 30) {
                                this.mirrored = !this.mirrored;
                            }
                        }
                        this.frame = (byte)((this.frame + 1 >= this.frames.length) ? 0 : (this.frame + 1));
                        break;
                    case 6:
                        // Plays frames 3, 4 and 5, then -1; frame is held at the last index, so
                        // the sprite stays hidden, and this type calls neither spawnEffects nor
                        // advance.
                        this.frames = new byte[] { 3, 4, 5, -1 };
                        this.dxTable = new byte[] { 1, 1, 1, 0 };
                        this.dyTable = new byte[] { 0, -6, -1, 0 };
                        this.frame2 = this.frames[this.frame];
                        this.x += this.dxTable[this.frame];
                        this.y += this.dyTable[this.frame];
                        if (++this.frame == this.frames.length) {
                            --this.frame;
                            break;
                        }
                        break;
                    case 7:
                        this.frames = new byte[] { 0, 1, 2 };
                        this.dxTable = new byte[] { 1, -1, 0 };
                        this.dyTable = new byte[] { 0, -1, 1 };
                        this.frame2 = this.frames[this.frame];
                        this.x += this.dxTable[this.frame];
                        this.y += this.dyTable[this.frame];
                        // The on-screen test runs only at the end of each three-frame loop.
                        if (++this.frame == this.frames.length) {
                            if (SpriteDrawer.isOnScreen(this.x, this.y, this.width, this.height, 36)) {
                                this.setState((byte)13);
                                break;
                            }
                            this.frame = 0;
                            break;
                        }
                        break;
                }
                break;
            case 2:
                switch (this.state) {
                    case 8:
                        // Dives diagonally by twice direction on each axis, 6 px with direction 3,
                        // until more than 30 px below the player.
                        this.frame2 = 2;
                        if (this.mirrored) {
                            this.x -= this.direction * 2;
                        }
                        else {
                            this.x += this.direction * 2;
                        }
                        this.y += this.direction * 2;
                        if (this.y > Enemy.game.player.y + 30) {
                            this.setState((byte)4);
                            break;
                        }
                        break;
                    case 4:
                        // Rises 6 px a tick plus the bob until it is at least 80 px above the
                        // player, then hovers again.
                        this.frames = new byte[] { 1, 1, 0, 3, 3, 0 };
                        if (this.mirrored) {
                            this.dxTable = new byte[] { 4, 0, -4, 5, 0, -5 };
                        }
                        else {
                            this.dxTable = new byte[] { 2, 0, -2, 1, 0, -1 };
                        }
                        this.dyTable = new byte[] { 2, 0, -2, 2, 0, -2 };
                        this.frame2 = this.frames[this.frame];
                        this.x += this.dxTable[this.frame];
                        this.y += this.dyTable[this.frame];
                        if (Enemy.game.player.y - this.y < 80) {
                            this.y -= 6;
                        }
                        else {
                            this.setState((byte)13);
                        }
                        this.frame = (byte)((this.frame + 1 >= this.frames.length) ? 0 : (this.frame + 1));
                        break;
                    case 6:
                        // Same single hit as type 0's state 6, but with no on-screen test.
                        if (this.frame == 0) {
                            this.frame2 = 0;
                            spawnEffects(this.x, this.y, this.width);
                            ++this.frame;
                            Enemy.game.player.advance(this.attackPower);
                            break;
                        }
                        this.frame2 = -1;
                        break;
                    case 7:
                        if (SpriteDrawer.isOnScreen(this.x, this.y, this.width, this.height, 36)) {
                            if (this.x > Enemy.game.player.x) {
                                this.mirrored = true;
                            }
                            else {
                                this.mirrored = false;
                            }
                            this.setState((byte)13);
                            break;
                        }
                        break;
                    case 13:
                        // Hover cycle whose dx and dy tables each sum to zero, so only the extra
                        // sink below moves it overall.
                        this.frames = new byte[] { 1, 1, 0, 3, 3, 0 };
                        // Re-face the player only at the start of each six-frame cycle.
                        if (this.frame == 0) {
                            if (this.x > Enemy.game.player.x) {
                                this.mirrored = true;
                            }
                            else {
                                this.mirrored = false;
                            }
                        }
                        if (this.mirrored) {
                            this.dxTable = new byte[] { 4, 0, -4, 5, 0, -5 };
                        }
                        else {
                            this.dxTable = new byte[] { 2, 0, -2, 1, 0, -1 };
                        }
                        this.dyTable = new byte[] { 2, 0, -2, 2, 0, -2 };
                        this.frame2 = this.frames[this.frame];
                        this.x += this.dxTable[this.frame];
                        this.y += this.dyTable[this.frame];
                        // Sinks 2 px a tick while more than 70 px above the player.
                        if (Enemy.game.player.y - this.y > 70) {
                            this.y += 2;
                        }
                        // Dives when the horizontal and vertical distances differ by under 8, so
                        // the player lies near the diagonal the dive follows; distances 50 and 45
                        // give 5 and start it.
                        if (Math.abs(Math.abs(Enemy.game.player.x - this.x) - Math.abs(Enemy.game.player.y - this.y)) < 8) {
                            this.setState((byte)8);
                        }
                        this.frame = (byte)((this.frame + 1 >= this.frames.length) ? 0 : (this.frame + 1));
                        break;
                }
                break;
            case 3:
                switch (this.state) {
                    case 7:
                        if (SpriteDrawer.isOnScreen(this.x, this.y, this.width, this.height, 36)) {
                            this.setState((byte)13);
                            break;
                        }
                        break;
                    case 6:
                        if (this.frame == 0) {
                            this.frame2 = 0;
                            spawnEffects(this.x, this.y, this.width);
                            ++this.frame;
                            Enemy.game.player.advance(this.attackPower);
                            break;
                        }
                        this.frame2 = -1;
                        break;
                    case 13:
                        // 24-frame wave; dyTable sums to zero, so y returns to its start every
                        // cycle while x moves direction px a tick, ignoring terrain.
                        this.frames = new byte[] { 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2 };
                        this.dyTable = new byte[] { -6, -5, -4, -3, -2, -1, 1, 2, 3, 4, 5, 6, 6, 5, 4, 3, 2, 1, -1, -2, -3, -4, -5, -6 };
                        this.frame2 = this.frames[this.frame];
                        this.y += this.dyTable[this.frame];
                        if (this.mirrored) {
                            this.x -= this.direction;
                        }
                        else {
                            this.x += this.direction;
                        }
                        if (++this.frame == this.frames.length) {
                            this.frame = 0;
                            break;
                        }
                        break;
                }
                break;
            case 5:
                switch (this.state) {
                    case 6:
                        // First tick hits like the other types; the second adds effects shifted by
                        // (5, -20); later ticks hide it.
                        if (this.frame == 0) {
                            this.frame2 = 0;
                            spawnEffects(this.x, this.y, this.width);
                            ++this.frame;
                            Enemy.game.player.advance(this.attackPower);
                            break;
                        }
                        if (this.frame == 1) {
                            spawnEffects(this.x + 5, this.y - 20, this.width);
                            ++this.frame;
                            break;
                        }
                        this.frame2 = -1;
                        break;
                    case 7:
                        // frame % 7 in 0 to 3 shows picture 1, in 4 to 6 picture 0.
                        this.frame2 = (byte)((this.frame % 7 > 3) ? 0 : 1);
                        // Moves left 3 px a tick while x is 151 or more.
                        this.x = (short)((this.x - 1 >= 150) ? (this.x - 3) : this.x);
                        // After more than 30 ticks, and once at x 150 or less, tick parity chooses
                        // state 8 or 13.
                        if (this.frame++ > 30 && this.x <= 150) {
                            if (LevelScreen.tick % 2 == 1) {
                                this.setState((byte)8);
                                break;
                            }
                            this.setState((byte)13);
                            break;
                        }
                        break;
                    case 8:
                        this.frame2 = 2;
                        // Ends when frame reaches dyTable's length of 16; the first two frames
                        // move 14 px left.
                        this.dxTable = new byte[] { -7, -7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                        this.dyTable = new byte[] { 0, 0, 0, 0, 0, 0, 0, -3, -4, -4, -4, -4, 4, 16, 0, 0 };
                        this.x += this.dxTable[this.frame];
                        this.y += this.dyTable[this.frame];
                        // Frame 13 is the 16 px drop: the screen shakes, and a player in state 13,
                        // 7 or 8 goes to state 20 and loses 3 plus a random amount of hit points.
                        if (this.frame == 13) {
                            LevelScreen.shakeTimer = 5;
                            if (Enemy.game.player.state == 13 || Enemy.game.player.state == 7 || Enemy.game.player.state == 8) {
                                Enemy.game.player.setState((byte)20);
                                Enemy.game.player.hitPoints -= 3 + SpriteDrawer.randomInt(0, 3);
                            }
                        }
                        if (++this.frame == this.dyTable.length) {
                            this.setState((byte)25);
                            break;
                        }
                        break;
                    case 13:
                        this.frames = new byte[] { 0, 0, 0, 0, 0 };
                        // Accelerating dash left, 62 px over 5 ticks, then state 25.
                        this.dxTable = new byte[] { -7, -10, -12, -15, -18 };
                        this.x += this.dxTable[this.frame];
                        if (++this.frame == this.frames.length) {
                            this.setState((byte)25);
                            break;
                        }
                        break;
                    case 25:
                        // Walks right 2 px a tick up to x 221; once past 200, for example 199 to
                        // 201, it takes one of two heights and returns to state 7, which walks it
                        // back to 150.
                        this.x = (short)((this.x <= 220) ? (this.x + 2) : this.x);
                        if (this.x > 200) {
                            if (SpriteDrawer.randomInt(0, 2) == 1) {
                                this.y = 188;
                            }
                            else {
                                this.y = 94;
                            }
                            this.setState((byte)7);
                            break;
                        }
                        break;
                }
                break;
            case 6:
                switch (this.state) {
                    case 13:
                        // y moves by direction each tick, and the equality tests reverse it only
                        // on exact hits. With startY 100, height 12 from draw and direction 2, it
                        // turns at 164 (100 + 2 * 32) and again at 112, so it swings between those
                        // two.
                        this.y += this.direction;
                        if (this.y == this.startY + this.height) {
                            this.direction = 2;
                        }
                        if (this.y == this.startY + this.direction * 32) {
                            this.direction = -2;
                            break;
                        }
                        break;
                    case 6:
                        // Hits once; frame2 is not changed, but draw skips the image in state 6.
                        if (this.frame == 0) {
                            this.frame2 = 0;
                            spawnEffects(this.x, this.y, this.width);
                            ++this.frame;
                            Enemy.game.player.advance(this.attackPower);
                            break;
                        }
                        break;
                    case 7:
                        // Type 6 starts moving on its first update, with no on-screen test.
                        this.setState((byte)13);
                        break;
                }
                break;
        }
    }

    public void draw() {
        // frame2 below zero marks the enemy as hidden.
        if (this.frame2 < 0) {
            return;
        }
        switch (this.type) {
            case 0:
                // Types 0 and 5 draw pictures built from pieces, using the loaded offsets; their
                // size comes from frameSizes rather than the rectangles.
                SpriteDrawer.drawFrames(this.x, this.y, 21, Enemy.frameRects[this.type], this.mirrored, 25, Enemy.frameOffsets[this.type][this.frame2]);
                this.width = Enemy.frameSizes[this.type][this.frame2][0];
                this.height = Enemy.frameSizes[this.type][this.frame2][1];
                break;
            case 1:
                // Type 1 always passes 0 for the mirror flag, so it never flips.
                SpriteDrawer.addImageRegion(22, this.x, this.y, Enemy.frameRects[this.type][this.frame2], 36, (byte)0, 25);
                this.width = Enemy.frameRects[this.type][this.frame2][2];
                this.height = Enemy.frameRects[this.type][this.frame2][3];
                break;
            case 2:
                SpriteDrawer.addImageRegion(23, this.x, this.y, Enemy.frameRects[this.type][this.frame2], 36, (byte)(this.mirrored ? 1 : 0), 25);
                this.width = Enemy.frameRects[this.type][this.frame2][2];
                this.height = Enemy.frameRects[this.type][this.frame2][3];
                break;
            case 3:
                SpriteDrawer.addImageRegion(24, this.x, this.y, Enemy.frameRects[this.type][this.frame2], 36, (byte)(this.mirrored ? 1 : 0), 25);
                this.width = Enemy.frameRects[this.type][this.frame2][2];
                this.height = Enemy.frameRects[this.type][this.frame2][3];
                break;
            case 5:
                // Type 5 passes the inverse of mirrored, unlike type 0.
                SpriteDrawer.drawFrames(this.x, this.y, 26, Enemy.frameRects[this.type], !this.mirrored, 25, Enemy.frameOffsets[this.type][this.frame2]);
                // Width goes through SpriteDrawer.toUnsigned, height does not.
                this.width = (short)SpriteDrawer.toUnsigned(Enemy.frameSizes[this.type][this.frame2][0]);
                this.height = Enemy.frameSizes[this.type][this.frame2][1];
                break;
            case 6:
                if (this.state != 6) {
                    SpriteDrawer.addImage(27, this.x, this.y, 36, (byte)0, 25);
                }
                // The line from the anchor to the enemy is drawn in every state, including state
                // 6, when the image is skipped.
                SpriteDrawer.addShape((byte)3, this.startX + 8, this.startY, this.x + 8, this.y - 12, 20, 16777215, 24);
                this.width = 16;
                this.height = 12;
                break;
        }
    }
}
