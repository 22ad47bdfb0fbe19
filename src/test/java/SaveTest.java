import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The right soft key on the map saves: 保存中..., then 保存完毕, one RMS record, back to the map. */
public class SaveTest {
    @Test
    public void savingAtTheMapWritesOneRecord() throws Exception {
        Phone.toMap();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitState(23, 3);
        Phone.await("保存完毕", 3, () -> !(Boolean) Phone.get("GameCanvas", "transitioning"));
        Phone.awaitState(19, 3);
        RecordStore store = RecordStore.openRecordStore("recoder", false);
        assertEquals(1, store.getNumRecords());
        assertEquals("saved", 1, store.getRecord(1)[0]);
        store.closeRecordStore();
        assertFalse((Boolean) Phone.get("GameCanvas", "fadeOut"));
    }
}
