/*
 * Finds the newest entry in a directory by last-modified time, with an optional name filter, lists
 * or zips files whose names contain a token, and steps back through numbered files to find one
 * that decompresses. mostRecent(String,String) and compressSampeTypeFiles build FilenameFilters
 * and pass them to mostRecentFile or File.list, while validZipFile calls selectPreviousFile to
 * move from one numbered path to the one before it. Public methods catch exceptions, log them and
 * return null instead of throwing.
 */
package com.renvalor.util;

import com.renvalor.runmetrics.entity.DataType;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFilter {
    private static final Logger s_logger = LogManager.getLogger(FileFilter.class);

    /**
     * Runs the same search with no filter, so every child entry, files and subdirectories alike,
     * competes.
     */
    public static File mostRecent(final String inputDir){
        return mostRecentFile(inputDir, null);
    }

    /**
     * Keeps the entry with the strictly greatest lastModified value. Starting from 0 means an
     * entry reporting 0 is never chosen, ties keep the first entry listed, and an empty listing
     * returns null. If inputDir is not a directory, list returns null, the loop throws, and the
     * catch returns null.
     */
    public static File mostRecentFile(final String inputDir, final FilenameFilter filter){
        File dirPath = null;
        try {
            File inputDirFile = new File(inputDir);
            String [] childDirs = filter != null ? inputDirFile.list(filter) : inputDirFile.list();
            long recentlyCreatedDirTimestamp = 0; // unix time stamp
            for (String childDir: childDirs){
                File childFileDir = new File (inputDir+File.separator+childDir);
                if(recentlyCreatedDirTimestamp < childFileDir.lastModified()){
                    recentlyCreatedDirTimestamp = childFileDir.lastModified();
                    dirPath = childFileDir;
                }
            }
        }catch (Exception e){
            s_logger.error("Failed to compute mostRecent: "+ ExceptionUtil.getDetails(e));
        }
        return dirPath;
    }

    /**
     * Returns the absolute path of the newest entry whose name SimpleFileNameFilter accepts for
     * fileToken, or null for invalid arguments, a missing directory or any failure.
     */
    public static String mostRecent(final String dirPath, final String fileToken){
        try {
            if(!StringUtil.isValid(dirPath) || !StringUtil.isValid(fileToken)){
                return null;
            }
            File dir = new File(dirPath);
            if(!dir.exists()){
                return null;
            }
            final FilenameFilter nameFilter = new SimpleFileNameFilter(fileToken);
            final File filteredFilePath = mostRecentFile(dir.getAbsolutePath(), nameFilter);
            return filteredFilePath.getAbsolutePath();
        }catch (Exception e){
            s_logger.error("Failed to do file filtering: "+ ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Returns bare names, not paths, of the matching entries, or null when parentDir cannot be
     * listed.
     */
    public static String[] filterFiles(final String parentDir, final String filterToken){
        try {
            File inputDirFile = new File(parentDir);
            final FilenameFilter filter = new SimpleFileNameFilter(filterToken);
            return inputDirFile.list(filter);
        }catch (Exception e){
            s_logger.error("Failed to do file filterFiles: "+ ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public static String compressSampeTypeFiles(String dirPath, DataType token){
        try {
            File file = new File(dirPath);
            if(!(file.exists() && file.isDirectory())){
                return null;
            }

            // Only the file name is lowercased before the contains test, and getText() is used as
            // it stands, so upper-case letters in getText() can never match.
            final FilenameFilter nameFilter = new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    final String lowercaseName = name.toLowerCase();
                    return lowercaseName.contains(token.getText()) ? Boolean.TRUE : Boolean.FALSE;
                }
            };

            String[] matchingFileNames = file.list(nameFilter);
            if( matchingFileNames == null || matchingFileNames.length==0){
                return null;
            }

            File [] toCompressFiles = new File[matchingFileNames.length];
            int counter = 0;
            for(String matchingFileName : matchingFileNames){
                toCompressFiles[counter++] = new File(dirPath + File.separator + matchingFileName);
            }

            // The archive is written next to the matched files, and its name comes from the
            // token's string form, not from getText().
            File targetFile = new File(dirPath + File.separator + token + ".zip");

            CompressUtil.zipFile(toCompressFiles, targetFile);

            return targetFile.getAbsolutePath();
        }catch (Exception e){
            s_logger.error("Failed to compress same type files: "+ ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Tries to decompress filePath into filePath + "-folder". When that yields null, it recurses
     * on the previous numbered file, so it returns the first file that decompresses while counting
     * down, or null once no earlier file exists.
     */
    public static File validZipFile(String filePath) {
        String decompressedFolder = filePath + "-folder";
        File decompressedFile = FileUtil.decompressZipFileAlone(decompressedFolder, filePath);
        if (decompressedFile != null) {
            return decompressedFile;
        }
        String previousFile = selectPreviousFile(filePath);
        return previousFile != null ? validZipFile(previousFile) : null;
    }

    public static String selectPreviousFile(String filePath) {
        try {
            String filePathPrefix = StringParserUtil.ploughBeforeLastIndex(filePath, ".", 1);
            String counter = StringParserUtil.ploughFromLast(filePath, ".", 1);
            // The counter text must parse as an int, or the catch returns null. For example, a
            // counter of "3" makes the candidate prefix + ".2", which is returned only if that
            // file exists.
            int countValue = Integer.valueOf(counter);
            countValue--;
            File previousFile = new File(filePathPrefix + "." + countValue);
            if (!previousFile.exists()) {
                return null;
            }
            return previousFile.getAbsolutePath();
        } catch (Exception e) {
            s_logger.error("Failed to compute getPreviousFile: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

}
