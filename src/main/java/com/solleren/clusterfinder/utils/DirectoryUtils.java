package com.solleren.clusterfinder.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static file helpers; failures are logged and turned into null or false rather than thrown.
 */
public class DirectoryUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryUtils.class);
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB"};

    /**
     * Formats file sizes in a human readable format.
     *
     * @param size in bytes
     * @return a human readable representation of the size with suffix
     */
    public static String formatSize(long size) {
        // Sizes below 1024 print as whole bytes with no decimal. Negative sizes also end up here.
        if (size < 1024) return size + " B";
        double szDbl = size;
        int counter = 0;
        // The counter stops at the last unit, so very large sizes stay in GB. For example, 1536
        // gives "1.5 KB" and 5 TB gives "5120.0 GB".
        while (szDbl >= 1024 && counter < SIZE_UNITS.length - 1) {
            szDbl /= 1024;
            counter++;
        }
        return String.format("%.1f %s", szDbl, SIZE_UNITS[counter]);
    }

    public static File changeExtension(File file, String ext) {
        // ext is given without the dot and compared case-sensitively. If it already matches, the
        // same File instance is returned.
        if (FilenameUtils.getExtension(file.getPath()).equals(ext)) {
            return file;
        }
        String newName = FilenameUtils.getFullPath(file.getAbsolutePath()) +
                FilenameUtils.getBaseName(file.getName()) +
                "." + ext;
        return new File(newName);
    }

    /**
     * Returns true when the directory already exists, false when the path exists as a file. mkdir
     * creates only the last path segment, not missing parents.
     */
    public static boolean createDirectory(File dir) {
        boolean created = dir.isDirectory();
        if (!dir.exists()) {
            try {
                created = dir.mkdir();
            } catch (SecurityException e) {
                LOGGER.error("Failed to create directory: {}", dir, e);
            }
        }
        return created;
    }

    /**
     * A failed delete, including a missing file, is only logged; callers are not told.
     */
    public static void deleteFile(File file) {
        Path path = Paths.get(file.getAbsolutePath());
        try {
            Files.delete(path);
        } catch (IOException e) {
            LOGGER.error("Failed to delete file: {}", file, e);
        }
    }

    /**
     * Lists all files with a specified extension in a directory and its subdirectories.
     * If the path is not a directory, an IllegalArgumentException is thrown.
     *
     * @param dir a directory to search
     * @param extension the file extension to filter files by (matched against the lower-cased path)
     * @return a list of file paths as strings
     * @throws IllegalArgumentException if the path is not a directory
     */
    public static List<String> listFilesWithExtension(Path dir, String extension) {
        if (!Files.isDirectory(dir)) {
            throw new IllegalArgumentException("Path must be a directory!");
        }
        // result stays null if the walk fails, so callers get null rather than an empty list.
        List<String> result = null;
        try (Stream<Path> walk = Files.walk(dir)) {
            // No dot is added and only the path is lower-cased. An extension with capitals never
            // matches, and "csv" also matches a name ending in "xcsv".
            result = walk.filter(p -> !Files.isDirectory(p))
                    .filter(p -> p.toString().toLowerCase().endsWith(extension))
                    .map(Path::toString)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.error("Failed to walk directory: {}", dir, e);
        }
        return result;
    }
}
