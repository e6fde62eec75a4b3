/*
 * Decodes a compressed stream or archive in one of several formats and writes the decoded bytes to
 * the file path given at construction. The caller picks the format by choosing which method to
 * call; nothing here inspects the data to detect it. Each method wraps the caller's stream in one
 * decoder and copies it to a FileOutputStream in a read/write loop until read returns -1. It then
 * closes the output before the decoder. For zip, tar and tgz archives, the content of every entry
 * is appended into that one file, and entry names and headers are dropped. Every method returns
 * null, so results are only in the file; any failure is logged and rethrown as a RuntimeException
 * carrying the original cause.
 */
package com.renvalor.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.compress.compressors.z.ZCompressorInputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpUncompressUtilFile implements HttpUncompressUtil{

    /**
     * The logger is named after the interface rather than this class, so its lines appear under
     * the interface's category.
     */
    private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtil.class);

    /**
     * This is the destination for every method. Each call reopens it with FileOutputStream,
     * replacing earlier contents, so two calls on one instance overwrite each other.
     */
    private String filePath;

    public HttpUncompressUtilFile(String filePath){
        this.filePath = filePath;
    }

    @Override
    public byte[] uncompressZip(InputStream iStream) {
        try
        {
            s_logger.info("uncompressed zip file path: " + filePath);
            ZipInputStream zis = new ZipInputStream(iStream);
            //get the zipped file list entry

            ZipEntry ze = zis.getNextEntry();
            // The file is opened after the first getNextEntry call. If the archive has no entries,
            // the loop never runs and the file is left empty.
            FileOutputStream out = new FileOutputStream(filePath);

            byte[] buffer = new byte[8096];
            // Each pass drains one entry. ZipInputStream.read returns -1 at the end of the current
            // entry, not the whole archive, and getNextEntry then advances. Entries are therefore
            // concatenated in archive order, and directory entries add no bytes.
            while(ze!=null){
                int len;
                while ((len = zis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }

                ze = zis.getNextEntry();
            }
            // Closing zis also closes the caller's iStream that it wraps.
            out.close();
            zis.close();
            s_logger.info("File uncompressed successfully!");
        }
        catch(Exception ex){
            s_logger.error("Failed to uncompress zip format: "+ ExceptionUtil.getDetails(ex));
            // The exception is logged and then rethrown unchecked, so callers need no throws
            // clause but still get the original cause.
            throw new RuntimeException("Failed to uncompress zip format", ex);
        }

        // The result is always null; the decoded data exists only in the file at filePath.
        return null;
    }

    @Override
    public byte[] uncompressGZ(InputStream iStream) {
        try {
            // GZIPInputStream reads and checks the gzip header in its constructor. A non-gzip
            // stream therefore fails here, before the output file is opened and truncated.
            GZIPInputStream gis = new GZIPInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            // The loop copies up to 1024 bytes per read until the decoder reports end of stream.
            // Each single-stream method in this class uses the same loop and differs only in its
            // decoder.
            while((len = gis.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            // Closing the decoder also closes the caller's iStream.
            gis.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress GZ format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress GZ format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressXZ(InputStream iStream) {
        try {
            // Format detection is up to the caller; a mismatched decoder throws on the header and
            // the failure goes on to the caller.
            XZCompressorInputStream xzis = new XZCompressorInputStream(iStream);
            // The file is opened only after the decoder is built, so a header mismatch leaves an
            // existing file at filePath untouched.
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = xzis.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            xzis.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress XZ format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress XZ format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressZ(InputStream iStream) {
        try {
            // This decodes Unix compress (.Z) LZW data, not zip or gzip.
            ZCompressorInputStream zis = new ZCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = zis.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            zis.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress Z format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress Z format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressLZMA(InputStream iStream) {
        try {
            // This expects the standalone .lzma format, not the XZ container handled by
            // uncompressXZ.
            LZMACompressorInputStream lzmais = new LZMACompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = lzmais.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            lzmais.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress LZMA format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress LZMA format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressDEFLATE(InputStream iStream) {
        try {
            // The decoder is built with the library's default parameters, so whether the input
            // must carry a zlib wrapper is decided by those defaults.
            DeflateCompressorInputStream deflateis = new DeflateCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = deflateis.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            deflateis.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress Deflate format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress Deflate format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressSZ(InputStream iStream) {
        try {
            // This expects framed Snappy data with a stream identifier; unframed Snappy blocks
            // fail to decode.
            FramedSnappyCompressorInputStream szis = new FramedSnappyCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = szis.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            szis.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress Snappy format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress Snappy format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressLZ4(InputStream iStream) {
        try {
            // This expects the LZ4 frame format; a bare LZ4 block without a frame header fails to
            // decode.
            FramedLZ4CompressorInputStream lz4is = new FramedLZ4CompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = lz4is.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            lz4is.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress LZ4 format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress LZ4 format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressBZ2(InputStream iStream) {
        try {
            // The single-argument constructor stops after the first bzip2 stream, so any
            // concatenated streams that follow are not written.
            BZip2CompressorInputStream bz2is = new BZip2CompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = bz2is.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            bz2is.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress BZip2 format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress BZip2 format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressZSTD(InputStream iStream) {
        try {
            // ZstdCompressorInputStream needs the zstd-jni library at runtime. Without it,
            // construction fails and the error is wrapped like any other.
            ZstdCompressorInputStream zstdis = new ZstdCompressorInputStream(iStream);
            FileOutputStream out = new FileOutputStream(filePath);
            byte[] buffer = new byte[1024];
            int len;
            while((len = zstdis.read(buffer)) != -1){
                out.write(buffer, 0, len);
            }

            //close resources
            out.close();
            zstdis.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress ZSTD format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress ZSTD format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressTAR(InputStream iStream) {
        try {
            byte[] buffer = new byte[1024];
            TarArchiveInputStream tis = new TarArchiveInputStream(iStream);
            TarArchiveEntry entry = null;
            FileOutputStream out = new FileOutputStream(filePath);

            // getNextEntry skips any unread data of the previous entry and returns null at the
            // end-of-archive marker. read returns -1 at the end of each entry, so file contents
            // are appended back to back. Directories, links and other entries without data add
            // nothing.
            while ((entry = (TarArchiveEntry)tis.getNextEntry())!= null){
                int len;
                while ((len = tis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }

            //close resources
            out.close();
            // Closing tis also closes iStream.
            tis.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress tar format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress tar format", e);
        }
        return null;
    }

    @Override
    public byte[] uncompressTGZ(InputStream iStream) {
        try {
            byte[] buffer = new byte[1024];
            // Gzip is decoded first and its output is fed to the tar reader, so a tgz is handled
            // as a tar archive inside a single gzip stream.
            GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(iStream);
            TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn);
            FileOutputStream out = new FileOutputStream(filePath);

            TarArchiveEntry entry = null;

            // This is the same entry-by-entry loop as uncompressTAR, reading through the gzip
            // layer.
            while ((entry = (TarArchiveEntry)tarIn.getNextEntry())
                    != null) {
                int len;
                while ((len = tarIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }

            //close resources
            out.close();
            // Closing tarIn closes gzipIn and then iStream in turn, so one close releases the
            // whole chain.
            tarIn.close();
        }catch (Exception e){
            s_logger.error("Failed to uncompress tgz format: "+ ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to uncompress tgz format", e);
        }
        return null;
    }


}
