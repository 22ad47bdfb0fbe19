/*
 * Calls LevelScreen's pickup code directly, outside the game loop. Phone.start runs once, before
 * all tests. Each test builds a new screen with an empty pickup vector. Its player is initialised
 * and placed at (100, 300) with size 13 by 32.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pickups' effects and caps, through LevelScreen.collectPickups. */
public class PickupRulesTest {
    static LevelScreen screen;
    static Player player;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void create() {
        screen = new LevelScreen();
        screen.pickups = new Vector();
        player = screen.player;
        player.init();
        player.x = 100;
        player.y = 300;
        player.width = 13;
        player.height = 32;
    }

    /**
     * The pickup is added at the player's own position, so it overlaps and one collect must take
     * it.
     */
    static void take(int kind) {
        screen.addPickup(player.x, player.y, kind);
        screen.collectPickups();
        assertEquals("taken", 0, screen.pickups.size());
    }

    @Test
    public void healthAndEnergyStopAtTheirMaximum() {
        // Kind 0 adds to hitPoints and kind 1 to energy, both capped at 20. Kind 4 gives 10 to 12,
        // so it adds 2. From 19 the cap stops it at 20.
        player.hitPoints = 18;
        take(0);
        assertEquals(20, player.hitPoints);
        player.energy = 18;
        take(1);
        assertEquals(20, player.energy);
        player.energy = 19;
        take(4);
        assertEquals(20, player.energy);
        player.energy = 10;
        take(4);
        assertEquals(12, player.energy);
    }

    @Test
    public void maximumsRiseByFiveUpTo99() {
        // 97 + 5 would be 102, so maxHitPoints stops at 99, while hitPoints still gains the full
        // 5, from 90 to 95. Kind 3 lifts maxEnergy 50 to 55 and energy 0 to 5.
        player.maxHitPoints = 97;
        player.hitPoints = 90;
        take(2);
        assertEquals(99, player.maxHitPoints);
        assertEquals(95, player.hitPoints);
        player.maxEnergy = 50;
        player.energy = 0;
        take(3);
        assertEquals(55, player.maxEnergy);
        assertEquals(5, player.energy);
    }

    @Test
    public void aPickupOutOfReachStays() {
        // 40 px to the right is out of reach, so the pickup stays in the vector.
        screen.addPickup(player.x + 40, player.y, 0);
        screen.collectPickups();
        assertEquals(1, screen.pickups.size());
    }
}
