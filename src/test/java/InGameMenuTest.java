import org.junit.Test;

/** The left soft key opens the in-game menu: continue, help, settings and exit work from it. */
public class InGameMenuTest {
    @Test
    public void continueHelpSettingsAndExit() {
        Phone.toLevel10();
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5, 3);
        Phone.choose("继续游戏");
        Phone.awaitState(10, 5);

        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5, 3);
        Phone.choose("帮       助");
        Phone.awaitState(7, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(5, 3);
        Phone.choose("设       置");
        Phone.awaitState(6, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(5, 3);
        Phone.choose("退       出");
        Phone.awaitCreditsThenEnd();
    }
}
