/*
 * Tests blast-tile chains and the two bomb kinds on level 0 of a frozen game. Each test reloads
 * the level, plants tiles, hits one by reflection and then steps processBlasts or updateBomb by
 * hand. Cells are read as grid[column][row].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Blast chains (queueBlast, processBlasts) and bombs (updateBomb) revealing hidden tiles or clearing a row. */
public class BlastsAndBombsTest {
    static byte[][] grid;
    static byte[][] meta;

    @BeforeClass
    public static void start() throws Exception {
        Game.frozenLevel(0);
    }

    /**
     * Reloads level 0 before each test so earlier blasts don't carry over, then fetches the grid
     * and meta arrays again.
     */
    @Before
    public void levelZero() throws Exception {
        Game.call("loadLevelData", 0);
        grid = (byte[][]) Game.get("tileGrid");
        meta = (byte[][]) Game.get("tileMeta");
    }

    @Test
    public void blastsChainOneStepAFrameAndSpareTheGreyTile() throws Exception {
        // level 0, row 1: 1 1 2 2 6 3 6 2 2 1 1, with a second blast tile at column 4; the grey
        // tile 4 lies under column 5
        grid[4][1] = 3;
        long score = Game.l("score");
        // The hit only queues the blast, so the tile stays 3 until processBlasts runs. Each run
        // clears one step of the chain, so the blast at column 4 waits one call.
        assertEquals(1, (int) (Integer) Game.call("hitTile", 5, 3, false, 0, false));
        assertEquals(3, grid[5][1]);
        Game.call("processBlasts");
        assertEquals(0, grid[5][1]);
        assertEquals(3, grid[4][1]);
        assertEquals(score + 150, Game.l("score"));
        Game.call("processBlasts");
        assertEquals(0, grid[4][1]);
        assertEquals(0, grid[6][1]);
        assertEquals(0, grid[6][2]);
        // The grey tile 4 under column 5 survives the blast beside it.
        assertEquals(4, grid[5][2]);
        assertEquals(2, grid[3][1]);
        Game.call("processBlasts");
        assertEquals(0, grid[3][1]);
        assertEquals(0, grid[3][2]);
        assertEquals(2, grid[2][1]);
        // Equal head and tail mean the blast queue is empty.
        assertEquals(Game.get("pendingHead"), Game.get("pendingTail"));
    }

    @Test
    public void aCellWaitingForItsBlastIsNotQueuedTwice() throws Exception {
        assertTrue((Boolean) Game.call("queueBlast", 1, 3));
        // The second call returns false because the cell is still pending.
        assertFalse((Boolean) Game.call("queueBlast", 1, 3));
        Game.call("queueBlast", -1, -1);
        Game.call("processBlasts");
        assertEquals(0, grid[1][1]);
    }

    @Test
    public void bombsRevealTheHiddenTilesOfTheirKind() throws Exception {
        meta[0][4] = 40;
        // the bomb tile 20 sits at column 5, row 3 of level 0
        Game.call("hitTile", 5, 5, false, 0, false);
        assertEquals(0, (byte) Game.get("bombKind"));
        // updateBomb works one step per call, and bombKind turns negative when the bomb is done.
        while ((Byte) Game.get("bombKind") >= 0) {
            Game.call("updateBomb");
        }
        int[] revealed = {1, 2, 23, 3, 12, 13, 14, 15, 9, 9, 9};
        for (int col = 0; col < 11; col++) {
            assertEquals("column " + col, revealed[col], grid[col][0]);
        }
        assertEquals(14, meta[8][0]);
        assertEquals(13, meta[9][0]);
        assertEquals(8, meta[10][0]);
        assertEquals(9, grid[5][4]);
        assertEquals(6, meta[5][4]);
        // meta 38 took the tile it lay under, and a kind 1 tile stays hidden
        assertEquals(0, grid[10][2]);
        // The planted hidden value 40 stays in place after the bomb.
        assertEquals(40, meta[0][4]);
    }

    @Test
    public void theRowBombClearsItsWholeRow() throws Exception {
        grid[7][2] = 24;
        Game.call("hitTile", 7, 4, false, 0, false);
        assertEquals(4, (byte) Game.get("bombKind"));
        // One step clears columns 5 and 9 of row 2 while column 3 still holds its tile, so the
        // blast spreads outward from column 7 over several calls.
        Game.call("updateBomb");
        assertEquals(0, grid[5][2]);
        assertEquals(0, grid[9][2]);
        assertEquals(1, grid[3][2]);
        while ((Byte) Game.get("bombKind") >= 0) {
            Game.call("updateBomb");
        }
        for (int col = 0; col < 11; col++) {
            assertEquals(0, grid[col][2]);
        }
        // The rows above and below keep their tiles.
        assertEquals(1, grid[0][1]);
        assertEquals(1, grid[0][3]);
    }
}
