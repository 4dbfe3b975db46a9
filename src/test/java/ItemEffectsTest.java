/*
 * Checks each item kind's effect by spawning it on the paddle through reflection and running one
 * updateItems step. Level 0 is frozen once, and the same paddle object is reset before every test,
 * so earlier catches leave no flags or size behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** What each falling item does when the paddle catches it (updateItems). */
public class ItemEffectsTest {
    /**
     * Fetched once for the class, so the per-test reset and every catch act on this one object.
     */
    static Object paddle;

    @BeforeClass
    public static void start() throws Exception {
        Game.frozenLevel(0);
        paddle = Game.get("paddle");
    }

    @Before
    public void plainPaddle() throws Exception {
        // Clearing flags and then adding 1 through addFlags leaves bit 1 as the only set flag.
        // Size level 2 is the start the size tests count from.
        Game.set(paddle, "flags", 0);
        Game.set(paddle, "sizeLevel", 2);
        Game.callOn(paddle, "addFlags", 1);
    }

    /** Drops item kind type onto the paddle and lets updateItems take it. */
    static void catchItem(int type) throws Exception {
        int x = (Integer) Game.get(paddle, "posX");
        int y = (Integer) Game.get(paddle, "posY");
        // spawnItem takes the kind plus one, so catchItem(0) spawns kind 1. Positions are in 8-bit
        // fixed point, so the item starts 4 pixels left of the paddle and 1 pixel above it, close
        // enough for one updateItems pass to catch it.
        Game.call("spawnItem", type + 1, x - 1024, y - 256);
        Game.call("updateItems", true);
        // itemCount back at 0 shows the item was taken, not left falling.
        assertEquals(0, Game.i("itemCount"));
    }

    static int flags() throws Exception {
        return (Integer) Game.get(paddle, "flags");
    }

    @Test
    public void livesScoreAndSpeed() throws Exception {
        int lives = Game.i("lives");
        long score = Game.l("score");
        catchItem(0);
        assertEquals(lives + 1, Game.i("lives"));
        assertEquals(score + 300, Game.l("score"));
        catchItem(11);
        // Kind 11 adds 500 on top of kind 0's 300, so the score is the start plus 800.
        assertEquals(score + 300 + 300 + 500, Game.l("score"));
        int speed = ((int[]) Game.get("ballSpeed"))[0];
        catchItem(1);
        assertEquals(1, Game.i("speedBonus"));
        // Kind 1 raises speedBonus to 1 and ball 0's speed by 256; kind 2 undoes both.
        assertEquals(speed + 256, ((int[]) Game.get("ballSpeed"))[0]);
        catchItem(2);
        assertEquals(0, Game.i("speedBonus"));
        assertEquals(speed, ((int[]) Game.get("ballSpeed"))[0]);
        catchItem(9);
        assertTrue((Boolean) Game.get("floorActive"));
    }

    @Test
    public void paddleSizesAndPowers() throws Exception {
        catchItem(4);
        assertEquals(1, Game.get(paddle, "sizeLevel"));
        // Width is in 8-bit fixed point: size level 1 gives 20 pixels, and two kind-6 catches step
        // 1 up to 3, giving 30 pixels.
        assertEquals(20 << 8, Game.get(paddle, "width"));
        catchItem(6);
        catchItem(6);
        assertEquals(3, Game.get(paddle, "sizeLevel"));
        assertEquals(30 << 8, Game.get(paddle, "width"));
        catchItem(3);
        assertTrue((flags() & 2) != 0);
        catchItem(13);
        assertTrue((flags() & 8) != 0);
        catchItem(10);
        assertTrue((flags() & 1024) != 0);
        catchItem(8);
        assertTrue((flags() & 16) != 0);
        assertTrue((Boolean) Game.get(Game.type("Player"), "powerActive"));
        // powerActive is read through the Player type, and it is reset here so it does not carry
        // into later tests.
        Game.set(Game.type("Player"), "powerActive", false);
    }

    @Test
    public void ballsGrowBurnAndSplit() throws Exception {
        catchItem(7);
        // Kind 7 sets ball 0's size to 2560, and kind 12 then leaves it at 2561.
        assertEquals(2560, ((int[]) Game.get("ballSize"))[0]);
        catchItem(12);
        assertEquals(2561, ((int[]) Game.get("ballSize"))[0]);
        int balls = Game.i("ballCount");
        catchItem(5);
        assertEquals(balls + 2, Game.i("ballCount"));
        // Kind 5 adds two balls and leaves heldBall at -1.
        assertEquals(-1, Game.get(paddle, "heldBall"));
    }

    @Test
    public void onlyTheFirstCatchOfAKindShowsItsName() throws Exception {
        // popupText is set to -1 before each catch, so only the catch just made can change it; the
        // repeat kind-9 catch leaves it at -1.
        Game.set("popupText", -1);
        catchItem(9);
        Game.set("popupText", -1);
        catchItem(9);
        assertEquals(-1, Game.i("popupText"));
        ((boolean[]) Game.get("itemSeen"))[10] = false;
        catchItem(10);
        assertEquals(4 + 10, Game.i("popupText"));
        assertTrue(((boolean[]) Game.get("itemSeen"))[10]);
    }
}
