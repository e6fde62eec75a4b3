package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

    @TempDir
    Path uploadDir;

    private String savedUploadDir;

    @BeforeEach
    void setUploadDir() {
        savedUploadDir = System.getProperty("uploadDir");
        System.setProperty("uploadDir", uploadDir.toString());
    }

    @AfterEach
    void restoreUploadDir() {
        if (savedUploadDir == null) {
            System.clearProperty("uploadDir");
        } else {
            System.setProperty("uploadDir", savedUploadDir);
        }
    }

    private static String today() {
        Calendar cal = Calendar.getInstance();
        return cal.get(Calendar.YEAR) + File.separator + String.format("%02d", cal.get(Calendar.MONTH) + 1)
                + File.separator + cal.get(Calendar.DAY_OF_MONTH) + File.separator;
    }

    @Test
    void uploadIsArchivedUnderTodayInAFolderOfItsOwnKeepingItsName() throws Exception {
        String uploaded = FileUtil.generateFilePath("C:\\logs\\gc.log");
        assertTrue(uploaded.startsWith(uploadDir + File.separator + "shared" + File.separator + today()));
        assertEquals("gc.log", FileUtil.extractFileNameWithOutSuffix(uploaded));
        Files.writeString(Path.of(uploaded), "line1\nline2");

        String archived = FileUtil.archiveFile(uploaded);
        assertTrue(archived.startsWith(FileUtil.getArchivedDir() + File.separator + today()), archived);
        assertTrue(archived.endsWith(File.separator + "gc.log"));
        assertFalse(FileUtil.exists(uploaded));
        assertEquals(List.of("line1", "line2"), FileUtil.readFileContents(archived));
        assertNotEquals(new File(archived).getParent(), new File(FileUtil.generateArchivedFilePath("gc.log")).getParent());
    }

    @Test
    void sharedCopyMirrorsTheArchivedPath() throws Exception {
        String archived = FileUtil.generateArchivedFilePath("td.txt");
        Files.writeString(Path.of(archived), "dump");
        String shared = FileUtil.copyFileToSharedDrive(archived);
        assertEquals(archived.replace(File.separator + "archived" + File.separator, File.separator + "shared" + File.separator), shared);
        assertEquals("dump", FileUtil.readFileContentsAsSingleString(shared));
    }

    @Test
    void timeSuffixIsDroppedFromNames() {
        assertEquals("gc.log", FileUtil.extractFileNameWithOutSuffix("/x/shared/--gc.log--14-7-9"));
        assertEquals("my--gc.log", FileUtil.extractFileNameWithOutSuffix("/x/my--gc.log"));
        assertTrue(FileUtil.createTodaysLicenseDir().endsWith("license" + File.separator + today()));
    }

    @Test
    void compressedFilesAreUnpackedBesideThemselves() throws Exception {
        File gz = uploadDir.resolve("gc.log.gz").toFile();
        try (OutputStream os = new GZIPOutputStream(new FileOutputStream(gz))) {
            os.write("a\nb".getBytes(StandardCharsets.UTF_8));
        }
        File unpacked = FileUtil.decompressFile(gz.getPath());
        assertEquals(new File(gz.getPath() + "-folder", "gc.log"), unpacked);
        assertEquals(List.of("a", "b"), FileUtil.decompressAndReadFileContents(gz.getPath()));
        assertNull(FileUtil.decompressZipFileAlone(gz.getPath() + "-z", gz.getPath()));

        File zip = uploadDir.resolve("dumps.zip").toFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[] { "td1.txt", "td2.txt" }) {
                zos.putNextEntry(new ZipEntry(name));
                zos.write(("dump " + name).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        assertTrue(FileUtil.isCompressedFileWithMultipleEntries(zip.getPath()));
        assertEquals(List.of(List.of("dump td1.txt"), List.of("dump td2.txt")),
                FileUtil.readCompressedFileWithMultipleEntries(zip.getPath()));
        assertEquals(new File(zip.getPath() + "-folder", "td1.txt"), FileUtil.decompressFile(zip.getPath()));
    }

    @Test
    void binaryFilesAreToldFromText() throws Exception {
        Path text = Files.writeString(uploadDir.resolve("t.txt"), "\"main\" #1 prio=5\n\tat A.b(A.java:1)\n");
        Path heap = Files.write(uploadDir.resolve("h.hprof"), "JAVA PROFILE 1.0.2\0\0\0\u0008".getBytes(StandardCharsets.ISO_8859_1));
        assertFalse(FileUtil.isBinaryFile(text.toFile()));
        assertTrue(FileUtil.isBinaryFile(heap.toFile(), FileUtil.CLOSE_STREAM));
    }
}
