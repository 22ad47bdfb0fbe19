/*
 * Runs combat checks on one level 10 game that all tests share; world and player are reached once,
 * before any test runs. Each test narrows the enemy array to what it needs through only. The tests
 * run on the same live game, so what one leaves behind carries into the next, such as level 11's
 * enemies loaded into the world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Enemies move and knock the player back; hits show numbers; the defeated drop energy. */
public class CombatTest {
    static Object world, player;

    @BeforeClass
    public static void play() {
        Phone.toLevel10();
        world = Phone.world();
        player = Phone.player();
    }

    /**
     * Array.newInstance creates a real array of the game's Enemy type. Reflection would refuse to
     * store a plain Object[] into a field whose declared type is an Enemy array.
     */
    static Object[] only(Object enemy) {
        Object[] one = (Object[]) Array.newInstance(Phone.type("Enemy"), 1);
        one[0] = enemy;
        return one;
    }

    @Test
    public void anEnemyComesAndItsTouchKnocksBackUntilUpIsPressed() {
        Object enemy = ((Object[]) Phone.get(world, "enemies"))[0];
        Phone.set(world, "enemies", only(enemy));
        int start = Phone.num(enemy, "x");
        Phone.teleport(100, 312);
        // The 8 s limit covers the enemy walking over from its start; x is checked afterwards to
        // prove it was the enemy that closed the gap.
        Phone.await("the knockback", 8, () -> Phone.num(player, "state") == 20);
        assertTrue("the enemy came", Phone.num(enemy, "x") < start);
        // After 300 ms without input, the state must still be 20, so the knockback holds rather
        // than ending on a timer.
        Phone.sleep(300);
        assertEquals("it holds until a key", 20, Phone.num(player, "state"));
        Phone.press(Phone.UP);
        Phone.await("up again", 3, () -> Phone.num(player, "state") == 7);
    }

    @Test
    public void hitsShowTheirNumberAndTheDefeatedDropsEnergyThatFliesIn() {
        // The loop has no break, so if several enemies have type 6, the last one is kept.
        Phone.call(world, "loadEnemies", 11);
        Object spider = null;
        for (Object e : (Object[]) Phone.get(world, "enemies")) {
            if (Phone.num(e, "type") == 6) {
                spider = e;
            }
        }
        // Copied into a variable that is never reassigned, so the lambda on the await below may
        // capture it.
        Object enemy = spider;
        Phone.set(world, "enemies", only(enemy));
        Phone.set(player, "mirrored", false);
        Phone.teleport(230, 312);
        // The enemy is placed 25 px to the right of the player at x 230; the player faces right,
        // so fire presses reach it.
        Phone.set(enemy, "x", (short) 255);
        Phone.set(enemy, "startX", (short) 255);
        Phone.set(enemy, "startY", (short) 272);
        Phone.set(enemy, "y", (short) 300);
        Phone.set(enemy, "direction", (byte) 2);
        // Experience 98 means the defeat must carry it past 100. The assertions expect power to
        // rise by one and 3 to remain.
        Phone.set(player, "experience", (byte) 98);
        // Energy starts at 0, so reaching 4 can only come from the drops flying in.
        Phone.set(player, "energy", (short) 0);
        int power = Phone.num(player, "power");
        // The loop is capped at 15 s. It presses UP while knocked back (state 20), since the first
        // test shows that state holds until a key. Otherwise it presses FIRE.
        long end = System.currentTimeMillis() + 15000;
        while (Phone.num(enemy, "hitPoints") > 0 && System.currentTimeMillis() < end) {
            Phone.press(Phone.num(player, "state") == 20 ? Phone.UP : Phone.FIRE);
        }
        Phone.await("defeated", 1, () -> Phone.num(enemy, "state") == 6);
        boolean number = false;
        // Only one effect has to match: index 3 equal to 1 and index 5 equal to the player's
        // damage.
        for (Object e : (Vector<?>) Phone.get("LevelScreen", "effects")) {
            int[] effect = (int[]) e;
            number |= effect[3] == 1 && effect[5] == Phone.num(player, "damage");
        }
        assertTrue("the hit showed its damage", number);
        Phone.await("the drops to fly in", 5, () -> Phone.num(player, "energy") == 4);
        assertEquals("power rises past 100 steps", power + 1, Phone.num(player, "power"));
        assertEquals(3, Phone.num(player, "experience"));
    }

    @Test
    public void levelElevenKindsMove() {
        Phone.call(world, "loadEnemies", 11);
        Object[] enemies = (Object[]) Phone.get(world, "enemies");
        // Start positions are kept in pairs: x at 2i, y at 2i + 1.
        int[] start = new int[enemies.length * 2];
        for (int i = 0; i < enemies.length; i++) {
            start[2 * i] = Phone.num(enemies[i], "x");
            start[2 * i + 1] = Phone.num(enemies[i], "y");
        }
        // The condition is false while any enemy of type 1 or 6 still sits at both its start
        // coordinates. Other types are not checked.
        Phone.await("types 1 and 6 to move", 3, () -> {
            for (int i = 0; i < enemies.length; i++) {
                int type = Phone.num(enemies[i], "type");
                if ((type == 1 || type == 6) && Phone.num(enemies[i], "x") == start[2 * i]
                        && Phone.num(enemies[i], "y") == start[2 * i + 1]) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void aTypeTwoEnemyLoadsTheImageItIsDrawnFrom() throws Exception {
        Object enemies = Phone.get(world, "enemies");
        // The world's list is saved here and restored at the end, so later tests in this class
        // still find enemies.
        Phone.set(world, "enemies", null);
        Phone.sleep(250);
        // The image is released first, so the non-null check below can only pass if building and
        // setting up the enemy loads image 23 again.
        Phone.call("SpriteDrawer", "releaseImage", 23);
        Object enemy = Phone.type("Enemy").getConstructor(Phone.type("LevelScreen")).newInstance(world);
        // Per the test's name, the third value, 2, is the enemy type.
        Phone.call(enemy, "setup", new short[] {3000, 312, 2});
        assertNotNull("type 2 is drawn from image 23", ((Object[]) Phone.get("SpriteDrawer", "imageCache"))[23]);
        Phone.set(world, "enemies", enemies);
    }
}
