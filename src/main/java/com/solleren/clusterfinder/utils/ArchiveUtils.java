/*
 * Provides static helpers that move bytes between plain and compressed forms: raw zlib inflation,
 * zip archives built from a directory tree, from a recursive walk or from a single file, zip
 * extraction into a base directory, and gzip round trips of strings. The zip writers create
 * entries with Apache Commons Compress and fill each one with IOUtils.copy, closing each entry
 * before the next is put. Extraction rejects any entry whose normalized path leaves the target
 * directory.
 */
package com.solleren.clusterfinder.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ArchiveUtils {

  /**
   * Inflates a zlib stream into a growing array. The default Inflater mode expects the zlib
   * header. It reads into a scratch buffer twice the input size and appends each chunk. A 100-byte
   * input that decompresses to 450 bytes uses a 200-byte buffer, so chunks of 200, 200 and 50 are
   * appended, and the loop stops when inflate returns 0. Invalid data throws DataFormatException.
   * An empty input gives a zero-length buffer and so an empty result.
   */
  public static byte[] inflateBytes(byte[] content) throws DataFormatException {

    Inflater ifl = new Inflater();
    ifl.setInput(content);
    byte[] buf = new byte[content.length * 2];
    byte[] extracted = new byte[0];
    int len = ifl.inflate(buf);
    while (len > 0){
        byte[] temp = extracted;
      extracted = new byte[extracted.length + len];
      System.arraycopy(temp, 0, extracted, 0, temp.length);
      System.arraycopy(buf, 0, extracted, temp.length, len);
        len = ifl.inflate(buf);
    }
    // Releases the native zlib state held by the Inflater.
    ifl.end();

    return extracted;
  }




  /**
   * Writes every regular file under inputDirectory, recursively, into zipFile. A null, missing or
   * non-directory input returns before the zip is created. FileUtils.listFiles returns files only,
   * so empty subdirectories get no entry.
   */
  public static void zipDirectory(File inputDirectory, File zipFile) throws IOException, ArchiveException {

    if (inputDirectory == null  || !inputDirectory.exists() || !inputDirectory.isDirectory()) {
      return;
    }

    final OutputStream outputStream = new FileOutputStream(zipFile);

    final ArchiveOutputStream archiveOutputStream = new ArchiveStreamFactory().
            createArchiveOutputStream(ArchiveStreamFactory.ZIP, outputStream);

    for (final File file: FileUtils.listFiles(inputDirectory, null, true)) {

      // compress file
      final String entryName = inputDirectory.getName() + "/" +
              FilePaths.toForwardSlashes(
                file.getAbsolutePath() // remove absolute path
                    .substring(inputDirectory.getAbsolutePath().length() + 1)); // remove /

      // The entry name is the path below inputDirectory, with the separator after the base path
      // stripped, prefixed by the directory's own name. For input /data/run and file
      // /data/run/a/b.txt, the name is "run/" plus "a/b.txt" as returned by
      // FilePaths.toForwardSlashes.
      archiveOutputStream.putArchiveEntry(new ZipArchiveEntry(entryName));

      BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
      IOUtils.copy(inputStream, archiveOutputStream);
      inputStream.close();
      archiveOutputStream.closeArchiveEntry();
    }

    // finish writes the zip central directory, so it must follow the last closeArchiveEntry and
    // precede closing the streams.
    archiveOutputStream.finish();
    archiveOutputStream.close();
    outputStream.close();
  }

  /**
   * Zips a file or a whole tree into zipFileName through addToZip. The parent starts empty so the
   * root entry is the file's own name. An IOException is printed and not rethrown, so the caller
   * sees a normal return either way.
   */
  public static void zipFile(String zipFileName, String fileName) {

    OutputStream outStream = null;
    BufferedOutputStream bufferedStream = null;
    ZipArchiveOutputStream zipStream = null;

    try {
      outStream = Files.newOutputStream(Paths.get(zipFileName));
      bufferedStream = new BufferedOutputStream(outStream);
      zipStream = new ZipArchiveOutputStream(bufferedStream);

      File zipFile = new File(fileName);
      addToZip(zipStream, zipFile, "");

      zipStream.close();
      bufferedStream.close();
      outStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds one entry named parent plus the file name, and for a directory recurses into its children
   * with that name and a slash as their parent. A folder data holding x.txt and sub/y.txt gives
   * entries data/, data/x.txt, data/sub/ and data/sub/y.txt, because the File-based
   * ZipArchiveEntry constructor appends the slash for directories. Child order follows
   * File.listFiles, which is unspecified.
   */
  private static void addToZip(ZipArchiveOutputStream zipStream, File file, String parent) throws IOException {

    // Maintain the folder structure in the zip archive
    String entryName = parent + file.getName();

    zipStream.putArchiveEntry(new ZipArchiveEntry(file, entryName));

    if (file.isFile()) {

      FileInputStream fileStream = null;
      try {
        fileStream = new FileInputStream(file);
        IOUtils.copy(fileStream, zipStream);
        // The entry is closed only after its bytes are copied. The file stream is closed in
        // finally even when copying throws.
        zipStream.closeArchiveEntry();
      } finally {
        IOUtils.closeQuietly(fileStream);
      }
    } else {
      zipStream.closeArchiveEntry();

      // listFiles returns null when the directory cannot be read, which leaves the directory entry
      // with no children.
      File[] children = file.listFiles();
      if (children != null) {
        for (File f : children) {
          addToZip(zipStream, f, entryName + "/");
        }
      }
    }
  }

  /**
   * Extracts every entry of a zip into outputDir, creating directories as needed. Existing files
   * are overwritten, because Files.newOutputStream truncates by default.
   */
  public static void unzip(String zipFileName, String outputDir) throws IOException, ArchiveException {

    InputStream inStream = null;
    ArchiveInputStream ain = null;
    ArchiveEntry entry = null;
    try {
      inStream = Files.newInputStream(Paths.get(zipFileName));
      ain = new ArchiveStreamFactory().createArchiveInputStream("zip", inStream);

      // baseDir is made absolute and normalized so the startsWith check compares like paths. An
      // entry named ../x resolved against /out normalizes to /x and fails that check.
      Path baseDir = Paths.get(outputDir).toAbsolutePath().normalize();

      while ((entry = ain.getNextEntry()) != null) {
        Path path = baseDir.resolve(entry.getName()).normalize();
        if (!path.startsWith(baseDir)) {
          // Thrown to the caller: extraction stops at this entry, and files already written stay.
          throw new IOException("Entry is outside of the target directory: " + entry.getName());
        }
        File file = path.toFile();

        if (entry.isDirectory()) {
          if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
          }
        } else {
          File parent = file.getParentFile();
          if (!parent.isDirectory()) parent.mkdirs();

          try (OutputStream os = Files.newOutputStream(path)) {
            // IOUtils.copy reads the archive stream only up to the end of the current entry. The
            // try-with-resources closes the output file but leaves ain open for the next
            // getNextEntry.
            IOUtils.copy(ain, os);
          }
        }
      }
    } finally {
      IOUtils.closeQuietly(ain);
      IOUtils.closeQuietly(inStream);
    }
  }

  /**
   * Zips one regular file into zipFile as a single entry named by the file name alone, with no
   * directory part. Null, missing or directory inputs return before anything is written.
   */
  public static void zipSingleFile(File inputFile, File zipFile) throws IOException, ArchiveException {

    if (inputFile == null || !inputFile.exists() || inputFile.isDirectory()) {
      return;
    }

    final OutputStream outputStream = new FileOutputStream(zipFile);  // target location
    final ArchiveOutputStream archiveOutputStream = new ArchiveStreamFactory().
            createArchiveOutputStream(ArchiveStreamFactory.ZIP, outputStream); // create zip archive

    archiveOutputStream.putArchiveEntry(new ZipArchiveEntry(inputFile.getName())); // add file to zip
    BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));
    IOUtils.copy(inputStream, archiveOutputStream);
    inputStream.close();

    archiveOutputStream.closeArchiveEntry();
    archiveOutputStream.finish();
    archiveOutputStream.close();
    outputStream.close();
  }

  /**
   * Creates dirName and any missing parents with Files.createDirectories. An existing path is
   * returned as a File without checking whether it is a directory.
   */
  public static File ensureDirectory(String dirName) throws IOException {

    Path dirPath = Paths.get(dirName);

    if (Files.notExists(dirPath)) {
      Path directory = Files.createDirectories(dirPath);
      return directory.toFile();
    } else {
      return dirPath.toFile();
    }
  }

  /**
   * Compresses the string's bytes, encoded with the platform default charset, into gzip format.
   * The string length only sizes the initial buffer, which grows as needed. The gzip stream must
   * be closed before toByteArray, because close writes the remaining deflate data and the gzip
   * trailer.
   */
  public static byte[] gzip(String string) throws IOException {

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(string.length());
    GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
    gzip.write(string.getBytes());
    gzip.close();
    byte[] compressed = byteStream.toByteArray();
    byteStream.close();
    return compressed;
  }

  /**
   * Decompresses gzip bytes and decodes them as UTF-8 line by line. readLine drops line
   * terminators, so gzipped text "a\nb" comes back as "ab". Bytes that are not gzip make the
   * GZIPInputStream constructor throw a ZipException.
   */
  public static String gunzip(byte[] gzipBytes) throws IOException {

    ByteArrayInputStream byteStream = new ByteArrayInputStream(gzipBytes);
    GZIPInputStream gzip = new GZIPInputStream(byteStream);
    BufferedReader bufferedReader = new BufferedReader(
            new InputStreamReader(gzip, StandardCharsets.UTF_8));

    String line;
    StringBuilder outStr = new StringBuilder();
    while((line = bufferedReader.readLine()) != null) {
      outStr.append(line);
    }
    bufferedReader.close();
    gzip.close();
    byteStream.close();
    return outStr.toString();
  }
}
