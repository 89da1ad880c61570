/*
 * Allocates a heap ByteBuffer of size bytes; a negative size throws IllegalArgumentException.
 */
package cn.priratra.gms.utils;

import java.nio.ByteBuffer;

public class ByteBufferUtils {
    public static ByteBuffer getFixSizeByteBuffer(int size) {
        return ByteBuffer.allocate(size);
    }
}
