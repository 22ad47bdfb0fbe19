/*
 * Runs one side-scrolling level and the map screen used to pick the next level. The canvas first
 * calls handleCommand with staged numbers that reset shared lists and load the map, player and
 * enemies for the level id in the static state, and command 0 has to come first because it creates
 * pickups and hitBoxes. Each frame update() resolves combat and pickups, moves the player, steers
 * the camera and checks the level exit, while paint() draws the map, player, HUD, enemies, effects
 * and pickups. On the map screen, handleKey moves a selection through adjacency from currentNode,
 * and a confirm sets state to the chosen node's level id and starts the fade that paintMap
 * animates. Effects are kept in a static list of int records, and pickups and hit boxes are int
 * records held in per-instance Vectors.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelScreen {
	GameCanvas game;
	LevelMap world;
	Player player;
	Enemy[] enemies;
	/**
	 * Holds three-value rows passed to Enemy.setup, only while loadEnemies runs; it is null at all
	 * other times.
	 */
	short[][] spawnData;
	Vector hitBoxes, pickups;
	/**
	 * state is the current level id: checkTransition knows 10, 11, 20, 30, 31, 32 and 40, and uses
	 * -1 after a final level.
	 */
	static byte frameCounter, state = 11;
	static int tick = 0;
	/**
	 * currentNode starts at node 8, whose only neighbour is node 0.
	 */
	static byte currentNode = 8;
	/**
	 * adjacency lists, for each node index from 0 to 8, the nodes reachable from it; visited marks
	 * which nodes are drawn and can be selected, and nodePositions gives each node's screen point.
	 */
	static byte[][] adjacency = { {1}, {0,2,3}, {1}, {1,4,5}, {3,6}, {3,6}, {7}, {6}, {0} };
	static boolean[] visited = { true, false, false, false, false, false, false, false, true};
	static short[][] nodePositions = { {44,179},{87,179},{136,180},{86,149},{29,112},{135,111},{84,63},{85,85},{24,188} };
	/**
	 * pathIndex indexes adjacency[currentNode] and picks the neighbour that the selection box
	 * marks.
	 */
	byte pathIndex =0, spare;
	
	static byte shakeTimer =0;
	/**
	 * Shown HUD values, which step one unit per paint toward the player's real values.
	 */
	byte displayedHealth, displayedEnergy;
	static final byte STATE_IDLE = 0,
	STATE_WALK = 1, STATE_JUMP = 2, STATE_ATTACK = 3, STATE_HURT = 4;
	public static final byte EFFECT_HIT = 0, EFFECT_NUMBER = 1, EFFECT_SLASH = 3, EFFECT_SLASH_REVERSE = 4,
	EFFECT_DUST = 2, EFFECT_SPARKLE = 5;
	public static Vector effects = new Vector();
	public LevelScreen() {
		game = GameCanvas.instance;
		world = new LevelMap(176, 220, this);
		player = new Player(this);
	}
	public void updatePlayer() {
		player.onRelease();
	}
	public void handleKey(int key) {
		if (GameCanvas.currentState == 10) player.onKey(key);
		else if(GameCanvas.currentState == 19) {
			switch(key) {
				case 1:
					// Advances the selection and wraps to 0; an unvisited neighbour is stepped
					// past once. Example: node 1 with {0,2,3} and pathIndex 0 gives index 1 (node
					// 2); if node 2 is unvisited, index 2 (node 3).
					if(++pathIndex >= adjacency[currentNode].length) pathIndex = 0;
					if(!visited[adjacency[currentNode][pathIndex]]) ++pathIndex;
					if(pathIndex >= adjacency[currentNode].length) pathIndex = 0;
				break;
				case 5:
				case 6:
				case 53:
					// Confirm derives the level id from the node index, for example node 2 gives
					// state 30; the fade starts only when no circle animation is already running.
					currentNode = adjacency[currentNode][pathIndex];
					state = (byte)(10+10*(currentNode));
					pathIndex = 0;
					if(!GameCanvas.transitioning & !GameCanvas.fadeOut) {
						GameCanvas.fadeOut = true;
						frameCounter = 0;
					}
				break;
				case 7: GameCanvas.changeState((byte)23); break;
			}
		}
	}
	/**
	 * Only level ids 10, 11, 31 and 32 have spawn tables; any other id leaves enemies null, which
	 * the update and paint loops treat as a level with no enemies.
	 */
	public void loadEnemies(int levelId) {
		enemies = null;
		spawnData = null;
		switch(levelId) {
			case 10:
				spawnData = new short[][] { { 180,312,0 },{ 254,312,0 },{ 1321,264,0 }, {1487,264,0}, { 1584,264,0}, { 176,243,2},{ 505,242,2},{ 652,171,2},{ 899,61,2},{ 1028,111,2},{ 1165,187,2},{ 1732,143,2} };
			break;
			case 11:
				spawnData = new short[][] { {98,685,1},{571,606,1},{755,436,1},{85,446,1},{2,274,1},{141,252,1},{115,172,1},{158,160,1},{208,137,1},{258,111,1},{297,71,1},{323,115,1},{204,85,1},{532,576,6},{647,576,6},{410,215,6},{217,240,6},{131,643,2},{235,626,2},{864,581,2},{646,344,2},{81,320,2} };
			break;
			case 31:
				spawnData = new short[][] { {188,239,3},{330,244,3},{485,193,3},{607,212,3},{800,139,3},{988,202,3},{1179,237,3},{1428,125,3},{1280,184,3},{1701,192,3},{1662,108,3},{1963,194,3},{2099,193,3},{2257,192,3},{2344,193,3},{2348,173,3},{2208,212,3} };
			break;
			case 32: spawnData = new short[][] { {190,94,5} }; break;
		}
		if(spawnData != null) {
			enemies = new Enemy[spawnData.length];
			for(int i = 0; i < spawnData.length; ++i) {
				enemies[i] = new Enemy(this);
				enemies[i].setup(spawnData[i]);
			}
		}
		else System.out.println("Load Enemy Data Fail");
		spawnData = null;
	}
	public void updateEnemies() {
		if (enemies == null) return;
		for(int i = 0; i < enemies.length; ++i) {
			enemies[i].update();
		}
	}
	public void paintEnemies(Graphics g) {
		if (enemies == null) return;
		for (int i = 0; i < enemies.length; ++i) {
			enemies[i].draw();
		}
	}
	public void paintMap(Graphics g) {
		
		if (GameCanvas.transitioning) {
			// frameCounter drives the circle radius; once the opening circle finishes, it is reset
			// so the pulse and the later fade start from 0.
			if(SpriteDrawer.drawGrowingCircle(g, world.scrollX, world.scrollY, frameCounter++, true)) { 
				GameCanvas.transitioning = false; 
				frameCounter = 0; 
			}
		}
		else if (GameCanvas.fadeOut) { 
			// While fading out, only the circle is drawn; when it completes, the canvas goes to
			// state 9, which loads the chosen level.
			if(SpriteDrawer.drawGrowingCircle(g, world.scrollX, world.scrollY, frameCounter++, false)) GameCanvas.changeState((byte)9);
			return;
		 }
		SpriteDrawer.addImage(40, 0, 0, 20, (byte)0, 0);
		SpriteDrawer.addImage(14, nodePositions[currentNode][0]-3, nodePositions[currentNode][1]+3, 36,  (byte)0, 0);
		byte node;
		for (int i = 0; i < adjacency[currentNode].length; ++i) {
			node = adjacency[currentNode][i];
			// Every neighbour except nodes 3 and 6 is revealed as soon as currentNode is next to
			// it.
			if (node != 3 && node != 6) visited[node] = true;
			if (visited[node]) {
				SpriteDrawer.addImage(58, nodePositions[node][0], nodePositions[node][1], 36, (byte)0, 0);
			}
		}
		// pulsing size of the selection marker
		byte[] pulse = { 0,0,1,1,2,2,1,1 };
		// The pulse pattern repeats every 8 frames, giving grow values of 0, 1 or 2.
		byte grow = pulse[frameCounter% pulse.length];
		// The box sits at node x + 3 - grow and node y - 10 - grow. Example: with grow 2 it starts
		// 1 px right and 12 px above the node and is 4 by 17 px.
		game.drawSelectionBox(nodePositions[adjacency[currentNode][pathIndex]][0]-3+6-grow, nodePositions[adjacency[currentNode][pathIndex]][1]+3-13-grow, grow*2, 13 + grow*2, 0);
		// Wrapping at 100 keeps the byte counter far from overflow.
		if(++frameCounter > 100) frameCounter = 0;
	}
	public void paint(Graphics g, boolean drawPlayer) {
		// Triggers are checked before drawing, so entering a node takes effect in the same frame.
		checkTriggers();
		world.render(g);
		if(drawPlayer) player.draw();
		paintHud(g, world.scrollX, world.scrollY);
		// Enemies and effects are only drawn and hit boxes only ticked in canvas state 10; other
		// states show the level without them.
		if (GameCanvas.currentState == 10) {
			paintEnemies(g);
			paintEffects(g);
			tickHitBoxes();
		}
		paintPickups();
	}
	public boolean checkTransition() {
		// The level's pixel size comes from its tile count times its tile size.
		int levelW = world.mapSize[0]*world.tileWidth, levelH = world.mapSize[1]*world.tileHeight;
		switch(state) {
			case 10: 
				// Each case leaves when the player is within 20 px of the right edge. Example: 100
				// tiles of 16 px give an exit once x passes 1580. Levels 10, 30 and 31 chain to
				// the next id, while 11, 20 and 40 end with -1; level 32 has no case, so it never
				// exits here.
				if(player.x > levelW - 20) { 
					state = 11; 
					return true; 
				}
			break;
			case 20: 
				if(player.x > levelW - 20) { 
					state = -1; 
					return true; 
				}
			break;
			case 11:
				if(player.x > levelW - 20) { 
					state = -1; 
					return true; 
				}
			break;
			case 30: 
				if(player.x > levelW - 20) { 
					state = 31; 
					return true; 
				}
			break;
			case 31: 
				if(player.x > levelW - 20) { 
					state = 32; 
					return true; 
				}
			break;
			case 40: 
				if(player.x > levelW - 20) { 
					state = -1; 
					return true; 
				}
			break;
		}
		return false;
	}
	public void update() {
		// Combat and pickups are resolved against the player's position from the previous frame,
		// before the player moves.
		updateFrame();
		updateEnemies();
		scanHitBoxes();
		player.update();
		// While keyLatched is set, the camera aims 50 px below the player.
		followCamera(player.x + player.width / 2, player.keyLatched ? player.y + 50 : player.y, player.mirrored);
		if (checkTransition()) {
			// Canvas state 15 handles the switch to the level now held in state.
			GameCanvas.changeState((byte)15);
		}
		// Shake runs after the camera step, so its offset and clamp apply to this frame's scroll.
		shakeCamera();
	}
	public void enterNode(int node) {
		GameCanvas.frameCounter = 0;
		GameCanvas.currentState = 12;
		GameCanvas.chapterID = (byte)node;
	}
	/**
	 * Item rows are x, y, target node and a used flag. An item fires once, and only while the
	 * player is in state 7, when the player overlaps a 31 by 21 box that starts 10 px left of the
	 * item.
	 */
	public void checkTriggers() {
		if(world.items == null) return;
		for(int i = 0; i < world.items.length; ++i) {
			if(world.items[i][3] == 0 && player.state == 7) {
				if(SpriteDrawer.overlaps(player.x, player.y, player.width, player.height, world.items[i][0]-10, world.items[i][1], 31, 21)) {
					player.setState((byte)7);
					world.items[i][3] = 1;
					enterNode(world.items[i][2]);
				}
			}
		}
	}
	/**
	 * Each shake frame moves scrollY 2 px, up on odd remaining counts and down on even ones.
	 * Example: from 4 the moves are -2, +2, -2, +2, a net of zero.
	 */
	public void shakeCamera() {
		if(shakeTimer > 0) {
			--shakeTimer;
			world.scrollY = (short)((shakeTimer % 2 == 0) ? world.scrollY + 2 : world.scrollY - 2);
		}
		// scrollY is clamped every frame, shaking or not.
		world.scrollY = (short)(Math.max(world.scrollY, 0));
		world.scrollY= (short)(Math.min(world.scrollY, (world.mapSize[1]*world.tileHeight)-world.viewHeight));
	}
	private void checkHitBoxes() {
		int count = hitBoxes.size();
		byte hitLeft = Player.moveTable[player.tableRow][0], hitRight = Player.moveTable[player.tableRow][1];
		int[] box;
		for(int i = 0; i < count; ++i) {
			box = (int[])hitBoxes.elementAt(i);
			if(SpriteDrawer.overlaps(player.x + (player.mirrored ? hitRight : hitLeft), player.y, (player.width-hitRight-hitLeft), (player.height - 2), box[0], box[1], box[5], box[6])) {
			}
		}
	}
	/**
	 * The strike box starts the facing-side inset left of player.x and is 13 + both insets wide
	 * and 33 tall. Example: insets 4 and 6, facing right, give frontX = x - 4 and width 23. A
	 * strike marks any untaken 13 by 17 bonus it overlaps, setting its third value to 1.
	 */
	private void handleCombat(boolean striking, int slashDir) {
		int midX= player.x + player.width/2, frontX;
		byte hitLeft = Player.moveTable[player.tableRow][0], hitRight = Player.moveTable[player.tableRow][1];
		frontX = player.x - (!player.mirrored ? hitLeft : hitRight);
		int frontY = player.y, frontWidth = 13+hitLeft+hitRight, frontHeight = 33;
		if (world.bonuses != null && striking) {
			int bonusCount = world.bonuses.length;
			for(int i = 0; i < bonusCount; ++i) {
				if(world.bonuses[i][2] == 0) {
					if(SpriteDrawer.overlaps(frontX, frontY, frontWidth, frontHeight, world.bonuses[i][0], world.bonuses[i][1], 13, 17)) { 
						world.bonuses[i][2] = 1;
					}
				}
			}
		}
		if (enemies == null) return;
		int drops;
		int eMidX;
		for (int i = 0; i < enemies.length; ++i) {
			// State 6 or hit points at or below 0 mark an enemy as defeated, and it is skipped.
			if(enemies[i].state == 6 || enemies[i].hitPoints <= 0) continue;
			eMidX = enemies[i].x + enemies[i].width/2;
			// A strike only lands on an enemy whose centre lies on the side the player faces;
			// mirrored means facing left.
			if (striking && (((player.mirrored) && midX-eMidX > 0) || (!player.mirrored && eMidX - midX > 0))) {
				if (SpriteDrawer.overlaps(frontX, frontY, frontWidth, frontHeight, 
										  enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height)) {
					player.hitFlag = true;
					// A type 1 effect floats the damage number above the enemy.
					addEffect(enemies[i].x + SpriteDrawer.randomInt(1, 10), enemies[i].y - 10, 1, 0, player.damage);
					if ((enemies[i].hitPoints -= player.damage) <= 0) {
						enemies[i].setState((byte)6);
						// Integer halving: attackPower 5 drops 2 energy pickups, and 1 drops none.
						drops = enemies[i].attackPower/2;
						for(int k = 0; k < drops; ++k) {
							addPickup(enemies[i].x + SpriteDrawer.randomInt(0,enemies[i].width), enemies[i].y - SpriteDrawer.randomInt(0, enemies[i].height),4);
						}
					}
					else { 
						player.attackPhase = 2;
					}
					// Slash effect x is the smaller of the box's right edge plus 1 to 3 px and the
					// enemy x plus half the box width; slashDir 1 uses the reverse slash 4 px
					// lower.
					addEffect(Math.min(frontX + frontWidth + SpriteDrawer.randomInt(1,3), enemies[i].x + frontWidth/2), enemies[i].y - enemies[i].height/2 +((slashDir == 0) ? 0 : 4), (slashDir == 0) ? 3 : 4, slashDir, 0);
				}
			}
			else {
				// Contact damage only applies on the ground, with no invulnerability left and the
				// player not already in hurt state 20; this covers enemies behind the player
				// during a strike too.
				if (!player.inAirState && player.invulnTimer == 0 && player.state != 20)
					if (SpriteDrawer.overlaps(player.x + (player.mirrored ? hitRight : hitLeft), player.y, 
										  player.width,player.height, 
										  enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height)) {
												player.setState((byte)20);
					}
			}
		}
	}
	public void followCamera(int pX, int pY, boolean mirror) {
		int zoneX, zoneY;
		// States 16 and 18 centre the player; all other states keep the player 50 px in from the
		// leading edge and 136 px below the top.
		if(!(player.state == 16 || player.state == 18)) {
			zoneX = 50;
			zoneY = 136;
		}
		else{
			zoneX = world.viewWidth/2-player.width/2-10;
			zoneY = world.viewHeight/2+player.height/2;
		}
		int gap = 0;
		// Horizontal scroll follows only while player.scrolled is set. It closes the gap by a
		// sixth, up to 8 px per frame, and snaps once the gap is 2 px or less. Example: a gap of
		// 30 moves 5 px.
		if(player.scrolled) {
			if(mirror) {
				gap = pX-(world.scrollX+world.viewWidth-zoneX);
				if(Math.abs(gap) <= 2) world.scrollX = pX-(world.viewWidth-zoneX);
				else {
					if(gap > 0) world.scrollX += Math.min(8,Math.abs(gap/6));
					if(gap < 0) world.scrollX -= Math.min(8,Math.abs(gap/6));
				}
			}
			else {
				gap = pX-(world.scrollX+zoneX);
				if(Math.abs(gap) <= 2) world.scrollX = pX-zoneX;
				else {
					if(gap > 0) world.scrollX += Math.min(8,Math.abs(gap/6));
					if(gap < 0) world.scrollX -= Math.min(8,Math.abs(gap/6));
				}
			}
			world.scrollX = (short)(Math.max(world.scrollX, 0));
			world.scrollX = (short)(Math.min(world.scrollX, (world.mapSize[0]*world.tileWidth)-world.viewWidth));
		}
		gap =10;
		// Vertical follow pauses in states 4, 5 and 21; otherwise it moves by a third of the gap,
		// up to 10 px.
		if (!(player.state == 4 || player.state == 5 || player.state == 21)) {
			gap = pY-(zoneY);
			gap = gap -world.scrollY;
			if(Math.abs(gap) <= 2) world.scrollY = pY-(zoneY);
			else {
				if(gap > 0) world.scrollY += Math.min(10,Math.abs(gap/3));
				if(gap < 0) world.scrollY -= Math.min(10,Math.abs(gap/3));
			}
		}
		// Both limits are applied every frame, even when vertical follow is paused.
		world.scrollY = (short)(Math.max(world.scrollY, 0));
		world.scrollY = (short)(Math.min(world.scrollY, (world.mapSize[1]*world.tileHeight)-world.viewHeight));
	}
	public void updateFrame() {
		byte frame = player.frame, slashDir = 0;
		boolean striking = false;
		byte tableRow = player.tableRow;
		// attack moves whose frames can hit
		if (tableRow == 27 || (tableRow == 30 && frame == 7) || tableRow == 33 
			|| tableRow == 37 || tableRow == 41 || tableRow == 45 || tableRow == 49 || tableRow == 53) {
				striking = true;
				if(frame > 4) slashDir = 1;
		}
		handleCombat(striking, slashDir);
		collectPickups();
		// Hit boxes are tested only while the player is on the ground.
		if(!player.inAirState) checkHitBoxes();
	}
	public void collectPickups() {
		int i = pickups.size()-1, px, py, type, energy;
		int[] pickup;
		// Walking from the end lets removeElementAt drop the current record without skipping the
		// next one.
		while(i >= 0) {
			pickup = (int[])pickups.elementAt(i);
			px = pickup[0];
			py = pickup[1];
			type = pickup[2];
			// Types 0 to 3 are 8 x 8 items. Type 0 restores hit points and type 1 energy, each
			// capped at its maximum; types 2 and 3 also raise that maximum by 5, up to 99.
			if(type <= 3) {
				if(SpriteDrawer.overlaps(player.x, player.y, player.width, player.height, px, py, 8, 8)) {
					pickups.removeElementAt(i);
					switch(type) {
						case 0:
							player.hitPoints = (short)Math.min(player.maxHitPoints, player.hitPoints + 5);
						break;
						case 1:
							player.energy = (short)Math.min(player.maxEnergy, player.energy +5);
						break;
						case 2:
							player.maxHitPoints = (short)Math.min(player.maxHitPoints + 5, 99);
							player.hitPoints = (short)Math.min(player.maxHitPoints, player.hitPoints +5);
						break;
						case 3:
							player.maxEnergy = (short)Math.min(player.maxEnergy + 5, 99);
							player.energy = (short)Math.min(player.maxEnergy, player.energy +5);
						break;
					}
				}
			}
			else {
				// Type 4 energy drops use a player box inset by 5 px on each side and give 2
				// energy, capped at maxEnergy.
				if(SpriteDrawer.overlaps(player.x + 5, player.y, player.width - 10, player.height, px + 2, py, 5, 5)) {
					pickups.removeElementAt(i);
					energy = player.energy;
					energy += 2;
					// The gain of 2 is clamped to maxEnergy, so a player one short of full gains
					// 1.
					if(energy > player.maxEnergy) player.energy = player.maxEnergy;
					else player.energy += 2;
				}
			}
			--i;
		}
	}
	/**
	 * x and y are the scroll position, so the HUD is anchored to the bottom of the 220 px view in
	 * world coordinates.
	 */
	public final void paintHud(Graphics g, int x, int y) {
		byte power;
		short hp = player.hitPoints, maxHp = player.maxHitPoints, energy = player.energy, maxEnergy = player.maxEnergy;
		power = player.power;
		byte experience = player.experience;
		SpriteDrawer.addImage(36, x, y+220, 36, (byte)0, 100);
		// The power icon is cell (power - 1) of a strip of 13 px cells; power 1 uses the cell at
		// 0.
		SpriteDrawer.addImageRegion(47, x+91, y+220-32, (power-1)*13, 0, 13, 13, 20, (byte)0, 101);
		// The experience bar is one pixel long per experience point.
		SpriteDrawer.addShape((byte)3, x+35+2, y+220-5, (x+35+2+ experience), y+220-5, 20, 0x00EDDCBE, 101);
		if(displayedHealth != hp) {
			displayedHealth += hp > displayedHealth ? 1 : -1;
		}
		if(displayedEnergy != energy) {
			displayedEnergy += (energy > displayedEnergy) ? 1 : -1;
		}
		// Image 43 shows a settled value, 44 a falling one and 45 a rising one. Example: hp 20
		// shown as 15 takes 5 paints, all drawn with 45.
		SpriteDrawer.drawNumber((hp == displayedHealth) ? 43 : ((hp < displayedHealth) ? 44 : 45), displayedHealth, x + 52, y + 220 - 16, 8, 1);
		SpriteDrawer.drawNumber(43, maxHp, x + 57, y + 220 - 16, 4, 1);
		SpriteDrawer.drawNumber((energy == displayedEnergy) ? 43 : ((energy < displayedEnergy) ? 44 : 45), displayedEnergy, x + 139, y + 220 - 16, 8, 1);
		SpriteDrawer.drawNumber(43, maxEnergy, x + 144, y + 220 - 16, 4, 1);
	}
	/**
	 * Commands 4, 8 and 12 load the map, player and enemies for the current state. Command 16
	 * copies the real values into the HUD counters so they do not count up from old values. Only
	 * 18 returns true; every other value, known or not, returns false.
	 */
	public boolean handleCommand(int command) {
		switch(command) {
			case 0:
				effects.removeAllElements();
				SpriteDrawer.clearImageCache();
				Enemy.clearCache();
				tick = 0;
				hitBoxes = new Vector();
				pickups = new Vector();
			break;
			case 4: 
				world.loadLevel(state);
			break;
			case 8: 
				player.load(state);
			break;
			case 12:
				loadEnemies(state);
			break;
			case 16: 
				displayedHealth = (byte)player.hitPoints; 
				displayedEnergy = (byte)player.energy; 
			break;
			case 18:
				return true;
		}
		return false;
	}
	public void paintPickups() {
		byte[][] itemFrames = {{0,0,9,15},{9,0,9,15},{18,0,11,15},{29,0,11,15}};
		int i = pickups.size()-1, px, py, dx, dy;
		int[] pickup;
		int step, targetY;
		while(i >= 0) {
			pickup = (int[])pickups.elementAt(i);
			px = pickup[0];
			py = pickup[1];
			// The fourth value counts frames since the pickup was spawned; it increases once per
			// paint.
			step = pickup[3]++;
			if(pickup[2] <= 3) {
				// Item bounce offsets for step 0 to 3 are -4, -8, -16 and -12 px; from step 4 on the
				// item rests at its y.
				if(step < 2) py = py - ((step+1)*4);
				else if(step < 4) py = py - ((6-step)*4);
				SpriteDrawer.addImageRegion(31, px, py, itemFrames[pickup[2]], 36, (byte)0, 36);
			}
			else {
				// Energy drops rise 10 - step px per frame for 8 frames, 52 px in all, and this
				// changes the stored y.
				if(step < 8) {
					pickup[1] = pickup[1] -(10-step);
					py = pickup[1];
				}
				else {
					// fly towards the player
					dx = player.x - pickup[0];
					targetY = player.y-20;
					dy = targetY-pickup[1];
					// Moves a sixth of the distance when more than 12 px away, otherwise 2 px.
					// Example: dx 60 moves 10.
					pickup[0] += (Math.abs(dx) > 12) ? dx/6 : ((dx>0) ? 2: -2);
					pickup[1] += (Math.abs(dy) > 12) ? dy/6 : ((dy>0) ? 2: -2);
					// The sparkle uses the position from before this frame's move.
					addEffect(px,py,5,0, 0);
				}
				// The sprite cycles through three 10 px frames.
				SpriteDrawer.addImageRegion(59, px, py, 10*(step%3),0, 10, 11, 36, (byte)0, 55);
			}
			--i;
		}
	}
	/**
	 * Record layout: x, y, type, frame step; types 0 to 3 are items and type 4 is an energy drop.
	 */
	public void addPickup(int x, int y, int p) {
		pickups.addElement(new int[] { x,y, p,0 });
	}
	public static void paintEffects(Graphics g) {
		short[][] rects;
		byte[] sequence;
		byte[] dxLeft,dy,dxRight;
		int type,image, i = effects.size()-1;
		int[] effect;
		while(i >= 0) {
			// Effect record: x, y, frame, type, dir, value. The offsets are added into x and y
			// every frame, and the record is removed once the frame reaches the length of sequence.
			effect =  (int[])effects.elementAt(i);
			type = effect[3];
			image = -1;
			sequence = null;
			rects = null;
			dxLeft = null;
			dxRight = null;
			dy = null;
			switch(type) {
				case 0:
					image  = 18;
					rects = new short[][] { {0,0,19,18},{24,12,16,16},{19,0,17,12},{0,18,16,9},{16,18,8,8} };
					sequence = new byte[] {0,1,2,3,4};
					dxLeft = new byte[] {0,1,-1,2,2};
					dy = new byte[] {0,-6,-5,-7,-3};
				break;
				case 1: 
					sequence = new byte[] {0,0,0,0,0,0,0,0};
					// A number rises 26 px over its 8 frames and is drawn with effect[5] as its
					// value.
					dy = new byte[] {-6,-5,-4,-3,-2,-2,-2,-2};
					effect[1] += dy[(byte)effect[2]];
				break;
				case 3:
					image = 34;
					rects = new short[][] { {0,0,3,13}, {3,0,4,20} };
					sequence = new byte[] {0,1};
					// Forcing dir here makes the draw below read dxLeft for type 3 and dxRight for
					// type 4; type 0 reads dxLeft, so it must be added with dir 0.
					effect[4] = 0;
					dxLeft = new byte[] {0,0};
					dy = new byte[] {0,7};
				break;
				case 4:
					image = 34;
					rects = new short[][] { {0,0,3,13}, {3,0,4,20} };
					sequence = new byte[] {0,1};
					effect[4] = 1;
					dxRight = new byte[] {0,0};
					dy = new byte[] {0,0};
				break;
				case 5:
					image = 60;
					rects = new short[][] { {0,0,5,5}, {5,0,4,4},{5,4,4,3},{0,5,2,2} };
					sequence = new byte[] {0,1,2,3};
					effect[4] = 0;
					dxLeft = new byte[] {0,0,-1,0};
					dy = new byte[] {0,0,1,0};
				break;
			}
			if(type == 1) SpriteDrawer.drawNumber(46, effect[5], effect[0], effect[1], 4,0);
			else SpriteDrawer.addImageRegion(image, effect[0] += (effect[4] == 0) ? dxLeft[(byte)effect[2]] : dxRight[(byte)effect[2]], effect[1] += dy[(byte)effect[2]], rects[sequence[(byte)effect[2]]], 0x20 | 4, (byte)effect[4], 50);
			// Walking backward keeps removal from skipping records.
			if(++effect[2] == sequence.length) effects.removeElementAt(i);
			--i;
		}
	}
	/**
	 * dir picks the offset table and s is the value a type 1 effect displays.
	 */
	public static void addEffect(int x, int y, int effect, int dir, int s) {
		effects.addElement(new int[] { x,y, 0, effect, dir, s });
	}
	/**
	 * Record layout: x, y, depth, direction sign (-1 when mirrored, else 1), range, width, height,
	 * owner id; checkHitBoxes reads x, y, width and height.
	 */
	public void addHitBox(int x, int y, int depth, boolean mirror, int range, int width, int height, int ownerId) {
		int[] span = new int[8];
		span[0] = x;
		span[1] = y;
		span[2] = depth;
		span[3] = mirror ? -1 : 1;
		span[4] = range;
		span[5] = width;
		span[6] = height;
		span[7] = ownerId;
		hitBoxes.addElement(span);
	}
	public void tickHitBoxes() {
		int[] span = null;
		int count = hitBoxes.size();
		for(int i = 0; i < count; ++i) {
			span = (int[])hitBoxes.elementAt(i);
		}
	}
	public void scanHitBoxes() {
		int[] span = null;
		int i = hitBoxes.size()-1;
		while(i >= 0) {
			span = (int[])hitBoxes.elementAt(i);
			--i;
		}
	}
	/**
	 * Reads a resource laid out as: a byte group count, then for each group a byte record count
	 * and five bytes per record; then two bytes per group; then a short rect count and four bytes
	 * per rect. Example: 2 groups with 3 and 1 records give arrays of 15 and 5 bytes. On any
	 * exception the stack trace is printed and the partly filled array is returned.
	 */
	public byte[][][] loadLevelData(String file) {
		byte[][][] data = new byte[3][][];
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
		int count =0;
		try {
			byte groupCount = dis.readByte(), recordCount;
			data[0] = new byte[groupCount][];
			for(int i = 0; i < data[0].length; ++i) {
				recordCount = dis.readByte();
				data[0][i] = new byte[recordCount*5];
				for(int k = 0;k < data[0][i].length; ++k) {
					data[0][i][k] = dis.readByte();
				}
			}
			data[1] = new byte[groupCount][2];
			for(int i = 0; i < data[1].length; ++i) {
				for(int k = 0;k < data[1][i].length; ++k) {
					data[1][i][k] = dis.readByte();
				}
			}
			short rectCount;
			rectCount = dis.readShort();
			data[2] = new byte[rectCount][4];
			for(int i = 0; i < rectCount; ++i) {
				for(int k = 0;k < data[2][i].length; ++k) {
					data[2][i][k] = dis.readByte();
				}
			}
			dis.close();
		}
		catch(Exception e) { e.printStackTrace(); }
		return data;
	}
}
