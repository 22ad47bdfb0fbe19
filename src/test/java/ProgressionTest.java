/*
 * Walks level 10's right edge into level 11 and checks level 11's map width and floor. It then
 * walks level 11's right edge at x 885. The transition (state 15) must lead to the world map (19)
 * with LevelScreen.state at -1. Fire on the next node must show the credits and end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 10's right edge leads to 11, 11's to the map, and the next node ends the demo. */
public class ProgressionTest {
    @Test
    public void tenToElevenToTheMapThenTheDemoEnds() {
        Phone.toLevel11();
        // Level 11's map is 38 wide, and its floor is at y 744, not 312 as in level 10.
        assertEquals(11, Phone.num("LevelScreen", "state"));
        assertEquals(38, ((short[]) Phone.get("LevelMap", "mapSize"))[0]);
        assertTrue("level 11 has its own walk-in", Phone.num(Phone.player(), "x") > 50);
        assertEquals("on level 11's floor", 744, Phone.num(Phone.player(), "y"));

        Phone.set(Phone.world(), "enemies", null);
        Phone.teleport(885, 744);
        Phone.down(Phone.RIGHT);
        Phone.awaitState(15, 5);
        Phone.up(Phone.RIGHT);
        Phone.awaitState(19, 10);
        assertEquals(-1, Phone.num("LevelScreen", "state"));
        Phone.settle();

        Phone.press(Phone.FIRE);
        Phone.awaitCreditsThenEnd();
        // Read after the MIDlet has ended; the static still holds the value set when fire chose
        // the node.
        assertEquals("node 1 is past the demo", 20, Phone.num("LevelScreen", "state"));
    }
}
