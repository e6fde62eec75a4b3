/*
 * Builds the same BODY in every ContentEncoding, using JDK and commons-compress writers plus a
 * hand-written .Z stream. It then checks that PayloadReaderOne.readBinaryPayload with
 * HttpUncompressUtilMemory returns the original bytes for each one. encode drives each writer
 * through Encoder, and zip and tar open an archive entry first so BODY lands inside it. Two
 * smaller tests check that plain text is not taken for gzip and how formats are told from stored
 * names.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.api.PayloadReaderOne;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.deflate.DeflateCompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream;
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;
import org.junit.jupiter.api.Test;

/**
 * Each ContentEncoding body decoded through PayloadReaderOne.readBinaryPayload into memory.
 */
class HttpUncompressUtilMemoryTest {

	private static final byte[] BODY = "2024-03-05T14:07:09.123+0000: [GC pause (G1 Evacuation Pause) 24M->8M(256M), 0.0031 secs]\nline 2\n"
			.getBytes(StandardCharsets.UTF_8);

	/**
	 * Lets constructor references such as GZIPOutputStream::new, which throw checked exceptions,
	 * be passed where java.util.function types would not accept them.
	 */
	private interface Encoder {
		OutputStream wrap(OutputStream out) throws Exception;
	}

	/**
	 * Closing the wrapper in try-with-resources writes the format's trailer or archive directory
	 * before toByteArray runs; taking the bytes inside the block would give a truncated stream.
	 */
	private static byte[] encode(Encoder encoder) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (OutputStream os = encoder.wrap(out)) {
			os.write(BODY);
		}
		return out.toByteArray();
	}

	/**
	 * The entry is left open; ZipOutputStream.close in encode ends it and writes the central
	 * directory.
	 */
	private static OutputStream zip(OutputStream out) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(out);
		zos.putNextEntry(new ZipEntry("gc.log"));
		return zos;
	}

	private static OutputStream tar(OutputStream out) throws Exception {
		TarArchiveOutputStream tos = new TarArchiveOutputStream(out);
		TarArchiveEntry entry = new TarArchiveEntry("gc.log");
		// A tar header records the size before the data, so it must equal the byte count encode
		// writes.
		entry.setSize(BODY.length);
		tos.putArchiveEntry(entry);
		// close ends the entry before closing the archive, because commons-compress refuses to
		// finish a tar whose entry is still open; for TGZ, closing tos also closes the gzip stream
		// under it.
		return new FilterOutputStream(tos) {
			@Override
			public void close() throws IOException {
				tos.closeArchiveEntry();
				tos.close();
			}
		};
	}

	/**
	 * A .Z (LZW) body of 9-bit literal codes only, which is valid while fewer than 256 codes are
	 * written (commons-compress has no .Z writer).
	 */
	private static byte[] lzw(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1f);
		out.write(0x9d);
		out.write(0x90);
		int buffer = 0;
		int bits = 0;
		for (byte b : data) {
			// Each byte becomes a 9-bit code with a zero top bit, packed least-significant bit
			// first above the pending bits. For 0x41 then 0x42: 0x41 is written and bits is left
			// at 1, then 0x42<<1 = 0x84 is written and bits is left at 2.
			buffer |= (b & 0xff) << bits;
			for (bits += 9; bits >= 8; bits -= 8) {
				out.write(buffer & 0xff);
				buffer >>>= 8;
			}
		}
		// Flushes the bits left after the final code, zero-padded; fewer than 8 remain, so buffer
		// fits one byte.
		if (bits > 0) {
			out.write(buffer);
		}
		return out.toByteArray();
	}

	@Test
	void everyContentEncodingComesBackAsTheOriginalBytes() throws Exception {
		// The loop reads this map for every ContentEncoding value, so a new constant needs a body
		// here or bodies.get returns null and the test fails.
		Map<ContentEncoding, byte[]> bodies = new EnumMap<>(ContentEncoding.class);
		bodies.put(ContentEncoding.ZIP, encode(HttpUncompressUtilMemoryTest::zip));
		bodies.put(ContentEncoding.GZ, encode(GZIPOutputStream::new));
		bodies.put(ContentEncoding.XZ, encode(XZCompressorOutputStream::new));
		bodies.put(ContentEncoding.Z, lzw(BODY));
		bodies.put(ContentEncoding.LZMA, encode(LZMACompressorOutputStream::new));
		bodies.put(ContentEncoding.DEFLATE, encode(DeflateCompressorOutputStream::new));
		bodies.put(ContentEncoding.SNAPPY, encode(FramedSnappyCompressorOutputStream::new));
		bodies.put(ContentEncoding.LZ4, encode(FramedLZ4CompressorOutputStream::new));
		bodies.put(ContentEncoding.ZSTD, encode(ZstdCompressorOutputStream::new));
		bodies.put(ContentEncoding.BZ2, encode(BZip2CompressorOutputStream::new));
		bodies.put(ContentEncoding.TAR, encode(HttpUncompressUtilMemoryTest::tar));
		bodies.put(ContentEncoding.TGZ, encode(out -> tar(new GzipCompressorOutputStream(out))));

		for (ContentEncoding ce : ContentEncoding.values()) {
			byte[] decoded = PayloadReaderOne.readBinaryPayload(ce, new ByteArrayInputStream(bodies.get(ce)), new HttpUncompressUtilMemory());
			assertArrayEquals(BODY, decoded, ce.name());
		}
	}

	@Test
	void aBodyInAnotherFormatGivesNull() throws Exception {
		// Plain text handed to the gzip decoder yields null rather than an exception.
		assertNull(new HttpUncompressUtilMemory().uncompressGZ(new ByteArrayInputStream(BODY)));
	}

	@Test
	void compressedFormatsAreToldFromTheOriginalName() {
		// Stored names carry the original file name between "--" markers, followed by a time. The
		// format is taken from that inner name: .tar.gz gives TGZ, gc.log counts as uncompressed,
		// .rar is known but unsupported, and upper-case HPROF is still caught.
		assertEquals(ContentEncoding.TGZ, UnCompressUtil.contentEncoding("archived/2024/03/5/--dumps.tar.gz--14-7-9"));
		assertTrue(UnCompressUtil.isSupportedCompressedFormat("/upload/gc.log.zstd"));
		assertFalse(UnCompressUtil.isSupportedCompressedFormat("archived/2024/03/5/--gc.log--14-7-9"));
		assertTrue(UnCompressUtil.isUnsupportedCompressedFormat("archived/2024/03/5/--dumps.rar--14-7-9"));
		assertEquals(ContentEncodingUnsupported.BROTLI, ContentEncodingUnsupported.fromType("br"));
		assertTrue(UnCompressUtil.isUnSupportedFormat("heap.HPROF"));
	}
}
