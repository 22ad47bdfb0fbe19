/*
 * Drives the game to level 10 and opens the weapon screen with '*'. Moving the cursor down steps
 * over locked slots and wraps back to slot 0. Setting Player.keyState[1] lets the same move reach
 * slot 3. Fire then equips that weapon and raises the player's damage, and '*' returns to state
 * 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** '*' opens the weapon screen; the cursor skips locked slots; fire equips; '*' closes. */
public class WeaponSelectTest {
    @Test
    public void cursorSkipsLockedSlotsAndFireEquips() {
        Phone.toLevel10();
        Phone.press(Phone.STAR);
        Phone.awaitState(21, 5);
        // The key presses that follow wait until the slide-in has finished, so the screen has
        // stopped moving before they act.
        Phone.await("the slide-in", 3, () -> !(Boolean) Phone.get("GameCanvas", "transitioning"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("GameCanvas", "selectedIndex"));
        Phone.press(Phone.DOWN);
        // From slot 1, moving down finds slots 2 to 4 locked and wraps to 0.
        assertEquals("slots 2 to 4 are locked", 0, Phone.num("GameCanvas", "selectedIndex"));
        Phone.press(Phone.UP);
        assertEquals(1, Phone.num("GameCanvas", "selectedIndex"));

        ((boolean[]) Phone.get("Player", "keyState"))[1] = true;
        Phone.press(Phone.DOWN);
        assertEquals("slot 3 is unlocked", 3, Phone.num("GameCanvas", "selectedIndex"));
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.num("Player", "weapon"));
        // With the assertion's figures, 12 is 5 base plus 5 for the weapon plus 2 for one point of
        // power.
        assertEquals("5 + 5 for the weapon + 2 per power", 12, Phone.num(Phone.player(), "damage"));

        Phone.press(Phone.STAR);
        Phone.awaitState(10, 5);
    }
}
