/*
 * Runs the game's screen flow on one full-screen MIDP canvas. A numeric currentState decides which
 * routine draws each frame in paint and how each key is handled in keyPressed. Most routines do
 * not draw directly; they queue images, text and shapes through SpriteDrawer, and at the end of
 * every paint the queue is sorted by depth, drawn and emptied. Most screen changes go through
 * changeState, which zeroes frameCounter and selectedIndex, records previousState and sets
 * transitioning. While transitioning or fadeOut is set, keys are dropped in every state except
 * play, until the new screen's routine clears the flags. Gameplay is delegated to a LevelScreen,
 * and save and load copy player and level fields through a SaveStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static and shared, with the constructor publishing the single canvas in
 * instance, so the screen flow acts as one global machine driven by paint, keyPressed and the show
 * and hide callbacks.
 */
public final class GameCanvas extends Canvas {

    /** Screen width. */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;

    /** Font settings. */
    protected static final Font FONT_SMALL = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font FONT_MEDIUM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font FONT_LARGE = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    /**
     * paint and keyPressed switch on literal state numbers. currentState starts at STATE_LOADING,
     * which is 1, so the first frames run the case 1 splash.
     */
    public static final int STATE_LOADING = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_TITLE = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_SETTINGS = 6;
    public static final int STATE_HELP = 7;
    public static final int STATE_ABOUT = 5;
    public static final int STATE_INTRO = 11;

    /** Input keys */
    public static final byte KEY_0 = (byte) '0';
    public static final byte KEY_1 = (byte) '1';
    public static final byte KEY_2 = (byte) '2';
    public static final byte KEY_3 = (byte) '3';
    public static final byte KEY_4 = (byte) '4';
    public static final byte KEY_5 = (byte) '5';
    public static final byte KEY_6 = (byte) '6';
    public static final byte KEY_7 = (byte) '7';
    public static final byte KEY_8 = (byte) '8';
    public static final byte KEY_9 = (byte) '9';
    public static final byte KEY_STAR = (byte) '*';
    public static final byte KEY_POUND = (byte) '#';

    /**
     * Several of these equal the literal state numbers used by paint: 14 transition, 15 fade, 16
     * resume, 17 game over, 18 credits, 19 level map, 21 weapon select, 23 save and 24 load.
     */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_TITLE = 1;
    public static final byte ACTION_NEW_GAME = 2;
    public static final byte ACTION_LOAD_GAME = 3;
    public static final byte ACTION_HELP = 4;
    public static final byte ACTION_ABOUT = 5;
    public static final byte ACTION_SETTINGS = 6;
    public static final byte ACTION_EXIT = 7;
    public static final byte ACTION_RESUME = 8;
    public static final byte ACTION_RETURN_MENU = 9;
    public static final byte ACTION_PAUSE = 10;
    public static final byte ACTION_WEAPON = 11;
    public static final byte ACTION_SKILL = 12;
    public static final byte ACTION_OPTIONS = 13;
    public static final byte ACTION_TRANSITION = 14;
    public static final byte ACTION_FADE_IN = 15;
    public static final byte ACTION_RESPAWN = 16;
    public static final byte ACTION_GAME_OVER = 17;
    public static final byte ACTION_QUIT = 18;
    public static final byte ACTION_LEVEL_MAP = 19;
    public static final byte ACTION_RESERVED_20 = 20;
    public static final byte ACTION_WEAPON_SELECT = 21;
    public static final byte ACTION_RESERVED_22 = 22;
    public static final byte ACTION_SAVE = 23;
    public static final byte ACTION_LOAD = 24;

    /**
     * Written into LevelScreen.state when New Game is chosen from the main menu, before the player
     * is initialised and the level map opens.
     */
    public static byte startValue = ACTION_PAUSE;

    // State variables
    static byte currentState = STATE_LOADING;
    static byte previousState = STATE_LOADING;
    /**
     * Shared per-state counter, advanced once per painted frame by most screens. Its meaning
     * depends on the state: animation step, help page number, pause option index or dialogue
     * command step. changeState zeroes it on every screen change.
     */
    static int frameCounter = 0;
    /**
     * Highlighted row on the main and in-game menus, and highlighted weapon slot 0..4 on the
     * weapon screen. It is zeroed by each changeState.
     */
    static int selectedIndex = 0;
    static boolean musicOn = true;
    /**
     * transitioning marks an entry animation in progress and fadeOut marks an exit animation.
     * keyPressed ignores keys while either is set unless the state is 10.
     */
    public static boolean transitioning = true;
    public static boolean fadeOut = false;

    /**
     * Owns the level and the player. paint calls it for update and drawing, and keyPressed
     * forwards keys to it in states 10 and 19.
     */
    LevelScreen gameWorld;
    /**
     * Created only when needed. loadGame drops it after copying, and saveGame drops it again at
     * the end of every saving frame, so a fresh SaveStore is built each time.
     */
    SaveStore saveData;
    static GameCanvas instance;

    //State variables
    static String[] menuItems;
    static byte textScroll;       // 文字完成进度，单位：字符
    /**
     * First line of the page currently shown, counted in lines of textScrollChars characters. It
     * advances by 2 per page because a page shows two lines.
     */
    static byte charIndex;
    static byte chapterID;           // 章节编号
    static String[] dialogueText;      //保存场景文字内容
    /**
     * Index of the paragraph of dialogueText being shown.
     */
    static byte commandIndex;  //当前索引
    /**
     * When set, the dialogue box stops revealing text and runs its closing animation, after which
     * play resumes.
     */
    static boolean dialogueFinished = false;
    /**
     * When true, keys 3 and 4 toggle selectedOption and fire ends chapters 1 and 2 at once. When
     * false, fire pages through the text.
     */
    static boolean fastScroll = true;
    /**
     * Toggled between 0 and 1 by keys 3 and 4 while fastScroll is set.
     */
    static byte selectedOption;
    /**
     * Characters per dialogue line. A page is two lines, and textScroll stops at twice this plus
     * one (17) to mark the page as fully revealed.
     */
    static byte textScrollChars = 8;
    /**
     * Drawn by the about screen, one entry per 20 px row starting at y 25.
     */
    private static final String[] contactInfo = {
        "示例游戏工作室", "客服", "000-00000000",
        "service@studio.example"
    };

    static final String[] helpLines = {
        "操作说明",
        "数字键4和方向键左:",
        "向左移动",
        "数字键6和方向键右:",
        "向右移动",
        "数字2和方向键上:",
        "向上移动",
        "数字8和方向键下:",
        "向下观察地图",
        "数字键5和中间键:",
        "攻击",
        "*键:选择武器",
        "数字键3:飞行技能"
    };
    /**
     * Recomputed on every help frame. The page-forward key clamps against it, so it holds the
     * value from the latest help paint.
     */
    private int helpPageCount;

    /**
     * Index into the two sound option labels drawn by drawSettings, so it must stay 0 or 1.
     */
    int soundOption = 0;
    /**
     * Set on every key press and cleared on every release.
     */
    static boolean keyDown;

    /**
     * Set by showNotify when the app returns while paused. The next play frame then switches
     * straight back to the pause screen.
     */
    boolean pauseRequested = false;

    public GameCanvas() {
        // Full-screen mode gives the canvas the whole display, which the fixed 176 by 220 layout
        // expects.
        setFullScreenMode(true);
        instance = this;
        gameWorld = new LevelScreen();

    }

    /** Changes to a new state and resets transition. */
    public static void changeState(final byte newState) {
        frameCounter = 0;
        selectedIndex = 0;
        // With transitioning set, keyPressed drops keys in every state except 10 until the new
        // screen's routine clears the flag.
        transitioning = true;
        fadeOut = false;
        // Only one screen is remembered. Going from help back to the menu records help as
        // previous, so there is no deeper back stack.
        previousState = currentState;
        currentState = newState;
    }

    private void drawBlankBackground() {

    }

    private void drawCredits(final Graphics g) {
        g.setFont(FONT_SMALL);
        final String[] credits = {"感谢试玩", "正式版即将推出", "示例游戏工作室"};
        g.setFont(FONT_SMALL);
        for (int i = 0; i < credits.length; ++i) {
            SpriteDrawer.addText((byte) 4, credits[i],
                    SCREEN_WIDTH / 2, 25 + i * 20,
                    Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        }
        ++frameCounter;
        if (frameCounter > 7) {
            GameMIDlet.quit();
        }
    }

    /**
     * Draws the main menu (state 4) or the in-game menu (state 5) in three phases. While
     * transitioning, the background and rows slide in. When idle, a pulsing box frames the
     * selection. When fadeOut is set, a growing circle plays, and once it completes the
     * highlighted row is acted on.
     */
    private void drawMainMenu(final Graphics g, final int x,
            final int y) {
        SpriteDrawer.sinTable = null;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE));
        final int ROW_GAP = 25;
        // The selection box is sized from a four-character label in the large italic font set
        // above, so every row gets the same box whatever its text.
        int boxWidth = g.getFont().stringWidth("读取游戏");
        int boxHeight = g.getFont().getHeight();
        // In state 4 a Load row appears only when the SaveStore reports a save. This makes the
        // list six rows long instead of five, and that shifts the index meaning used in the
        // selection switch below.
        if (currentState == 4) {
            // Created lazily so loaded can be read. loadGame drops it again after copying its
            // values into the player.
            if (saveData == null) {
                saveData = new SaveStore();
            }
            if (saveData.loaded) {
                menuItems = new String[]{
                    "新  游  戏",
                    "读取游戏",
                    "帮       助",
                    "关       于",
                    "设       置",
                    "退       出",};
            } else {
                menuItems = new String[]{
                    "新  游  戏",
                    "帮       助",
                    "关       于",
                    "设       置",
                    "退       出"
                };
            }
        } else {
            menuItems = new String[]{
                "继续游戏",
                "返回菜单",
                "帮       助",
                "设       置",
                "退       出"
            };
        }
        if (transitioning) {
            // The left operand uses frameCounter before the post-increment, so the background
            // offset is 10*f*f - 176, clamped to 0. For f = 0, 1, 2, 3, 4 it is -176, -166, -136,
            // -86 and -16, and at f = 5 it reaches 0.
            final int slideInX = Math.min(10 * frameCounter * frameCounter++
                    - SCREEN_WIDTH, 0);
            // Uses the counter after the increment, so the rows slide in from the right. With f+1
            // = 1, 2, 3, 4 the centre x is 171, 156, 131 and 96, and from f+1 = 5 it is held at
            // the screen centre, 88.
            final int menuOffsetX = Math.max(SCREEN_WIDTH
                    - frameCounter * frameCounter * 5, SCREEN_WIDTH / 2);

            SpriteDrawer.addImage(0, x + slideInX, y,
                    Graphics.TOP | Graphics.LEFT, (byte) 0, 1);

            for (int i = 0; i < menuItems.length; ++i) {
                SpriteDrawer.addText((byte) 4, menuItems[i], x + menuOffsetX,
                        y + 40 + i * ROW_GAP,
                        Graphics.TOP | Graphics.HCENTER, 0x996633,
                        4);
            }
            // When the background lands, the slide ends and the counter restarts at 0 for the
            // pulse table.
            if (slideInX == 0) {
                transitioning = false;
                frameCounter = 0;
            }
        } else if (!fadeOut) {
            SpriteDrawer.addImage(0, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
            SpriteDrawer.addImage(32, x, y + SCREEN_HEIGHT,
                    Graphics.BOTTOM | Graphics.LEFT,
                    (byte) 0, 2);
            SpriteDrawer.addImage(32,
                    x + SCREEN_WIDTH - 36,
                    y, Graphics.TOP | Graphics.LEFT,
                    (byte) 3, 2);
            for (int i = 0; i < menuItems.length; ++i) {
                SpriteDrawer.addText((byte) 4, menuItems[i], x + SCREEN_WIDTH / 2,
                        y + 40 + i * ROW_GAP,
                        Graphics.TOP | Graphics.HCENTER, 0x996633,
                        4);
            }
            // The selected row is queued again in black at the same depth 4. The depth sort keeps
            // equal depths in queue order, so this copy draws over the brown one.
            SpriteDrawer.addText((byte) 4, menuItems[selectedIndex],
                    x + SCREEN_WIDTH / 2, y + 40 + selectedIndex * ROW_GAP,
                    Graphics.TOP | Graphics.HCENTER, 0x000000, 4);

            // frameCounter stays within 0..7 here because it is wrapped right after use and zeroed
            // when the slide ends. The box grows by 0, 1 or 2 px on each side to pulse.
            int[] FLASH_STEPS = {0, 0, 1, 1, 2, 2, 1, 1};
            int offset = FLASH_STEPS[frameCounter];
            drawSelectionBox(x + SCREEN_WIDTH / 2 - boxWidth / 2 - offset,
                    y + 40 + selectedIndex * ROW_GAP - offset,
                    boxWidth + offset * 2, boxHeight + offset * 2, 5);
            ++frameCounter;
            if (frameCounter >= FLASH_STEPS.length) {
                frameCounter = 0;
            }
        } else if (!SpriteDrawer.drawGrowingCircle(g, 0, 0, frameCounter++,
                false)) {

            // While the circle is still growing, the menu stays drawn without highlight or box.
            SpriteDrawer.addImage(0, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
            for (int i = 0; i < menuItems.length; ++i) {
                SpriteDrawer.addText((byte) 4, menuItems[i],
                        x + SCREEN_WIDTH / 2, y + 40 + i * ROW_GAP,
                        Graphics.TOP | Graphics.HCENTER, 0x996633,
                        4);
            }
        } else {
            // Reached on the frame the circle completes. The index is read against the list built
            // this frame, so with a save present 0 is new game, 1 load, 2 help, 3 about, 4
            // settings and 5 exit.
            if (currentState == 4) {
                switch (selectedIndex) {
                    //start a new game
                    case 0: {
                        // Starts a fresh game: the level state gets startValue, the player is
                        // reinitialised, and the level map screen opens.
                        LevelScreen.state = startValue;
                        this.gameWorld.player.init();
                        changeState((byte) 19);
                        break;
                    }
                    // Without a save the Load row is absent, so each index from 1 up names the
                    // next row down: 1 help, 2 about, 3 settings and 4 exit to credits.
                    case 1: {
                        if (saveData.loaded) {
                            changeState((byte) 24);
                        } else {
                            changeState((byte) 7);
                        }
                        break;
                    }
                    case 2: {
                        if (saveData.loaded) {
                            changeState((byte) 7);
                        } else {
                            changeState((byte) 8);
                        }
                        break;
                    }
                    case 3: {
                        if (saveData.loaded) {
                            changeState((byte) 8);
                        } else {
                            changeState((byte) 6);
                        }
                        break;
                    }
                    case 4: {
                        if (saveData.loaded) {
                            changeState((byte) 6);
                        } else {
                            changeState((byte) 18);
                        }
                        break;
                    }
                    case 5: {
                        changeState((byte) 18);
                        break;
                    }
                }
            } else {
                // In-game menu rows: 0 resumes play, 1 returns to the main menu, 2 help, 3
                // settings and 4 exit to credits.
                switch (selectedIndex) {
                    case 0: {
                        changeState((byte) 10);
                        break;
                    }
                    case 1: {
                        changeState((byte) 4);
                        break;
                    }
                    case 2: {
                        changeState((byte) 7);
                        break;
                    }
                    case 3: {
                        changeState((byte) 6);
                        break;
                    }
                    case 4: {
                        changeState((byte) 18);
                        break;
                    }
                }
            }

        }
    }

    /** Fill entire screen with a color. */
    public void fillScreen(final Graphics g, final int color) {
        // Fills from (0, 0) in the Graphics' current coordinates, so after a translate the
        // rectangle moves with the translation.
        g.setColor(color);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void drawGameOver() {
        // Counts the frames shown: for counts 1 to 25 the text descends 5 px per frame and stops
        // at y 110 from count 22, and at count 26 the main menu opens.
        ++frameCounter;
        if (frameCounter > 25) {
            changeState((byte) 4);
        } else {
            SpriteDrawer.addText((byte) 4, "游戏结束",
                    SCREEN_WIDTH / 2,
                    Math.min(frameCounter * 5, SCREEN_HEIGHT / 2),
                    Graphics.TOP | Graphics.HCENTER,
                    0x123456, 0);
        }
    }

    /**
     * Intro screen. While transitioning, it shows the still image for a few frames. It then runs a
     * wave effect driven by frameCounter from 1600 up to 2000, after which a blinking prompt
     * appears. Once the counter has reached 2000, a key sets fadeOut, and the next frame opens the
     * main menu.
     */
    private void drawIntro() {
        if (transitioning) {
            // Uses the counter before incrementing. The value exceeds 20 first when the counter is
            // 6 (24), so the still frame shows for seven frames.
            final int cz = frameCounter++ * 4;
            SpriteDrawer.addImage(48, 0, 0, Graphics.TOP
                    | Graphics.LEFT, (byte) 0, 0);
            if (cz > 20) {
                transitioning = false;
                // 1600 is the starting point of the wave. Adding 18 per frame reaches 2014 after
                // 23 frames, which passes the 2000 threshold that enables both the prompt and the
                // key.
                frameCounter = 1600;
            }
        } else if (fadeOut) {
            changeState((byte) 4);
        } else {
            if (frameCounter >= 2000) {
                final int[] BLINK_STEPS = {-1, 1, 2, 3, 4, 5, 7, 7, 7, 7, 7, 7,
                    7, 7, 3, 2, -1};
                // The table index moves about one step per frame, because the counter grows by 18
                // while the divisor is 16. Each step scales a grey: 7 gives 0xEEEEEE, and -1 hides
                // the prompt for that frame to make it blink.
                int step = BLINK_STEPS[(frameCounter - 2000) / 16 % BLINK_STEPS.length];
                int rgb = 0x222222 * step;
                final String prepareText = "按任意键继续";
                if (step != -1) {
                    SpriteDrawer.addText((byte) 4, prepareText,
                            SCREEN_WIDTH / 2, 190,
                            Graphics.TOP | Graphics.HCENTER, rgb,
                            2);
                }
            }

            SpriteDrawer.addImage(48, 0, 0, Graphics.TOP
                    | Graphics.LEFT, (byte) 0, 0);
            // The += advances the counter even after it passes 2000, which keeps the blink table
            // moving, while the value passed to drawWave is capped at 2000.
            SpriteDrawer.drawWave(42,
                    0, 0, Math.min(2000, frameCounter += 18));
        }
    }

    // No operation for drawing.
    public final void drawNothing(final Graphics g, final int playTime) {

    }

    // Shows a splash logo on a white screen, then advances as if a key was pressed.
    private void drawSplash(final Graphics g, final int scene) {
        Image img = null;

        switch (scene) {

            case 0:
                img = SpriteDrawer.getImage(41, 0);
                break;

            case 1:
                img = SpriteDrawer.getImage(69, 0);
                break;

            default:
                break;
        }

        // Shows the logo for the first nine frames after entry. It draws straight to g over a
        // white fill instead of going through the draw queue.
        if (++frameCounter < 10) {
            fillScreen(g, 0xFFFFFF);
            g.drawImage(img, SCREEN_WIDTH >>> 1, SCREEN_HEIGHT >>> 1,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // Both flags are cleared first, because keyPressed drops keys outside state 10 while
            // either is set, and the synthetic key would otherwise be lost.
            fadeOut = false;
            transitioning = false;
            keyPressed(KEY_0);
        }
    }

    /**
     * Called once per frame. It runs the routine for the current state, then flushes the draw
     * queue filled by that routine and advances LevelScreen.tick. Routines that only queue items
     * have no visible effect until the flush at the end.
     */
    public void paint(final Graphics g) {
        g.setFont(FONT_SMALL);
        switch (currentState) {
            case 0:
                drawSplash(g, 0);
                break;

            case 1:
                drawSplash(g, 1);
                break;

            case 3:
                drawIntro();
                break;
            case 4: {
                // The main menu is laid out at scroll 0,0. Resetting the scroll before reading it
                // makes the x and y passed in both 0.
                LevelMap.setScroll(0, 0);
                drawMainMenu(g, LevelMap.scrollX, LevelMap.scrollY);
                break;
            }
            case 5: {
                // Queued positions in these states include LevelMap.scrollX and scrollY.
                // Translating by the negative scroll brings them back to screen coordinates.
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                drawMainMenu(g, LevelMap.scrollX, LevelMap.scrollY);
                break;
            }
            case 6: {
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                fillScreen(g, 0x000000);
                drawSettings(g);
                break;
            }
            case 7: {
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                fillScreen(g, 0x000000);
                drawHelpScreen(g);
                break;
            }
            case 8: {
                fillScreen(g, 0x000000);
                drawAboutScreen(g);
                break;
            }
            case 9: {
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                drawDialogueScene(g);
                break;
            }
            case 10: {
                // The world advances exactly once per painted frame, so game speed follows the
                // repaint rate.
                gameWorld.update();
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                gameWorld.paint(g, true);
                // Assigned directly rather than through changeState, so frameCounter and the flags
                // are kept. The frame just painted stays as the last play frame before the pause.
                if (pauseRequested) {
                    currentState = 11;
                }
                break;
            }
            //pause
            case 11: {
                // Pause text is drawn directly in screen coordinates, without a translate or fill,
                // and clears pauseRequested so showNotify's flag is used only once.
                g.setColor(0xFFFFFF);
                g.drawString("暂停", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2,
                        Graphics.TOP | Graphics.HCENTER);
                transitioning = false;
                pauseRequested = false;
                break;
            }
            case 12: {
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                gameWorld.paint(g, true);
                // A 44 px box with 4 rows gives an 11 px growth step, and the box's lower
                // reference sits 44 px below the scroll origin.
                drawScrollingText(g, LevelMap.scrollX,
                        LevelMap.scrollY + 44, 44,
                        4);
                break;
            }
            case 13: {
                fillScreen(g, 0x000000);
                drawPauseOptions();
                break;
            }
            case 14: {
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                // Paints the world without advancing it, while the circle transition runs over it.
                gameWorld.paint(g, false);
                drawTransition(g);
                break;
            }
            case 15: {
                drawFadeScene(g);
                break;
            }
            case 16: {
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                drawResumeScreen(g);
                break;
            }
            case 17: {
                fillScreen(g, 0x000000);
                drawGameOver();
                break;
            }
            case 18: {
                fillScreen(g, 0x000000);
                drawCredits(g);
                break;
            }
            case 19: {
                gameWorld.paintMap(g);
                break;
            }
            case 21: {
                g.translate(-LevelMap.scrollX, -LevelMap.scrollY);
                drawWeaponSelect(g, LevelMap.scrollX, LevelMap.scrollY);
                break;
            }
            case 23: {
                fillScreen(g, 0x000000);
                // Saving and loading run inside paint, one step per frame, so their animations and
                // the storage access share the paint call.
                saveGame();
                break;
            }
            case 24: {
                fillScreen(g, 0x000000);
                loadGame();
                break;
            }
            default:
                break;
        }

        // Must come after the state routine so everything it queued this frame is sorted and
        // drawn. It also empties the queue for the next frame.
        flushDrawQueue(g);
        LevelScreen.tick++;
    }

    /**
     * Respawn sequence. It forces the player into state 13 with moveX 4 each frame until the
     * player's stateTimer passes 25. It then restores moveX 3, unfreezes the player, sets player
     * state 7 and returns to play with both flags cleared.
     */
    private void drawResumeScreen(final Graphics g) {

        gameWorld.player.dirty = false;
        Player.moveX = 4;

        if (gameWorld.player.state != 13) {
            gameWorld.player.setState((byte) 13);
        }
        if (gameWorld.player.stateTimer > 25) {
            changeState((byte) 10);
            Player.moveX = 3;
            Player.frozen = false;
            gameWorld.player.setState((byte) 7);
            fadeOut = false;
            transitioning = false;
        }
        gameWorld.player.update();
        // The horizontal scroll is pinned to 0 during the sequence, while the vertical scroll is
        // kept.
        LevelMap.setScroll(0, LevelMap.scrollY);
        gameWorld.paint(g, true);
    }

    /**
     * Lists three pause choices 20 px apart, centred and ending at mid-screen. keyPressed case 13
     * keeps the chosen index in frameCounter.
     */
    private void drawPauseOptions() {
        LevelMap.setScroll(0, 0);

        SpriteDrawer.addText((byte) 4, "继续游戏",
                SCREEN_WIDTH / 2,
                SCREEN_HEIGHT / 2 - 40,
                Graphics.TOP | Graphics.HCENTER,
                0x123456, 1);
        SpriteDrawer.addText((byte) 4, "回主菜单", SCREEN_WIDTH / 2,
                SCREEN_HEIGHT / 2 - 20,
                Graphics.TOP | Graphics.HCENTER,
                0x123456, 1);
        SpriteDrawer.addText((byte) 4, "退出游戏", SCREEN_WIDTH / 2,
                SCREEN_HEIGHT / 2,
                Graphics.TOP | Graphics.HCENTER,
                0x123456, 1);
    }

    private void drawDialogueScene(final Graphics g) {
        // changeState zeroes the counter, so frame 0 only draws the bar. The backdrop, logo and
        // randomly chosen image strip are queued on frame 1 alone.
        if (frameCounter == 1) {
            fillScreen(g, 0x000000);
            LevelMap.setScroll(0, 0);
            SpriteDrawer.addImage(0, 0, 0, Graphics.TOP
                    | Graphics.LEFT, (byte) 0, 0);
            SpriteDrawer.addImage(39, SCREEN_WIDTH / 2,
                    200, Graphics.TOP | Graphics.HCENTER,
                    (byte) 0, 0);
            SpriteDrawer.addImageRegion(61,
                    46, 22,
                    122 * SpriteDrawer.randomInt(0, 2),
                    0,
                    122, 124, 20,
                    (byte) 0,
                    1);
        }

        int sx = LevelMap.scrollX + SCREEN_WIDTH / 2
                - SpriteDrawer.getImage(39, 0).getWidth() / 2 + 11;
        int sy = LevelMap.scrollY + SCREEN_HEIGHT - 20;
        sy += 4;
        // A red bar grows 5 px per frame from just left of the logo's centre, 4 px above the
        // bottom edge.
        SpriteDrawer.addShape((byte) 1,
                sx, sy, frameCounter * 5, 2,
                true, 20,
                0xCC0000, 3);
        // A level state of 20 or more ends the game with the credits screen instead of continuing.
        if (LevelScreen.state >= 20) {
            changeState((byte) 18);
        }
        if (frameCounter >= 2) {
            // From frame 2, the world is given the step index 0, 1, 2 and so on. When it reports
            // completion, the circle transition to play starts.
            if (gameWorld.handleCommand(frameCounter - 2)) {
                changeState((byte) 14);
                return;
            }
        }
        ++frameCounter;
    }

    /**
     * Dialogue box for state 12. While dialogueFinished is false, the box opens over the first
     * rows frames and resets paging. It then reveals the current paragraph one character per frame
     * across two lines next to a portrait. When dialogueFinished is set, the box shrinks over rows
     * frames and play resumes.
     */
    private void drawScrollingText(final Graphics g, final int x, final int y,
            final int height, final int rows) {
        final Font FONT_LINE = FONT_LARGE;
        final int CHAR_HEIGHT = FONT_LINE.getHeight();
        final int TEXT_LINE_WIDTH = FONT_LINE.charWidth('字')
                * textScrollChars;
        // Rounds the height down to a multiple of rows, so the box grows in equal steps. For
        // example 44 with 4 rows stays 44, with an 11 px step.
        final int finalHeight = height - height % rows;
        int scrollSpeed = finalHeight / rows;
        g.setFont(FONT_LINE);
        if (!dialogueFinished) {
            // During opening, the paging indices are reset every frame, so text always starts at
            // the first paragraph and line.
            if (frameCounter < rows) {
                drawTextBox(g, x, y - (finalHeight + scrollSpeed
                        * frameCounter) / 2, SCREEN_WIDTH, frameCounter
                        * scrollSpeed);
                charIndex = 0;
                selectedOption = 0;
                commandIndex = 0;
            } else {
                drawTextBox(g, x, y - finalHeight, SCREEN_WIDTH, rows
                        * scrollSpeed);
                // The chapter text is reassigned on every frame. A chapterID with no case keeps
                // whatever dialogueText already holds.
                switch (chapterID) {
                    case 0: {
                        fastScroll = false;
                        final String[] text = new String[]{
                            "救命啊!...救命啊!1",
                            "大叔你怎么了?0",
                            "我是这个村子的村民,有魔兽袭击了村子,不要过去很危险!1",
                            "我会小心的!0",
                            "听说这个魔兽有把很厉害的剑1",
                            "我过去看看0",};
                        dialogueText = text;
                    }
                    break;
                    case 1: {
                        fastScroll = false;
                        final String[] text = new String[0];
                        dialogueText = text;
                    }
                    break;

                    case 2: {
                        fastScroll = false;
                        final String[] text = new String[0];
                        dialogueText = text;
                    }
                    break;
                    case 4: {
                        fastScroll = false;
                        final String[] text = new String[0];
                        dialogueText = text;
                    }
                    break;
                    default:
                        break;
                }
                // A chapter with no text closes the box at once.
                if (dialogueText == null || dialogueText.length == 0) {
                    dialogueFinished = true;
                    frameCounter = 0;
                    return;
                }
                // Draw one paragraph of text; its last character is the speaker's portrait index.
                final String str = dialogueText[commandIndex];
                // The speaker's position doubles as the exclusive end of the readable text.
                // Integer.parseInt throws NumberFormatException if that last character is not a
                // digit.
                int speakerIndex = str.length() - 1;
                int speaker = Integer.parseInt(str.substring(speakerIndex));
                int avatarWidth = 36;
                if (speaker != -1) {
                    // The speaker number selects a 36 px wide column of the portrait strip:
                    // speaker 1 starts at x 36.
                    SpriteDrawer.addImageRegion(35,
                            x,
                            y - (height - SpriteDrawer.getImage(35, 0).getHeight()) / 2,
                            speaker * avatarWidth, 0,
                            avatarWidth, 38,
                            Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 599);
                }
                // First line: from charIndex*8, up to textScroll characters of at most 8, clamped
                // to the speaker position. For a 12-character paragraph with the speaker at 11,
                // ten frames show 8 characters on this line and 3 on the next.
                SpriteDrawer.addText((byte) 4,
                        str.substring(Math.min(charIndex * textScrollChars,
                        speakerIndex), Math.min(speakerIndex, (charIndex * textScrollChars)
                        + Math.min(textScroll, textScrollChars))),
                        x + (SCREEN_WIDTH - TEXT_LINE_WIDTH
                        - avatarWidth >>> 1) + avatarWidth,
                        y - finalHeight + (finalHeight / 2 - CHAR_HEIGHT) / 2 + 4,
                        Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 603);
                // Second line: starts 8 characters after the first and reveals textScroll minus 8
                // characters, so it fills only after the first line is complete.
                SpriteDrawer.addText((byte) 4, str.substring(Math.min((charIndex + 1)
                        * textScrollChars, speakerIndex), Math.min(speakerIndex,
                        (charIndex + 1) * textScrollChars + Math.min(
                        Math.max(textScroll - textScrollChars, 0),
                        textScrollChars))), x + (SCREEN_WIDTH - TEXT_LINE_WIDTH
                        - avatarWidth >>> 1) + avatarWidth,
                        y - finalHeight / 2 + (finalHeight / 2 - CHAR_HEIGHT) / 2
                        + 1, Graphics.TOP
                        | Graphics.LEFT, 0xFFFFFF, 603);
                // Caps at 17 (two lines plus one). The fire key reads that value as the signal
                // that the page is fully shown and the next press should turn the page.
                textScroll = (byte) Math.min(++textScroll, textScrollChars * 2 + 1);
            }
        } else {
            // Closing uses the opening formula with rows - frameCounter, so the box shrinks back
            // over the same number of frames.
            if (frameCounter < rows) {
                drawTextBox(g, x, y - (finalHeight + scrollSpeed
                        * (rows - frameCounter)) / 2, SCREEN_WIDTH,
                        (rows - frameCounter) * scrollSpeed);
            } else {
                // Both branches resume play with the player in state 7 and clear dialogueFinished,
                // so the next dialogue starts with an opening box.
                if (chapterID == 1 || chapterID == 2) {
                    changeState((byte) 10);  //change to normal play
                    gameWorld.player.setState((byte) 7);
                } else {
                    changeState((byte) 10);
                    gameWorld.player.setState((byte) 7);
                }
                dialogueFinished = false;
            }
        }
        // Wrapping from above 100 back to 5 keeps the counter at or above rows, so an open box
        // stays in its full-size branch without the counter growing without bound.
        frameCounter = frameCounter > 100 ? 5
                : frameCounter + 1;
    }

    /**
     * Plays a growing circle from the top left. On completion, a level state of -1 opens the level
     * map and any other state opens the dialogue scene.
     */
    private void drawFadeScene(final Graphics g) {
        LevelMap.setScroll(0, 0);
        byte state = LevelScreen.state;
        if (SpriteDrawer.drawGrowingCircle(g, 0, 0, frameCounter++, false)) {
            if (state == -1) {
                changeState((byte) 19);

            } else {
                changeState((byte) 9);
            }
        }
    }

    // Transition drawing.
    private void drawTransition(final Graphics g) {
        // The circle is drawn at the current scroll because the world is painted in translated
        // coordinates. frameCounter advances only while the circle is still growing.
        if (!SpriteDrawer.drawGrowingCircle(g, LevelMap.scrollX, LevelMap.scrollY,
                frameCounter, true)) {
            ++frameCounter;
        } else {
            changeState((byte) 16);
        }
    }

    private void drawAboutScreen(final Graphics g) {
        // Clearing both flags on every frame lets keys through from the first about frame.
        fadeOut = false;
        transitioning = false;
        drawBlankBackground();
        SpriteDrawer.addText((byte) 4, "关      于", SCREEN_WIDTH / 2, 5,
                Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        for (int i = 0; i < contactInfo.length; ++i) {

            SpriteDrawer.addText((byte) 4, contactInfo[i], SCREEN_WIDTH / 2,
                    25 + i * 20, Graphics.TOP | Graphics.HCENTER,
                    0xFFFFFF, 1);
        }
    }

    /**
     * Help screen, with frameCounter as the page number. Keys 3 and 4 step the page inside its
     * bounds, and arrows appear only where another page exists in that direction.
     */
    private void drawHelpScreen(final Graphics g) {
        final int PAGE_LINES = 6;
        // Ceiling division: (13 - 1) / 6 + 1 = 3 pages.
        helpPageCount = (helpLines.length - 1) / PAGE_LINES + 1;
        if (frameCounter >= helpPageCount
                || frameCounter < 0) {
            // Brings an out-of-range page back into 0..count-1. For example -1 becomes (-1 + 3) %
            // 3 = 2. A page count of zero is not possible, since the formula always adds 1.
            frameCounter = (frameCounter + helpPageCount) % helpPageCount;
        }
        int firstLine = frameCounter * PAGE_LINES;
        drawBlankBackground();
        g.setFont(FONT_SMALL);
        SpriteDrawer.addText((byte) 4, "游戏帮助", 89 + LevelMap.scrollX,
                5 + LevelMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xF0F0FF,
                111);

        for (int i = 0; i < PAGE_LINES && firstLine + i < helpLines.length; ++i) {
            SpriteDrawer.addText((byte) 4,
                    helpLines[firstLine + i], LevelMap.scrollX + SCREEN_WIDTH / 2,
                    55 + i * 20 + LevelMap.scrollY,
                    Graphics.TOP | Graphics.HCENTER, 0xF0F0FF,
                    111);
        }

        if (frameCounter != 0) {
            SpriteDrawer.addText((byte) 4, "<<",
                    87 + (LevelMap.scrollX),
                    174 + (LevelMap.scrollY), Graphics.TOP | Graphics.RIGHT, 0xF0F0FF,
                    111);
        }
        if (frameCounter != helpPageCount - 1) {
            SpriteDrawer.addText((byte) 4, ">>",
                    89 + LevelMap.scrollX,
                    174 + (LevelMap.scrollY), Graphics.TOP | Graphics.LEFT, 0xF0F0FF,
                    111);
        }
        fadeOut = false;
        transitioning = false;
    }

    /**
     * Weapon select (state 21). The screen slides in from the left (10*f*f - 176, done at f = 5),
     * slides out the same way on exit, and then returns to play. selectedIndex is the highlighted
     * slot, 0..4. Player.weapon is the equipped slot and indexes the 5-entry tables below, so it
     * must stay in 0..4.
     */
    private void drawWeaponSelect(final Graphics g, final int x, final int y) {

        int offsetX;
        if (transitioning) {
            offsetX = frameCounter * frameCounter * 10 - SCREEN_WIDTH;
            if (offsetX >= 0) {
                offsetX = 0;
                transitioning = false;
            }
            SpriteDrawer.addImage(15, x + offsetX, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
            ++frameCounter;
        } else if (fadeOut) {
            // Slide-out mirrors the slide-in. The offset is -160 at f = 4 and -250 at f = 5, which
            // is the first value below -176, so play resumes then.
            offsetX = -frameCounter * frameCounter * 10;
            // Queued at depth 101 while the world is painted directly beneath it this frame. The
            // flush at the end of paint draws the sliding panel over the world.
            SpriteDrawer.addImage(15, x + offsetX, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 101);
            gameWorld.paint(g, true);
            if (offsetX < -SCREEN_WIDTH) {
                changeState((byte) 10);
            }
            ++frameCounter;
        } else {
            byte weapon = Player.weapon;
            SpriteDrawer.addImage(15, x, y, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
            // Five 56 by 12 labels stacked in one image. The row for the highlighted slot starts
            // at y 12*slot.
            final int[][] SELECTED_ICON_RECTS = {
                {0, 0, 56, 12},
                {0, 12, 56, 12},
                {0, 24, 56, 12},
                {0, 36, 56, 12},
                {0, 48, 56, 12},};
            SpriteDrawer.addImageRegion(80,
                    x + 16, y + 165,
                    SELECTED_ICON_RECTS[selectedIndex],
                    20,
                    (byte) 0,
                    1);
            int[] FLASH_STEPS = {0, 0, 1, 1, 2, 2, 1, 1};
            int offset = FLASH_STEPS[frameCounter % FLASH_STEPS.length];
            drawSelectionBox(x + 86 - offset,
                    y + 28 + selectedIndex * 33 - offset,
                    75 + offset * 2, 31 + offset * 2, 5);
            final int[] WEAPON_Y = {74, 69, 74, 74, 74};
            // Weapon images stacked vertically: each y equals the previous y plus the previous
            // height (0, 0+33, 33+14, 47+42, 89+42). WEAPON_Y lowers the short slot-1 image to 69
            // instead of 74 to line it up.
            final int[][] WEAPON_RECTS = {
                {0, 0, 60, 33},
                {0, 33, 60, 14},
                {0, 47, 60, 42},
                {0, 89, 60, 42},
                {0, 131, 60, 42},};
            SpriteDrawer.addImageRegion(33, x + 14,
                    y + WEAPON_Y[weapon], WEAPON_RECTS[weapon], 20,
                    (byte) 0, 2);
            // Marker beside the equipped slot, 34 px per slot down from y 39.
            SpriteDrawer.addImage(76,
                    x + 134,
                    y + 39 + weapon * 34,
                    Graphics.TOP | Graphics.LEFT,
                    (byte) 0, 3);

            // Each true entry in Player.keyState shows the unlocked label for slots 2 and up, at
            // 34 px per row from y 98.
            boolean[] keys = Player.keyState;
            for (int i = 0; i < keys.length; ++i) {
                if (keys[i]) {
                    SpriteDrawer.addImageRegion(79,
                            x + 86,
                            y + 98 + 34 * i,
                            0, i * 24, 75, 24,
                            20, (byte) 0, 2);
                }
            }
            ++frameCounter;
        }
    }

    /**
     * Runs once. The first frame after changeState(24) still has transitioning set, so it copies
     * the stored values into the player and the level statics, drops the store and opens the level
     * map.
     */
    public void loadGame() {
        if (transitioning) {
            if (saveData == null) {
                saveData = new SaveStore();
            }
            gameWorld.player.energy = (short) saveData.energy;
            gameWorld.player.hitPoints = (short) saveData.hitPoints;
            gameWorld.player.maxEnergy = (short) saveData.maxEnergy;
            gameWorld.player.maxHitPoints = (short) saveData.maxHitPoints;
            gameWorld.player.power = (byte) saveData.power;
            gameWorld.player.experience = (byte) saveData.experience;
            Player.keyState =
                    saveData.unlockedSkills;
            LevelScreen.visited = saveData.unlockedItems;
            LevelScreen.state = (byte) saveData.stage;
            // Released here so that the main menu's next check builds a new SaveStore instead of
            // reusing this one.
            saveData = null;
            changeState((byte) 19);
        }
    }

    /**
     * Save screen. While transitioning, it shows "saving" and on the fifth frame (counter 4)
     * copies player and level fields into a new SaveStore, marks it loaded, stores it and ends
     * transitioning. It then shows "saved" until the counter reaches 5 or more, sets fadeOut, and
     * opens the level map on the following frame.
     */
    public void saveGame() {

        if (transitioning) {

            SpriteDrawer.addText((byte) 4, "保存中...",
                    SCREEN_WIDTH / 2 + LevelMap.scrollX, SCREEN_HEIGHT / 2 + LevelMap.scrollY,
                    Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 20);
            if (this.saveData == null) {
                this.saveData = new SaveStore();
            }
            // Fields are written before save() is called, with loaded set true, so the stored
            // record is marked as present.
            if (frameCounter++ == 4) {
                this.saveData.energy = this.gameWorld.player.energy;
                this.saveData.hitPoints = this.gameWorld.player.hitPoints;
                this.saveData.maxEnergy = this.gameWorld.player.maxEnergy;
                this.saveData.maxHitPoints = this.gameWorld.player.maxHitPoints;
                this.saveData.power = this.gameWorld.player.power;
                this.saveData.experience = this.gameWorld.player.experience;
                this.saveData.unlockedSkills = Player.keyState;

                this.saveData.unlockedItems = LevelScreen.visited;
                this.saveData.stage = LevelScreen.state;
                this.saveData.loaded = true;

                this.saveData.save();
                transitioning = false;
            }
            // Dropped on every transitioning frame, so each frame before the copy constructs a
            // fresh SaveStore.
            this.saveData = null;

        } else {
            // Checked before fadeOut is set below, so the change happens one frame after the flag
            // appears. That frame still queues the saved text.
            if (fadeOut) {
                changeState((byte) 19);
            }
            if (frameCounter++ >= 5) {
                fadeOut = true;
            }

            SpriteDrawer.addText((byte) 4, "保存完毕",
                    SCREEN_WIDTH / 2 + LevelMap.scrollX, SCREEN_HEIGHT / 2 + LevelMap.scrollY,
                    Graphics.TOP | Graphics.HCENTER, 0xF0F0FF, 20);
        }
    }

    /**
     * Settings screen with a single sound row. The value label is picked by soundOption, and keys
     * 7 and 11 return to the previous screen.
     */
    private void drawSettings(final Graphics g) {
        fadeOut = false;
        transitioning = false;
        drawBlankBackground();

        SpriteDrawer.addText((byte) 4,
                "游戏设置", 89 + LevelMap.scrollX, 5 + LevelMap.scrollY, Graphics.TOP | Graphics.HCENTER,
                0xFFFFFF, 1);
        final String[] SETTINGS = {"声音",};
        final String[] SETTINGS_OPTIONS = {"开", "关"};
        final int MARGIN_Y = 30;
        for (int i = 0; i < SETTINGS.length; ++i) {
            SpriteDrawer.addText((byte) 4, SETTINGS[i],
                    70 + LevelMap.scrollX,
                    90 + MARGIN_Y * i + LevelMap.scrollY,
                    Graphics.TOP | Graphics.HCENTER, 0x123456, 1);
            SpriteDrawer.addText((byte) 4, SETTINGS_OPTIONS[soundOption],
                    110 + LevelMap.scrollX,
                    90 + MARGIN_Y * i + LevelMap.scrollY,
                    Graphics.TOP | Graphics.HCENTER, 0x123456, 1);

        }
    }

    /**
     * Frames a rectangle with four corner images from image 13, using transforms 0 to 3. The left
     * corners sit 10 px left of x, and the bottom corners are anchored by their bottom edge at y +
     * h.
     */
    public void drawSelectionBox(final int x, final int y, final int w,
            final int h, final int size) {
        SpriteDrawer.addImage(13, x - 10, y,
                Graphics.TOP | Graphics.LEFT, (byte) 0,
                size);
        SpriteDrawer.addImage(13, x + w, y,
                Graphics.TOP | Graphics.LEFT, (byte) 1,
                size);
        SpriteDrawer.addImage(13, x - 10, y + h,
                Graphics.BOTTOM | Graphics.LEFT, (byte) 2,
                size);
        SpriteDrawer.addImage(13, x + w, y + h,
                Graphics.BOTTOM | Graphics.LEFT, (byte) 3,
                size);
    }

    // User input.
    public void keyPressed(int key) {
        // Taking the absolute value folds negative key codes onto positive ones, so the switches
        // below match both -1 and 1 as key 1.
        int actualKey = Math.abs(key);
        keyDown = true;
        // Keys are ignored during entry and exit animations everywhere except play, where they
        // still reach the world.
        if (fadeOut || transitioning) {
            if (!(currentState == 10)) {
                return;
            }
        }
        switch (currentState) {
            case 0: {
                // Any key skips the first splash.
                changeState((byte) 1);
                break;
            }
            case 1: {
                // Leaving the second splash releases its logo image before the intro starts.
                SpriteDrawer.releaseImage(69);
                changeState((byte) 3);
                break;
            }
            case 3: {
                // Ignored until the wave has finished and the prompt is showing. frameCounter is
                // zeroed here, and the next intro frame sees fadeOut and moves to the menu.
                if (frameCounter >= 2000) {
                    fadeOut = true;
                    frameCounter = 0;
                }
                break;
            }
            case 4:
            case 5: {
                switch (actualKey) {

                    // Key 1 moves up and wraps from the top row to the last row of menuItems, as
                    // built on the latest menu frame.
                    case 1: {
                        if (selectedIndex > 0) {
                            --selectedIndex;
                        } else {
                            selectedIndex = menuItems.length - 1;
                        }
                        break;
                    }

                    case 2: {
                        if (selectedIndex < menuItems.length - 1) {
                            ++selectedIndex;
                        } else {
                            selectedIndex = 0;
                        }
                        break;
                    }

                    case 5:
                    case 6: {
                        // Starts the exit circle. drawMainMenu acts on selectedIndex once the
                        // circle completes.
                        frameCounter = 0;
                        fadeOut = true;
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (actualKey) {
                    case 7:
                    case 11: {
                        // Keys 7 and 11 leave settings for whichever screen opened it.
                        changeState(previousState);
                        break;
                    }

                }

                break;
            }

            case 7: {
                switch (actualKey) {

                    case 3: {
                        if (frameCounter > 0) {
                            --frameCounter;
                        }
                        break;
                    }
                    case 4: {
                        // Page-forward stops at the last page. The back key stops at page 0, so
                        // the arrows and the page always agree.
                        if (frameCounter < helpPageCount
                                - 1) {
                            ++frameCounter;
                        }
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 11: {
                        frameCounter = 0;
                        changeState(previousState);
                        break;
                    }
                }
                break;
            }

            case 8: {
                switch (actualKey) {
                    case 5:
                    case 6:
                    case 7:
                    case 11: {
                        changeState(previousState);
                        break;
                    }
                }
                break;
            }
            case 10: {
                // The world receives every play key first, including keys that also switch screens
                // below.
                gameWorld.handleKey(actualKey);

                switch (actualKey) {
                    case 6: {
                        changeState((byte) 5);
                        break;
                    }
                    case 7: {
                        changeState((byte) 11);
                        break;
                    }
                    // The star key opens weapon select. That screen slides in, so keys are ignored
                    // until it lands.
                    case KEY_STAR: {
                        changeState((byte) 21);
                        break;
                    }
                }

                break;
            }
            case 11: {
                switch (actualKey) {
                    case 7: {
                        changeState((byte) 10);
                        break;
                    }
                }

                break;
            }
            case 12: {
                // Fire (-5) folds onto 5, beside KEY_5 ('5').
                switch (actualKey) {
                    case 3: {
                        if (fastScroll) {
                            selectedOption = (byte) ((selectedOption
                                    == 0) ? 1
                                    : 0);
                        }
                        break;
                    }
                    case 4: {
                        if (fastScroll) {
                            selectedOption = (byte) ((selectedOption
                                    == 0) ? 1
                                    : 0);
                        }
                        break;
                    }
                    case 5:
                    case KEY_5: {
                        if (!dialogueFinished) {
                            if (!fastScroll) {
                                // Fire turns the page only when all 17 positions are shown, and
                                // otherwise completes the page at once. The last-page test uses
                                // the full string length, including the speaker digit. For a
                                // 12-character paragraph, (12 + 7) / 8 - 2 = 0, so at charIndex 0
                                // the next press moves on to the next paragraph.
                                if (textScroll == textScrollChars * 2 + 1) {
                                    if (charIndex >= (dialogueText[commandIndex].length()
                                            + textScrollChars - 1)
                                            / textScrollChars - 2) {
                                        if (commandIndex == dialogueText.length
                                                - 1) {
                                            // On the last paragraph, fire sets dialogueFinished
                                            // and restarts the counter, and the next frame begins
                                            // shrinking the box.
                                            dialogueFinished = true;
                                            frameCounter = 0;
                                            return;
                                        }
                                        charIndex = 0;
                                        textScroll = 0;
                                        ++commandIndex;
                                    } else {
                                        textScroll = 0;
                                        charIndex += 2;
                                    }
                                } else if (textScroll < textScrollChars * 2 + 1) {
                                    textScroll = (byte) (textScrollChars * 2 + 1);
                                }
                            } else {
                                // In fast mode, fire ends chapters 1 and 2 immediately. Other
                                // chapters ignore it.
                                switch (chapterID) {
                                    case 1: {
                                        dialogueFinished = true;
                                        frameCounter = 0;
                                        break;
                                    }
                                    case 2: {
                                        dialogueFinished = true;
                                        frameCounter = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 13: {
                switch (actualKey) {
                    case 1: {
                        // frameCounter holds the pause choice 0..2, and keys 1 and 2 wrap it in
                        // both directions.
                        frameCounter = frameCounter - 1 <= -1 ? 2
                                : frameCounter - 1;
                        break;
                    }
                    case 2: {
                        frameCounter = frameCounter + 1 >= 3 ? 0
                                : frameCounter + 1;
                        break;
                    }
                    case 5:
                    case 6: {
                        // Choice 0 opens the dialogue scene, choice 1 the main menu and choice 2
                        // the credits, which then quit.
                        switch (frameCounter) {
                            case 0: {
                                changeState((byte) 9);
                                break;
                            }
                            case 1: {
                                changeState((byte) 4);
                                break;
                            }
                            case 2: {
                                changeState((byte) 18);
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 19: {
                gameWorld.handleKey(actualKey);
                break;
            }
            case 21: {
                switch (actualKey) {
                    case 1: {
                        // Slots 0 and 1 are always available. Slot n from 2 is available only when
                        // Player.keyState[n - 2] is true, and the loop skips locked slots until it
                        // reaches an unlocked one or wraps below 2. Example with nothing unlocked:
                        // from 0, key 1 goes to 4, then 3, then 2, then 1 and stops.
                        selectedIndex = (selectedIndex - 1) <= -1 ? 4 : selectedIndex - 1;
                        if (selectedIndex >= 2) {
                            while (!(Player.keyState[selectedIndex - 2])) {
                                selectedIndex = (selectedIndex - 1) <= -1 ? 4 : selectedIndex - 1;

                                if (selectedIndex < 2) {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Same rule going down. With nothing unlocked, from 1 the slot goes to 2,
                        // 3, 4 and wraps to 0, which ends the loop.
                        selectedIndex = (selectedIndex + 1) >= 5 ? 0 : selectedIndex + 1;
                        if (selectedIndex >= 2) {
                            while (!(Player.keyState[selectedIndex - 2])) {
                                selectedIndex = (selectedIndex + 1) >= 5 ? 0 : selectedIndex + 1;

                                if (selectedIndex < 2) {
                                    break;
                                }
                            }
                        }
                        break;

                    }
                    case 5:
                    case KEY_5: {
                        // Fire equips the highlighted slot and has the player recompute its damage
                        // for that weapon.
                        Player.weapon = (byte) selectedIndex;
                        gameWorld.player.updateDamage();
                        break;
                    }
                    case KEY_STAR: {
                        // Star starts the slide-out only when idle. After it, drawWeaponSelect
                        // returns to play.
                        if (!transitioning && !fadeOut) {
                            frameCounter = 0;
                            fadeOut = true;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public void keyReleased(int key) {
        if (currentState == 10) {
            // In play, a release lets the world update the player, so held and released keys both
            // reach it.
            gameWorld.updatePlayer();
        }
        keyDown = false;
    }

    public void drawTextBox(final Graphics g, final int x, final int y,
            final int w, final int h) {
        // Queues a filled black rectangle at depth 101, above the world and below the dialogue
        // text at 603.
        SpriteDrawer.addShape((byte) 1, x, y, w, h, true, Graphics.TOP | Graphics.LEFT, 0, 101);
    }

    /**
     * Draws the queued entries in depth order, then resets the head to 0, so every frame starts
     * with an empty queue.
     */
    private void flushDrawQueue(final Graphics g) {
        sortDrawQueue();
        for (int i = 0; i < SpriteDrawer.spriteQueueHead; ++i) {
            SpriteDrawer.drawShape(g,
                    SpriteDrawer.spriteQueue[i]);
        }
        SpriteDrawer.spriteQueueHead = 0;
    }

    // Insertion sort of the queued draw entries by depth.
    private static void sortDrawQueue() {
        // Sorts the queue's indices by their depth in spriteZ. Because it compares with strict
        // less-than, entries of equal depth keep the order in which they were queued, so later
        // entries draw on top.
        int i, j;
        for (i = 1; i < SpriteDrawer.spriteQueueHead; ++i) {
            if ((SpriteDrawer.spriteZ[SpriteDrawer.spriteQueue[i]] < SpriteDrawer.spriteZ[SpriteDrawer.spriteQueue[i - 1]])) {
                int temp = SpriteDrawer.spriteQueue[i];
                j = i - 1;
                // The first shift happens without testing because the outer check has already
                // shown that entry i is shallower than i - 1. The loop then shifts deeper entries
                // right until the slot for temp is found.
                do {
                    SpriteDrawer.spriteQueue[j + 1] = SpriteDrawer.spriteQueue[j];
                } while (--j >= 0
                        && SpriteDrawer.spriteZ[temp] < SpriteDrawer.spriteZ[SpriteDrawer.spriteQueue[j]]);
                SpriteDrawer.spriteQueue[j + 1] = temp;
            }
        }
    }

    /**
     * When the app comes back while paused, it goes through one play frame. pauseRequested then
     * sends paint straight back to the pause screen, which draws the pause text and clears the
     * flag.
     */
    public void showNotify() {
        if (currentState == 11) {
            changeState((byte) 10);
            pauseRequested = true;
            repaint();
        }
    }

    public void hideNotify() {
        // When the canvas is hidden during play, it switches to the pause state so the world stops
        // updating.
        if (currentState == 10) {
            changeState((byte) 11);
        }
    }
}
