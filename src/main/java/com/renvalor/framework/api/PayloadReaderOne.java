/*
 * Receives a payload for a servlet request and turns it into a FileIdentifier whose path and,
 * depending on Mode, line content are filled in. readPayload picks the source, which is either the
 * request body or the "location" parameter read as a URL or a local file. It then settles a
 * content encoding from headers, parameters or the file extension and generates the target path
 * before reading. Compressed input goes through readBinaryPayload to an in-memory or file-backed
 * decompressor; plain input is copied to disk or read line by line. Remote fetches take extra
 * request headers from a JSON "headers" parameter, or else from parameters and headers prefixed
 * with "location-".
 */
package com.renvalor.framework.api;

import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ContentEncodingUnsupported;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpUncompressUtil;
import com.renvalor.util.HttpUncompressUtilFile;
import com.renvalor.util.HttpUncompressUtilMemory;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;
import com.renvalor.util.UncompressedContentReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class PayloadReaderOne extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(PayloadReaderOne.class);

    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String FAILED_TO_READ_REQUEST = "Failed to read the request";
    public static final String NO_CONTENT = "No content was present in the request";
    public static final String NO_DATA_IN_LOCATION = "Unable to read data in: ";
    /**
     * DO_NOT_READ returns FileIdentifier.NONE without opening any stream. The disk modes write to
     * the path from generateFilePath, and WRITE_TO_DISK_THEN_READ_TO_MEMORY also loads that file
     * back as content.
     */
    public enum Mode {DO_NOT_READ, READ_TO_MEMORY, WRITE_TO_DISK, WRITE_TO_DISK_THEN_READ_TO_MEMORY}

    public static final String UNSUPPORTED_ENCODING = " content-encoding format is not supported yet. We support only " + ContentEncoding.getSupportedEncodings();

    public static final String API = "api-";
    public static final String RAW_FILE_NAME = "rawFileName";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_NAME_AS_IS = "fileNameAsIs";
    public static final String API_KEY = "apiKey";
    public static final String LOCATION = "location";
    public static final String HEADERS = "headers";

    public static final String DASH = "-";
    /**
     * Marks a parameter or header to forward to a remote location; getLocationHeaderKey strips the
     * prefix, so "location-Accept" is sent as "Accept".
     */
    public static final String LOCATION_DASH = "location" + DASH;

    public static FileIdentifier readPayload(HttpServletRequest request, Mode mode) throws Exception {

        if(Mode.DO_NOT_READ == mode)
            return FileIdentifier.NONE;

        String location = request.getParameter(LOCATION);
        s_logger.info("Location: " + location);
        s_logger.info("mode: " + mode);

        // A valid location replaces the request body entirely. Try-with-resources closes whichever
        // stream was opened (remote connection, local file or request body) once reading ends or
        // fails.
        try (InputStream iStream = StringUtil.isValid(location) ? getInputStream(location, request) : request.getInputStream()) {

            // The stream is opened first, so a bad location fails with NO_DATA_IN_LOCATION before
            // the encoding is checked. A null encoding routes the data down the uncompressed path.
            ContentEncoding contentEncoding = getContentEncoding(request, location);
            s_logger.info("Content Encoding: " + contentEncoding);
            // The path is generated in every mode, but only the disk modes write to it.
            FileIdentifier fid = generateFilePath(request);

            if (contentEncoding != null) {
                readCompressedData(request, mode, contentEncoding, iStream, fid);
            } else {
                readUnCompressedData(request, mode, iStream, fid);
            }

            return fid;
        }
    }

    protected static void readCompressedData(HttpServletRequest request, Mode mode, ContentEncoding contentEncoding, InputStream iStream, FileIdentifier fid) throws Exception {
        s_logger.info("Reading compressed data");
        switch (mode) {

            case READ_TO_MEMORY:
                    // The whole decompressed payload is held as one byte array, decoded as UTF-8
                    // and split by Scanner into lines without their terminators; an empty payload
                    // gives an empty list.
                    List<String> content = new ArrayList<>();
                    byte []binary = readBinaryPayload(contentEncoding, iStream, new HttpUncompressUtilMemory());
                    String str = new String(binary, StandardCharsets.UTF_8);
                    Scanner scanner = new Scanner( str );
                    while( scanner.hasNextLine() )
                    {
                        String line = scanner.nextLine();
                        content.add(line);
                    }
                    scanner.close();
                    fid.setContent(content);
                break;

            case WRITE_TO_DISK:
                readBinaryPayloadAndValidate(contentEncoding, iStream, fid);
                break;

            case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
                readBinaryPayloadAndValidate(contentEncoding, iStream, fid);
                fid.setContent(UncompressedContentReader.read(fid.getPath()));
                break;
        }
    }

    protected static void readUnCompressedData(HttpServletRequest request, Mode mode,
                                        InputStream iStream, FileIdentifier fid) throws Exception {

        s_logger.info("Reading uncompressed Data in the mode: " + mode);
        switch (mode) {
            case READ_TO_MEMORY:
                {
                    List<String> content = UncompressedContentReader.read(iStream);
                    fid.setContent(content);
                    break;
                }

            case WRITE_TO_DISK:
                writeUncompressedDataToDisk(iStream, fid);
                break;

            case WRITE_TO_DISK_THEN_READ_TO_MEMORY:
                {
                    writeUncompressedDataToDisk(iStream, fid);
                    fid.setContent(FileUtil.readFileContents(fid.getPath()));
                    break;
                }

        }

    }

    /**
     * Copies the raw stream byte for byte to fid's path and then checks that something arrived. A
     * null stream and an empty body both end in IllegalStateException(NO_CONTENT).
     */
    protected static void writeUncompressedDataToDisk(InputStream iStream, FileIdentifier fid) throws Exception {
        if (iStream == null)
            throw new IllegalStateException(NO_CONTENT);

        try (ReadableByteChannel rbc = Channels.newChannel(iStream);
             FileOutputStream fos = new FileOutputStream(fid.getPath())) {
            // FileOutputStream truncates any existing file at this path. transferFrom, starting at
            // offset 0 with count Long.MAX_VALUE, keeps reading the blocking stream channel until
            // it reports end of stream.
            fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
        }

        File storedFile = new File(fid.getPath());
        // An empty body still creates a zero-length file, so the length check is what detects it.
        if (!storedFile.exists() || storedFile.length() == 0)
            throw new IllegalStateException(NO_CONTENT);
    }

    /**
     * Opens the source named by location. A URL is fetched with an HTTP GET carrying extra
     * headers; any other string is opened as a local file.
     */
    protected static InputStream getInputStream(String location, HttpServletRequest request) throws Exception {

        boolean isRemote = isRemoteLocation(location);
		s_logger.error("Is Remote location: " + isRemote);

        String headers = request.getParameter(HEADERS);
        // Header values may carry credentials, so only their presence is logged
        s_logger.error("WEB Remote Location Headers supplied: " + StringUtil.isValid(headers));

        try {
            if (isRemote) {
                URL url = new URL(location);
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                huc.setDoInput(Boolean.TRUE);
                // The connect timeout is 120000 ms (2 minutes) and the read timeout 1800000 ms (30
                // minutes), which gives room for slow, large downloads.
                huc.setConnectTimeout(120000);
                huc.setReadTimeout(1800000);
                huc.setRequestMethod("GET");

                // setFollowRedirects is static in HttpURLConnection, so it applies to connections
                // created afterwards in the JVM, not only this one.
                HttpURLConnection.setFollowRedirects(Boolean.TRUE);
                huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");

                // Request headers come from the JSON "headers" parameter, else from location-prefixed params/headers
                Map<String, String> map = getWebLocationHeaders(headers);
                // JSON headers are used whenever at least one valid pair was parsed; otherwise the
                // location-prefixed parameters and headers are used. The two sources are never
                // merged.
                if (map.isEmpty() || map.size() < 1) {
                    map = getAPILocationHeaders(request);
                }

                for (Map.Entry<String, String> entry : map.entrySet()) {
                    huc.setRequestProperty(entry.getKey(), entry.getValue());
                }

                huc.connect();

                s_logger.info("Downloading object of size: " + huc.getContentLengthLong() + ", HTTP response code: " + huc.getResponseCode());
                // For an HTTP error status, getInputStream throws IOException, which the catch
                // below converts.
                return huc.getInputStream();
            } else {
                File file = new File(location);
                return new FileInputStream(file);
            }
        } catch (Exception e) {
            s_logger.error("Failed in getInputStream: " + ExceptionUtil.getDetails(e));
            // Malformed URLs, connection errors and missing files all surface as
            // IllegalArgumentException naming the location; the underlying cause only reaches the
            // log.
            throw new IllegalArgumentException(NO_DATA_IN_LOCATION + location);
        }
    }

    public static boolean isRemoteLocation(String location) {
        try {
            new URL(location);
            return Boolean.TRUE;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Resolution order: a Content-Encoding header matched without regard to case, then a
     * "Content-Encoding" parameter, then the extension of the location, then the extension of
     * rawFileName. Returns null when nothing matches or an unexpected error is logged.
     */
    public static ContentEncoding getContentEncoding(HttpServletRequest request, String fileLocation) {

        try {
            Enumeration headerNames = request.getHeaderNames();
            String ceString = null;
            while (headerNames.hasMoreElements()) {
                String key = (String) headerNames.nextElement();
                if (key.equalsIgnoreCase(CONTENT_ENCODING)) {
                    ceString =  request.getHeader(key);
                    break;
                }
            }

            if(ceString == null)
                ceString = request.getParameter(CONTENT_ENCODING);

            if (ceString != null) {
                ContentEncoding contentEncoding = ContentEncoding.fromType(ceString);
                if (contentEncoding != null)
                    return contentEncoding;
            }

            // Reached when no value was given or the given value is not a known encoding. A value
            // listed as unsupported rejects the request instead of falling back to the extension.
            ContentEncodingUnsupported ceu = ContentEncodingUnsupported.fromType(ceString);
            if (ceu != null)
                throw new IllegalArgumentException(ceString + UNSUPPORTED_ENCODING);

            // The location's extension takes precedence over rawFileName. If neither yields an
            // encoding, null is returned and the data counts as uncompressed.
            if (StringUtil.isValid(fileLocation))
                return computeContentEncodingFromLocation(fileLocation);
            else {
                String fileName = request.getParameter(RAW_FILE_NAME);
                if (StringUtil.isValid(fileName))
                    return computeContentEncodingFromLocation(fileName);
            }

        } catch (IllegalArgumentException e) {
            // Rethrown so the unsupported-encoding error reaches the caller rather than being
            // logged and turned into null by the general catch.
            throw e; // Rethrow
        } catch (Exception e) {
            s_logger.error("Failed to compute content encoding: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * True for the plain file types (SupportedFileType) and the compressed ones (ContentEncoding).
     */
    public static boolean isFileSupported(String fileName) {
        // The extension is compared without regard to case. For "data.tar.gz" only "gz" is
        // checked, so that name is judged by the compressed encodings.
        String fileExtension = FilenameUtils.getExtension(fileName);
        for (SupportedFileType fileType : SupportedFileType.values()) {
            if (fileType.name().equalsIgnoreCase(fileExtension)) {
                return true;
            }
        }
        return computeContentEncodingFromLocation(fileName) != null;
    }

    /**
     * Query strings are cut at '?'. For "/in/report.csv.gz?v=2", getExtension gives "gz?v=2",
     * which becomes "gz" before it is passed to ContentEncoding.fromType.
     */
    public static ContentEncoding computeContentEncodingFromLocation(String location) {
        String fileExtension = FilenameUtils.getExtension(location);
        int questionIndex = fileExtension.indexOf('?');
        if (questionIndex != -1) {
            fileExtension = fileExtension.substring(0, questionIndex);
        }
        return ContentEncoding.fromType(fileExtension);
    }

    /**
     * The file-backed decompressor writes to fid's path, so its returned array is ignored. The
     * stored file must exist and be non-empty, or NO_CONTENT is thrown.
     */
    protected static void readBinaryPayloadAndValidate(ContentEncoding contentEncoding, InputStream iStream, FileIdentifier fid) throws Exception {

        readBinaryPayload(contentEncoding, iStream, new HttpUncompressUtilFile(fid.getPath()));

        File storedFile = new File(fid.getPath());
        if(!storedFile.exists() || storedFile.length() == 0)
            throw new IllegalStateException(NO_CONTENT);
    }

    /**
     * Dispatches on the encoding to the matching method of the given decompressor, which decides
     * whether the result lands in the returned bytes or in a file. Encodings without a case here
     * reach the default and throw IllegalArgumentException.
     */
    public static byte[] readBinaryPayload(ContentEncoding contentEncoding, InputStream iStream, HttpUncompressUtil httpUncompressUtil) throws IOException {

        switch (contentEncoding) {
            case ZIP:
                s_logger.info("It's zip format");
                return httpUncompressUtil.uncompressZip(iStream);

            case GZ:
                s_logger.info("It's application/gzip format");
                return httpUncompressUtil.uncompressGZ(iStream);

            case XZ:
                s_logger.info("It's xz format");
                return httpUncompressUtil.uncompressXZ(iStream);

            case Z:
                s_logger.info("It's z format");
                return httpUncompressUtil.uncompressZ(iStream);

            case LZMA:
                s_logger.info("It's lzma format");
                return httpUncompressUtil.uncompressLZMA(iStream);

            case DEFLATE:
                s_logger.info("It's deflate format");
                return httpUncompressUtil.uncompressDEFLATE(iStream);

            case SNAPPY:
                s_logger.info("It's sz format");
                return httpUncompressUtil.uncompressSZ(iStream);

            case LZ4:
                s_logger.info("It's lz4 format");
                return httpUncompressUtil.uncompressLZ4(iStream);

            case ZSTD:
                s_logger.info("It's zstd format");
                return httpUncompressUtil.uncompressZSTD(iStream);

            case BZ2:
                s_logger.info("It's bz2 format");
                return httpUncompressUtil.uncompressBZ2(iStream);

            case TAR:
                s_logger.info("It's tar format");
                return httpUncompressUtil.uncompressTAR(iStream);

            case TGZ:
                s_logger.info("It's tgz format");
                return httpUncompressUtil.uncompressTGZ(iStream);

            default:
                s_logger.info("File format not supported");
                throw new IllegalArgumentException(contentEncoding + " format not supported yet. We support only " + ContentEncoding.getSupportedEncodings() + " formats.");
        }
    }

    /**
     * Chooses the storage path in today's shared directory from, in order, the fileNameAsIs
     * attribute, the fileName parameter and a generated UUID name.
     */
    public static FileIdentifier generateFilePath(HttpServletRequest request) {

        // getName keeps only the part after the last path separator, so "../x/data.csv" becomes
        // "data.csv".
        String apiKey = FilenameUtils.getName(request.getParameter(API_KEY));
        String fileName = FilenameUtils.getName(request.getParameter(FILE_NAME));

        // This is a request attribute, set by server code rather than by a query parameter. It
        // wins over the other sources and is used without getName or a time suffix.
        String fileNameAsIs = (String) request.getAttribute(FILE_NAME_AS_IS);
        if (StringUtil.isValid(fileNameAsIs)) {
            String filePath = FileUtil.createTodaysSharedDir() + fileNameAsIs;
            return new FileIdentifier(fileNameAsIs, filePath);
        }

        if (StringUtil.isValid(fileName)) {
            Calendar cal = Calendar.getInstance();

            // The suffix has no zero padding: at 14:05:09, "data.csv" becomes "data.csv--14-5-9".
            // Two uploads of the same name within one second share a path.
            String fileSuffix = "--" + cal.get(Calendar.HOUR_OF_DAY) + DASH
                    + cal.get(Calendar.MINUTE) + DASH
                    + cal.get(Calendar.SECOND);
            String filePath = FileUtil.createTodaysSharedDir() + fileName + fileSuffix;

            return new FileIdentifier(fileName, filePath);
        }

        // Fallback name: with apiKey "k1" the path is dir + "api-k1" + <uuid> + ".txt", with no
        // separator between the key and the UUID.
        fileName = UUID.randomUUID() + ".txt";
        String filePath = FileUtil.createTodaysSharedDir() + API + apiKey + fileName;

        return new FileIdentifier(fileName, filePath);
    }

    /**
     * Parses a JSON object of header names to values. For {"Authorization":"Bearer
     * t","X-Empty":""}, only Authorization is kept because empty keys and values are skipped.
     * Invalid JSON is logged and gives an empty map.
     */
    public static Map<String, String> getWebLocationHeaders(String jsonStr) {
        Map<String, String> map = new HashMap<>();
        try {
            if(!StringUtil.isValid(jsonStr))
                return map;

            JSONObject jsonObj = new JSONObject(jsonStr);
            if(jsonObj.length() == 0)
                return map;

            Iterator<String> keys = jsonObj.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                // If getString rejects a value, the loop stops; pairs read before it are kept
                // because the map is returned after the catch.
                String value = jsonObj.getString(key);

                if (StringUtil.isValid(key) && StringUtil.isValid(value)) {
                    map.put(key, value);
                }
            }

        } catch (Exception e) {
            s_logger.error("Failed to convert JSON string to JSON object because: " + ExceptionUtil.getDetails(e));
        }

        return map;
    }

    /**
     * Request parameters are added first and headers second, so on the same stripped key a header
     * value overwrites a parameter value.
     */
    public static Map<String, String> getAPILocationHeaders(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        try {
            map.putAll(readLocationParams(request, ParamType.REQUEST));
            map.putAll(readLocationParams(request, ParamType.HEADER));
        } catch (Exception e) {
            s_logger.error("Failed to getAPILocationHeaders: " + ExceptionUtil.getDetails(e));
        }

        return map;
    }

    /**
     * Selects whether readLocationParams scans request parameters or request headers.
     */
    private enum ParamType {REQUEST, HEADER}

    /**
     * Collects every name starting with "location-" from the chosen source, keyed by the name
     * without the prefix. Names without the prefix, including "location" itself, are skipped. An
     * error keeps the entries gathered so far.
     */
    public static Map<String, String> readLocationParams(HttpServletRequest request, ParamType type) {

        Map<String, String> result = new HashMap<>();

        try {

            Enumeration<String> paramNames = type == ParamType.HEADER ? request.getHeaderNames() : request.getParameterNames();
            while (paramNames.hasMoreElements()) {

                String key = paramNames.nextElement();
                String paramKey = getLocationHeaderKey(key);

                if (!StringUtil.isValid(paramKey))
                    continue; // skip

                // Get header/param value
                String paramValue = type == ParamType.HEADER ? request.getHeader(key) : request.getParameter(key);
                result.put(paramKey, paramValue);

            }

        } catch (Exception e) {
            s_logger.error("Failed to readLocationHeaderParams() - " + ExceptionUtil.getDetails(e));
        }

        return result;
    }

    /**
     * Returns the key without its "location-" prefix, for example "location-Authorization" gives
     * "Authorization"; returns null when the prefix is absent or the key is null.
     */
    public static String getLocationHeaderKey(String key) {

        try {

            // check, does it start with location prefix ?
            if (!key.startsWith(LOCATION_DASH)) {
                return null;
            }

            // replaceFirst treats its first argument as a regular expression; "location-" has no
            // special characters, so only the leading prefix is removed.
            return key.replaceFirst(LOCATION_DASH, "");

        } catch (Exception e) {
            s_logger.error("Failed to getLocationHeaderKey: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }
}
