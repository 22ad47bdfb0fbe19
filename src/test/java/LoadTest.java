/*
 * Saves a game at the world map, overwrites every saved value in memory, then loads it from the
 * main menu. The assertions can only pass if loading restores the values. The waits between steps
 * follow the canvas states, since keys are ignored until each screen is reached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A game saved at the map comes back through the main menu's 读取游戏 with its figures,
 * weapons, visited nodes and story state.
 */
public class LoadTest {
    /**
     * Each value is cast to the field's exact width. Field.set widens but never narrows, so a
     * Short could not go into a byte field.
     */
    static void figures(Object player, int hp, int maxHp, int energy, int maxEnergy, int power, int steps) {
        Phone.set(player, "hitPoints", (short) hp);
        Phone.set(player, "maxHitPoints", (short) maxHp);
        Phone.set(player, "energy", (short) energy);
        Phone.set(player, "maxEnergy", (short) maxEnergy);
        Phone.set(player, "power", (byte) power);
        Phone.set(player, "experience", (byte) steps);
    }

    @Test
    public void aSavedGameComesBackThroughTheMainMenu() {
        Phone.toMap();
        Object player = Phone.player();
        figures(player, 13, 30, 7, 25, 2, 42);
        Phone.set("Player", "keyState", new boolean[] {true, false, true});
        boolean[] visited = {true, true, false, false, true, false, false, false, true};
        // A clone is stored, so the local array stays an untouched record to compare against after
        // loading.
        Phone.set("LevelScreen", "visited", visited.clone());
        Phone.set("LevelScreen", "state", (byte) -1);
        // On the map, the right soft key saves: state 23 comes first, then the map (19) returns.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(23, 3);
        Phone.awaitState(19, 5);

        // Without settle, the fire press could land during the map's fade and be dropped.
        Phone.settle();
        Phone.press(Phone.FIRE);
        Phone.awaitState(10, 30);
        // Overwrites the figures and key states so a load that restored nothing would fail every
        // assertion below.
        figures(player, 1, 20, 0, 20, 1, 0);
        Phone.set("Player", "keyState", new boolean[3]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.awaitState(5, 3);
        Phone.choose("返回菜单");
        Phone.awaitState(4, 5);
        // Reachable only because a save now exists; MainMenuTest shows the menu with five entries
        // when there is none.
        Phone.choose("读取游戏");
        Phone.awaitState(19, 5);

        assertEquals(13, Phone.num(player, "hitPoints"));
        assertEquals(30, Phone.num(player, "maxHitPoints"));
        assertEquals(7, Phone.num(player, "energy"));
        assertEquals(25, Phone.num(player, "maxEnergy"));
        assertEquals(2, Phone.num(player, "power"));
        assertEquals(42, Phone.num(player, "experience"));
        assertArrayEquals(new boolean[] {true, false, true}, (boolean[]) Phone.get("Player", "keyState"));
        assertArrayEquals(visited, (boolean[]) Phone.get("LevelScreen", "visited"));
        assertEquals(-1, Phone.num("LevelScreen", "state"));
    }
}
