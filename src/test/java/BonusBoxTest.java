/*
 * Drives level 10 through the emulator. Enemies are removed and the player faces right beside the
 * bonus box. One fire press must make the box's third cell nonzero and spawn one pickup of kind 2.
 * Later the box's cell must read -1. Walking right into the pickup must then raise maxHitPoints to
 * 25.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** A hit bursts level 10's bonus box, which drops a pickup that raises the maximum hit points. */
public class BonusBoxTest {
    @Test
    public void aHitBoxBurstsIntoAPickup() {
        Phone.toLevel10();
        Object world = Phone.world();
        Object player = Phone.player();
        // With no enemies, nothing can knock the player away from the box between the teleport and
        // the hit.
        Phone.set(world, "enemies", null);
        Phone.set(player, "mirrored", false);
        Phone.teleport(95, 312);
        Phone.press(Phone.FIRE);
        short[][] bonuses = (short[][]) Phone.get(Phone.map(), "bonuses");
        Phone.await("the burst", 3, () -> bonuses[0][2] != 0);
        Vector<?> pickups = (Vector<?>) Phone.get(world, "pickups");
        Phone.await("the pickup", 3, () -> pickups.size() == 1);
        assertEquals("kind 2", 2, ((int[]) pickups.get(0))[2]);
        Phone.await("the box to go", 3, () -> bonuses[0][2] == -1);
        Phone.down(Phone.RIGHT);
        Phone.await("the pickup to be taken", 3, () -> pickups.isEmpty());
        Phone.up(Phone.RIGHT);
        assertEquals(25, Phone.num(player, "maxHitPoints"));
    }
}
