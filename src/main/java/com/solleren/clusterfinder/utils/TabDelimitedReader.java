/*
 * Reads a delimited text file into an array of rows. It first guesses the charset with
 * UniversalDetector, then parses with RFC 4180 quoting rules and the given delimiter. Each row
 * keeps its own length, so a ragged file gives a ragged array. An empty file yields null.
 */
package com.solleren.clusterfinder.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.mozilla.universalchardet.UniversalDetector;

public class TabDelimitedReader {

  /**
   * A missing file gives null here instead of the FileNotFoundException that readCsvWithCharset
   * would throw.
   */
  public static String[][] readCsv(File file, char delimiter) throws IOException {

    if (!file.exists()) {
      return null;
    }

    return readCsvWithCharset(file, delimiter);
  }

  public static String detectCharset(File file) throws IOException {

    UniversalDetector detector = new UniversalDetector(null);
    byte[] buf = new byte[4096];

    try (InputStream fis = new FileInputStream(file)) {
      int nread;
      // Feeds 4096-byte chunks until end of file or until the detector has decided. A charset it
      // cannot name defaults to UTF-8.
      while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
        detector.handleData(buf, 0, nread);
      }
    }

    detector.dataEnd();
    String encoding = detector.getDetectedCharset();

    if (encoding == null) {
      encoding = "UTF-8"; // Default charset
    }

    return encoding;
  }

  public static String[][] readCsvWithCharset(File file, char delimiter) throws IOException {

    String charset = detectCharset(file);

    // A detected charset name the JVM does not support makes the InputStreamReader constructor
    // throw UnsupportedEncodingException.
    try (InputStream inputStream = new FileInputStream(file);
         Reader reader = new InputStreamReader(inputStream, charset)) {

      CSVFormat format = CSVFormat.RFC4180.builder()
              .setDelimiter(delimiter)
              .build();

      try (CSVParser parser = new CSVParser(reader, format)) {

        List<CSVRecord> records = parser.getRecords();

        if (!records.isEmpty()) {

          String[][] csvData = new String[records.size()][];

          for (int i = 0; i < records.size(); i++) {
            CSVRecord record = records.get(i);
            String[] row = new String[record.size()];
            for (int j = 0; j < record.size(); j++) {
              row[j] = record.get(j);
            }
            csvData[i] = row;
          }

          return csvData;
        }
      }
    }

    return null;
  }
}
