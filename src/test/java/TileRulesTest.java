/*
 * Checks hitTile's outcome per tile value by writing values into tileGrid[2][1], calling hitTile
 * by reflection, and reading back the grid, the score and the return code. Each test starts on a
 * frozen level 0 with tileGrid and tileMeta zeroed. The tests also step updateFuse frame by frame
 * and drive the spawner through loadLevelData and placeRandomTile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** hitTile's rules for each tile type: wearing down, breaking, one-sided tiles, the 25-hit tile and the special tiles. */
public class TileRulesTest {
    /**
     * Fetched again before each test, and again after loadLevelData in the spawner test.
     */
    static byte[][] grid;

    @BeforeClass
    public static void start() throws Exception {
        Game.frozenLevel(0);
    }

    @Before
    public void emptyField() throws Exception {
        grid = (byte[][]) Game.get("tileGrid");
        for (byte[] column : grid) {
            java.util.Arrays.fill(column, (byte) 0);
        }
        for (byte[] column : (byte[][]) Game.get("tileMeta")) {
            java.util.Arrays.fill(column, (byte) 0);
        }
    }

    /** Hits cell (2, 1) of the grid, row 3 of the field. */
    static int hit(boolean strong, int side) throws Exception {
        // Field row 3 reaches grid row 1, so the grid starts two field rows down. side picks the
        // face struck, and the last argument marks a split ball.
        return (Integer) Game.call("hitTile", 2, 3, strong, side, false);
    }

    @Test
    public void toughTilesWearDownAndBreak() throws Exception {
        grid[2][1] = 23;
        // Value 23 wears to 11 and then 6, returning 2 each time; the third hit breaks it, returns
        // 1 and adds 900.
        assertEquals(2, hit(false, 0));
        assertEquals(11, grid[2][1]);
        assertEquals(2, hit(false, 0));
        assertEquals(6, grid[2][1]);
        long score = Game.l("score");
        assertEquals(1, hit(false, 0));
        assertEquals(0, grid[2][1]);
        assertEquals(score + 900, Game.l("score"));

        grid[2][1] = 2;
        // A strong hit breaks at once: value 2 adds 600, for start + 1500, and value 11 adds 900
        // more.
        hit(true, 0);
        assertEquals(0, grid[2][1]);
        assertEquals(score + 1500, Game.l("score"));
        grid[2][1] = 11;
        hit(true, 0);
        assertEquals(score + 2400, Game.l("score"));
    }

    @Test
    public void oneSidedTilesBreakOnlyFromTheirOpenSide() throws Exception {
        // Each row holds a tile value, a closed side that returns 4 and leaves the tile, and an
        // open side that breaks it. A strong hit breaks tile 14 even from side 3.
        int[][] closedAndOpen = {{12, 1, 0}, {13, 0, 1}, {14, 2, 0}, {15, 1, 2}};
        for (int[] tile : closedAndOpen) {
            grid[2][1] = (byte) tile[0];
            assertEquals(4, hit(false, tile[1]));
            assertEquals(tile[0], grid[2][1]);
            hit(false, tile[2]);
            assertEquals(0, grid[2][1]);
        }
        grid[2][1] = 14;
        hit(true, 3);
        assertEquals(0, grid[2][1]);
    }

    @Test
    public void theGreyTileTakesTwentyFiveHits() throws Exception {
        // With tileHits set to 25, the first 24 weak hits each return 4 and leave the tile, and
        // the 25th breaks it; a strong hit breaks it at once.
        grid[2][1] = 4;
        ((byte[][]) Game.get("tileHits"))[2][1] = 25;
        for (int i = 1; i < 25; i++) {
            assertEquals(4, hit(false, 0));
        }
        assertEquals(4, grid[2][1]);
        hit(false, 0);
        assertEquals(0, grid[2][1]);
        grid[2][1] = 4;
        ((byte[][]) Game.get("tileHits"))[2][1] = 25;
        hit(true, 0);
        assertEquals(0, grid[2][1]);
    }

    @Test
    public void specialTilesMoveLightSpinAndSplit() throws Exception {
        // Tile 16 leaves its cell but reappears elsewhere, since exactly one 16 remains in the
        // grid.
        grid[2][1] = 16;
        hit(false, 0);
        assertEquals(0, grid[2][1]);
        int moved = 0;
        for (byte[] column : grid) {
            for (byte tile : column) {
                moved += tile == 16 ? 1 : 0;
            }
        }
        assertEquals(1, moved);

        // A weak hit turns 18 into 19, the value the fuse test lights.
        grid[2][1] = 18;
        hit(false, 0);
        assertEquals(19, grid[2][1]);

        // The first hit on 26 records column 2 in spinnerCells[0] with timers[0] at 0. A second
        // hit puts -1 in timers[1] and leaves the tile.
        grid[2][1] = 26;
        int[] timers = (int[]) Game.get("spinnerTimers");
        hit(false, 0);
        assertEquals(0, timers[0]);
        assertEquals(2, ((int[][]) Game.get("spinnerCells"))[0][0]);
        hit(false, 0);
        assertEquals(-1, timers[1]);
        assertEquals(26, grid[2][1]);

        // a switch splits the ball into four, then rests 10 frames; split balls don't trigger it
        grid[2][1] = 28;
        Game.set("switchCooldown", 0);
        // With the split-ball argument true, the switch returns 0 and the count stays 1. A normal
        // hit makes 4 balls and sets switchCooldown to 10, so a hit during the cooldown adds none.
        assertEquals(0, (int) (Integer) Game.call("hitTile", 2, 3, false, 0, true));
        assertEquals(1, Game.i("ballCount"));
        hit(false, 0);
        assertEquals(4, Game.i("ballCount"));
        assertEquals(10, Game.i("switchCooldown"));
        hit(false, 0);
        assertEquals(4, Game.i("ballCount"));
    }

    @Test
    public void litFusesGoOffTogetherOnTheEighteenthFrame() throws Exception {
        grid[1][1] = 19;
        grid[7][3] = 19;
        long score = Game.l("score");
        // Starting fuseTimer at 0, 17 updateFuse calls leave the 19 at [7][3], and the 18th clears
        // both 19s at once for a total of 600.
        Game.set("fuseTimer", 0);
        for (int frame = 1; frame < 18; frame++) {
            Game.call("updateFuse");
        }
        assertEquals(19, grid[7][3]);
        Game.call("updateFuse");
        assertEquals(0, grid[1][1]);
        assertEquals(0, grid[7][3]);
        assertEquals(score + 600, Game.l("score"));
    }

    @Test
    public void spawnersShortenTheIntervalAndDropTilesIntoEmptyCells() throws Exception {
        // Level 2's data turns the spawner on with interval 90, and placeRandomTile(17) fills
        // exactly one empty cell. Level 0 is loaded back at the end so later tests get its grid.
        Game.call("loadLevelData", 2);
        assertTrue((Boolean) Game.get("spawnerActive"));
        assertEquals(90, Game.i("spawnInterval"));
        grid = (byte[][]) Game.get("tileGrid");
        int empty = 0;
        for (byte[] column : grid) {
            for (byte tile : column) {
                empty += tile == 0 ? 1 : 0;
            }
        }
        Game.call("placeRandomTile", 17);
        int left = 0;
        for (byte[] column : grid) {
            for (byte tile : column) {
                left += tile == 0 ? 1 : 0;
            }
        }
        assertEquals(empty - 1, left);
        Game.call("loadLevelData", 0);
    }
}
