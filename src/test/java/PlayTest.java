/*
 * Drives the player with emulated keys in level 10; enemies are removed once, before all tests.
 * Each test starts with a teleport, which sets state 7 and waits for the camera. A test therefore
 * does not depend on where the last one left the player. Held keys are timed with sleeps, so
 * distance checks use margins, not exact values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player's moves in level 10, with its enemies taken out of the way. */
public class PlayTest {
    static Object player;

    @BeforeClass
    public static void play() {
        Phone.toLevel10();
        Phone.set(Phone.world(), "enemies", null);
        player = Phone.player();
    }

    static int x() {
        return Phone.num(player, "x");
    }

    static int y() {
        return Phone.num(player, "y");
    }

    @Test
    public void walksBothWaysAndStopsOnRelease() {
        Phone.teleport(300, 312);
        // Holding for 500 ms must move the player more than 10 px from 300.
        Phone.down(Phone.RIGHT);
        Phone.sleep(500);
        assertTrue(x() > 310);
        Phone.up(Phone.RIGHT);
        Phone.await("standing", 2, () -> Phone.num(player, "state") == 7);
        int stop = x();
        Phone.down(Phone.LEFT);
        Phone.sleep(500);
        Phone.up(Phone.LEFT);
        assertTrue(x() < stop - 10);
        // Walking left must turn the player, shown by mirrored becoming true.
        assertTrue((Boolean) Phone.get(player, "mirrored"));
    }

    @Test
    public void jumpsAndLands() {
        Phone.teleport(300, 312);
        Phone.press(Phone.UP);
        // The rise must reach y 280 or less, at least 32 px above the floor at 312, before the
        // landing brings state 7 back at 312.
        Phone.await("the rise", 2, () -> y() <= 280);
        Phone.await("the landing", 3, () -> Phone.num(player, "state") == 7 && y() == 312);
    }

    @Test
    public void looksDownWhileHeld() {
        Phone.teleport(300, 312);
        // keyLatched is a static of Player: true while DOWN is held, false within 100 ms of
        // release.
        Phone.down(Phone.DOWN);
        Phone.sleep(100);
        assertTrue((Boolean) Phone.get("Player", "keyLatched"));
        Phone.up(Phone.DOWN);
        Phone.sleep(100);
        assertFalse((Boolean) Phone.get("Player", "keyLatched"));
    }

    @Test
    public void attacksThenStandsAgain() {
        Phone.teleport(300, 312);
        Phone.press(Phone.FIRE);
        Phone.await("the attack", 2, () -> Phone.num(player, "state") == 8);
        Phone.await("standing", 3, () -> Phone.num(player, "state") == 7);
    }

    @Test
    public void fliesWithKey3AndDropsBack() {
        Phone.teleport(300, 312);
        // The character '3' is sent as its own key code. One press enters flight (state 16), and a
        // second drops the player back to the floor.
        Phone.press('3');
        Phone.await("flight", 3, () -> Phone.num(player, "state") == 16);
        int before = y();
        Phone.down(Phone.UP);
        Phone.sleep(400);
        Phone.up(Phone.UP);
        assertTrue(y() < before);
        Phone.press('3');
        Phone.await("the landing", 5, () -> Phone.num(player, "state") == 7 && y() == 312);
    }

    @Test
    public void wallStopsAndItsLedgeIsClimbed() {
        Phone.teleport(740, 312);
        Phone.down(Phone.RIGHT);
        Phone.sleep(500);
        Phone.up(Phone.RIGHT);
        // From 740 the player must stop at exactly x 754 and go no further. One UP starts the hang
        // (state 14); the next climbs to y 264.
        assertEquals("stopped at the wall", 754, x());
        Phone.sleep(200);
        Phone.press(Phone.UP);
        Phone.await("hanging", 3, () -> Phone.num(player, "state") == 14);
        Phone.press(Phone.UP);
        Phone.await("on top", 3, () -> Phone.num(player, "state") == 7 && y() == 264);
    }

    @Test
    public void fallingOffTheMapCostsHalfTheTimerAndRespawns() {
        // 1040 is left of the gap at column 44 (x 1056). Walking right drops the player below 330,
        // and the respawn shows as hitPoints halving from 20 to 10.
        Phone.teleport(1040, 312);
        Phone.set(player, "hitPoints", (short) 20);
        Phone.down(Phone.RIGHT);
        Phone.await("the fall", 3, () -> y() > 330);
        Phone.up(Phone.RIGHT);
        Phone.await("the respawn", 5, () -> Phone.num(player, "hitPoints") == 10);
        assertEquals(312, y());
        // The respawn must put the player back on the floor left of the gap.
        assertTrue(x() < 44 * 24);
    }

    @Test
    public void aDialogueWithNoTextClosesBackToPlay() {
        Phone.teleport(300, 312);
        // Node 1 is entered from play. The canvas must return to state 10 and the player to state
        // 7.
        Phone.call(Phone.world(), "enterNode", 1);
        Phone.await("back to play", 3, () -> Phone.state() == 10);
        assertEquals(7, Phone.num(player, "state"));
    }
}
