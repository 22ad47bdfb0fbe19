import org.junit.Test;

/** The about screen opens from the menu and the back key closes it. */
public class AboutTest {
    @Test
    public void opensAndGoesBack() {
        Phone.toMainMenu();
        Phone.choose("关       于");
        Phone.awaitState(8, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(4, 5);
    }
}
