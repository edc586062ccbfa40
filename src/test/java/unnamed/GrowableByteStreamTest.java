/*
 * Tests GrowableByteStream, whose constructor size is only a starting capacity: with sizes 4 and 2
 * the writes run far past it, and toString and toByteArray must still return every byte in write
 * order. It also pins the bounds checks of write(byte[], int, int) and the message for a negative
 * size. It checks that a zero-size stream reads as empty and still takes writes after close.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** Bytes and arrays written across the stream's buffers come back whole and in order. */
public class GrowableByteStreamTest {

    @Test
    public void bytesAndArraysComeBackInOrderAcrossBuffers() throws Exception {
        GrowableByteStream stream = new GrowableByteStream(4);
        stream.write('B');
        stream.write('U');
        stream.write("S101:12.93,".getBytes(StandardCharsets.UTF_8));
        // Offset 2 and length 12 drop the leading xx and trailing yy, taking exactly 77.62;BUS102.
        stream.write("xx77.62;BUS102yy".getBytes(StandardCharsets.UTF_8), 2, 12);
        for (char c : ":12.95".toCharArray()) {
            stream.write(c);
        }
        // One array write of 40 bytes, ten times the starting size of 4.
        byte[] big = new byte[40];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) ('a' + i % 26);
        }
        stream.write(big);

        String expected = "BUS101:12.93,77.62;BUS102:12.95" + new String(big, StandardCharsets.UTF_8);
        assertEquals(expected, stream.toString());
        assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), stream.toByteArray());
    }

    @Test
    public void badBoundsAndSizesAreRefusedAndEmptyStreamsWork() throws Exception {
        GrowableByteStream stream = new GrowableByteStream(2);
        stream.write("abc".getBytes(StandardCharsets.UTF_8));
        // Against a 5-byte array: a negative offset, a negative length, 3+3 past the end, offset 6
        // past the end, and 1+Integer.MAX_VALUE, which wraps negative in int arithmetic.
        int[][] badBounds = {{-1, 2}, {0, -1}, {3, 3}, {6, 0}, {1, Integer.MAX_VALUE}};
        for (int[] bounds : badBounds) {
            try {
                stream.write(new byte[5], bounds[0], bounds[1]);
                fail("offset " + bounds[0] + " length " + bounds[1]);
            } catch (IndexOutOfBoundsException expected) {
                // refused before anything is written
            }
        }
        // An offset equal to the array length with length 0 is legal and writes nothing.
        stream.write(new byte[5], 5, 0);
        assertEquals("abc", stream.toString());
        try {
            new GrowableByteStream(-1);
            fail("negative size");
        } catch (IllegalArgumentException expected) {
            assertEquals("Negative initial size: -1", expected.getMessage());
        }

        GrowableByteStream empty = new GrowableByteStream(0);
        assertArrayEquals(new byte[0], empty.toByteArray());
        assertEquals("", empty.toString());
        // closing has no effect: a zero-size stream still takes bytes and arrays
        empty.close();
        empty.write(7);
        empty.write(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{7, 1, 2, 3}, empty.toByteArray());
    }
}
