/*
 * Tests the ball rules on a frozen level 0. Each test sets ball slot 1's velocity and speed
 * through the game's own arrays, calls one game method by reflection, and checks the resulting
 * velocity and the speed floor of 512. The static fields hold references to those arrays, so
 * writing to them changes the game's state directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Ball speed and slope: normalizeSpeed, bounceOffPaddle, reflectBall, moveBall's walls and ballBaseSpeed. */
public class BallRulesTest {
    /**
     * These are references to the game's ball arrays, fetched once; index 1 is the ball every test
     * drives.
     */
    static int[] x;
    static int[] vx;
    static int[] vy;
    static int[] speed;
    static int[] size;

    @BeforeClass
    public static void start() throws Exception {
        Game.frozenLevel(0);
        x = (int[]) Game.get("ballX");
        vx = (int[]) Game.get("ballVelX");
        vy = (int[]) Game.get("ballVelY");
        speed = (int[]) Game.get("ballSpeed");
        size = (int[]) Game.get("ballSize");
    }

    /**
     * Restores the normal size and half size before each test, because the big-ball and fireball
     * cases leave their sizes behind.
     */
    @Before
    public void normalBall() throws Exception {
        size[1] = 1536;
        ((int[]) Game.get("ballHalf"))[1] = 768;
    }

    static void ball(int velX, int velY, int ballSpeed) {
        vx[1] = velX;
        vy[1] = velY;
        speed[1] = ballSpeed;
    }

    @Test
    public void normalizeSpeedKeepsAFloorLimitsTheSlopeAndScales() throws Exception {
        // Speed 300 is lifted to 512, and the 6-to-1 slope is flattened to at most 4 across for 1
        // down, with the signs kept.
        ball(600, -100, 300);
        Game.call("normalizeSpeed", 1);
        assertEquals(512, speed[1]);
        assertTrue(vx[1] > 0 && vy[1] < 0);
        assertTrue("slope 4 across for 1 down", Math.abs(vx[1] + 4 * vy[1]) <= 4);
        assertEquals(512, Math.hypot(vx[1], vy[1]), 10);

        // A ball with no velocity is sent straight down at its speed.
        ball(0, 0, 1000);
        Game.call("normalizeSpeed", 1);
        assertEquals(0, vx[1]);
        assertEquals(1000, vy[1]);

        // big balls run 256 faster than their speed
        size[1] = 2560;
        ball(0, -1000, 1000);
        Game.call("normalizeSpeed", 1);
        assertEquals(-1256, vy[1]);
    }

    @Test
    public void thePaddleTurnsOnlyAFallingBall() throws Exception {
        ball(0, -500, 900);
        // A rising ball is left as it was and the call returns false; a falling one is turned up
        // and right, and its speed climbs from 900 to 912.
        assertFalse((Boolean) Game.call("bounceOffPaddle", 1, 400, 0, true));
        assertEquals(-500, vy[1]);
        ball(0, 500, 900);
        assertTrue((Boolean) Game.call("bounceOffPaddle", 1, 400, 0, true));
        assertTrue(vy[1] < 0 && vx[1] > 0);
        assertEquals(912, speed[1]);
    }

    @Test
    public void tileCornersDecideWhichWayTheBallTurns() throws Exception {
        // moving down and right: both bottom corners in tiles turn it up, both right ones turn it left
        ball(300, 400, 500);
        // Corner value 3 reverses only the vertical part, 5 only the horizontal part, and 6 both;
        // speed 500 is also lifted to 512.
        Game.call("reflectBall", 1, 3, 2560, 1280);
        assertTrue(vx[1] > 0 && vy[1] < 0);
        assertEquals(512, speed[1]);
        ball(300, 400, 500);
        Game.call("reflectBall", 1, 5, 2560, 1280);
        assertTrue(vx[1] < 0 && vy[1] > 0);
        ball(300, 400, 500);
        Game.call("reflectBall", 1, 6, 2560, 1280);
        assertTrue(vx[1] < 0 && vy[1] < 0);
        // the fireball goes through
        size[1] = 2561;
        ball(300, 400, 500);
        Game.call("reflectBall", 1, 3, 2560, 1280);
        assertEquals(400, vy[1]);
        assertEquals(500, speed[1]);
    }

    @Test
    public void wallsPushTheBallBackAndTurnIt() throws Exception {
        // The ball starts 100 past the limit 2304 + 768 and moves left, so it is pushed back onto
        // that limit, turned right and lifted to speed 512.
        x[1] = 2304 + 768 + 100;
        ((int[]) Game.get("ballY"))[1] = 20000;
        ball(-400, -300, 500);
        Game.call("moveBall", 1);
        assertEquals(2304 + 768, x[1]);
        assertTrue(vx[1] > 0);
        assertEquals(512, speed[1]);
    }

    @Test
    public void baseSpeedRisesAsBricksGoButOnlyInSteps() throws Exception {
        // Clears each condition that changes the base speed, so the brick ratio alone decides it;
        // setting rampStart to 0 before a call lets it recompute instead of keeping the last
        // speed.
        Game.set("survival", false);
        Game.set("spawnerActive", false);
        Game.set("speedRamp", false);
        Game.set("speedBonus", 0);
        Game.set("brickTotal", 40);
        Game.set("brickLeft", 40);
        Game.set("lastSpeed", 896);
        Game.set("rampStart", 0L);
        assertEquals(896, Game.call("ballBaseSpeed"));
        // half the bricks gone: 1472 is the aim, but one recomputation climbs 640 / 40 = 16
        Game.set("brickLeft", 20);
        Game.set("rampStart", 0L);
        assertEquals(912, Game.call("ballBaseSpeed"));
        assertTrue((Boolean) Game.get("speedCapped"));
        // within 500 ms the last speed stands
        assertEquals(912, Game.call("ballBaseSpeed"));
        // after a lost ball the speed starts again from the level's slowest
        Game.set("speedRamp", true);
        Game.set("rampStart", 0L);
        assertEquals(896, Game.call("ballBaseSpeed"));
        // spawner levels run at the top speed, less 256 a slow-down item
        Game.set("spawnerActive", true);
        assertEquals(1536, Game.call("ballBaseSpeed"));
        Game.set("speedBonus", -2);
        assertEquals(1024, Game.call("ballBaseSpeed"));
        // Restores the flags, because every test of the class shares one frozen game.
        Game.set("spawnerActive", false);
        Game.set("speedBonus", 0);
    }
}
