/*
 * Decodes a whole compressed body into a byte array in memory. Single-stream formats go through
 * uncompress, with a constructor reference as the Decoder. Zip, tar and tgz go through entries,
 * which walks the archive with its own getNextEntry. Both helpers close the stream they opened,
 * and they log and return null on any failure.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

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

/**
 * The in-memory twin of HttpUncompressUtilFile: each method returns the decompressed bytes (the
 * entries of an archive one after another), or null when the body cannot be decoded.
 */
public class HttpUncompressUtilMemory implements HttpUncompressUtil {

	private static final Logger s_logger = LogManager.getLogger(HttpUncompressUtilMemory.class);

	/**
	 * Lets a stream constructor that may throw, such as GZIPInputStream::new, be passed as a
	 * method reference.
	 */
	private interface Decoder {
		InputStream open(InputStream iStream) throws Exception;
	}

	private static byte[] uncompress(String format, InputStream iStream, Decoder decoder) {
		// Opening happens inside the try, so a bad header, which some constructors read at once,
		// is caught and logged like a read error.
		try (InputStream in = decoder.open(iStream)) {
			return in.readAllBytes();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress " + format + " format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Every entry of the archive is copied, one after another; entry names are dropped.
	 */
	private static byte[] entries(String format, InputStream archive, NextEntry nextEntry) {
		try (archive) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// next moves the archive to the following entry, and transferTo then reads just that
			// entry; a directory entry adds no bytes. Example: entries a.txt "ab" and b.txt "cd"
			// give "abcd".
			while (nextEntry.next() != null) {
				archive.transferTo(out);
			}
			return out.toByteArray();
		} catch (Exception e) {
			s_logger.error("Failed to uncompress " + format + " format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Returns Object so that both ZipInputStream::getNextEntry and
	 * TarArchiveInputStream::getNextEntry fit.
	 */
	private interface NextEntry {
		Object next() throws Exception;
	}

	@Override
	public byte[] uncompressZip(InputStream iStream) {
		// Constructing a ZipInputStream reads nothing, so no try is needed here; errors surface
		// inside entries.
		ZipInputStream zis = new ZipInputStream(iStream);
		return entries("zip", zis, zis::getNextEntry);
	}

	@Override
	public byte[] uncompressGZ(InputStream iStream) {
		return uncompress("GZ", iStream, GZIPInputStream::new);
	}

	@Override
	public byte[] uncompressXZ(InputStream iStream) {
		return uncompress("XZ", iStream, XZCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressZ(InputStream iStream) {
		return uncompress("Z", iStream, ZCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressLZMA(InputStream iStream) {
		return uncompress("LZMA", iStream, LZMACompressorInputStream::new);
	}

	@Override
	public byte[] uncompressDEFLATE(InputStream iStream) {
		return uncompress("Deflate", iStream, DeflateCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressSZ(InputStream iStream) {
		return uncompress("Snappy", iStream, FramedSnappyCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressLZ4(InputStream iStream) {
		return uncompress("LZ4", iStream, FramedLZ4CompressorInputStream::new);
	}

	@Override
	public byte[] uncompressBZ2(InputStream iStream) {
		return uncompress("BZip2", iStream, BZip2CompressorInputStream::new);
	}

	@Override
	public byte[] uncompressZSTD(InputStream iStream) {
		return uncompress("ZSTD", iStream, ZstdCompressorInputStream::new);
	}

	@Override
	public byte[] uncompressTAR(InputStream iStream) {
		TarArchiveInputStream tis = new TarArchiveInputStream(iStream);
		return entries("tar", tis, tis::getNextEntry);
	}

	@Override
	public byte[] uncompressTGZ(InputStream iStream) {
		try {
			// The Gzip constructor reads the header at once and can throw, hence the extra try
			// around building the stream; the tar stream itself is read inside entries.
			TarArchiveInputStream tis = new TarArchiveInputStream(new GzipCompressorInputStream(iStream));
			return entries("tgz", tis, tis::getNextEntry);
		} catch (Exception e) {
			s_logger.error("Failed to uncompress tgz format: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
}
