package com.a.d.engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIP input stream that keeps decoding across concatenated gzip members.
 * Each further member is read by a chained stream that shares the root's
 * PushbackInputStream.
 */
public class MultiMemberGzipInputStream extends GZIPInputStream {

    private MultiMemberGzipInputStream rootStream;
    private MultiMemberGzipInputStream nextStream;
    private int bufferSize = -1;
    private boolean endOfStream;

    private MultiMemberGzipInputStream(MultiMemberGzipInputStream src)
            throws IOException {
        super(src.in);
        // Every chained stream records the first stream as root, and the root's nextStream always
        // points at the newest one. Reads on the root therefore reach the current member in one
        // hop.
        rootStream = src.rootStream != null ? src.rootStream : src;
        rootStream.nextStream = this;
    }

    private MultiMemberGzipInputStream(MultiMemberGzipInputStream src, int size)
            throws IOException {
        super(src.in, size);
        bufferSize = size;
        rootStream = src.rootStream != null ? src.rootStream : src;
        rootStream.nextStream = this;
    }

    /*
     * Constructor for the root stream. Only the root wraps the source in a
     * PushbackInputStream; chained streams reuse it.
     */
    public MultiMemberGzipInputStream(InputStream src) throws IOException {
        // This pushback room of 1024 bytes holds the inflater input left over after a member ends,
        // so the next member can reread it.
        super(new PushbackInputStream(src, 1024));
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {

        if (endOfStream) {
            return -1;
        }

        /*
         * A chained stream for a following member already exists, so read
         * from it.
         */

        if (nextStream != null) {
            return nextStream.read(buf, off, len);
        }

        /*
         * The current member is exhausted: push back the bytes the inflater
         * did not consume (past the 8-byte trailer) and, if more input
         * follows, continue with a new chained stream.
         */

        int result = super.read(buf, off, len);
        if (result == -1) {
            // getRemaining counts input bytes past the deflate data, and the first 8 of them are
            // this member's CRC32 and size trailer. For example, 20 remaining means 12 bytes of
            // the next member sit in buf and are pushed back.
            int unused = inf.getRemaining() - 8;
            if (unused > 0) {
                ((PushbackInputStream) this.in).unread(this.buf, this.len - unused,
                        unused);
            } else {
                // With no leftover bytes, one byte is probed to tell the true end of input from a
                // following member, and it is unread if present.
                byte[] b = new byte[1];
                int nr = in.read(b, 0, 1);
                if (nr == -1) {
                    endOfStream = true;
                    return -1;
                }
                ((PushbackInputStream) this.in).unread(b, 0, 1);
            }

            // The chained stream keeps the custom buffer size if one was given.
            MultiMemberGzipInputStream nextGZipstream = bufferSize == -1 ? new MultiMemberGzipInputStream(
                    this) : new MultiMemberGzipInputStream(this, bufferSize);
            return nextGZipstream.read(buf, off, len);
        }

        return result;
    }
}
