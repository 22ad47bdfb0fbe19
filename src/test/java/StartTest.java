import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The splash, the intro's wave and its blinking prompt, then a key opens the main menu. */
public class StartTest {
    @Test
    public void splashThenIntroWaveThenPromptThenMainMenu() {
        Phone.start();
        assertEquals("the splash shows first", 1, Phone.state());
        Phone.awaitState(3, 10);
        Phone.await("the wave", 5, () -> Phone.num("GameCanvas", "frameCounter") >= 1600);
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("a key during the wave is ignored", 3, Phone.state());
        Phone.await("the prompt", 10, () -> Phone.num("GameCanvas", "frameCounter") >= 2000);
        Phone.press(Phone.FIRE);
        Phone.awaitState(4, 5);
    }
}
