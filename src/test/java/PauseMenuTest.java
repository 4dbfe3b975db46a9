import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 8: the pause menu: resume, sound on/off, main menu, and exit through a dialog and the purchase screen. */
public class PauseMenuTest {

    @Test
    public void resumesTogglesSoundGoesToTheMenuAndExits() throws Exception {
        Game.play();
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(7);
        Game.press(Game.SELECT);
        Game.waitScreen(5);

        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(7);
        Game.press(Game.RIGHT);
        Game.press(Game.SELECT);
        assertFalse((Boolean) Game.get("soundOn"));
        // exit asks first; no goes back to the pause menu
        Game.press('6');
        Game.press('6');
        assertEquals(3, Game.i("menuIndex"));
        Game.press(Game.SELECT);
        Game.waitScreen(40);
        assertEquals(210, Game.i("dialogText"));
        Game.press(Game.SELECT);
        Game.waitScreen(7);
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.waitScreen(20);

        // back in play through continue, exit with yes shows the purchase screen, then the MIDlet ends
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitScreen(33);
        Game.until(() -> Game.i("frameCount") >= 10, "tips ready");
        Game.press(Game.LEFT_SOFT);
        Game.serve();
        Game.press(Game.RIGHT_SOFT);
        Game.waitScreen(7);
        Game.press(Game.LEFT);
        Game.press(Game.SELECT);
        Game.confirmExit();
    }
}
