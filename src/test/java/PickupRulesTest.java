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

    static void take(int kind) {
        screen.addPickup(player.x, player.y, kind);
        screen.collectPickups();
        assertEquals("taken", 0, screen.pickups.size());
    }

    @Test
    public void healthAndEnergyStopAtTheirMaximum() {
        player.timer = 18;
        take(0);
        assertEquals(20, player.timer);
        player.delay = 18;
        take(1);
        assertEquals(20, player.delay);
        player.delay = 19;
        take(4);
        assertEquals(20, player.delay);
        player.delay = 10;
        take(4);
        assertEquals(12, player.delay);
    }

    @Test
    public void maximumsRiseByFiveUpTo99() {
        player.hold = 97;
        player.timer = 90;
        take(2);
        assertEquals(99, player.hold);
        assertEquals(95, player.timer);
        player.speed = 50;
        player.delay = 0;
        take(3);
        assertEquals(55, player.speed);
        assertEquals(5, player.delay);
    }

    @Test
    public void aPickupOutOfReachStays() {
        screen.addPickup(player.x + 40, player.y, 0);
        screen.collectPickups();
        assertEquals(1, screen.pickups.size());
    }
}
