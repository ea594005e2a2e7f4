/*
 * Submits a tab-delimited results file to a web portal. `run` first checks the configured user
 * e-mail and the file's header row, and shows every problem in one warning dialog. If the checks
 * pass, it zips the file next to the original, POSTs the zip with metadata and a one-time-code
 * token in request headers, and reports the outcome in an info or error dialog. The temporary zip
 * is deleted whether or not the upload succeeds.
 */
package com.solleren.clusterfinder.tasks.impl.portal;

import com.solleren.clusterfinder.task.BaseTask;
import com.solleren.clusterfinder.task.Task;
import com.solleren.clusterfinder.task.TaskState;
import com.solleren.clusterfinder.data.enums.StatResultsField;
import com.solleren.clusterfinder.gui.cf.otp.OtpCode;
import com.solleren.clusterfinder.gui.dialogs.MessageDialogs;
import com.solleren.clusterfinder.main.ClusterFinderCore;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.main.config.PortalProperties;
import com.solleren.clusterfinder.utils.LikeEscaper;
import com.solleren.clusterfinder.utils.TabDelimitedReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task that zips up the given results table,
 * uploads it to the web portal and notifies the user.
 *
 */
public class PortalSubmission extends BaseTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(PortalSubmission.class);

    private static final char FIELD_DELIMITER = '\t';

    private final File targetFile;

    private final String assayName;
    private final String userEmail;

    private final PortalProperties portalProperties;

    public PortalSubmission(
            File targetFile,
            String assayName,
            PortalProperties portalProperties
    ) {
        this.targetFile = targetFile;
        this.assayName = assayName;
        // The e-mail is read from configuration when the task is built; `copy` builds a new
        // instance, which reads it again.
        this.userEmail = ClusterFinderConfiguration.getUserEmail();
        this.portalProperties = portalProperties;
        this.statusMessage = "Submitting data to Acme web portal for analysis";
    }

    @Override
    public void run() {

        setState(TaskState.PROCESSING);
        // A task canceled before this point returns without any further state change.
        if (isCanceled()) { return; }

        var validationErrors = validateSubmission();
        if (!validationErrors.isEmpty()) {
            // Validation problems end the task as FINISHED, not ERROR, after the user has seen the
            // warning.
            MessageDialogs.showWarning(StringUtils.join(validationErrors, "\n"));
            setState(TaskState.FINISHED);
            return;
        }

        try {
            Path archive = createZipArchive();
            try {
                upload(archive);
            } finally {
                // The archive is deleted even if the upload throws, and the IOException still
                // reaches the catch below.
                Files.deleteIfExists(archive);
            }
            setState(TaskState.FINISHED);

        } catch (IOException ioException) {
            LOGGER.error("Failed to submit data to portal", ioException);
            this.errorMessage = ioException.getMessage();
            this.error = ioException;
            setState(TaskState.ERROR);

        }

    }

    private Path createZipArchive() throws IOException {
        // The archive uses the target's base name with a .zip extension in the same directory; for
        // example, results.txt becomes results.zip. An existing file of that name is overwritten.
        Path archivePath = targetFile.toPath()
                .resolveSibling(FilenameUtils.getBaseName(targetFile.getName()) + ".zip");
        try (ZipOutputStream stream = new ZipOutputStream(Files.newOutputStream(archivePath))) {
            stream.setLevel(Deflater.BEST_COMPRESSION);
            stream.putNextEntry(new ZipEntry(targetFile.getName()));
            // The entry's bytes come from the string returned by `LikeEscaper.readFile`, encoded
            // with the platform default charset.
            stream.write(LikeEscaper.readFile(targetFile).getBytes());
            stream.closeEntry();
        }
        return archivePath;
    }

    private void upload(Path path) throws IOException {
        // The token is a one-time code built from the private key concatenated with the user
        // e-mail as US-ASCII bytes. The number of digits and the moving factor come from the
        // portal properties.
        String authToken = OtpCode.builder((portalProperties.privateKey() + userEmail)
                .getBytes(StandardCharsets.US_ASCII))
                .setDigits(portalProperties.keyLength())
                .setMovingFactor(portalProperties.movingFactor())
                .generate()
                .getCode();
        var url = URI.create(portalProperties.uploadUrl())
                .toURL();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // The metadata travels in request headers, while the body is just the raw zip bytes.
        connection.setRequestProperty("email", userEmail);
        connection.setRequestProperty("assayName", assayName);
        connection.setRequestProperty("auth", authToken);
        connection.setRequestProperty("fileName", path.getFileName().toString());

        try (OutputStream outputStream = connection.getOutputStream()) {
            Files.copy(path, outputStream);
        }
        var responseCode = connection.getResponseCode();

        // Only status 200 counts as success, and the confirmation shows the e-mail address that
        // the server returns in a response header.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            MessageDialogs
                    .showInfo("Data successfully submitted for analysis." +
                            "\nResults will be sent to " + connection.getHeaderField("email"),
                            ClusterFinderCore.getMainWindow());
        } else {
            // Any other 2xx status is read from the input stream, and every other status from the
            // error stream. A null stream leaves the message empty.
            var stream = (responseCode >= 200 && responseCode <= 299)
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String response = "";
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    // Lines are joined with newline separators, and the result is wrapped at 80
                    // columns for the dialog.
                    response = reader.lines().reduce("", (text, line) -> text + line + "\n");
                }
            }
            MessageDialogs.showError(WordUtils.wrap(response, 80),
                    ClusterFinderCore.getMainWindow());
        }

    }

    /**
     * Both checks run independently, so an invalid e-mail and an invalid file are reported
     * together. A read failure is turned into a message instead of being thrown.
     */
    private List<String> validateSubmission() {

        var errors = new ArrayList<String>();

        if (userEmail == null || userEmail.isBlank()) {
            errors.add("Please use general preferences to specify a valid e-mail!");
        } else if (!EmailValidator.getInstance().isValid(userEmail)) {
            errors.add(userEmail + " is not a valid e-mail!");
        }

        try {
            if (!hasRequiredHeaders()) {
                errors.add(targetFile.getName() + " is not of a valid format!");
            }
        } catch (IOException e) {
            LOGGER.error("Could not validate input file format", e);
            errors.add("Could not validate input file: " + e.getMessage());
        }

        return errors;
    }

    /**
     * The first row must contain the name of every `StatResultsField` as an exact string. Column
     * order does not matter and extra columns are allowed, while an empty or unreadable file gives
     * false.
     */
    private boolean hasRequiredHeaders() throws IOException {
        String[][] rows = TabDelimitedReader.readCsv(targetFile, FIELD_DELIMITER);
        if (rows == null || rows.length == 0) return false;
        List<String> header = Arrays.asList(rows[0]);

        // the header row must contain every StatResultsField column
        return Arrays.stream(StatResultsField.values())
                .allMatch(column -> header.contains(column.getName()));
    }

    @Override
    public Task copy() {
        return new PortalSubmission(targetFile, assayName, portalProperties);
    }

}
