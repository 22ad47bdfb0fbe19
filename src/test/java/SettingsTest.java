import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The settings show the sound switched on; the right soft key goes back. */
public class SettingsTest {
    @Test
    public void showsSoundOnAndGoesBack() {
        Phone.toMainMenu();
        Phone.choose("设       置");
        Phone.awaitState(6, 5);
        assertEquals("声音 开", 0, Phone.num(Phone.get("GameCanvas", "instance"), "soundOption"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(4, 5);
    }
}
