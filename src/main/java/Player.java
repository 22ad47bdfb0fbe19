/*
 * Runs the player as a numbered state machine driven by input and a per-tick update. onKey and
 * onRelease request states through setState, which only records nextState; update applies the
 * request at the start of the next tick and resets frame. Each state's step then picks tableRow,
 * moves through moveBy and sets drawX and drawY for draw. moveBy resolves vertical and then
 * horizontal motion against game.world: it snaps to tiles, ledges, slopes and doors and moves
 * LevelMap.scrollX. Most shared state (moveX, moveY, attackPhase, weapon, savedX, savedY and the
 * tables) is static, and load must run before update or draw because it builds moveTable and
 * frameData.
 */
import java.util.Vector;

public final class Player extends Sprite {
   /**
    * WALK_SPEED is read only in state 13, as the downward push passed to moveBy each walking step,
    * not as a horizontal speed.
    */
   public static final byte WALK_SPEED = 6;
   public static final byte RUN_SPEED = 6;
   public static final byte JUMP_SPEED = 4;
   public static byte combo;
   public static final byte START_STATE = 0;
   /**
    * Static and set by the constructor, so every Player instance reads the screen of the most
    * recently constructed one.
    */
   public static LevelScreen game;
   /**
    * Set to true whenever moveBy completes a horizontal step.
    */
   public static boolean scrolled = false;
   /**
    * Set by the down key in state 7 and cleared by onRelease, so one held press counts once.
    */
   public static boolean keyLatched = false;
   /**
    * Reset to true at the start of each update; state 21 clears it so draw skips the moveTable
    * offsets.
    */
   public static boolean followCamera = true;
   Vector items = new Vector();
   static byte[][] tileData;
   /**
    * tableRow indexes both frameData and moveTable, so every row a state picks must exist in both.
    */
   static byte[][] frameData;
   /**
    * Built in load with 72 rows of four columns. moveBy reads columns 0 and 1 for its ledge
    * probes, and draw shifts the sprite by column 0 or 1 and by column 3. The highest row any
    * state picks, 71, is its last row.
    */
   static byte[][] moveTable;
   /**
    * Holds the state being left at each setState call. Case 7 and moveBy test it to choose
    * follow-up poses.
    */
   public static byte prevState;
   public static byte nextState;
   /**
    * Set to 0 when idle, 1 when an attack starts from state 7 and 2 when attack is pressed again
    * during it. Only phase 1 lets state 8 cut the attack short.
    */
   public static byte attackPhase;
   /**
    * Rebuilt from zero each update by the state step, either added to or overwritten with x and y.
    */
   int drawX;
   int drawY;
   /**
    * Set by the direction keys and cleared by onRelease. State 13 also ramps moveX upward each
    * tick.
    */
   static byte moveX;
   static byte moveY;
   byte tableRow;
   /**
    * Counts down by one per update until it reaches zero; set to 8 after a fall respawn and at the
    * end of state 21.
    */
   byte invulnTimer;
   boolean hitFlag;
   /**
    * While true, onKey ignores every key.
    */
   static boolean frozen = false;
   static boolean paused = false;
   static boolean airborne = false;
   static boolean canMove = true;
   static boolean inAirState = false;
   /**
    * Zeroed at the start of each vertical branch of moveBy. State 13 multiplies a nonzero value by
    * WALK_SPEED for its downward push.
    */
   static byte slope = 0;
   /**
    * Respawn point used when the player falls below the map. Set in load and each time moveBy
    * lands the player on a tile edge.
    */
   static short savedX;
   static short savedY;
   byte power;
   byte experience;
   boolean dirty;
   // Updates since the state was last set; the walk-in waits on it.
   int stateTimer;
   /**
    * Selects the attack frames in state 8 and the damage bonus in updateDamage.
    */
   static byte weapon;
   static boolean[] keyState = new boolean[3];

   /**
    * Stores the screen only. init and load still have to run before the player can be updated or
    * drawn.
    */
   public Player(LevelScreen levelScreen) {
      game = levelScreen;
   }

   /**
    * Damage is recomputed only in updateDamage, which load calls. Running init before load
    * therefore lets the reset power of 1 count.
    */
   public void init() {
      this.maxHitPoints = 20;
      this.maxEnergy = 20;
      keyState = new boolean[]{false, false, false};
      this.power = 1;
      this.hitPoints = this.maxHitPoints;
      this.energy = 0;
   }

   /**
    * Reads role.dat through game.loadLevelData. Entry 0 is kept as frameData, entry 2 is handed to
    * SpriteDrawer.buildImageGroup and then dropped, and entry 1 is discarded.
    */
   public void load(int level) {
      moveTable = new byte[][]{{2, 3, 4, 0}, {2, 3, 5, 0}, {7, 6, 3, -3}, {7, 4, 2, -2}, {2, 1, 1, 0}, {7, 4, 3, -3}, {7, 4, 2, -2}, {3, 0, 2, 0}, {8, 4, 5, 0}, {2, 4, 2, 0}, {2, 4, 2, 9}, {7, -10, 8, 0}, {3, 11, 8, -5}, {5, 2, 8, 0}, {20, -11, 15, -13}, {5, 4, 7, 0}, {27, -10, 26, -37}, {7, -9, 52, -37}, {4, 20, 33, -39}, {0, 8, -10, 0}, {2, 9, -4, 0}, {7, 0, 4, 0}, {2, 17, -11, 0}, {2, 13, -3, 0}, {2, 22, -19, 0}, {2, 7, 2, 0}, {2, 13, 9, 0}, {2, 27, 10, 0}, {2, 24, -3, 0}, {2, 14, -3, 0}, {11, 26, 4, 0}, {11, 17, 2, 0}, {7, 15, 10, 0}, {2, 45, 11, 0}, {2, 49, -3, 0}, {2, 23, -3, 0}, {4, 14, -3, 0}, {11, 28, 5, 0}, {11, 17, 5, 0}, {11, 17, 4, 0}, {8, 14, 11, 0}, {2, 44, 11, 0}, {2, 48, -3, 0}, {2, 22, -3, 0}, {3, 14, -3, 0}, {12, 28, 6, 0}, {12, 17, 6, 0}, {12, 17, 5, 0}, {6, 15, 10, 0}, {2, 46, 13, 0}, {2, 50, -3, 0}, {2, 24, -3, 0}, {6, 14, -3, 0}, {7, 31, 6, 0}, {7, 17, 5, 0}, {7, 17, 5, 0}, {2, 13, -9, 0}, {2, 13, 1, 0}, {2, 23, 4, 0}, {2, 20, 5, 0}, {2, 17, 0, 0}, {2, 3, 4, 0}, {14, 3, 6, 0}, {16, 6, 18, 0}, {18, 9, 26, 0}, {18, 13, 7, 0}, {17, 9, 5, 0}, {25, 12, 5, 0}, {4, 9, 9, -20}, {17, 4, 20, 0}, {15, 4, 8, 0}, {8, 4, 5, 0}};
      byte[][][] levelData = game.loadLevelData("role.dat");
      frameData = levelData[0];
      tileData = levelData[2];
      levelData[1] = null;
      SpriteDrawer.buildImageGroup(63, tileData, 2);
      tileData = null;
      this.state = 7;
      this.updateDamage();
      this.hitFlag = false;
      combo = 0;
      this.invulnTimer = 0;
      // Starts just left of x = 0, at 152 below the current vertical scroll. The start point also
      // becomes the respawn point.
      this.x = -10;
      this.y = (short)(LevelMap.scrollY + 152);
      savedX = this.x;
      savedY = this.y;
      attackPhase = 0;
   }

   /**
    * Called whenever moveBy grounds the player. It ends the falling states 10 and 5 by requesting
    * state 7.
    */
   private void resetCombo() {
      combo = 0;
      if (this.state == 10 || this.state == 5) {
         this.setState((byte)7);
      }

   }

   // Moves the player by (dx, dy), resolving collisions against the level map.
   public void moveBy(int dx, int dy) {
      // Column 0 is how far the pose reaches behind x and column 1 how far ahead. The ledge probes
      // below use them.
      byte backOffset = moveTable[this.tableRow][0];
      byte frontOffset = moveTable[this.tableRow][1];
      byte offsetY = moveTable[this.tableRow][3];
      byte extent = moveTable[this.tableRow][2];
      // The collision box is a fixed 13 by 32 whatever the pose. y is the feet and y - height the
      // head.
      this.width = 13;
      this.height = 32;
      LevelMap world = game.world;
      // Outside states 4, 5, 10, and 23 past frame 3, hitDoor is never called and normal movement
      // runs. In those states a hit on the 16 by 14 probe at (x-2, y-20) takes the else branch
      // into the door.
      if (this.state != 5 && this.state != 4 && this.state != 10 && (this.state != 23 || this.frame <= 3) || !world.hitDoor(this.x - 2, this.y - 20, 16, 14)) {
         // While falling, a ledge found 30 above the feet ends the move in state 14. With row 9,
         // used by states 5 and 10, facing right at x = 100, the probe sits at 100 + 4 + 13 = 117.
         if (this.state == 5 || this.state == 10) {
            if (!this.mirrored) {
               if (world.findLedge(this.x + frontOffset + this.width, this.y - 30, this.mirrored)) {
                  this.x = (short)(LevelMap.targetX - 2);
                  this.y = (short)(LevelMap.targetY + 42 - 2);
                  this.setState((byte)14);
                  return;
               }
            } else if (world.findLedge(this.x - backOffset, this.y - 30, this.mirrored)) {
               // Mirrored hangs sit 14 further right of the target than unmirrored ones: targetX +
               // 12 against targetX - 2.
               this.x = (short)(LevelMap.targetX - 12 + 24);
               this.y = (short)(LevelMap.targetY + 42 - 2);
               this.setState((byte)14);
               return;
            }
         }

         if (dy > 0) {
            slope = 0;
            // Both slope probes sit at the body centre, 2 above and 6 below the feet. Either hit
            // takes the else branch and stands the player on the slope.
            if (!world.findSlope(this.x + this.width / 2, this.y - 2, this.mirrored) && !world.findSlope(this.x + this.width / 2, this.y + 6, this.mirrored)) {
               if (!world.hitObstacle(this.x, this.y, this.width, 4)) {
                  this.y = LevelMap.targetY;
                  this.resetCombo();
               } else if (!world.checkWalkable(this.x, this.y + dy)) {
                  this.y = (short)((this.y + dy) / LevelMap.tileHeight * LevelMap.tileHeight);
                  savedY = this.y;
                  savedX = this.x;
                  this.resetCombo();
               } else if (!world.checkWalkable(this.x + this.width, this.y + dy)) {
                  this.y = (short)((this.y + dy) / LevelMap.tileHeight * LevelMap.tileHeight);
                  savedY = this.y;
                  savedX = this.x;
                  this.resetCombo();
               } else {
                  // Nothing stopped the fall, so the full step is taken.
                  this.y += dy;
                  // Only a first step off the ground from a state outside this list switches to
                  // 10. slope was just zeroed above, so that test always passes here.
                  if (this.state != 10 && this.state != 5 && slope == 0 && this.state != 16 && this.state != 18 && this.state != 23 && this.state != 20) {
                     this.setState((byte)10);
                  } else if (prevState == 16) {
                     this.setState((byte)18);
                  }
               }
            } else {
               this.y = LevelMap.targetY;
               this.resetCombo();
            }
         } else if (dy < 0) {
            slope = 0;
            // While rising, except in state 4, a successful findSlope at either probe snaps y to
            // LevelMap.targetY.
            if (this.state != 4 && (world.findSlope(this.x + this.width / 2, this.y - 2, this.mirrored) || world.findSlope(this.x + this.width / 2, this.y + 2, this.mirrored))) {
               this.y = LevelMap.targetY;
               this.resetCombo();
            }

            // The head is probed at the centre, height above the new y. When it is blocked the
            // rise for this step is dropped entirely, not shortened.
            if (world.isFree(this.x + this.width / 2, this.y + dy - this.height)) {
               this.y += dy;
            }

            // In canvas state 10 the head may not rise above 30 below the vertical scroll.
            if (GameCanvas.currentState == 10) {
               this.y = (short)Math.max(LevelMap.scrollY + 30, this.y);
            }
         }

         if (dx != 0) {
            // leading edge of the body in the direction of movement
            int edge = dx + (dx < 0 ? 0 : this.width);
            // The leading edge is probed 5 and 14 above the feet, and then at head height. Any
            // blocked probe snaps x flush to the tile edge instead of moving.
            if (world.isPassable(this.x + edge, this.y - 5) && world.isPassable(this.x + edge, this.y - 14)) {
               if (!world.isPassable(this.x + edge, this.y - this.height)) {
                  if (dx < 0) {
                     // If the tile width were 16, moving left with x 100 and dx -6 gives 94 / 16 *
                     // 16 + 16 = 96.
                     this.x = (short)((this.x + edge) / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth);
                  } else {
                     // If the tile width were 16, moving right with x 100 and dx 6 probes 119 and
                     // snaps to 112 - 13 - 1 = 98.
                     this.x = (short)((this.x + edge) / LevelMap.tileWidth * LevelMap.tileWidth - this.width - 1);
                  }
               } else {
                  this.x += dx;
                  scrolled = true;
                  // The camera follows each step except in states 8 and 16.
                  if (this.state != 8 && this.state != 16) {
                     LevelMap.scrollX += dx;
                  }
               }
            } else if (dx < 0) {
               this.x = (short)((this.x + edge) / LevelMap.tileWidth * LevelMap.tileWidth + LevelMap.tileWidth);
            } else {
               this.x = (short)((this.x + edge) / LevelMap.tileWidth * LevelMap.tileWidth - this.width - 1);
            }
         }

         if (GameCanvas.currentState == 10) {
            // In canvas state 10, x is kept between 0 and 8 short of the map's pixel width.
            this.x = (short)Math.max(0, this.x);
            this.x = (short)Math.min(this.x, LevelMap.mapSize[0] * LevelMap.tileWidth - 8);
         }

      } else {
         // Entering a door: x and y snap to the door target and state 23 plays the walk-through.
         this.x = (short)(LevelMap.targetX + (this.mirrored ? -10 : 0));
         this.y = (short)(LevelMap.targetY + 30);
         this.setState((byte)23);
      }
   }

   public void draw() {
      // blink while invulnerable
      if (this.invulnTimer % 2 != 1) {
         if (followCamera) {
            // When followCamera is set, x is shifted by the pose's rear reach, which is column 1
            // instead of column 0 when mirrored because the pose is flipped, and y by column 3.
            SpriteDrawer.drawSpriteList(this.drawX - (this.mirrored ? moveTable[this.tableRow][1] : moveTable[this.tableRow][0]), this.drawY + moveTable[this.tableRow][3], 400, this.mirrored, 30, frameData[this.tableRow]);
         } else {
            SpriteDrawer.drawSpriteList(this.drawX, this.drawY, 400, this.mirrored, 30, frameData[this.tableRow]);
         }

      }
   }

   public void update() {
      // Applies a state requested by setState during the previous tick.
      if (nextState != this.state) {
         this.frame = 0;
         this.state = nextState;
      }

      this.drawX = 0;
      this.drawY = 0;
      ++this.stateTimer;
      followCamera = true;
      if (this.invulnTimer > 0) {
         --this.invulnTimer;
      }

      // In canvas state 10, walking stops as soon as no key is held.
      if (GameCanvas.currentState == 10 && !GameCanvas.keyDown && this.state == 13) {
         this.setState((byte)7);
      }

      // fell below the map: lose half the hit points and respawn at the last safe spot
      if (this.y > LevelMap.mapSize[1] * LevelMap.tileHeight) {
         // Halving never drops below 1: 20 hit points become 10, and 1 stays 1. An invulnTimer of
         // 8 gives four hidden ticks while blinking.
         this.hitPoints = (short)Math.max(this.hitPoints / 2, 1);
         this.x = savedX;
         this.y = savedY;
         this.setState((byte)7);
         this.invulnTimer = 8;
      }

      switch(this.state) {
      case 4: {
         // moveX supplies the horizontal drift, which left/right set to ±6 in the air. stepY totals
         // -36 over 8 frames, after which state 5 starts.
         this.frames = new byte[]{8, 8, 8, 8, 8, 20, 9, 9};
         // Total rise is -10 - 8 - 6 - 4 - 4 - 4 = -36.
         this.tableRow = this.frames[this.frame];
         byte[] stepX = new byte[]{moveX, moveX, moveX, moveX, moveX, moveX, moveX, moveX};
         byte[] stepY = new byte[]{-10, -8, -6, -4, -4, -4, 0, 0};
         this.moveBy(stepX[this.frame], stepY[this.frame]);
         this.drawX += this.x;
         this.drawY += this.y;
         ++this.frame;
         if (this.frame >= this.frames.length) {
            this.setState((byte)5);
         }
         break;
      }
      case 5: {
         this.frames = new byte[]{9, 9, 9, 9};
         this.tableRow = this.frames[this.frame];
         byte[] stepX = new byte[]{moveX, moveX, moveX, moveX};
         // The four falling steps of 8, 9, 9 and 10 also total 36 and mirror the rise of state 4.
         // State 10 then continues the fall.
         byte[] stepY = new byte[]{8, 9, 9, 10};
         this.moveBy(stepX[this.frame], stepY[this.frame]);
         this.drawX += this.x;
         this.drawY += this.y;
         if (this.state == 5) {
            ++this.frame;
         }

         if (this.frame >= this.frames.length) {
            this.setState((byte)10);
         }
         break;
      }
      case 6:
      case 9:
      case 11:
      case 12:
      case 19:
      case 22:
      case 24:
      case 25:
      case 26:
      default:
         break;
      case 7:
         inAirState = false;
         // Row 19 shows only on the first frame after landing from state 5 or 10. Otherwise frames
         // 0 and 1 of every ten use row 0 and the rest use row 1.
         if (prevState != 5 && prevState != 10 || this.frame != 0) {
            this.tableRow = (byte)(this.frame % 10 > 1 ? 1 : 0);
         } else {
            this.tableRow = 19;
         }

         attackPhase = 0;
         // A constant downward probe of 5 lets moveBy notice lost footing and switch to state 10.
         this.moveBy(0, 5);
         this.drawX += this.x;
         this.drawY += this.y;
         ++this.frame;
         break;
      case 8:
         // weapon must be 0..4, because cutFrames below is indexed by it.
         switch(weapon) {
         case 0:
            this.frames = new byte[]{25, 26, 27, 28, 28, 29, 30, 30, 31};
            break;
         case 1:
            this.frames = new byte[]{57, 58, 58, 59, 59, 60};
            break;
         case 2:
            this.frames = new byte[]{32, 33, 34, 35, 35, 36, 37, 38, 39, 39};
            break;
         case 3:
            this.frames = new byte[]{40, 41, 42, 43, 43, 44, 45, 46, 47, 47};
            break;
         case 4:
            this.frames = new byte[]{48, 49, 50, 51, 51, 51, 52, 53, 54, 55, 55, 55};
         }

         // The attack frame must stay below the chosen array's length; setState starts it at 0.
         this.tableRow = this.frames[this.frame];
         // Gravity keeps acting during the attack.
         this.moveBy(0, 10);

         this.drawX = this.x;
         this.drawY = this.y;
         ++this.frame;
         if (this.frame >= this.frames.length) {
            this.setState((byte)7);
            attackPhase = 0;
            this.hitFlag = false;
         } else if (attackPhase == 1) {
            // a single press ends the attack early at this frame for each weapon
            int[] cutFrames = new int[]{4, 5, 4, 4, 5};
            // Weapon 0 is cut at frame 4 of its 9, weapon 4 at frame 5 of its 12.
            if (this.frame == cutFrames[weapon]) {
               this.frame = 0;
               this.setState((byte)7);
               attackPhase = 0;
               this.hitFlag = false;
            }
         }
         break;
      case 10:
         // Falls 10 per tick until moveBy grounds the player in state 7 or catches a ledge in
         // state 14.
         this.tableRow = 9;
         this.moveBy(0, 10);
         this.drawX += this.x;
         this.drawY += this.y;
         break;
      case 13: {
         this.frames = new byte[]{2, 3, 4, 5, 6, 7};
         this.tableRow = this.frames[this.frame];
         byte step;
         // Starting from the 3 that onKey sets, the steps run 3, 4, 5, 6 and then stay at 6.
         if (moveX < 6) {
            step = moveX;
            moveX = (byte)(step + 1);
         } else {
            step = 6;
         }

         // The downward push keeps the feet on the ground or slope while walking.
         if (this.mirrored) {
            if (slope == 0) {
               this.moveBy(-step, WALK_SPEED);
            } else {
               this.moveBy(-step, slope * WALK_SPEED);
            }
         } else if (slope == 0) {
            this.moveBy(step, WALK_SPEED);
         } else {
            this.moveBy(step, slope * WALK_SPEED);
         }

         this.drawX += this.x;
         this.drawY += this.y;
         ++this.frame;
         if (this.frame >= this.frames.length) {
            this.frame = 0;
         }
         break;
      }
      case 14:
         // Hangs motionless without calling moveBy until the up key starts state 15.
         this.frames = new byte[]{11};
         this.tableRow = this.frames[this.frame];
         this.drawX += this.x;
         this.drawY += this.y;
         break;
      case 15:
         this.frames = new byte[]{11, 68, 13, 14, 16, 17, 18, 15};
         this.tableRow = this.frames[this.frame];
         // Only the last of eight frames moves: 40 up and 13 right, or 23 left when mirrored.
         // State 10 follows.
         this.dxTable = new byte[]{0, 0, 0, 0, 0, 0, 0, (byte)(this.mirrored ? -23 : 13)};
         this.dyTable = new byte[]{0, 0, 0, 0, 0, 0, 0, -40};
         this.moveBy(this.dxTable[this.frame], this.dyTable[this.frame]);
         this.drawX += this.x;
         this.drawY += this.y;
         ++this.frame;
         if (this.frame >= this.frames.length) {
            this.setState((byte)10);
         }
         break;
      case 16:
         this.frames = new byte[]{64, 64, 67, 67, 66, 66, 65, 65};
         this.tableRow = this.frames[this.frame];
         // moveX and moveY come from the direction keys. The frame loops.
         this.dxTable = new byte[]{moveX, moveX, moveX, moveX, moveX, moveX, moveX, moveX};
         this.dyTable = new byte[]{moveY, moveY, moveY, moveY, moveY, moveY, moveY, moveY};
         this.moveBy(this.dxTable[this.frame], this.dyTable[this.frame]);
         // Reused for a drawn bob of up to 2 pixels that does not change y.
         this.dyTable = new byte[]{0, 0, -1, -1, -2, -2, -1, -1};
         this.drawY += this.y + this.dyTable[this.frame];
         this.drawX += this.x;
         ++this.frame;
         if (this.frame == this.frames.length) {
            this.frame = 0;
         }
         break;
      case 17:
         this.frames = new byte[]{61, 61, 62, 62, 63, 63, 64, 67, 66, 65};
         this.tableRow = this.frames[this.frame];
         // The rise totals -11 over ten frames.
         this.dyTable = new byte[]{0, 0, 0, 0, 0, -1, -2, -2, -3, -3};
         this.moveBy(0, this.dyTable[this.frame]);
         this.drawY += this.y;
         this.drawX += this.x;
         ++this.frame;
         if (this.frame == this.frames.length) {
            // moveX and moveY are cleared so state 16 starts motionless.
            this.setState((byte)16);
            moveX = 0;
            moveY = 0;
         }
         break;
      case 18:
         this.frames = new byte[]{64, 64, 69, 69, 70, 70, 71, 71};
         this.tableRow = this.frames[this.frame];
         // Plays eight frames in place, then falls through state 10.
         this.moveBy(0, 0);
         this.drawX += this.x;
         this.drawY += this.y;
         ++this.frame;
         if (this.frame == this.frames.length) {
            this.setState((byte)10);
         }
         break;
      case 20:
         inAirState = true;
         this.frames = new byte[]{21, 22, 23, 23, 24};
         this.tableRow = this.frames[this.frame];
         if (this.mirrored) {
            // Mirrored motion goes right, the opposite of facing.
            this.dxTable = new byte[]{5, 15, 7, 7, 0};
         } else {
            this.dxTable = new byte[]{-5, -15, -7, -8, 0};
         }

         this.dyTable = new byte[]{0, -17, 8, 13, 0};
         this.moveBy(this.dxTable[this.frame], this.dyTable[this.frame]);
         this.drawX = this.x;
         this.drawY = this.y;
         // Frame 3 repeats until neither foot finds walkable ground 8 below. Then y settles at
         // targetY + 4.
         if (this.frame == 3) {
            if (!game.world.checkWalkable(this.x, this.y + 8) && !game.world.checkWalkable(this.x + this.width, this.y + 8)) {
               this.y = (short)(LevelMap.targetY + 4);
            } else {
               --this.frame;
            }
         }

         ++this.frame;
         // The last frame repeats until the up key moves to state 21.
         if (this.frame == this.frames.length) {
            --this.frame;
         }
         break;
      case 21:
         inAirState = true;
         followCamera = false;
         this.frames = new byte[]{24, 56, 17, 16, 19, 0};
         this.tableRow = this.frames[this.frame];
         this.dyTable = new byte[]{0, 0, -2, -23, -3, -4};
         if (this.mirrored) {
            this.dxTable = new byte[]{-22, -13, -7, -14, -5, -3};
         } else {
            this.dxTable = new byte[]{-2, -2, 9, -2, -3, -3};
         }

         // The offsets change only where the sprite is drawn; x and y stay put.
         this.drawY += this.y + this.dyTable[this.frame];
         this.drawX += this.x + this.dxTable[this.frame];
         ++this.frame;
         if (this.frame == this.frames.length) {
            this.invulnTimer = 8;
            this.setState((byte)7);
         }
         break;
      case 23:
         this.frames = new byte[]{11, 13, 12, 15, 9, 9, 20, 20, 20};
         if (this.frame == 1) {
            // Marks the selected door's third entry as 1 on the second frame of the walk-through.
            game.world.doors[LevelMap.selectedIndex][2] = 1;
         }

         this.tableRow = this.frames[this.frame];
         this.dyTable = new byte[]{0, -6, -10, 0, -5, -2, 8, 9, 10};
         if (!this.mirrored) {
            // The nine steps total 66 pixels forward and 4 down before collisions, then state 10
            // takes over.
            this.dxTable = new byte[]{0, 10, 10, 11, 9, 8, 7, 6, 5};
         } else {
            this.dxTable = new byte[]{0, -10, -10, -11, -9, -8, -7, -6, -5};
         }

         this.moveBy(this.dxTable[this.frame], this.dyTable[this.frame]);
         this.drawY = this.y;
         this.drawX = this.x;
         ++this.frame;
         if (this.frame == this.frames.length) {
            this.setState((byte)10);
         }
      }

   }

   public void onKey(int key) {
      if (!frozen) {
         switch(key) {
         case 1:
         case 50:
            // Each key branch accepts two codes.
            if (this.state == 7) {
               this.setState((byte)4);
            } else if (this.state == 16) {
               moveY = -4;
            } else if (this.state == 14) {
               this.setState((byte)15);
            } else if (this.state == 20) {
               this.setState((byte)21);
            }
            break;
         case 2:
         case 56:
            if (this.state == 7 && !keyLatched) {
               keyLatched = true;
            } else if (this.state == 16) {
               moveY = 4;
            }
            break;
         case 3:
         case 52:
            if (this.state == 7) {
               this.mirrored = true;
               this.setState((byte)13);
               moveX = 3;
            } else if (this.state != 5 && this.state != 4) {
               if (this.state == 16) {
                  this.mirrored = true;
                  moveX = -4;
               }
            } else {
               moveX = -6;
            }
            break;
         case 4:
         case 54:
            if (this.state == 7) {
               this.mirrored = false;
               this.setState((byte)13);
               moveX = 3;
            } else if (this.state != 5 && this.state != 4) {
               if (this.state == 16) {
                  this.mirrored = false;
                  moveX = 4;
               }
            } else {
               moveX = 6;
            }
            break;
         case 5:
         case 53:
            if (this.state == 7) {
               this.setState((byte)8);
               // Case 7 zeroes attackPhase every tick, so an attack started here always begins in
               // phase 1.
               if (attackPhase == 0) {
                  attackPhase = 1;
               }
            } else if (attackPhase == 1) {
               attackPhase = 2;
            }
            break;
         case 51:
            if (this.state == 7) {
               this.setState((byte)17);
            } else if (this.state == 16) {
               this.setState((byte)18);
            }
         }
      }

   }

   public void onRelease() {
      // Any release stops walking and clears moveX and moveY, so states 4 and 5 lose their drift.
      if (this.state == 13) {
         this.setState((byte)7);
      }

      moveX = 0;
      moveY = 0;
      keyLatched = false;

   }

   // The new state takes effect on the next update().
   public void setState(byte newState) {
      // frame and stateTimer reset at once while state keeps its old value for the rest of the
      // tick. A step that advances frame after this leaves it at 1, and update zeroes it again
      // when it applies the new state.
      this.frame = 0;
      this.stateTimer = 0;
      prevState = this.state;
      nextState = newState;
   }

   // Every full hundred experience points raises the power by one.
   public void advance(int amount) {
      // An experience of 90 plus 25 gives 115: experience becomes 15 and power rises by 1.
      // Negative amounts leave a negative remainder.
      int total = this.experience + amount;
      this.experience = (byte)(total % 100);
      // power is a byte and wraps past 127. damage keeps the old power until updateDamage runs.
      this.power = (byte)(this.power + total / 100);
   }

   public void updateDamage() {
      // Weapons 2 and 3 add 5, weapon 4 adds 10 and any other value adds nothing.
      byte bonus = 0;
      switch(weapon) {
      case 2:
         bonus = 5;
         break;
      case 3:
         bonus = 5;
         break;
      case 4:
         bonus = 10;
      }

      // Weapon 4 with power 3 gives 5 + 10 + 6 = 21. The byte cast wraps totals above 127 to
      // negative values.
      this.damage = (short)(byte)(5 + bonus + this.power * 2);
   }
}
