import org.junit.Test;

/** Job 6: exit shows the credits, then the MIDlet ends. */
public class ExitTest {
    @Test
    public void creditsThenTheMidletEnds() {
        Phone.toMainMenu();
        Phone.choose("退       出");
        Phone.awaitState(18, 5);
        Phone.await("the MIDlet to end", 5, () -> Phone.get("GameMIDlet", "instance") == null);
    }
}
