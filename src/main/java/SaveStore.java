import javax.microedition.rms.RecordStore;

/**
 * Progress is kept as one RMS record in a fixed binary layout, read and written through a
 * 1024-byte buffer.
 */
public class SaveStore {
	private static final String RECORD_NAME = "recoder";
	private static final int BUFFER_SIZE = 1024;
	private static final byte VERSION = 1;
	private byte[] buffer;
	private int position;
	private RecordStore store;
	boolean loaded;
	int energy = 0;
	int hitPoints = 0;
	int maxHitPoints = 0;
	int power = 0;
	int experience= 0;
	int maxEnergy= 0;
	boolean[] unlockedSkills = new boolean[3];
	boolean[] unlockedItems = new boolean[9];
	int stage = 0;
	boolean soundOn = true;

	public SaveStore() {
		// save() fills only 42 bytes but stores the whole buffer. Writing past 1024 bytes throws.
		buffer = new byte[BUFFER_SIZE];
		try {
			load();
		} catch (Exception e) {
			// Any failure while reading discards the store, clears loaded and restores a full-size
			// buffer, so the next save starts fresh.
			deleteStore();
			buffer = new byte[BUFFER_SIZE];
			reset();
		}
	}

	public void reset()
	{
		loaded = false;
	}

	// Field order must match save().
	public void load()
	{
		if (open()) {
			loaded = readBoolean();
			// Each readInt consumes 4 bytes. A record shorter than the layout throws, which the
			// constructor handles by deleting the store and clearing loaded.
			experience = readInt();
			maxEnergy = readInt();
			energy = readInt();
			hitPoints = readInt();
			maxHitPoints = readInt();
			power = readInt();
			stage = readInt();
			for (int i = 0; i < unlockedSkills.length; i++) {
				unlockedSkills[i] = readBoolean();
			}
			for (int i = 0; i < unlockedItems.length; i++) {
				unlockedItems[i] = readBoolean();
			}
			soundOn = readBoolean();
		}
	}

	public void save()
	{
		position = 0;
		writeBoolean(loaded);
		writeInt(experience);
		writeInt(maxEnergy);
		writeInt(energy);
		writeInt(hitPoints);
		writeInt(maxHitPoints);
		writeInt(power);
		writeInt(stage);
		for (int i = 0; i < unlockedSkills.length; i++) {
			writeBoolean(unlockedSkills[i]);
		}
		for (int i = 0; i < unlockedItems.length; i++) {
			writeBoolean(unlockedItems[i]);
		}
		writeBoolean(soundOn);
		commit();
	}

	private void writeByte(byte value)
	{
		buffer[position] = value;
		position++;
	}

	private void writeBoolean(boolean flag)
	{
		writeByte((byte)(flag ? 1 : 0));
	}

	// Little-endian
	private void writeChar(char c)
	{
		writeByte((byte)(c & 0xff));
		writeByte((byte)((c & 0xff00) >> 8));
	}

	// Little-endian
	private void writeInt(int i)
	{
		// 0x12345678 is stored as 78 56 34 12.
		writeByte((byte)(i & 0xff));
		writeByte((byte)((i & 0xff00) >> 8));
		writeByte((byte)((i & 0xff0000) >> 16));
		writeByte((byte)((i & 0xff000000) >> 24));
	}

	private void writeString(String s)
	{
		byte bytes[] = null;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch(Exception exception) { }
		// The length prefix is the UTF-8 byte count, not the character count.
		writeInt(bytes.length);
		for(int j = 0; j < bytes.length; j++)
			writeByte(bytes[j]);

	}

	// Replaces the record store with the current buffer.
	private void commit()
	{
		try
		{
			// Deleting first leaves the new store with a single record, id 1, which is what open()
			// reads. A failed delete is expected when no store exists yet. Failures are printed,
			// not thrown.
			RecordStore.deleteRecordStore(RECORD_NAME);
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("DELETE2: ").append(exception).toString());
		}
		try
		{
			store = RecordStore.openRecordStore(RECORD_NAME, true);
			store.addRecord(buffer, 0, buffer.length);
			store.closeRecordStore();
			store = null;
		}
		catch(Exception exception)
		{
			System.out.println((new StringBuffer()).append("SAVE: ").append(exception).toString());
			closeStore();
		}
	}

	private byte readByte()
	{
		return buffer[position++];
	}

	private boolean readBoolean()
	{
		return readByte() == 1;
	}

	private char readChar()
	{
		return (char)(((char)readByte() & 0xff) | ((char)readByte() << 8 & 0xff00));
	}

	private int readInt()
	{
		// Each byte is masked because readByte sign-extends. Without the masks, a byte of 0xFF
		// would set all the higher bits.
		return (readByte() & 0xff) | ((readByte() << 8) & 0xff00) | ((readByte() << 16) & 0xff0000) | ((readByte() << 24) & 0xff000000);
	}

	private String readString()
	{
		byte bytes[] = new byte[readInt()];
		for(int j = 0; j < bytes.length; j++)
			bytes[j] = readByte();

		String s = null;
		try
		{
			s = new String(bytes, "UTF-8");
		}
		catch(Exception exception)
		{
			return null;
		}
		return s;
	}

	// Reads the stored record into the buffer; if none exists, writes defaults and returns false.
	private boolean open() {
		try {
			store = RecordStore.openRecordStore(RECORD_NAME, false);
			// buffer is replaced by the stored record, so its length becomes the record's length.
			buffer = store.getRecord(1);
			store.closeRecordStore();
			store = null;

			position = 0;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeStore();

			// Defaults are written so the store exists next time. Returning false leaves the
			// fields unchanged.
			reset();
			save();
			position = 0;
		}
		return false;
	}

	// Closes a store that a failed read or write left open, so that it can be deleted.
	private void closeStore() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		store = null;
	}

	private static void deleteStore() {
		try {
			RecordStore.deleteRecordStore(RECORD_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("RMS deleted successfully!");
	}
}
