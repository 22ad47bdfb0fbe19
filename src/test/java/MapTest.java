import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game opens the world map; up steps over a hidden neighbour; fire fades into the node. */
public class MapTest {
    @Test
    public void upPicksAVisibleNeighbourAndFireFadesIntoIt() {
        Phone.toMap();
        Object world = Phone.world();
        assertEquals(8, Phone.num("LevelScreen", "currentNode"));

        // Node 1 borders 0, 2 and 3; node 3 stays hidden, so up from 2 wraps to 0.
        Phone.set("LevelScreen", "currentNode", (byte) 1);
        Phone.sleep(200);
        Phone.press(Phone.UP);
        assertEquals(1, Phone.num(world, "pathIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.num(world, "pathIndex"));

        Phone.set("LevelScreen", "currentNode", (byte) 8);
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("GameCanvas", "fadeOut"));
        Phone.awaitState(9, 5);
        assertEquals(0, Phone.num("LevelScreen", "currentNode"));
        assertEquals("node 0 is level 10", 10, Phone.num("LevelScreen", "state"));
    }
}
