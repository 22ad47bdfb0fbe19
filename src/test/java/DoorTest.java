/*
 * Reaches level 11, clears its enemies and places the player facing right on the top floor at
 * (390, 72). A jump must bring state 23. The first door's third cell must turn nonzero and then
 * back to 0. The player must end in state 7 right of x 420.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jumping into a door of level 11 plays the door and carries the player through (state 23). */
public class DoorTest {
    @Test
    public void aDoorOpensCarriesThePlayerThroughAndCloses() {
        Phone.toLevel11();
        Phone.set(Phone.world(), "enemies", null);
        Object player = Phone.player();
        short[][] doors = (short[][]) Phone.get(Phone.map(), "doors");
        Phone.set(player, "mirrored", false);
        Phone.teleport(390, 72);
        assertEquals("on the top floor", 72, Phone.num(player, "y"));
        Phone.press(Phone.UP);
        Phone.await("the door", 3, () -> Phone.num(player, "state") == 23);
        Phone.await("it opens", 2, () -> doors[0][2] != 0);
        Phone.await("it closes", 3, () -> doors[0][2] == 0);
        Phone.await("through", 3, () -> Phone.num(player, "state") == 7);
        assertTrue(Phone.num(player, "x") > 420);
    }
}
