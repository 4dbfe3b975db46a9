/*
 * Round-trips game state through save and loadSave and reads record 1 of the store directly to pin
 * byte positions. The first test sets every saved field, saves, scrambles the fields and loads
 * them back; the second alters the version byte. Level 0 is frozen once for the class, and both
 * tests use the same store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save layout: save, loadSave and resetSave on record 1 of the "BlockBreaker" store. */
public class SaveLayoutTest {

    @BeforeClass
    public static void start() throws Exception {
        Game.frozenLevel(0);
    }

    @Test
    public void progressComesBackAsSavedAndMasksAreJoined() throws Exception {
        Game.set("level", 2);
        Game.set("world", 1);
        Game.set("soundOn", false);
        Game.set("lives", 7);
        Game.set("canContinue", true);
        Game.set("unlockMask", 5);
        // The score's four bytes all differ, so record[11] = 4 pins where its lowest byte goes.
        Game.set("score", 0x01020304L);
        ((boolean[]) Game.get("itemSeen"))[13] = true;
        ((boolean[]) Game.get("giftCollected"))[1] = true;
        ((boolean[]) Game.get("worldFlagsB"))[4] = true;
        Game.set("gameSaved", true);
        Game.set("bestLevel", 2);
        Game.call("save");

        // Opening with false does not create the store, so this read depends on save having made
        // it.
        RecordStore store = RecordStore.openRecordStore("BlockBreaker", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // Byte 0 holds the version 1 that loadSave checks, byte 5 holds the lives 7 and byte 11
        // holds the score's low byte. Bytes 1 and 14 must read 2 and 1.
        assertEquals(90, record.length);
        assertEquals(1, record[0]);
        assertEquals(2, record[1]);
        assertEquals(7, record[5]);
        assertEquals(4, record[11]);
        assertEquals(1, record[14]);

        Game.set("level", 0);
        Game.set("world", 0);
        Game.set("soundOn", true);
        Game.set("lives", 10);
        Game.set("canContinue", false);
        // unlockMask is set to 2 before loading, so the loaded 7 shows the saved 5 is ORed in
        // rather than written over.
        Game.set("unlockMask", 2);
        Game.set("score", 0L);
        ((boolean[]) Game.get("itemSeen"))[13] = false;
        ((boolean[]) Game.get("giftCollected"))[1] = false;
        ((boolean[]) Game.get("worldFlagsB"))[4] = false;
        Game.set("gameSaved", false);
        Game.set("bestLevel", 0);
        Game.call("loadSave");
        assertEquals(2, Game.i("level"));
        assertEquals(1, Game.i("world"));
        assertFalse((Boolean) Game.get("soundOn"));
        assertEquals(7, Game.i("lives"));
        assertTrue((Boolean) Game.get("canContinue"));
        assertEquals(5 | 2, Game.i("unlockMask"));
        assertEquals(0x01020304L, Game.l("score"));
        assertTrue(((boolean[]) Game.get("itemSeen"))[13]);
        assertTrue(((boolean[]) Game.get("giftCollected"))[1]);
        assertTrue(((boolean[]) Game.get("worldFlagsB"))[4]);
        assertTrue((Boolean) Game.get("gameSaved"));
        assertEquals(2, Game.i("bestLevel"));
    }

    @Test
    public void aSaveOfAnotherVersionIsDiscarded() throws Exception {
        Game.call("save");
        RecordStore store = RecordStore.openRecordStore("BlockBreaker", false);
        byte[] record = store.getRecord(1);
        // Once byte 0 reads 2, loadSave discards the record and resets progress to level 0, score
        // 100 and unlockMask 1.
        record[0] = 2;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        Game.set("level", 2);
        Game.set("score", 5L);
        Game.call("loadSave");
        assertEquals(0, Game.i("level"));
        assertEquals(100L, Game.l("score"));
        assertEquals(1, Game.i("unlockMask"));

        // with the store gone, loading leaves everything as it is
        Game.set("score", 5L);
        Game.call("loadSave");
        assertEquals(5L, Game.l("score"));
    }
}
