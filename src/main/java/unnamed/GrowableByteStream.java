package unnamed;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * {@code GrowableByteStream} implements an output stream in which the data is
 * written into a byte array. The buffer automatically grows as data
 * is written to it.
 * The data can be retrieved using <code>toByteArray()</code>.
 * <P>
 * Closing a <tt>GrowableByteStream</tt> has no effect. The methods in this class
 * can be called after the stream has been closed without generating an
 * <tt>IOException</tt>.
 *
 */
public class GrowableByteStream extends OutputStream {

    /**
     * This array has zero length, so sharing it between calls cannot expose or change any data.
     */
    private static final byte[] EMPTY_BYTES = {};

    /**
     * The list of buffers, which grows and never reduces.
     */
    private final List<byte[]> buffers = new ArrayList<byte[]>();
    /**
     * Index of the current buffer.
     */
    private int bufferIndex;
    /**
     * The total count of bytes in all the filled buffers.
     */
    private int bufferOffset;
    /**
     * The total number of bytes written.
     */
    private int count;
    /**
     * The current buffer.
     */
    private byte[] currentBuffer;

    /**
     * Creates a new byte array output stream, with a buffer capacity of
     * the specified size, in bytes.
     *
     * @param size the initial size.
     * @throws IllegalArgumentException if size is negative
     */
    public GrowableByteStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                    + size);
        }
        // Allocates the first buffer at exactly the given size. A size of 0 is allowed, and the
        // first write then finds the buffer full and adds a new one.
        synchronized (this) {
            addBuffer(size);
        }
    }

    /**
     * Creates a new byte array output stream. The buffer capacity is
     * initially 1024 bytes, though its size increases if necessary.
     */
    public GrowableByteStream() {
        this(1024);
    }

    /**
     * Closing a <tt>GrowableByteStream</tt> has no effect. The methods
     * in this class can be called after the stream has been closed without
     * generating an <tt>IOException</tt>.
     */
    @Override
    public void close() {
    }

    /**
     * Creates a newly allocated byte array. Its size is the current
     * size of this output stream and the valid contents of the buffer
     * have been copied into it.
     *
     * @return the current contents of this output stream, as a byte array.
     */
    public byte[] toByteArray() {
        // Buffers are filled in order and only the last one is partly used. Taking the smaller of
        // buffer length and remaining bytes copies just the written part.
        synchronized (this) {
            if (count == 0) {
                return EMPTY_BYTES;
            }

            byte[] newBuf = new byte[count];
            int remaining = count;
            int pos = 0;
            for (byte[] buf : buffers) {
                int c = Math.min(buf.length, remaining);
                System.arraycopy(buf, 0, newBuf, pos, c);
                pos += c;
                remaining -= c;
                if (remaining == 0) {
                    break;
                }
            }
            return newBuf;
        }
    }

    /**
     * Moves to the next buffer, reusing an existing one or allocating a new one.
     */
    private void addBuffer(int minimumSize) {
        if (bufferIndex < buffers.size() - 1) { //recycling old buffer
            bufferOffset += currentBuffer.length;
            bufferIndex++;
            currentBuffer = buffers.get(bufferIndex);
        } else {  // creating new buffer
            int newBufferSize;
            if (currentBuffer == null) {
                newBufferSize = minimumSize;
                bufferOffset = 0;
            } else {
                // The new buffer is at least double the previous one, or large enough for
                // minimumSize. Example: in a 1024-byte first buffer holding 1000 bytes, writing
                // 5000 bytes gives minimumSize 6000. The new size is max(2048, 6000 - 0) = 6000.
                newBufferSize = Math.max(currentBuffer.length << 1, minimumSize - bufferOffset);
                bufferOffset += currentBuffer.length;
            }
            bufferIndex++;
            currentBuffer = new byte[newBufferSize];
            buffers.add(currentBuffer);
        }
    }


    /**
     * Converts the buffer's contents into a string, translating bytes into
     * characters according to the platform's default character encoding.
     *
     * @return String translated from the buffer's contents.
     */
    @Override
    public String toString() {
        // Decodes with the platform default charset, so the result can differ between devices.
        return new String(toByteArray());
    }

    /**
     * Writes the specified byte to this byte array output stream.
     *
     * @param b the byte to be written.
     */
    @Override
    public synchronized void write(int b) {
        // The bytes in earlier full buffers add up to bufferOffset, so this is the write position
        // within currentBuffer.
        int inBufferPos = count - bufferOffset;
        if (inBufferPos == currentBuffer.length) {
            addBuffer(count + 1);
            inBufferPos = 0;
        }
        currentBuffer[inBufferPos] = (byte) b;
        count++;
    }

    /**
     * Writes <code>len</code> bytes from the specified byte array
     * starting at offset <code>off</code> to this byte array output stream.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    @Override
    public void write(byte[] b, int off, int len) {
        // The check on (off + len) >= 0 catches int overflow of off + len. Bad bounds throw before
        // any state changes.
        if (!((off >= 0) && (off <= b.length) && (len >= 0) && (off + len) <= b.length && (off + len) >= 0)) {
            throw new IndexOutOfBoundsException();
        }

        if (len == 0) {
            return;
        }
        synchronized (this) {
            int newcount = count + len;
            int inBufferPos = count - bufferOffset;
            // copy in pieces
            int remaining = len;
            while (remaining > 0) {
                // This is the read position in b: off plus the bytes already copied.
                int destOffset = off + len - remaining;
                int part = Math.min(remaining, currentBuffer.length - inBufferPos);
                System.arraycopy(b, destOffset, currentBuffer, inBufferPos, part);
                remaining -= part;
                if (remaining > 0) {
                    // Passing the final total makes the new buffer hold all remaining bytes. A
                    // write is therefore split into at most two copies.
                    addBuffer(newcount);
                    inBufferPos = 0;
                }

            }
            // count is updated only after every piece has been copied.
            count = newcount;
        }
    }


}
