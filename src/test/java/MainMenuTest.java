/*
 * Checks the main menu's cursor and confirm keys. UP from entry 0 wraps to 4 and DOWN from 4 wraps
 * back to 0. A confirm only starts the circle (fadeOut), and the state stays 4 until it has grown.
 * The help screen (7) then opens, and the left soft key, once settled, opens state 8 like fire.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cursor wraps both ways; fire and the left soft key confirm once the circle has grown. */
public class MainMenuTest {
    @Test
    public void cursorWrapsAndConfirmWaitsForTheCircle() {
        Phone.toMainMenu();
        assertEquals("no save, no 读取游戏", 5, Phone.length(Phone.get("GameCanvas", "menuItems")));
        Phone.press(Phone.UP);
        assertEquals(4, Phone.num("GameCanvas", "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.num("GameCanvas", "selectedIndex"));

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("the circle starts", (Boolean) Phone.get("GameCanvas", "fadeOut"));
        // Read right after the press, before the circle has grown: the entry must not yet be
        // taken.
        assertEquals("the entry waits for the circle", 4, Phone.state());
        Phone.awaitState(7, 5);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(4, 5);
        Phone.settle();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(8, 5);
    }
}
