/*
 * Loads a tile map with its per-level object tables, draws each level's background, tiles and
 * animated objects, and answers collision queries against the tile grid. loadLevel clears the
 * previous level, reads "<id>.dat" through loadMap into mapData, tileNames and tileAttributes,
 * then fills the object arrays from constants chosen by the id. Each frame, render calls paint,
 * which draws the level background and ends with drawSprites, then drawMap and drawAnimatedItems;
 * most drawing is handed to SpriteDrawer. The collision methods read tiles through tileAt and
 * report snap positions in the shared static targetX and targetY, and hitDoor also reports
 * selectedIndex.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map is stored column by column: the byte for pixel (x, y) sits at (x / tileWidth) *
 * mapSize[1] + (y / tileHeight), so mapSize[1] is the column height in tiles and mapSize[0] the
 * column count.
 */
public final class LevelMap {

    static final int charCode = 0;
    static LevelScreen game;
    static int viewWidth, viewHeight;
    static byte tileWidth, tileHeight;
    /**
     * {columns, rows} as read by loadMap; both are read as unsigned bytes, so each lies in 0..255.
     */
    static short[] mapSize = new short[2];
    /**
     * One attribute word per tile index: findLedge tests bit 0, findSlope bit 1, isFree bit 10,
     * checkWalkable bit 11 and isPassable bit 12.
     */
    static short[] tileAttributes;
    String[] tileNames;
    /**
     * World position of the view's top-left corner; culling compares positions against scrollX +
     * viewWidth.
     */
    static int scrollX,  scrollY;
    /**
     * Results of the last successful collision query; callers read them after a query returns its
     * result.
     */
    static short targetY, targetX;
    byte[] mapData;
    byte levelId;
    static boolean hasMap;
    /**
     * Groups of flat x, y pairs; group i is drawn with animations row i, so there must be at least
     * as many groups as animation rows.
     */
    static short[][] spawnPoints;
    /**
     * Rows of {image id, step value passed to SpriteDrawer, flag}; flag 0 draws the whole image
     * and flag 1 draws a region chosen from a per-image frame table.
     */
    static byte[][] animations;
    static short[][] items;
    /**
     * Rows of {x, y, state}; state 0 draws the resting frame and any other value plays the
     * seven-step sequence in drawDoors before returning to 0.
     */
    short[][] doors;
    /**
     * Rows of {x, y, counter}; drawFountains cycles the counter through 0..39 and hitObstacle
     * treats the fountain as solid only while it is below 20.
     */
    short[][] fountains;
    /**
     * Rows of {x, y, counter}; 0 is idle, 1..7 counts down after a landing, and 8..14 plays the
     * drop cycle in drawFlags.
     */
    short[][] flags;
    /**
     * Rows of {x, y, state, kind}; state 0 loops the idle animation, 1..9 plays the spawn sequence
     * once, and -1 hides the bonus.
     */
    short[][] bonuses;
    /**
     * Index into doors of the last door hit by hitDoor, or -1 after loadLevel.
     */
    static byte selectedIndex;

    /**
     * Drops every level table so the next loadLevel starts empty; mapSize is null until loadMap
     * allocates it again, so tileAt and drawMap must not run between the two.
     */
    public void clearLevel() {
        flags = null;
        doors = null;
        fountains = null;
        bonuses = null;
        spawnPoints = null;
        animations = null;
        mapData = null;
        tileAttributes = null;
        mapSize = null;
        tileNames = null;
        scrollX = 0;
        scrollY = 0;
        System.gc();
    }

    /**
     * The sizes and the game screen are static, so each new LevelMap replaces them for every user
     * of this class.
     */
    public LevelMap(int _width, int _height, LevelScreen _parent) {
        viewWidth = _width;
        viewHeight = _height;
        setScroll(0, 0);
        game = _parent;
    }

    public static void setScroll(int _x, int _y) {
        scrollX = _x;
        scrollY = _y;
    }

    /**
     * The call order matters: the clear must precede loadMap, and loadMap must precede the
     * resource pack load that reads tileNames.
     */
    public void loadLevel(int _id) {

        levelId = (byte) _id;
        clearLevel();
        hasMap = false;
        selectedIndex = -1;
        // The resource name is the decimal id plus ".dat", so level 11 reads "11.dat".
        loadMap(levelId + ".dat");
        SpriteDrawer.loadResourcePack(tileNames, 1);
        // Each case sets the starting scroll and the object tables; ids without a case keep the 0,
        // 0 scroll from clearLevel and only the tile map.
        switch (levelId) {

            case 10:
                scrollX = 0;
                scrollY = 168;
                bonuses = new short[][]{{112, 312, 0, 2}};
                break;

            case 11:
                scrollX = 0;
                scrollY = 600;
                bonuses = new short[][]{{112, 743, 0, 3}};
                // Five groups to match the five animation rows below; within a group the pairs go
                // by ascending absolute x, because drawSprites stops a group at the first point
                // past the right edge.
                spawnPoints = new short[][]{
                    {
                        2, 621,
                        290, 22,
                        348, 45,
                        422, 22,
                        572, 21,
                        621, 285
                    },
                    {
                        7, 744,
                        12, 336,
                        112, 744,
                        142, 216,
                        258, 720,
                        451, 312,
                        489, 120,
                        657, 408,
                        821, 96,
                        861, 528,
                        876, 96}, {
                        77, 744,
                        265, 216,
                        396, 312,
                        424, 648,
                        641, 408,
                        726, 648,
                        745, 480,
                        800, 96
                    }, {
                        210, 720,
                        284, 145,
                        754, 481}, {
                        456, 360,
                        480, 384,
                        504, 408,
                        528, 432, -576, 168
                    }
                };
                // One row per spawn group above, in the same order; the rows with flag 1 use image
                // 78, which has a frame table in drawSprites.
                animations = new byte[][]{
                    {38, 40, 0},
                    {73, 6, 0},
                    {62, 7, 0},
                    {75, 8, 0},
                    {78, 11, 1}
                };
                doors = new short[][]{
                    {400, 80, 0},
                    {635, 55, 0},
                    {710, 55, 0},};
                break;

            case 20:
                scrollX = 0;
                scrollY = 224;
                spawnPoints = new short[][]{
                    {
                        495, 360,
                        792, 216,
                        1056, 144,
                        1464, 216,
                        1763, 360}, {
                        34, 360,
                        102, 360,
                        240, 360,
                        360, 360,
                        733, 216,
                        927, 216,
                        1332, 216,
                        1896, 360,
                        2016, 360,
                        2160, 360
                    }
                };
                animations = new byte[][]{
                    {55, 12, 0},
                    {56, 12, 0}
                };
                break;

            case 30:
                scrollX = 0;
                scrollY = 224;
                spawnPoints = new short[][]{
                    {356, 216,
                        619, 216,
                        1903, 198
                    }, {
                        839, 201,
                        875, 154,
                        1043, 201,
                        1375, 129,
                        1499, 153
                    }, {
                        809, 198,
                        868, 142,
                        1034, 191,
                        1276, 118,
                        1493, 142
                    }, {
                        795, 200,
                        963, 151,
                        970, 149,
                        1324, 127,
                        1331, 125
                    }, {
                        13, 360,
                        1065, 216,
                        2270, 144
                    }, {
                        176, 336,
                        559, 216,
                        2013, 198,
                        2310, 144

                    }, {
                        -265, 384,
                        -289, 360,
                        -313, 336,
                        -337, 312,
                        -361, 288,
                        -385, 264,
                        1990, 238}
                };


                animations = new byte[][]{
                    {50, 5, 0},
                    {49, 11, 0},
                    {51, 11, 0},
                    {52, 11, 0},
                    {73, 7, 0},
                    {75, 7, 0},
                    {78, 11, 1}
                };

                // Rows of {x, y, state, ...}; paint draws the chest only while state is 0.
                items = new short[][]{{373, 216, 0, 0}};

                doors = new short[][]{{1575, 74, 0}, {1640, 74, 0}, {2127, 136, 0}, {2200, 136, 0}};

                break;

            case 31:
                scrollX = 0;
                scrollY = 104;
                spawnPoints = new short[][]{
                    {296, 216,
                        1400, 144
                    }, {
                        114, 264,
                        459, 216,
                        586, 216,
                        942, 264,
                        1329, 144,
                        1747, 216,
                        1884, 216,
                        2108, 216
                    },
                    {
                        274, 216,
                        538, 216,
                        1026, 264,
                        1239, 144,
                        1397, 144,
                        1799, 216
                    },
                    {
                        266, 216,
                        551, 216,
                        1230, 144,
                        1368, 144,
                        1775, 216
                    }

                };

                animations = new byte[][]{
                    {54, 11, 0},
                    {28, 11, 1},
                    {29, 12, 1},
                    {53, 12, 0}
                };
                // All four flags start at counter 0, so they stay still until hitObstacle
                // registers a landing on one of them.
                flags = new short[][]{{336, 224, 0}, {360, 224, 0}, {384, 224, 0}, {408, 224, 0},};

                break;


            case 32:
                scrollX = 0;
                scrollY = 32;
                break;

            case 40:
                scrollX = 0;
                scrollY = 32;
                spawnPoints = new short[][]{{
                        115, 192,
                        265, 192,
                        403, 192,
                        553, 192,
                        691, 192,
                        841, 192
                    }};
                animations = new byte[][]{{57, 11, 0}};
                break;

            case 50:
                scrollX = 0;
                scrollY = 32;
                break;

            case 51:
                scrollX = 0;
                scrollY = 496;
                // The second fountain starts at 10, so its solid and hidden phases run 10 calls
                // out of step with the other two.
                fountains = new short[][]{
                    {1094, 710, 0},
                    {1017, 640, 10},
                    {1094, 496, 0}};
                doors = new short[][]{{902, 738, 0}};
                break;

            default:
                break;
        }
    }

    /**
     * Queues two pulsing pieces at fixed world points; each tick flips between the two poses.
     */
    public void drawBackdrop() {

        short[][] backdropPoints = {{312, 336}, {624, 672}};

        int count = backdropPoints.length;
        // Alternates 0, 1, 0, ... per tick; 0 picks transform 0 and source x 0, and 1 picks
        // transform 2 and source x 31.
        int pulseStep = LevelScreen.tick % 2;
        for (int i = 0; i < count; i++) {

            SpriteDrawer.addImage(16, backdropPoints[i][0],
                    backdropPoints[i][1], 36, (byte) (pulseStep == 0 ? 0 : 2), 6);

            SpriteDrawer.addImageRegion(70, backdropPoints[i][0] - 4,
                    backdropPoints[i][1], 31 * (pulseStep == 0 ? 0 : 1), 0, 31, 12, 36, (byte) 0, 11);

        }
    }

    /**
     * Both tables must be set, since the groups and rows are read in pairs by index.
     */
    public void drawSprites() {
        if (spawnPoints == null || animations == null) {
            return;
        }

        short spawnX;
        short spawnY;

        int count = animations.length;
        for (int i = 0; i < count; i++) {

            byte imageIndex = animations[i][0];
            byte spawnStep = animations[i][1];
            byte isListed = animations[i][2];

            int j = 0;
            // The body consumes two entries per pass: the j++ inside reads x and the loop
            // increment moves past y.
            for (j = 0; j < spawnPoints[i].length; j++) {
                spawnX = spawnPoints[i][j++];
                spawnY = spawnPoints[i][j];

                // Negative coordinates select the sprite's transform.
                int trans = 0;
                // For example (-576, 168) is drawn at (576, 168) with transform 1, and (5, -9) at
                // (5, 9) with transform 2.
                if (spawnX < 0) {
                    if (spawnY < 0) {
                        trans = 3;
                    } else {
                        trans = 1;
                    }
                } else {
                    if (spawnY < 0) {
                        trans = 2;
                    }
                }


                // Ends only this group; any later pairs in it are never drawn, which is why pairs
                // must be ordered by absolute x.
                if (Math.abs(spawnX) > scrollX + viewWidth) {
                    break;
                }

                if (isListed == 0) {
                    SpriteDrawer.addImage(imageIndex,
                            Math.abs(spawnX), Math.abs(spawnY), 36, (byte) trans, spawnStep);
                } else {
                    // Only images 78, 28 and 29 get a frame table, so an animations row with flag
                    // 1 must name one of them.
                    short[][] frames = null;
                    if (imageIndex == 78) {
                        frames = new short[][]{
                            {0, 0, 24, 24},
                            {24, 0, 24, 24,}
                        };
                    } else if (imageIndex == 28) {
                        frames = new short[][]{
                            {0, 0, 54, 24},
                            {0, 24, 54, 34},
                            {0, 58, 54, 18}
                        };
                    } else if (imageIndex == 29) {
                        frames = new short[][]{
                            {0, 0, 48, 51},
                            {48, 0, 48, 51},
                            {96, 0, 48, 51}
                        };
                    }
                    // The tick picks the frame; for image 78 at tick 5, 5 % 2 = 1 selects the
                    // region at source x 24.
                    SpriteDrawer.addImageRegion(imageIndex, Math.abs(spawnX), Math.abs(spawnY),
                            frames[LevelScreen.tick % frames.length], 36, (byte) trans, spawnStep);
                }
            }
        }
    }

    /**
     * Draws each bonus from the shared frame table and advances the spawn sequence of any bonus
     * whose state is above 0.
     */
    public void drawAnimatedItems() {

        byte[][] bonusFrames = {
            {0, 0, 8, 5},
            {8, 0, 7, 5},
            {15, 0, 5, 5},
            {20, 0, 5, 5},
            {0, 5, 6, 4},
            {0, 9, 6, 7},
            {6, 5, 9, 7},

            {15, 5, 7, 3},
            {15, 8, 7, 6},
            {22, 5, 7, 8},

            {6, 12, 9, 4},
            {16, 14, 5, 2},
            {22, 13, 3, 3},
        };

        // Rows 0..5 are cycled by tick for an idle bonus; rows 6..8 are used only by the spawn
        // sequence.
        byte[][] bonusTags = {
            {0, 5, -12, 0, 0, 9, 0, -9, 6, 0, 4, 0, -8, 7, 0, 1, 6, -8, 0, 0, 5, 7, -3, 0, 0, 6, 2, 0, 2, 0, 8, 0, -2, 6, 0},
            {0, 5, -12, 0, 0, 9, 0, -9, 6, 0, 4, 0, -8, 7, 0, 1, 6, -8, 0, 0, 5, 7, -3, 0, 0, 6, 2, 0, 2, 0, 8, 0, -2, 6, 0, 2, 3, -8, 5, 0, 11, 4, -17, 4, 0},
            {0, 5, -12, 0, 0, 9, 0, -9, 6, 0, 4, 0, -8, 7, 0, 1, 6, -8, 0, 0, 5, 7, -3, 0, 0, 6, 2, 0, 2, 0, 8, 0, -2, 6, 0, 3, 4, -8, 4, 0, 7, 3, -17, 3, 0},
            {0, 5, -12, 0, 0, 9, 0, -9, 6, 0, 4, 0, -8, 7, 0, 1, 6, -8, 0, 0, 5, 7, -3, 0, 0, 6, 2, 0, 2, 0, 8, 0, -2, 6, 0, 2, 5, -8, 3, 0, 10, 2, -17, 2, 0},
            {0, 5, -12, 0, 0, 9, 0, -9, 6, 0, 4, 0, -8, 7, 0, 1, 6, -8, 0, 0, 5, 7, -3, 0, 0, 6, 2, 0, 2, 0, 8, 0, -2, 6, 0, 7, 3, -17, 3, 0, 12, 8, -9, 2, 0},
            {0, 5, -12, 0, 0, 9, 0, -9, 6, 0, 4, 0, -8, 7, 0, 1, 6, -8, 0, 0, 5, 7, -3, 0, 0, 6, 2, 0, 2, 0, 8, 0, -2, 6, 0, 11, 4, -17, 4, 0},
            {6, 3, 0, 4, 0, 5, 10, -4, 0, 0, 8, 0, -3, 9, 0, 4, 0, -10, 10, 0, 1, 9, -10, 0, 0, 0, 8, -15, 0, 0, 9, 0, -12, 9, 0},
            {6, 7, 0, 12, 0, 5, 15, -4, 7, 0, 8, 4, -5, 17, 0, 4, 0, -12, 22, 0, 1, 21, -12, 0, 0, 0, 17, -18, 3, 0, 9, 4, -16, 17, 0},
            {6, 8, -1, 14, 0, 5, 15, 0, 10, 0, 0, 17, -1, 6, 0, 1, 24, -1, 0, 0, 8, 5, 0, 19, 0, 9, 3, -1, 21, 0, 4, 0, -1, 25, 0}
        };
        if (bonuses != null) {
            for (int i = 0; i < bonuses.length; i++) {
                // State 0 loops forever; any value other than 0 and -1 enters the one-time
                // sequence below.
                if (bonuses[i][2] == 0) {
                    SpriteDrawer.drawFrames(
                            bonuses[i][0], bonuses[i][1], 72,
                            bonusFrames, false, 25, bonusTags[LevelScreen.tick % 6]);
                } else if (bonuses[i][2] != -1) {
                    // Indexed by state - 1: state 1 draws row 6, state 2 draws row 7, states 3, 5,
                    // 7 and 9 draw row 8, and states 4, 6 and 8 draw nothing.
                    byte[] levels = {6, 7, 8, -1, 8, -1, 8, -1, 8};
                    byte level = levels[bonuses[i][2] - 1];
                    if (level != -1) {
                        SpriteDrawer.drawFrames(
                                bonuses[i][0], bonuses[i][1], 72,
                                bonusFrames, false, 25, bonusTags[level]);
                        // Row 7 appears only at state 2, so each bonus adds one pickup; a kind of
                        // 4 or more is replaced by SpriteDrawer.randomInt(0, 3).
                        if (level == 7) {
                            game.addPickup(bonuses[i][0] + 8, bonuses[i][1],
                                    (bonuses[i][3] < 4 ? bonuses[i][3] : SpriteDrawer.randomInt(0, 3)));
                        }
                    }

                    bonuses[i][2]++;
                    // After state 9 is drawn it becomes 10, which meets levels.length + 1 and
                    // marks the bonus spent.
                    if (bonuses[i][2] >= levels.length + 1) {
                        bonuses[i][2] = -1;
                    }
                }
            }
        }
    }

    /**
     * Assumes doors is not null; paint calls it only for levels 11, 30 and 51, which all set
     * doors.
     */
    public void drawDoors() {
        byte[][] doorFrames = {
            {0, 0, 4, 15},
            {0, 15, 5, 22},
            {5, 15, 7, 22},
            {12, 28, 14, 9},
            {4, 0, 9, 15},
            {13, 0, 7, 15},
            {12, 15, 9, 13},
            {20, 0, 5, 13},
            {21, 13, 3, 15}
        };

        byte[][] doorTags = {
            {0, 1, -37, 0, 0, 1, 0, -15, 0, 0, 8, 0, 0, 2, 0},
            {0, 0, -35, 9, 0, 2, 2, -13, 4, 0, 7, 8, 0, 0, 0},
            {5, 0, -28, 15, 0, 6, 5, -15, 8, 0, 4, 13, 0, 0, 0},
            {5, 0, -22, 20, 0, 6, 5, -9, 13, 0, 3, 13, 0, 0, 0},
            {5, 0, -22, 21, 0, 6, 5, -9, 14, 0, 3, 14, 0, 0, 0}
        };

        for (int i = 0; i < doors.length; i++) {
            short doorX = doors[i][0];
            short doorY = doors[i][1];
            short state = doors[i][2];

            // Maps each step 0..6 to a doorTags row; the steps rise to row 4 and come back to 0.
            byte[] frames = {0, 1, 2, 3, 4, 1, 0};
            byte[] offsetsLeft = null;
            byte[] offsetsY = {0, -2, -9, -15, -15, -2, 0};

            // Horizontal offsets depend on which way the player faces, so the door swings away
            // from the player.
            if (!game.player.mirrored) {
                offsetsLeft = new byte[]{0, 1, 2, 3, 3, 1, 0};
            } else {
                offsetsLeft = new byte[]{0, -9, -19, -25, -26, -9, 0};
            }
            // The stored step moves on but this call draws the step read earlier: a door at 1 is
            // drawn at step 1 and stored as 2, and after step 6 it wraps to 0.
            if (state != 0 && ++doors[i][2] == frames.length) {
                doors[i][2] = 0;
            }

            // Drawn mirrored only while moving, so a resting door always uses its unmirrored
            // frame.
            SpriteDrawer.drawFrames(doorX + offsetsLeft[state],
                    doorY + offsetsY[state], (levelId == 51 ? 65 : 64), doorFrames,
                    (state == 0 ? false : game.player.mirrored), 9, doorTags[frames[state]]);

            // Every level except 51 adds image 38 at 86 px left of and 50 px above each door.
            if (levelId != 51) {
                SpriteDrawer.addImage(38,
                        doorX - 86, doorY - 50, 36, (byte) 0, 31);
            }
        }
    }

    /**
     * Each case draws or queues that level's background; drawSprites then queues the spawn groups
     * for every level.
     */
    public void paint(Graphics g) {
        switch (levelId) {

            case 10:
                //Background.
                {
                    int height = 24;
                    int midY = 176;
                    // Shifts the backdrop with the scroll: at scrollY 168 top is 24 * 8 / 176 = 1,
                    // so y is 145; at scrollY 0 top is 24 and y is 0.
                    int top = height * (midY - scrollY) / midY;

                    drawSprite(g, 1, 0, scrollY - height + top, 0, -1);
                }
                break;

            case 11:
                //Background.
                {
                    int height = 24;
                    int midY = 608;
                    int top = height * (midY - scrollY) / midY;

                    drawSprite(g, 1, 0, scrollY - height + top, 0, -1);
                    drawBackdrop();
                    drawDoors();
                }
                break;

            case 20:
                //Background.
                {
                    // At the start scroll of 224 baseY is 0 and bgY 200; at scrollY 104 baseY is 5
                    // and bgY 85, and Math.max keeps it from going below 0.
                    int baseY = (224 - scrollY) / 24;
                    int bgY = scrollY + baseY - 24;
                    int bgX = scrollX / 2;

                    drawSprite(g, 2, bgX, Math.max(bgY, 0), 0, 0);
                    // Both strips scroll at a fifth of scrollX and repeat every 125 px: 125 + 0
                    // for the first, and 94 wide plus a 31 gap for the second.
                    drawSpriteRow(g, 74, scrollX / 5, scrollY + 71 + (224 - scrollY) / 2, 0,
                            0, 125, 86, 0, 2);
                    drawSpriteRow(g, 74, 11 + scrollX / 5, scrollY + 71 + (224 - scrollY) / 2 - 82,
                            125, 0, 94, 86, 31, 2);
                }
                break;

            case 30:
                //Background.
                {
                    int baseY = (224 - scrollY) / 24;
                    int bgY = scrollY + baseY - 24;
                    int bgX = scrollX;

                    drawSprite(g, 2, bgX, Math.max(bgY, 0), 0, -1);
                    drawDoors();

                    if (items != null) {
                        byte[][] chestSrc = {{0, 0, 21, 20}, {21, 0, 21, 21}};
                        for (int i = 0; i < items.length; i++) {
                            // Two frames over a cycle of 8 ticks: ticks 0 and 1 show the first
                            // region and ticks 2..7 the second.
                            if (items[i][2] == 0) {
                                SpriteDrawer.addImageRegion(77, items[i][0], items[i][1],
                                        chestSrc[(LevelScreen.tick % 8) > 1 ? 1 : 0], 36, (byte) 0, 25);
                            }
                        }
                    }
                }
                break;

            case 31:
                // The fills use a fixed 176 px width rather than viewWidth.
                g.setColor(0x990000);
                g.fillRect(scrollX, scrollY, 176, 120);
                g.setColor(0x330000);
                g.fillRect(scrollX, scrollY + 100, 176, 120);

                drawSprite(g, 6, 0, scrollY + 176 - 120, 121, -1);
                // Cycles images 7, 8 and 9, one per tick.
                drawSprite(g, 7 + (LevelScreen.tick) % 3, -121, scrollY + 176 - 120, 55, -1);
                // (-tick) % 96 stays in -95..0, so the strip slides left and its start wraps every
                // 96 ticks.
                drawSprite(g, 68, -LevelScreen.tick % 96, scrollY, 0, -1);
                drawFlags();
                break;

            case 32:
                // Both rows are at fixed y, so they do not follow scrollY.
                drawSprite(g, 10, 0, 24, 0, -1);
                drawSprite(g, 10, 0, 108, 0, -1);
                break;

            case 40:
                drawSprite(g, 5, 0, scrollY, 0, -1);
                drawSprite(g, 17, -LevelScreen.tick, scrollY + 155, 0, 50);
                break;

            case 50:
                g.setColor(0);
                g.fillRect(scrollX, scrollY, 176, 220);
                drawSprite(g, 66, -LevelScreen.tick, scrollY, 0, -1);
                drawSprite(g, 3, scrollX, scrollY + 24, 0, -1);
                break;

            case 51:
                g.setColor(0);
                g.fillRect(scrollX, scrollY, 176, 220);
                drawFountains();
                drawDoors();
                break;
            default:
                break;
        }

        drawSprites();
    }

    /**
     * Flags are drawn only while flags is set; each call advances any flag whose counter is above
     * 0.
     */
    public void drawFlags() {
        byte[][] flagFrames = {
            {0, 0, 24, 8},
            {0, 8, 24, 16},
            {0, 24, 24, 21}
        };

        if (flags != null) {
            for (int i = 0; i < flags.length; i++) {
                if (flags[i][2] < 8) {
                    // From counter 5 the flag jitters by counter % 2, so 5 and 7 draw 1 px lower
                    // and 6 draws in place.
                    SpriteDrawer.addImageRegion(12, flags[i][0],
                            flags[i][1] + (flags[i][2] > 4 ? flags[i][2] % 2 : 0), flagFrames[0], 36, (byte) 0, 15);
                    // Counter 0 stays idle until hitObstacle sets it to 1; from there it counts up
                    // by one per call.
                    if (flags[i][2] > 0) {
                        flags[i][2]++;
                    }
                } else {
                    byte[] cycle = {1, 2, 2, 2, 2, 2, 1};
                    byte[] offsets = {4, 6, 6, 6, 6, 6, 4};

                    // Counter 8 reads cycle[0] = 1, giving frame 1 at offset offsets[1] = 6;
                    // counters 9..13 give frame 2 and counter 14 gives frame 1 again.
                    byte animIndex = cycle[flags[i][2] - 8];

                    SpriteDrawer.addImageRegion(12, flags[i][0], flags[i][1] + offsets[animIndex], flagFrames[animIndex], 36, (byte) 0, 15);

                    flags[i][2]++;
                    // After counter 14 is drawn it becomes 15, so the flag returns to idle counter
                    // 0.
                    if (flags[i][2] - 8 == cycle.length) {
                        flags[i][2] = 0;
                    }
                }
            }
        }
    }

    /**
     * Each fountain runs a 40-call cycle: drawn during 0..19, hidden during 20..34, then drawn
     * only at 36 and 38.
     */
    public void drawFountains() {
        if (fountains == null) {
            return;
        }

        for (int i = 0; i < fountains.length; i++) {
            if (fountains[i][2] < 20) {
                // The left half uses transform 1 and the right half transform 0, so one 24 px
                // region forms a 48 px wide pair.
                SpriteDrawer.addImageRegion(206, fountains[i][0], fountains[i][1], 0, 0, 24, 24, 36, (byte) 1, 5);
                SpriteDrawer.addImageRegion(206, fountains[i][0] + 24, fountains[i][1], 0, 0, 24, 24, 36, (byte) 0, 5);
            } else if (fountains[i][2] % 2 == 0 && fountains[i][2] > 34) {
                SpriteDrawer.addImageRegion(206, fountains[i][0], fountains[i][1], 0, 0, 24, 24, 36, (byte) 1, 5);
                SpriteDrawer.addImageRegion(206, fountains[i][0] + 24, fountains[i][1], 0, 0, 24, 24, 36, (byte) 0, 5);
            }

            fountains[i][2]++;
            // The counter wraps at 40, so it stays in 0..39 whatever value it starts with below
            // 40.
            if (fountains[i][2] >= 40) {
                fountains[i][2] = 0;
            }
        }
    }

    // Draws the tiles.
    public void drawMap() {

        // Index of the tile at the view's top-left corner in the column-major array.
        int index = (scrollX / tileWidth) * mapSize[1] + (scrollY / tileHeight);
        // Two extra columns and rows cover tiles that are only partly inside the view.
        int colCount = (viewWidth / tileWidth) + 2;
        int rowCount = (viewHeight / tileHeight) + 2;

        for (int i = 0; i < colCount; i++) {
            int start = index + i * mapSize[1];

            for (int j = start; j < start + rowCount; j++) {
                // A view near the map edge can step past either end of the array, so each index is
                // checked before use.
                if (j < mapData.length && j >= 0) {
                    // A 0xFF byte marks an empty cell and draws nothing.
                    if (mapData[j] != (byte) 0xFF) {
                        int tileIndex = getTileIndex(mapData[j]);
                        int speed = 10;
                        // Level 20 gives tile indexes 0, 5, 7, 10 and 11 a step value of 50
                        // instead of 10.
                        if (levelId == 20) {
                            if (tileIndex == 0 || tileIndex == 5 || tileIndex == 7 || tileIndex == 10 || tileIndex == 11) {
                                speed = 50;
                            }
                        }
                        int x = (j / mapSize[1]) * tileHeight;
                        int y = ((j % mapSize[1])) * tileWidth;


                        int animStep = 0;
                        // The two type bits map one-to-one to transforms 0..3.
                        switch (getTileType(mapData[j])) {
                            case 0:
                                animStep = 0;
                                break;
                            case 1:
                                animStep = 1;
                                break;
                            case 2:
                                animStep = 2;
                                break;
                            case 3:
                                animStep = 3;
                                break;
                        }

                        // Tile images are numbered from 200, so tile index 5 draws image 205.
                        SpriteDrawer.addImageRegion(200 + tileIndex, x, y, 0, 0, tileWidth, tileHeight, 20, (byte) animStep, speed);
                    }
                }
            }
        }
    }

    /**
     * Draw order: background and sprites first, then tiles over them, then bonuses on top.
     */
    public void render(Graphics g) {
        paint(g);
        if (mapData != null) {
            drawMap();
        }
        drawAnimatedItems();
    }

    /**
     * Tests whether the tile under (_x, _y) has bit 1 set; type 0 and type 1 tiles slope in
     * opposite directions.
     */
    public boolean findSlope(int _x, int _y, boolean _left) {
        if (tileAt(_x, _y) == -1) {
            return false;
        }
        if (SpriteDrawer.testBit(tileAttributes[getTileIndex(tileAt(_x, _y))], (byte) 1)) {
            if (getTileType(tileAt(_x, _y)) == 0) {
                Player.slope = (byte) (_left ? 1 : -1);
                // Uses 24 px cells: at _x 30, _y 50 a type 0 tile gives 48 - 6 + 24 = 66 and a
                // type 1 tile gives 48 + 6 = 54.
                targetY = (short) (((_y / 24) * 24) - (_x % 24) + 24);
            } else if (getTileType(tileAt(_x, _y)) == 1) {
                Player.slope = (byte) (_left ? -1 : 1);
                targetY = (short) (((_y / 24) * 24) + (_x % 24));
            }
            return true;
        }
        return false;
    }

    public boolean isFree(int _x, int _y) {
        // tileAt returns -1 both outside the map and for an empty 0xFF cell, since 0xFF read as a
        // byte is -1, so both count as free.
        if (tileAt(_x, _y) == -1 || SpriteDrawer.testBit(tileAttributes[getTileIndex(tileAt(_x, _y))], (byte) 10)) {
            return true;
        }
        return false;
    }

    public final boolean findLedge(int _x, int _y, boolean _mirrored) {
        if (mapData == null) {
            return false;
        }

        // An empty cell or a point outside the map has no ledge.
        if (tileAt(_x, _y) == -1) {
            return false;
        }

        // A bit 0 tile is a ledge only when facing its way: type 0 when mirrored, type 1 when not.
        // The targets snap to the tile's corner, so _y = 50 with 24-pixel tiles gives 48.
        if ((SpriteDrawer.testBit(tileAttributes[getTileIndex(tileAt(_x, _y))], (byte) 0))) {
            if ((getTileType(tileAt(_x, _y)) == 0 && _mirrored) || (getTileType(tileAt(_x, _y)) == 1 && !_mirrored)) {
                targetY = (short) (_y - _y % tileHeight);
                targetX = (short) (_x - _x % tileHeight);
                return true;
            }
        }
        return false;
    }

    /**
     * Each door is a 2 x 40 px box at its position; the first overlapping door wins.
     */
    public boolean hitDoor(int _x, int _y, int _w, int _h) {
        if (doors == null) {
            return false;
        }

        for (int i = 0; i < doors.length; i++) {
            if (SpriteDrawer.overlaps(doors[i][0], doors[i][1], 2, 40, _x, _y, _w, _h)) {
                targetX = doors[i][0];
                targetY = doors[i][1];
                selectedIndex = (byte) i;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns false when the box lands on top of a solid fountain or flag, setting targetY to the
     * surface, and true otherwise.
     */
    public final boolean hitObstacle(int _x, int _y, int _w, int _h) {
        if (fountains != null) {
            for (int i = 0; i < fountains.length; i++) {
                if (fountains[i][2] < 20) {
                    // The box is probed 5 px lower, so it counts as touching slightly before
                    // contact.
                    if (SpriteDrawer.overlaps(_x, _y + 5, _w, _h,
                            fountains[i][0], fountains[i][1], 24 * 2, 24)) {
                        // Only counts from above: _y must be more than 20 px above the fountain's
                        // top, so side hits pass through.
                        if (_y < fountains[i][1] - 20) {
                            targetY = (short) (fountains[i][1] - 24);
                            return false;
                        }
                    }
                }
            }
        }

        // With no flags the answer is true, even though the fountain loop above may already have
        // run.
        if (flags == null) {
            return true;
        }

        for (int i = 0; i < flags.length; i++) {
            if (flags[i][2] < 8) {
                if (SpriteDrawer.overlaps(_x, _y + 5, _w, _h,
                        flags[i][0], flags[i][1], 24, 8)) {
                    if (_y < flags[i][1] - 6) {
                        targetY = (short) (flags[i][1] - 8);
                        // A landing on an idle flag starts its countdown in drawFlags; a flag
                        // already counting keeps its counter.
                        if (flags[i][2] == 0) {
                            flags[i][2] = 1;
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Blocks at tiles whose bit 11 is clear; empty cells, points outside the map and a missing map
     * are all walkable.
     */
    public final boolean checkWalkable(int _x, int _y) {
        if (mapData == null) {
            return true;
        }

        if (tileAt(_x, _y) == -1) {
            return true;
        }

        if (!SpriteDrawer.testBit(tileAttributes[getTileIndex(tileAt(_x, _y))], (byte) 11)) {
            // Snaps to the tile's top-left corner: _x 30, _y 50 with 24 px tiles gives targetX 24
            // and targetY 48.
            targetY = (short) (_y / tileHeight * tileHeight);
            targetX = (short) (_x / tileWidth * tileWidth);
            return false;
        }

        return true;
    }

    /**
     * Like checkWalkable but tests bit 12 and sets no targets.
     */
    public boolean isPassable(int _x, int _y) {
        if (mapData == null) {
            return true;
        }

        if (tileAt(_x, _y) == -1) {
            return true;
        }

        if (!SpriteDrawer.testBit(tileAttributes[getTileIndex(tileAt(_x, _y))], (byte) 12)) {
            return false;
        }

        return true;
    }

    private byte tileAt(int _x, int _y) {
        // Only the whole index is range-checked, so a _y past the bottom of a column reads into
        // the next column; negative values between -tileWidth and 0 divide to 0.
        int index = (_x / tileWidth) * mapSize[1] + (_y / tileHeight);
        if (index >= 0 && index < mapData.length) {
            return mapData[index];
        }
        return -1;
    }

    // Top two bits of a tile byte.
    public static int getTileType(int _tile) {
        // For example 0x85 is type 2; the byte arrives sign-extended, yet the mask still gives 2.
        return (_tile >> 6) & 3;
    }

    // Low six bits of a tile byte.
    public static int getTileIndex(int _tile) {
        // For example 0x85 gives index 5.
        return (_tile & 0x3f);
    }

    ////----------SPRITE ROUTINES-----------
    public static void drawSprite(Graphics g, int _id, int _x, int _y, int _space, int _frame) {
        Image image = SpriteDrawer.getImage(_id, 0);
        drawSpriteRow(g, _id, _x, _y, 0, 0, image.getWidth(), image.getHeight(), _space, _frame);
    }

    /**
     * Repeats a source region across the view every _w + wOffset px; _frame -1 draws straight to
     * g, and any other value queues the region with _frame as its last argument.
     */
    public static void drawSpriteRow(Graphics g, int _id, int _x, int _y, int _xSrc, int _ySrc, int _w, int _h, int wOffset, int _frame) {
        int wTemp = 0;
        wTemp = _w + wOffset;

        // Starts at the copy aligned to _x at or before scrollX: scrollX 100, _x 30 and period 125
        // give start 30, then 155, 280 up to scrollX + viewWidth; when _x is right of scrollX the
        // remainder is negative and the row starts at _x.
        for (int i = scrollX - (scrollX - _x) % wTemp; i < scrollX + viewWidth; i += wTemp) {
            if (SpriteDrawer.isOnScreen(i, _y, _w, _h, 20)) {

                if (_frame == -1) {
                    SpriteDrawer.drawRegion(g, _id, i, _y, _xSrc, _ySrc, _w, _h, 20, 0);
                } else {
                    SpriteDrawer.addImageRegion(_id, i, _y, _xSrc, _ySrc, _w, _h,
                            20, (byte) 0, _frame);
                }
            }
        }
    }

    /**
     * Rows are {x, y} or {x, y, count}; each row draws count copies side by side, one image width
     * apart.
     */
    public void drawSpriteStrip(int _id, short[][] _spawnPoints, int animType) {
        short dWidth = (short) SpriteDrawer.getImage(_id, 0).getWidth();
        byte repititions = 0;

        for (int i = 0; i < _spawnPoints.length; i++) {
            // Only row 0 decides the layout, so every row must have the same length.
            if (_spawnPoints[0].length == 2) {
                repititions = 1;
            } else {
                repititions = (byte) _spawnPoints[i][2];
            }

            // Returns at the first row past the right edge, so rows must be sorted by x.
            if (_spawnPoints[i][0] > scrollX + viewWidth) {
                return;
            }

            // Skips a row whose copies all end left of the view.
            if (_spawnPoints[i][0] + (dWidth) * repititions >= scrollX) {
                for (int j = 0; j < repititions; j++) {
                    SpriteDrawer.addImage(_id, _spawnPoints[i][0] + j * dWidth, _spawnPoints[i][1], 36, (byte) 0, animType);
                }
            }
        }
    }

    /**
     * Same layout and culling rules as drawSpriteStrip.
     */
    public void drawRepeatedSprites(int _id, short[][] _spawnPoints, int animType) {
        short dWidth = (short) SpriteDrawer.getImage(_id, 0).getWidth();
        byte repititions = 0;

        for (int i = 0; i < _spawnPoints.length; i++) {
            if (_spawnPoints[0].length == 2) {
                repititions = 1;
            } else {
                repititions = (byte) _spawnPoints[i][2];
            }

            if (_spawnPoints[i][0] > scrollX + viewWidth) {
                return;
            }

            if (_spawnPoints[i][0] + (dWidth) * repititions >= scrollX) {
                for (int j = 0; j < repititions; j++) {
                    SpriteDrawer.addImage(_id, _spawnPoints[i][0] + j * dWidth, _spawnPoints[i][1], 36, (byte) 0, animType);
                }
            }
        }
    }

    // Loads the map, also its tile data.
    public void loadMap(String _path) {
        mapData = null;
        tileAttributes = null;
        mapSize = new short[2];

        // Format: column count and row count as unsigned bytes, tile width and height bytes,
        // columns * rows map bytes, a short tile count, then for each tile a length byte, that
        // many name bytes and a short attribute word.
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream(_path));
        try {
            mapSize[0] = (short) SpriteDrawer.toUnsigned(is.readByte());
            mapSize[1] = (short) SpriteDrawer.toUnsigned(is.readByte());
            tileWidth = is.readByte();
            tileHeight = is.readByte();

            // For example 80 columns of 10 rows read 800 map bytes.
            mapData = new byte[mapSize[0] * mapSize[1]];

            is.readFully(mapData);

            short tileCount = is.readShort();

            tileNames = new String[tileCount];
            tileAttributes = new short[tileCount];

            for (int i = 0; i < tileCount; i++) {
                // The length byte is signed, so a name needs fewer than 128 bytes.
                byte[] name = new byte[is.readByte()];
                is.readFully(name);
                tileNames[i] = new String(name);
                tileAttributes[i] = is.readShort();
            }

        } catch (IOException ex) {
            // Whatever was read before the failure stays in place; the fields set later are left
            // as they were.
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
            }
        }

    }
}
