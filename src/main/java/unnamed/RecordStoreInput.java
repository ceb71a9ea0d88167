package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * An adapter class that implements the DataInput interface over the records of a record store.
 * readRecord() loads a record into the buffer and rewinds the stream; the DataInput methods
 * then read that record sequentially. It cannot be used for random access.
 */
public final class RecordStoreInput implements DataInput {

    private RecordStore recordStore;

    private byte[] data;

    private int recordSize; 

    // To be wrapped around the data buffer 
    private DataInputStream dis; 

    // Initial buffer size
    private static final int INITIAL_BUFFER_SIZE = 100;

    public RecordStoreInput(RecordStore recordStore) {
        this(recordStore, INITIAL_BUFFER_SIZE);
    }


    private RecordStoreInput(RecordStore recordStore, int buffSize) {
        this.recordStore = recordStore;
        data = new byte[buffSize];
        dis = new DataInputStream(new ByteArrayInputStream(data)); 
        recordSize = -1;
    }

    // Read the given record with the buffer being resized, if needed 
    public final byte[] readRecord(int recordId) throws RecordStoreNotOpenException, 
        InvalidRecordIDException,
        RecordStoreException, IOException {
        recordSize = recordStore.getRecordSize(recordId);  // the length of the record

        // The buffer only grows: a 150-byte record with a 100-byte buffer gets a 190-byte buffer.
        // The stream is rebuilt because the old one wraps the old array.
        if (recordSize > data.length) {
            // grow with 40 bytes of headroom
            data = new byte[recordSize + 40]; 
            dis = new DataInputStream(new ByteArrayInputStream(data));
        }
        recordStore.getRecord(recordId, data, 0);
        // Rewinds to position 0, since no mark was ever set on the byte stream.
        dis.reset(); 

        // The returned array is the shared buffer and is overwritten by the next read. Bytes past
        // recordSize are left over from earlier records, and reads there return them instead of
        // signalling end of stream.
        return data;
    }

    // ------------------------ Methods in the DataInput interface ------------------

    public final void readFully(byte[] b) throws IOException {
        dis.readFully(b);

    }


    public final void readFully(byte[] b, int off, int len) throws IOException {
        dis.readFully(b, off, len);
    }


    public final String readLine() throws IOException {
        return dis.readLine();
    }


    public final float readFloat() throws IOException {
        return dis.readFloat();
    }


    public final int skipBytes(int n) throws IOException {
        return dis.skipBytes(n);
    }


    public final double readDouble() throws IOException {
        return dis.readDouble();
    }


    public final boolean readBoolean() throws IOException {
        return dis.readBoolean();
    }


    public final byte readByte() throws IOException {
        return dis.readByte();
    }


    public final int readUnsignedByte() throws IOException {
        return dis.readUnsignedByte();
    }


    public final short readShort() throws IOException {
        return dis.readShort();
    }


    public final int readUnsignedShort() throws IOException {
        return dis.readUnsignedShort();
    }


    public final char readChar() throws IOException {
        return dis.readChar();
    }


    public final int readInt() throws IOException {
        return dis.readInt();
    }


    public final long readLong() throws IOException {
        return dis.readLong();
    }


    public final String readUTF() throws IOException {
        return dis.readUTF();
    }

    /**
     * Errors on close are ignored.
     */
    public final void close() {
        try {
            dis.close();
        } catch (Exception ioe) {}
    }

}
