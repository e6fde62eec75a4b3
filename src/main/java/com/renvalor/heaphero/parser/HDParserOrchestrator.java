/*
 * Loads a heap dump into memory as a list of strings and hands that list to ConcurrentHDParser to
 * build a HeapDump. parse chooses the S3 reader or the local reader from the Storage value. Both
 * readers first decompress supported compressed formats, then send binary files through
 * BinaryToTextUtil to get a text form and read other files directly. The S3 reader first writes
 * the object to a local file, because the binary check and both readers work on files, and it
 * deletes that file once the contents are in memory.
 */
package com.renvalor.heaphero.parser;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.parser.hprofconverter.BinaryToTextUtil;
import com.renvalor.heaphero.parser.simpleheapdump.ConcurrentHDParser;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FileReadHelper;
import com.renvalor.util.S3Reader;
import com.renvalor.util.Storage;
import com.renvalor.util.UnCompressUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class HDParserOrchestrator {

	public static List<String> readLocalHeapDumpContents(String filePath, String orginalFileName) {
		List<String> heapDumpContents = null;
		File file = new File(filePath);

		// Only a supported compressed format is replaced by its decompressed file; any other path
		// is read as given.
		if (UnCompressUtil.isSupportedCompressedFormat(filePath)) {
			file = FileUtil.decompressFile(filePath);
		} else if (UnCompressUtil.isUnSupportedFormat(filePath)) {

		}

		// The binary check runs on the file that will actually be read, so a compressed binary
		// dump is still converted to text after decompression.
		boolean isBinaryFile = FileUtil.isBinaryFile(file);

		if (isBinaryFile) {
			heapDumpContents = new BinaryToTextUtil().getTextContent(file.getAbsolutePath(), null);
			MemoryProfiler.printMemoryUsage("Binary to Text format converted");
		}
		// not a binary format
		else {
			// This reads the possibly decompressed file rather than the original path, so a
			// compressed text dump is read in its decompressed form.
			heapDumpContents = FileUtil.readFileContents(file.getAbsolutePath());
		}
		return heapDumpContents;
	}

	public static List<String> readS3HeapDumpContents(String s3FilePath, String orginalFileName) throws Exception {
		List<String> heapDumpContents = null;
		s3FilePath = DiamondGCS3ProcessServlet.chineseCharacterCompatible(s3FilePath);
		try (S3ObjectInputStream s3InputStream = S3Reader.getS3InputStream(HDS3FormBuilder.BUCKET_NAME,
				s3FilePath)) {

			// The compression check is made on the key string before any bytes of the stream are
			// read.
			if (UnCompressUtil.isSupportedCompressedFormat(s3FilePath)) {
				File file = null;
				try {

					// The finally block deletes this decompressed file even on the early return
					// below, which happens after readFileContents has already returned the full
					// contents.
					file = S3FileReadHelper.decompressFile(s3FilePath, s3InputStream);

					if (FileUtil.isBinaryFile(file)) {
						heapDumpContents = new BinaryToTextUtil().getTextContent(file.getAbsolutePath(), null);
					} else {
						return FileUtil.readFileContents(file.getAbsolutePath());
					}
				} finally {
					if (file != null) {
						file.delete();
					}
				}

			} else {

				// Archive File
				File archivedFilePath = FileUtil.getArchiveFilePath(s3FilePath);

				try {
					// Copies the whole object to the local archive path in 1024-byte chunks; read
					// returns -1 only at end of stream, and a short read is written with its exact
					// count.
					byte[] buf = new byte[1024];
					OutputStream out = new FileOutputStream(archivedFilePath);
					int count = 0;
					while ((count = s3InputStream.read(buf)) != -1) {
						out.write(buf, 0, count);
					}
					out.close();

					if (FileUtil.isBinaryFile(archivedFilePath)) {
						heapDumpContents = new BinaryToTextUtil().getTextContent(archivedFilePath.getAbsolutePath(),
								null);
					} else {
						return FileUtil.readFileContents(archivedFilePath.getAbsolutePath());
					}
				} finally {
					if (archivedFilePath.exists()) {
						archivedFilePath.delete();
					}
				}
			}
		}

		return heapDumpContents;
	}

	public static HeapDump parse(String filePath, String orginalFileName, Storage fileStorage) throws Exception {
		List<String> heapDumpContents = null;
		try {
			if (fileStorage == Storage.S3) {
				heapDumpContents = readS3HeapDumpContents(filePath, orginalFileName);
			} else {
				heapDumpContents = readLocalHeapDumpContents(filePath, orginalFileName);
			}

			MemoryProfiler.printMemoryUsage("Heap Dump File contents loaded in to memory");
			// Parsing starts only after the full contents are in memory; the memory log lines mark
			// the point after the load and the point after the parse.
			ConcurrentHDParser parser = new ConcurrentHDParser();
			HeapDump heapDump = parser.parse(heapDumpContents);
			MemoryProfiler.printMemoryUsage("Heap Dump parsing completed");
			return heapDump;
		} finally {
			heapDumpContents = null;

		}
	}

}
