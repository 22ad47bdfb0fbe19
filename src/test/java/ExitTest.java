import org.junit.Test;

/** Exit shows the credits, then the MIDlet ends. */
public class ExitTest {
    @Test
    public void creditsThenTheMidletEnds() {
        Phone.toMainMenu();
        Phone.choose("退       出");
        Phone.awaitCreditsThenEnd();
    }
}
