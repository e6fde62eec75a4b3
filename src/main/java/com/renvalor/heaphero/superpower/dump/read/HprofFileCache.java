package com.renvalor.heaphero.superpower.dump.read;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Random access to the hprof file with positional reads (safe from several threads at once); the
 * operating system's page cache does the caching. Reads past the end of the file throw
 * BufferUnderflowException.
 */
public class HprofFileCache {
    /** Largest chunk clients read at once; a multiple of 8 so whole elements fit. */
    public final int pageSize = 64 * 1024;
    private final RandomAccessFile file;
    private final FileChannel channel;
    private final AtomicLong nReads = new AtomicLong();

    public HprofFileCache(File hprofFile) throws IOException {
        file = new RandomAccessFile(hprofFile, "r");
        channel = file.getChannel();
    }

    public void get(long ofs, byte[] buf, int len) {
        nReads.incrementAndGet();
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, len);
        try {
            while (bb.hasRemaining()) {
                if (channel.read(bb, ofs + bb.position()) < 0) {
                    throw new BufferUnderflowException();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void getBytes(long ofs, byte[] dst) {
        get(ofs, dst, dst.length);
    }

    public String getDebugInfo() {
        return "file reads: " + nReads.get();
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }
}
