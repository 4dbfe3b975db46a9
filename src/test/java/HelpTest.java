/*
 * Drives the menu with key presses into a single-page screen and a seven-page screen, then back
 * out. It checks the page held in menuIndex and the screen number at each step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: help (one page) and instructions (seven pages) page with keys and go back to the menu. */
public class HelpTest {

    @Test
    public void helpAndInstructionsPageAndReturn() throws Exception {
        Game.toMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitScreen(23);
        Game.press(Game.SELECT);
        Game.waitScreen(20);

        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.SELECT);
        Game.waitScreen(24);
        // Six SELECTs from the first page move menuIndex from 0 to 6 while the screen stays 24.
        for (int page = 1; page < 7; page++) {
            Game.press(Game.SELECT);
        }
        assertEquals(6, Game.i("menuIndex"));
        assertEquals(24, Game.i("screen"));
        // LEFT_SOFT steps back one page, 6 to 5. The next SELECT reaches page 6 again, and the
        // second one leaves for screen 20.
        Game.press(Game.LEFT_SOFT);
        assertEquals(5, Game.i("menuIndex"));
        Game.press(Game.SELECT);
        Game.press(Game.SELECT);
        Game.waitScreen(20);
    }
}
