/*
 * Follows a new game from the world map into level 10. It awaits canvas states 9, 14, 16 and 10 in
 * that order, each within 10 s. Along the way it checks the map width, four tile images 200 to
 * 203, twelve enemies and the walk-in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The loading scene, the circle, the walk-in, then play on level 10's floor. */
public class LevelLoadTest {
    @Test
    public void loadingCircleWalkInThenPlay() {
        Phone.toMap();
        Phone.press(Phone.FIRE);
        Phone.awaitState(9, 10);
        Phone.awaitState(14, 10);
        assertEquals(75, ((short[]) Phone.get("LevelMap", "mapSize"))[0]);
        for (int tile = 0; tile < 4; tile++) {
            assertNotNull("every tile from res.pk", Phone.call("SpriteDrawer", "getImage", 200 + tile, 0));
        }
        assertEquals(12, Phone.length(Phone.get(Phone.world(), "enemies")));
        Phone.awaitState(16, 10);
        // x is read on reaching state 16 and compared once play (state 10) starts: the walk-in
        // must carry the player more than 50 px, ending on the floor at 312.
        int start = Phone.num(Phone.player(), "x");
        Phone.awaitState(10, 10);
        assertTrue("the walk-in", Phone.num(Phone.player(), "x") > start + 50);
        assertEquals("on the floor", 312, Phone.num(Phone.player(), "y"));
    }
}
