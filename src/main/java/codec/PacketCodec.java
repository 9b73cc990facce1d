/*
 * Writes and reads the two parts of a sync packet in place; buffers need at least nine bytes.
 */
package codec;

import java.nio.ByteBuffer;

/**
 * Packets of the Bluetooth sync: a type byte at index 0, then a long value, big-endian, at 1..8.
 */
public class PacketCodec {

    public static void putType(byte type, byte[] buffer) {
        buffer[0] = type;
    }

    public static void putValue(long value, byte[] buffer) {
        // An absolute put, so byte 0 and the buffer's position stay untouched; value 1 sets only
        // byte 8 to 1.
        ByteBuffer.wrap(buffer).putLong(1, value);
    }

    public static long getValue(byte[] buffer) {
        return ByteBuffer.wrap(buffer).getLong(1);
    }
}
