import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Three help pages, paged with left and right and clamped at both ends, then back. */
public class HelpTest {
    @Test
    public void pagesClampAndBackReturnsToTheMenu() {
        Phone.toMainMenu();
        Phone.choose("帮       助");
        Phone.awaitState(7, 5);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.num("GameCanvas", "frameCounter"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("the last page", 2, Phone.num("GameCanvas", "frameCounter"));
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.num("GameCanvas", "frameCounter"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(4, 5);
    }
}
