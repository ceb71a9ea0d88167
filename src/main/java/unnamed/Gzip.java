package unnamed;

import java.io.ByteArrayOutputStream;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * Inflates a gzip payload (RFC 1952) with JZlib. Bytes that do not start with the gzip magic 1F 8B
 * are returned unchanged, as a "?gz=0" reply is plain XML. A corrupt stream throws.
 */
public final class Gzip {

    public static byte[] decompress(byte[] data) throws Exception {
        if (data.length < 10 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        // The header is 10 bytes, then the optional extra field, name, comment and header CRC.
        int flags = data[3];
        int pos = 10;
        if ((flags & 4) != 0) {
            pos += 2 + ((data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8);
        }
        if ((flags & 8) != 0) {
            while (data[pos++] != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (data[pos++] != 0) {
            }
        }
        if ((flags & 2) != 0) {
            pos += 2;
        }
        // Raw deflate from here; the CRC and size trailer is not checked.
        ZStream stream = new ZStream();
        stream.inflateInit(true);
        stream.next_in = data;
        stream.next_in_index = pos;
        stream.avail_in = data.length - pos;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int result;
        do {
            stream.next_out = chunk;
            stream.next_out_index = 0;
            stream.avail_out = chunk.length;
            result = stream.inflate(JZlib.Z_NO_FLUSH);
            if (result != JZlib.Z_OK && result != JZlib.Z_STREAM_END) {
                stream.inflateEnd();
                throw new Exception("gzip: " + stream.msg);
            }
            out.write(chunk, 0, chunk.length - stream.avail_out);
        } while (result != JZlib.Z_STREAM_END);
        stream.inflateEnd();
        return out.toByteArray();
    }
}
