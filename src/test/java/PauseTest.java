/*
 * Pauses level 10 with the right soft key and checks that the player stays still while RIGHT is
 * held. Calling hideNotify, as the platform would, pauses it too (state 11). showNotify does not
 * resume play; only the right soft key returns it to state 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The right soft key pauses and resumes play; hiding the screen pauses it too. */
public class PauseTest {
    @Test
    public void rightSoftKeyAndHidingPause() {
        Phone.toLevel10();
        Phone.set(Phone.world(), "enemies", null);
        Object player = Phone.player();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(11, 3);
        int x = Phone.num(player, "x");
        // Held for 400 ms; an unpaused walk that long would move the player, so an unchanged x
        // shows frames are frozen.
        Phone.down(Phone.RIGHT);
        Phone.sleep(400);
        Phone.up(Phone.RIGHT);
        assertEquals("nothing moves while paused", x, Phone.num(player, "x"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(10, 3);

        Object canvas = Phone.get("GameCanvas", "instance");
        Phone.call(canvas, "hideNotify");
        Phone.awaitState(11, 3);
        Phone.call(canvas, "showNotify");
        Phone.sleep(300);
        assertEquals("shown again, still paused", 11, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(10, 3);
    }
}
