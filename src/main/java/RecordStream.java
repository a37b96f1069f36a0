/*
 * Saves and loads record 1 of a named RecordStore as a fixed 450-byte buffer with a single cursor.
 * Call openForRead, which copies the record into the buffer, then the read methods; or
 * openForWrite, then the write methods, then close, which stores the whole buffer. close also
 * closes the store after a read. Reads and writes that start at or past the limit return defaults
 * or do nothing instead of failing.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStream {

    byte[] buffer;
    byte mode;
    int position;
    int limit;
    int recordCount;
    String storeName = "";
    RecordStore store;

    public RecordStream(String storeName) {
        position = 0;
        mode = 0;
        limit = 450;
        this.storeName = storeName;
        buffer = new byte[limit];
    }

    public final int openForRead() {
        mode = 1;
        position = 0;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            recordCount = store.getNumRecords();
            // With no record yet, the buffer keeps whatever it held before and the count 0 is
            // returned.
            if (recordCount > 0) {
                store.getRecord(1, buffer, 0);
            }
        } catch (Exception ex) {
            return -1;
        }
        return recordCount;
    }

    public final int openForWrite() {
        mode = 2;
        position = 0;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            recordCount = store.getNumRecords();
        } catch (Exception ex) {
            return -1;
        }
        return recordCount;
    }

    public final boolean close() {
        try {
            // The full buffer is stored however much was written; an empty store gets a new
            // record, otherwise record 1 is replaced.
            if (mode == 2) {
                if (recordCount == 0) {
                    store.addRecord(buffer, 0, buffer.length);
                } else {
                    store.setRecord(1, buffer, 0, buffer.length);
                }
            }
        } catch (Exception ex) {
            return false;
        } finally {
            // The store is closed even when saving fails; in that case false is returned and mode
            // is left unchanged.
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        mode = 0;
        return true;
    }

    public final boolean readBoolean() {
        if (position >= limit) {
            return false;
        }
        boolean val = false;
        if (buffer[position++] == 1) {
            val = true;
        }
        return val;
    }

    public final byte readByte() {
        if (position >= limit) {
            return 0;
        }
        return buffer[position++];
    }

    // little-endian
    public final int readInt() {
        if (position >= limit) {
            return 0;
        }
        int v = 0;
        for (int i = 0; i < 4; i++) {
            // Byte i fills bits 8i to 8i+7, so the hex bytes 10 27 00 00 give 10000.
            byte b = buffer[position++];
            v |= (b & 0xFF) << (i * 8);
        }
        return v;
    }

    public final String readString(int length) {
        if (position >= limit) {
            return "";
        }
        String result = "";
        for (int i = 0; i < length; i++) {
            // Each byte becomes one char by sign extension, so only bytes 0 to 127 keep their
            // character codes.
            result = result + (char) buffer[position++];
        }
        return result;
    }

    public final void writeBoolean(boolean val) {
        if (position >= limit) {
            return;
        }
        int value = 0;
        if (val) {
            value = 1;
        }
        buffer[position++] = (byte) value;
    }

    public final void writeByte(byte value) {
        if (position >= limit) {
            return;
        }
        buffer[position++] = value;
    }

    public final void writeInt(int value) {
        if (position >= limit) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            // Writes the low byte first, matching readInt.
            buffer[position++] = (byte) ((value >> (i * 8)) & 0xFF);
        }
    }

    private void writeChars(String val) {
        if (position >= limit) {
            return;
        }
        for (int i = 0; i < val.length(); i++) {
            // Only the low eight bits of each char are stored.
            buffer[position++] = (byte) val.charAt(i);
        }
    }

    // Pads with spaces or truncates to exactly length characters.
    public final void writeFixedString(String value, int length) {
        if (position >= limit) {
            return;
        }
        // "Bob" with length 6 becomes "Bob   " and "Alexander" becomes "Alexan", so readString(6)
        // reads the value back.
        if (length > value.length()) {
            int padding = length - value.length();
            for (int i = 0; i < padding; i++) {
                value += ' ';
            }
        } else if (value.length() > length) {
            value = value.substring(0, length);
        }
        writeChars(value);
    }
}
