package com.renvalor.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Files of the program under the folder named by -DuploadDir:
 * <ul>
 * <li>archived/yyyy/MM/d/H-m-s-S/&lt;name&gt; - uploaded files, one folder per upload;</li>
 * <li>shared/... - files reached by share links (archived/ paths with shared/ in their place) and
 * API payloads (shared/yyyy/MM/d/&lt;name&gt;--H-m-s);</li>
 * <li>license/yyyy/MM/d/ - generated licences; graphs/, runmetrics/, ycrash/, ycrash-m3/;</li>
 * <li>the settings files (storage.xml, payment.properties, saml.xml, ...).</li>
 * </ul>
 * A compressed file is unpacked into "&lt;its path&gt;-folder".
 */
public class FileUtil {
    private static final Logger s_logger = LogManager.getLogger(FileUtil.class);

    public static final boolean CLOSE_STREAM = true;

    public static final String UPLOAD_DIR_PROPERTY = "uploadDir";
    public static final String ARCHIVED_DIR = "archived";
    public static final String SHARED_DIR = "shared";
    public static final String LICENSE_DIR = "license";
    public static final String RUN_METRICS_DIR = "runmetrics";
    public static final String YCRASH_DIR = "ycrash";
    public static final String M3_DIR = "ycrash-m3";
    public static final String DECOMPRESSED_FOLDER_SUFFIX = "-folder";
    public static final String SUFFIX_DELIMITER = "--";
    /** The time suffix "--H-m-s" that names of uploaded and shared files end with. */
    public static final String TIME_SUFFIX_REGEX = "--\\d{1,2}-\\d{1,2}-\\d{1,2}$";

    public static final String STORAGE_PROPERTIES = "storage.xml";
    public static final String PAYMENT_PROPERTIES = "payment.properties";
    public static final String SAML_PROPERTIES = "saml.xml";
    public static final String KEY_REGISTRY_PROPERTIES = "key-registry.xml";
    public static final String VERSION_FILE = "version.txt";

    /** Bytes looked at to tell a binary file from a text file. */
    private static final int BINARY_CHECK_BYTES = 8000;

    // ---------------------------------------------------------------- folders and paths

    public static String getUploadDir() {
        return System.getProperty(UPLOAD_DIR_PROPERTY);
    }

    public static String getArchivedDir() {
        return getUploadDir() + File.separator + ARCHIVED_DIR;
    }

    private static String getSharedDir() {
        return getUploadDir() + File.separator + SHARED_DIR;
    }

    public static String getRunMetricDir() {
        return getUploadDir() + File.separator + RUN_METRICS_DIR;
    }

    public static String getYcrashDir() {
        return getUploadDir() + File.separator + YCRASH_DIR;
    }

    public static String getM3Dir() {
        return getUploadDir() + File.separator + M3_DIR;
    }

    /** uploadDir/shared/yyyy/MM/d/ (created), ending with the separator. */
    public static String createTodaysSharedDir() {
        return createDirectory(getSharedDir() + File.separator + todaysPath());
    }

    /** uploadDir/license/yyyy/MM/d/ (created), ending with the separator. */
    public static String createTodaysLicenseDir() {
        return createDirectory(getUploadDir() + File.separator + LICENSE_DIR + File.separator + todaysPath());
    }

    /** Creates the folder and its parents; returns the path ending with the separator. */
    public static String createDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory()) {
            throw new UncheckedIOException(new IOException("Failed to create the folder " + dirPath));
        }
        return dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    }

    /** Where an upload is first written: today's shared folder, the name with the time suffix. */
    public static String generateFilePath(String originalFilePath) {
        return createTodaysSharedDir() + extractFileName(originalFilePath) + timeSuffix(Calendar.getInstance());
    }

    /** A new folder archived/yyyy/MM/d/H-m-s-S/ of its own for the uploaded file, which keeps its name. */
    public static String generateArchivedFilePath(String fileName) {
        Calendar cal = Calendar.getInstance();
        String dayDir = getArchivedDir() + File.separator + todaysPath();
        String uploadDir = dayDir + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-"
                + cal.get(Calendar.SECOND) + "-" + cal.get(Calendar.MILLISECOND);
        for (int counter = 1; new File(uploadDir).exists(); counter++) {
            uploadDir = uploadDir.replaceAll("(_\\d+)?$", "_" + counter);
        }
        return createDirectory(uploadDir) + extractFileName(fileName);
    }

    /** uploadDir/&lt;subFolder&gt;/&lt;fileName&gt;, the file served by the graph-image servlet. */
    public static String generateGraphImageEnterpriseFilePath(String fileName, String subFolder) {
        return getUploadDir() + File.separator + subFolder + File.separator + fileName;
    }

    /** Local copy of a storage object: archived/y-M-d/&lt;last segment of the key&gt; (folder created). */
    public static File getArchiveFilePath(String s3FilePath) {
        Calendar cal = Calendar.getInstance();
        String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
        String archiveDir = createDirectory(getArchivedDir() + File.separator + subDirectory);
        return new File(archiveDir + StringParserUtil.ploughFromLast(s3FilePath, "/", 1));
    }

    /** Moves the file into an archived folder of its own; returns the new path (the old one on failure). */
    public static String archiveFile(String filePath) {
        try {
            String archivedFilePath = generateArchivedFilePath(extractFileNameWithOutSuffix(filePath));
            moveFile(filePath, archivedFilePath);
            return archivedFilePath;
        } catch (Exception e) {
            s_logger.error("Failed to archive " + filePath + ": " + ExceptionUtil.getDetails(e));
        }
        return filePath;
    }

    /**
     * Copies an archived file to the same place under shared/ (the archived folder of its path
     * replaced by the shared folder, as share links expect); a file elsewhere goes to today's shared
     * folder. Returns the copy's path.
     */
    public static String copyFileToSharedDrive(String archivedFilePath) throws IOException {
        String sharedFilePath = archivedFilePath.startsWith(getArchivedDir())
                ? getSharedDir() + archivedFilePath.substring(getArchivedDir().length())
                : createTodaysSharedDir() + extractFileName(archivedFilePath);
        File sharedFile = new File(sharedFilePath);
        createDirectory(sharedFile.getAbsoluteFile().getParent());
        Files.copy(new File(archivedFilePath).toPath(), sharedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return sharedFilePath;
    }

    /** True when the path lies inside the archived or shared folder, where uploads and share links are kept. */
    public static boolean isReportFilePath(String filePath) throws IOException {
        String canonicalPath = new File(filePath).getCanonicalPath();
        for (String dir : new String[] {getArchivedDir(), getSharedDir()}) {
            if (canonicalPath.startsWith(new File(dir).getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /** A path that a request names must be a report file path (isReportFilePath); else IllegalArgumentException. */
    public static void checkReportFilePath(String filePath) throws IOException {
        if (!isReportFilePath(filePath)) {
            throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
        }
    }

    private static String todaysPath() {
        Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH) + 1;
        return cal.get(Calendar.YEAR) + File.separator + (month < 10 ? "0" + month : String.valueOf(month)) + File.separator
                + cal.get(Calendar.DAY_OF_MONTH) + File.separator;
    }

    private static String timeSuffix(Calendar cal) {
        return SUFFIX_DELIMITER + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
    }

    // ---------------------------------------------------------------- names

    /** The last part of a path written with '/' or '\' (browsers may send the client's full path). */
    public static String extractFileName(String filePath) {
        if (filePath == null) {
            return null;
        }
        int index = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        return filePath.substring(index + 1);
    }

    /** The file name without the time suffix "--H-m-s" (and without a leading "--"). */
    public static String extractFileNameWithOutSuffix(String filePath) {
        String fileName = extractFileName(filePath);
        if (fileName == null) {
            return null;
        }
        if (fileName.startsWith(SUFFIX_DELIMITER)) {
            fileName = fileName.substring(SUFFIX_DELIMITER.length());
        }
        return fileName.replaceAll(TIME_SUFFIX_REGEX, "");
    }

    public static String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    public static boolean stringMacher(String input, String suffix) {
        return input != null && suffix != null && input.endsWith(suffix);
    }

    /** A .tar, .tgz or .tar.gz name. */
    public static boolean isTarFile(String filePath) {
        String name = filePath == null ? "" : filePath.toLowerCase();
        return name.endsWith(".tar") || name.endsWith(".tgz") || name.endsWith(".tar.gz");
    }

    /** A zip or tar archive, whose entries are read one by one. */
    public static boolean isCompressedFileWithMultipleEntries(String filePath) {
        return isZipFile(filePath) || isTarFile(filePath);
    }

    private static boolean isZipFile(String filePath) {
        try {
            return new File(filePath).isFile() && new ZipFile(filePath).isValidZipFile();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isBinaryFile(File file) {
        return isBinaryFile(file, CLOSE_STREAM);
    }

    /**
     * True when the first 8000 bytes hold a NUL byte or more than 10% control characters other
     * than tab, line feed, form feed, carriage return and escape. The file's stream is always
     * closed here (closeStream is kept for the callers that pass it).
     */
    public static boolean isBinaryFile(File file, boolean closeStream) {
        try (InputStream is = new FileInputStream(file)) {
            byte[] bytes = new byte[BINARY_CHECK_BYTES];
            int length = IOUtils.read(is, bytes);
            int controlChars = 0;
            for (int i = 0; i < length; i++) {
                int b = bytes[i] & 0xFF;
                if (b == 0) {
                    return true;
                }
                if (b < 0x20 && b != '\t' && b != '\n' && b != '\f' && b != '\r' && b != 0x1B && b != '\b') {
                    controlChars++;
                }
            }
            return length > 0 && controlChars * 10 > length;
        } catch (IOException e) {
            s_logger.error("Failed to check whether " + file + " is binary: " + ExceptionUtil.getDetails(e));
        }
        return false;
    }

    public static boolean exists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    // ---------------------------------------------------------------- reading

    /** The file's lines (UTF-8, malformed bytes replaced); null when it cannot be read. */
    public static List<String> readFileContents(String filePath) {
        try (InputStream is = new FileInputStream(filePath)) {
            return IOUtils.readLines(is, StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.error("Failed to read " + filePath + ": " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static String readFileContentsAsSingleString(String filePath) {
        try {
            return FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.error("Failed to read " + filePath + ": " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /** The lines of each file entry of a zip or tar (.tar, .tgz, .tar.gz) archive; null on failure. */
    public static List<List<String>> readCompressedFileWithMultipleEntries(String filePath) {
        List<List<String>> allEntries = new ArrayList<>();
        try {
            if (isZipFile(filePath)) {
                ZipFile zipFile = new ZipFile(filePath);
                for (Object header : zipFile.getFileHeaders()) {
                    FileHeader fileHeader = (FileHeader) header;
                    if (!fileHeader.isDirectory()) {
                        try (InputStream is = zipFile.getInputStream(fileHeader)) {
                            allEntries.add(IOUtils.readLines(is, StandardCharsets.UTF_8));
                        }
                    }
                }
            } else {
                try (TarArchiveInputStream tar = new TarArchiveInputStream(openDecompressed(filePath))) {
                    for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                        if (entry.isFile()) {
                            allEntries.add(IOUtils.readLines(tar, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            return allEntries;
        } catch (Exception e) {
            s_logger.error("Failed to read the entries of " + filePath + ": " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /** The lines of the file, or of the first file inside it when it is compressed. */
    public static List<String> decompressAndReadFileContents(String filePath) {
        return readFileContents(decompressFile(filePath).getAbsolutePath());
    }

    // ---------------------------------------------------------------- decompressing

    /**
     * Unpacks a zip or tar (plain or compressed) into "&lt;path&gt;-folder" and returns its first
     * file; a single compressed stream (gz, xz, bz2, lzma, z, lz4, sz, zstd, ...) is written to
     * "&lt;path&gt;-folder/&lt;name without the last extension&gt;". Any other file is returned as it is.
     *
     * @throws IllegalArgumentException when the file cannot be unpacked
     */
    public static File decompressFile(String filePath) {
        String destFolder = filePath + DECOMPRESSED_FOLDER_SUFFIX;
        try {
            if (isZipFile(filePath)) {
                File file = decompressZipFileAlone(destFolder, filePath);
                if (file == null) {
                    throw new IOException("no file in the zip");
                }
                return file;
            }
            if (isTarFile(filePath)) {
                return extractTar(filePath, destFolder);
            }
            InputStream compressed = new BufferedInputStream(new FileInputStream(filePath));
            String compressor;
            try {
                compressor = CompressorStreamFactory.detect(compressed);
            } catch (CompressorException notCompressed) {
                compressed.close();
                return new File(filePath);
            }
            String fileName = extractFileName(filePath);
            int dot = fileName.lastIndexOf('.');
            File target = new File(createDirectory(destFolder) + (dot > 0 ? fileName.substring(0, dot) : fileName));
            try (InputStream is = new CompressorStreamFactory().createCompressorInputStream(compressor, compressed)) {
                Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return target;
        } catch (Exception e) {
            s_logger.error("Failed to decompress " + filePath + ": " + ExceptionUtil.getDetails(e));
            throw new IllegalArgumentException("Failed to decompress " + extractFileName(filePath), e);
        }
    }

    /** Unpacks the zip into destFolder and returns its first file; null when it is not a readable zip. */
    public static File decompressZipFileAlone(String destFolder, String zipFilePath) {
        try {
            if (!isZipFile(zipFilePath)) {
                return null;
            }
            ZipFile zipFile = new ZipFile(zipFilePath);
            zipFile.extractAll(destFolder);
            for (Object header : zipFile.getFileHeaders()) {
                FileHeader fileHeader = (FileHeader) header;
                if (!fileHeader.isDirectory()) {
                    return new File(destFolder, fileHeader.getFileName());
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to unzip " + zipFilePath + ": " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static File extractTar(String tarFilePath, String destFolder) throws IOException {
        File first = null;
        File dest = new File(createDirectory(destFolder)).getCanonicalFile();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(openDecompressed(tarFilePath))) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                File target = new File(dest, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(dest.getPath() + File.separator)) {
                    throw new IOException("Entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    createDirectory(target.getPath());
                } else if (entry.isFile()) {
                    createDirectory(target.getParent());
                    Files.copy(tar, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    first = first == null ? target : first;
                }
            }
        }
        if (first == null) {
            throw new IOException("no file in the tar");
        }
        return first;
    }

    /** The file's stream, decompressed when it is a compressed stream (a .tar.gz gives the tar). */
    private static InputStream openDecompressed(String filePath) throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filePath));
        try {
            return new CompressorStreamFactory().createCompressorInputStream(is);
        } catch (CompressorException notCompressed) {
            return is;
        }
    }

    /** Zips the files that exist among filePaths into targetFilePath. */
    public static void compressFiles(String targetFilePath, List<String> filePaths) throws Exception {
        List<File> files = new ArrayList<>();
        for (String filePath : filePaths) {
            if (exists(filePath)) {
                files.add(new File(filePath));
            }
        }
        CompressUtil.zipFile(files.toArray(new File[0]), new File(targetFilePath));
    }

    // ---------------------------------------------------------------- writing

    public static void writeReport(String filePath, String content) {
        writeLines(filePath, List.of(content == null ? "" : content), false, false);
    }

    public static void writeReport(String filePath, List<String> lines) {
        writeLines(filePath, lines, false, true);
    }

    public static void writeOrAppend(String filePath, List<String> lines) {
        writeLines(filePath, lines, true, true);
    }

    public static void write(String filePath, InputStream is) {
        writeStream(filePath, is, false);
    }

    public static void writeOrAppend(String filePath, InputStream is) {
        writeStream(filePath, is, true);
    }

    private static void writeLines(String filePath, List<String> lines, boolean append, boolean newLines) {
        try (OutputStream os = openForWrite(filePath, append)) {
            for (String line : lines) {
                os.write(line.getBytes(StandardCharsets.UTF_8));
                if (newLines) {
                    os.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write " + filePath, e);
        }
    }

    private static void writeStream(String filePath, InputStream is, boolean append) {
        try (OutputStream os = openForWrite(filePath, append)) {
            IOUtils.copy(is, os);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write " + filePath, e);
        }
    }

    private static OutputStream openForWrite(String filePath, boolean append) throws IOException {
        File parent = new File(filePath).getAbsoluteFile().getParentFile();
        createDirectory(parent.getPath());
        return append ? Files.newOutputStream(new File(filePath).toPath(), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
                : new FileOutputStream(filePath);
    }

    public static void moveFile(String fromPath, String toPath) throws IOException {
        File target = new File(toPath);
        createDirectory(target.getAbsoluteFile().getParent());
        Files.move(new File(fromPath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Deletes the file, or the folder with everything in it. */
    public static void delete(String filePath) {
        if (filePath != null) {
            FileUtils.deleteQuietly(new File(filePath));
        }
    }

    public static void delete(File[] files) {
        if (files != null) {
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    // ---------------------------------------------------------------- settings files

    /** storage.xml (Properties XML) from uploadDir; null when absent. */
    public static Properties loadStorageProperties() {
        return loadXMLProperties(STORAGE_PROPERTIES);
    }

    /** payment.properties from uploadDir, else from the storage bucket; null when absent. */
    public static Properties loadPaymentProperties() {
        return loadConfigProperties(PAYMENT_PROPERTIES);
    }

    /** saml.xml from uploadDir; null when absent (SAMLFileLoader merges the bucket's copy itself). */
    public static Properties loadSamlProperties() {
        return loadXMLProperties(SAML_PROPERTIES);
    }

    /** key-registry.xml from uploadDir; null when absent (KeyRegistryFileLoader merges the bucket's copy). */
    public static Properties loadKeyRegistryProperties() {
        return loadXMLProperties(KEY_REGISTRY_PROPERTIES);
    }

    /** The text of the settings file uploadDir/&lt;fileName&gt;; null when absent. */
    public static String loadPropertiesBF(String fileName) {
        File file = new File(getUploadDir(), fileName);
        if (getUploadDir() == null || !file.isFile()) {
            s_logger.info(fileName + " is not found in the upload folder");
            return null;
        }
        return readFileContentsAsSingleString(file.getPath());
    }

    /** version.txt from uploadDir, else from the storage bucket; null when absent. */
    public static String loadVersionFile() {
        return loadConfigFile(VERSION_FILE);
    }

    /** The text of uploadDir/&lt;fileName&gt;, else of the same name in the storage.xml bucket; null when neither has it. */
    public static String loadConfigFile(String fileName) {
        String text = loadPropertiesBF(fileName);
        if (text != null || !StorageConfigurations.isS3Configured()) {
            return text;
        }
        try (InputStream is = S3Reader.getS3InputStream(StorageConfigurations.bucketName(), fileName)) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        } catch (Exception e) {
            s_logger.info("Failed to read " + fileName + " from remote storage.");
        }
        return null;
    }

    /** The settings file (Properties text form) from uploadDir, else from the storage bucket; null when absent. */
    public static Properties loadConfigProperties(String fileName) {
        String text = loadConfigFile(fileName);
        if (text == null) {
            return null;
        }
        try {
            Properties properties = new Properties();
            properties.load(new StringReader(text));
            return properties;
        } catch (IOException e) {
            s_logger.error("Failed to parse " + fileName + ": " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static Properties loadXMLProperties(String fileName) {
        File file = new File(getUploadDir(), fileName);
        if (getUploadDir() == null || !file.isFile()) {
            s_logger.info(fileName + " is not found in the upload folder");
            return null;
        }
        try (InputStream is = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.loadFromXML(is);
            return properties;
        } catch (Exception e) {
            s_logger.error("Failed to load " + file + ": " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
}
