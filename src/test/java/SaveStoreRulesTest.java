/*
 * Checks the byte layout of the single RMS record that SaveStore keeps in the store named
 * "recoder", and what a record too short for that layout does. The first test sets each field,
 * saves, reads record 1 back raw, then builds a fresh SaveStore that loads it. The second test
 * plants a three-byte record, checks that loading rejects it and deletes the store, and then
 * checks that the next save writes a full 1024-byte record. Both tests share the one store, so
 * start() first moves the game to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaveStore's record: its byte layout, and what a record too short for it does. */
public class SaveStoreRulesTest {
    @BeforeClass
    public static void start() {
        // At the menu the game holds its own SaveStore, so the store is left to these tests.
        Phone.toMainMenu();
    }

    @Test
    public void fieldsAreStoredLittleEndianInSaveOrderAndReadBack() throws Exception {
        SaveStore save = new SaveStore();
        save.loaded = true;
        save.experience = 0x01020304;
        save.maxEnergy = 25;
        save.energy = 7;
        save.hitPoints = -2;
        save.maxHitPoints = 30;
        save.power = 2;
        save.stage = -1;
        save.unlockedSkills = new boolean[] {true, false, true};
        save.unlockedItems[4] = true;
        save.soundOn = false;
        save.save();

        RecordStore store = RecordStore.openRecordStore("recoder", false);
        // One record after save() means the save is kept in record 1 alone, not added as a further
        // record.
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1024, record.length);
        // Tracing the expected bytes: the leading 1, then experience 0x01020304 as 4,3,2,1, then
        // 25, 7, -2 (as -2,-1,-1,-1), 30, 2 and -1, each four bytes low byte first, then the
        // skills as 1,0,1, with the item flag set at the fifth byte after them.
        assertArrayEquals(new byte[] {1, 4, 3, 2, 1, 25, 0, 0, 0, 7, 0, 0, 0, -2, -1, -1, -1, 30, 0, 0, 0,
            2, 0, 0, 0, -1, -1, -1, -1, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0}, Arrays.copyOf(record, 42));

        SaveStore back = new SaveStore();
        // A new SaveStore reads the record in its constructor, so loaded is already true with no
        // further call.
        assertTrue(back.loaded);
        assertEquals(0x01020304, back.experience);
        assertEquals(-2, back.hitPoints);
        assertEquals(-1, back.stage);
        assertArrayEquals(new boolean[] {true, false, true}, back.unlockedSkills);
        assertTrue(back.unlockedItems[4]);
        assertFalse(back.soundOn);
    }

    @Test
    public void aRecordTooShortIsDeletedAndTheNextSaveIsWhole() throws Exception {
        // Deleting first means the planted three-byte record becomes record 1, the one SaveStore
        // reads.
        RecordStore.deleteRecordStore("recoder");
        RecordStore store = RecordStore.openRecordStore("recoder", true);
        store.addRecord(new byte[] {1, 1, 2}, 0, 3);
        store.closeRecordStore();
        SaveStore save = new SaveStore();
        assertFalse(save.loaded);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists at all, so null also counts as the
        // store being gone.
        assertFalse(stores != null && Arrays.asList(stores).contains("recoder"));
        save.save();
        store = RecordStore.openRecordStore("recoder", false);
        // The store was recreated, so record numbering starts again at 1.
        assertEquals(1024, store.getRecord(1).length);
        store.closeRecordStore();
    }
}
