import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: splash, loading, the sound question, the menu's loading and the main menu. */
public class StartUpTest {

    @Test
    public void startsThroughTheSoundQuestionToTheMainMenu() throws Exception {
        Game.start();
        assertEquals(10, Game.i("screen"));
        Game.waitScreen(666);
        assertNotNull(Game.get("fonts"));
        assertEquals(16 * 8, ((short[]) Game.get("sqrtTable"))[64]);
        assertEquals(24, ((byte[]) Game.get("paddleWidths"))[2]);
        Game.press(Game.DOWN);
        assertFalse((Boolean) Game.get("soundOn"));
        Game.press(Game.SELECT);
        Game.waitScreen(20);
        assertNotNull(Game.get("menuSheet"));
        assertEquals(0, Game.i("menuIndex"));
        // the answer was saved: byte 3 of the record is the sound
        RecordStore store = RecordStore.openRecordStore("BlockBreaker", false);
        assertEquals(0, store.getRecord(1)[3]);
        store.closeRecordStore();
    }
}
