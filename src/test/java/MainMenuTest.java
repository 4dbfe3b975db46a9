import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: the main menu moves with wrap, skips "continue" without a saved game, and select acts. */
public class MainMenuTest {

    @Test
    public void movesWithWrapSkippingContinueAndSelectActs() throws Exception {
        Game.toMenu();
        Game.press(Game.DOWN);
        assertEquals(2, Game.i("menuIndex"));
        Game.press('2');
        assertEquals(0, Game.i("menuIndex"));
        Game.press(Game.UP);
        assertEquals(7, Game.i("menuIndex"));
        Game.press('8');
        assertEquals(0, Game.i("menuIndex"));
        Game.press('8');
        Game.press(Game.DOWN);
        assertEquals(3, Game.i("menuIndex"));
        Game.press(Game.SELECT);
        Game.waitScreen(23);
    }
}
