package com.solleren.clusterfinder.persistence.io.xstream;

import com.solleren.clusterfinder.persistence.io.ProgressInputStream;
import com.solleren.clusterfinder.persistence.io.ProgressOutputStream;
import com.solleren.clusterfinder.persistence.io.LegacySerializer;
import com.solleren.clusterfinder.persistence.io.ProgressCallback;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.Deflater;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes objects as XML into single-entry ZIP archives using XStream.
 *
 * <p>XStream instances are obtained from the injected {@link XStreamProvider}.
 * Writing goes through a temporary file that replaces the target only on success,
 * and progress is reported through a {@link ProgressCallback}.</p>
 *
 * <h2>Thread Safety</h2>
 * <p>This class is thread-safe when used with a thread-safe {@link XStreamProvider}
 * (such as {@link CachedXStreamProvider}), as all buffers are allocated per-operation.</p>
 *
 * @see XStreamProvider
 * @see CachedXStreamProvider
 * @see ProgressCallback
 * @see ProgressInputStream
 * @see ProgressOutputStream
 */
public final class ZipXStreamSerializer implements LegacySerializer {

    /**
     * Buffer size for I/O operations (8 MB).
     */
    private static final int BUFFER_SIZE = 8 * 1024 * 1024;

    /**
     * Minimum size for a valid ZIP file in bytes (22 bytes).
     *
     * <p>Also known as the ZIP "End of Central Directory" record size.
     * Files smaller than this cannot be valid ZIPs, so they're rejected
     * during validation.</p>
     */
    private static final int MIN_ZIP_SIZE = 22;

    private static final Logger LOG = LoggerFactory.getLogger(ZipXStreamSerializer.class);

    /**
     * The provider is queried on every call, and the result is not kept in this class.
     */
    private final XStreamProvider xStreamProvider;

    /**
     * Creates a new ZipXStreamSerializer with the given XStreamProvider.
     *
     * <p>The XStream is requested from the provider at each serialization or
     * deserialization operation.</p>
     *
     * @param xStreamProvider the provider for XStream instances; must not be null
     * @throws NullPointerException if xstreamProvider is null
     */
    public ZipXStreamSerializer(XStreamProvider xStreamProvider) {
        this.xStreamProvider = Objects.requireNonNull(xStreamProvider, "xstreamProvider must not be null");
    }


    @Deprecated
    @Override
    public void serializeToZip(Object object, String entryName, File outputFile) throws IOException {
        // The no-op callback satisfies the non-null check in the full overload.
        serializeToZip(object, entryName, outputFile, (current, total) -> {}); // No-op callback
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> type) throws IOException {
        return deserializeFromZip(inputFile, type, (current, total) -> {}); // No-op callback
    }

    @Deprecated
    @Override
    public void serializeToZip(Object object, String entryName, File outputFile,
                                      ProgressCallback progressCallback) throws IOException {
        Objects.requireNonNull(object, "object must not be null");
        Objects.requireNonNull(entryName, "entryName must not be null");
        Objects.requireNonNull(outputFile, "outputFile must not be null");
        Objects.requireNonNull(progressCallback, "progressCallback must not be null");

        // Write to a temporary file first, then move it over the target
        File tmpFile = new File(outputFile.getParentFile(), outputFile.getName() + ".tmp");
        // Set only after finish. Any exception before that leaves it false, so the temp file is
        // deleted and the move below is never reached. The temp file sits next to the target; for
        // example, "run.zip" gets "run.zip.tmp".
        boolean success = false;
        try {
            // Resources close in reverse order: zip stream, buffer, then progress stream. Because
            // the progress stream sits below the compressor, progress here counts compressed bytes
            // as they reach the file.
            try (ProgressOutputStream pos = new ProgressOutputStream(new FileOutputStream(tmpFile),
                                                                          ProgressOutputStream.DEFAULT_REPORT_INTERVAL_BYTES, progressCallback);
                 BufferedOutputStream bos = new BufferedOutputStream(pos, BUFFER_SIZE);
                 ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {

                // Writing uses the legacy configuration, while reading below uses the standard
                // one.
                XStream xstream = xStreamProvider.getLegacyXStream();

                // Use Zip64 extensions only where the archive needs them
                zos.setUseZip64(Zip64Mode.AsNeeded);
                // This encoding applies to entry names; XStream writes the XML content itself.
                zos.setEncoding("UTF-8");
                zos.setLevel(Deflater.DEFAULT_COMPRESSION);

                ZipArchiveEntry entry = new ZipArchiveEntry(entryName);
                zos.putArchiveEntry(entry);

                xstream.toXML(object, zos);

                zos.closeArchiveEntry();
                // finish writes the central directory, and only after it is the archive complete.
                zos.finish();
                success = true;
            }
        } finally {
            // A failed delete is only logged, and the original exception still propagates.
            if (!success && !tmpFile.delete()) {
                LOG.warn("Failed to delete temp file: {}", tmpFile.getAbsolutePath());
            }
        }
        // Replace the target only after the archive was written completely
        java.nio.file.Files.move(tmpFile.toPath(), outputFile.toPath(),
                                 StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public <T> Optional<T> deserializeFromZip(File inputFile, Class<T> type,
                                                   ProgressCallback progressCallback)
            throws IOException {
        Objects.requireNonNull(inputFile, "inputFile must not be null");
        Objects.requireNonNull(type, "type must not be null");
        Objects.requireNonNull(progressCallback, "progressCallback must not be null");

        XStream xstream = xStreamProvider.getXStream();

        // Logged before validation, so a missing file still produces this line, with length 0.
        LOG.debug("Opening archive: path={}, size={}, readable={}",
                 inputFile.getAbsolutePath(),
                 inputFile.length(),
                 inputFile.canRead());

        // Validate before opening
        validateZipFile(inputFile);

        try (ZipFile zipFile = new ZipFile(inputFile)) {
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            // Only the first entry is read
            if (!entries.hasMoreElements()) {
                // An archive without entries yields an empty Optional rather than an exception.
                return Optional.empty();
            }

            ZipArchiveEntry entry = entries.nextElement();
            // This is -1 when the archive does not record the size; that value is passed on as the
            // progress total.
            long uncompressedSize = entry.getSize();

            // Here progress counts uncompressed bytes, because ProgressInputStream sits above the
            // inflating stream.
            try (InputStream inputStream = zipFile.getInputStream(entry);
                 BufferedInputStream bis = new BufferedInputStream(inputStream, BUFFER_SIZE);
                 ProgressInputStream pis = new ProgressInputStream(bis, uncompressedSize,
                                                                        ProgressInputStream.DEFAULT_REPORT_INTERVAL_BYTES, progressCallback);
                 BufferedReader reader = new BufferedReader(
                     new InputStreamReader(pis, StandardCharsets.UTF_8), BUFFER_SIZE)) {

                // A root object of another type throws ClassCastException, and a null root makes
                // Optional.of throw NullPointerException.
                T result = type.cast(xstream.fromXML(reader));
                return Optional.of(result);
            }
        }
    }

    /**
     * Validates a ZIP file before attempting to open it.
     *
     * <p>Checks that the file:
     * <ul>
     *   <li>Exists and is readable</li>
     *   <li>Is not empty (0 bytes)</li>
     *   <li>Is large enough to be a valid ZIP (≥ 22 bytes)</li>
     *   <li>Starts with a valid ZIP magic number (PK signature)</li>
     * </ul></p>
     *
     * @param file the file to validate
     * @throws IOException if validation fails
     */
    private static void validateZipFile(File file) throws IOException {
        // Check 1: File exists
        if (!file.exists()) {
            throw new IOException("File not found: " + file.getAbsolutePath());
        }

        // Check 2: File is readable
        if (!file.canRead()) {
            throw new IOException("Cannot read file (check permissions): " + file.getAbsolutePath());
        }

        // Check 3: File is not empty
        if (file.length() == 0) {
            // Checked separately from the size minimum so that the message can be specific.
            throw new IOException("File is empty (0 bytes): " + file.getAbsolutePath());
        }

        // Check 4: File is large enough to be valid ZIP
        if (file.length() < MIN_ZIP_SIZE) {
            throw new IOException(
                "File is too small to be a valid ZIP (" + file.length() + " bytes): " +
                file.getAbsolutePath());
        }

        // Check 5: File starts with ZIP magic number (PK signature)
        try (InputStream is = new FileInputStream(file)) {
            byte[] signature = new byte[4];
            // read may return fewer than 4 bytes, and a short read counts as a bad header. Only
            // archives beginning with a local file header pass, so an archive with no entries, or
            // one with data prepended, is rejected.
            int bytesRead = is.read(signature);

            // Only the local file header signature PK\x03\x04 is accepted
            if (bytesRead < 4 ||
                signature[0] != 0x50 || signature[1] != 0x4B ||  // 'P' 'K'
                signature[2] != 0x03 || signature[3] != 0x04) {  // Standard entry
                throw new IOException("File is not a valid ZIP archive (bad header): " +
                                    file.getAbsolutePath());
            }
        }
    }
}
