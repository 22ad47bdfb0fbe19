/*
 * Tests LevelMap's queries directly, outside the game loop. The queries answer with a boolean and
 * report positions through the static targetX, targetY and selectedIndex, so each of those is
 * asserted right after the call that set it. Coordinates are pixels; the test builds tile
 * positions as column times 24.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The tile rules LevelMap reads, on level 10's map: floor, wall, platform, slope, ledge, gap, doors and flags. */
public class LevelMapRulesTest {
    LevelMap map;

    @Before
    public void load() {
        // A fresh map before every test, so doors and flags replaced by one test never reach
        // another.
        map = new LevelMap(176, 220, null);
        map.loadMap("10.dat");
    }

    @Test
    public void theFloorStopsAFallAtItsTopWhileAirGapsAndOffMapDoNot() {
        // False here means the fall stops, with targetY at the floor top, 312. Points above the
        // floor, over the gap at column 44, or off the map return true.
        assertFalse(map.checkWalkable(100, 320));
        assertEquals(312, LevelMap.targetY);
        assertTrue(map.checkWalkable(100, 300));
        assertTrue("the gap", map.checkWalkable(44 * 24 + 5, 330));
        assertTrue("off the map", map.checkWalkable(-100, 320));
        assertTrue("off the map", map.isPassable(-100, 300));
    }

    @Test
    public void wallsBlockSidewaysAndUpwardsWhilePlatformsOnlyHoldFromAbove() {
        assertFalse(map.isPassable(33 * 24, 300));
        assertFalse(map.isFree(33 * 24, 300));
        assertTrue(map.isPassable(20 * 24, 300));
        // At column 15, y 270 is free and passable, yet checkWalkable stops a fall there at 264.
        // The platform holds from above but does not block.
        int platform = 15 * 24;
        assertTrue(map.isFree(platform, 270));
        assertTrue(map.isPassable(platform, 270));
        assertFalse(map.checkWalkable(platform, 270));
        assertEquals(264, LevelMap.targetY);
    }

    @Test
    public void slopesSetTheFeetAlongTheTile() {
        // Both slope tiles are probed at their middle (+12). The rising one gives 288 + 24 - 12 =
        // 300 and the falling one 288 + 12 = 300. Flat column 20 gives false.
        assertTrue(map.findSlope(22 * 24 + 12, 300, false));
        assertEquals("rising to the right", 288 + 24 - 12, LevelMap.targetY);
        assertTrue(map.findSlope(25 * 24 + 12, 300, false));
        assertEquals("falling to the right", 288 + 12, LevelMap.targetY);
        assertFalse(map.findSlope(20 * 24, 300, false));
    }

    @Test
    public void aLedgeIsTakenOnlyFacingItsWay() {
        // The third argument decides: true finds no ledge, false finds one with targetX 768 (32 *
        // 24) and targetY 264.
        assertFalse(map.findLedge(32 * 24 + 3, 270, true));
        assertTrue(map.findLedge(32 * 24 + 3, 270, false));
        assertEquals(768, LevelMap.targetX);
        assertEquals(264, LevelMap.targetY);
        assertFalse("a plain wall is no ledge", map.findLedge(33 * 24 + 3, 270, false));
    }

    @Test
    public void theFirstDoorTouchedIsSelected() {
        // Two doors replace the map's own. (500, 60) with size 16 by 14 touches neither. (633, 40)
        // touches only the second, so selectedIndex is 1 and targetX is its x, 635.
        map.doors = new short[][] {{400, 80, 0}, {635, 55, 0}};
        assertFalse(map.hitDoor(500, 60, 16, 14));
        assertTrue(map.hitDoor(633, 40, 16, 14));
        assertEquals(1, LevelMap.selectedIndex);
        assertEquals(635, LevelMap.targetX);
    }

    @Test
    public void aFlagHoldsUntilItFallsAndOnlyTheFirstLandingStartsIt() {
        // With no flags, the box has nothing under it and the call reports true. A flag at (336,
        // 224) holds it at targetY 216 and moves the flag's third cell from 0 to 1. At 5 the cell
        // is left as it is. At 8 the flag holds nothing.
        assertTrue("nothing to land on", map.hitObstacle(340, 215, 13, 4));
        map.flags = new short[][] {{336, 224, 0}};
        assertFalse(map.hitObstacle(340, 215, 13, 4));
        assertEquals(216, LevelMap.targetY);
        assertEquals(1, map.flags[0][2]);
        map.flags[0][2] = 5;
        assertFalse(map.hitObstacle(340, 215, 13, 4));
        assertEquals(5, map.flags[0][2]);
        map.flags[0][2] = 8;
        assertTrue("a falling flag holds nothing", map.hitObstacle(340, 215, 13, 4));
    }
}
