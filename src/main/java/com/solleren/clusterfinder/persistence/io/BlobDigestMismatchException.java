package com.solleren.clusterfinder.persistence.io;

import java.io.File;

/**
 * Thrown when a blob's digest does not match the expected value.
 */
public class BlobDigestMismatchException extends ArchiveIOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param archiveFile    the archive file
     * @param expectedDigest expected digest
     * @param actualDigest   digest computed at read time
     * @param blobPath       zip entry path of the blob
     */
    public BlobDigestMismatchException(File archiveFile, String expectedDigest, String actualDigest, String blobPath) {
        // archiveFile.getName() runs before the base constructor's null check, so a null archive
        // fails here with a bare NullPointerException. blobPath becomes the entry name returned by
        // getEntryName().
        super("Blob integrity check failed for '" + blobPath + "' in " + archiveFile.getName()
                + ": expected " + expectedDigest + " but got " + actualDigest,
                archiveFile, blobPath);
        // Assigned after super because Java requires the superclass constructor to run first.
        this.expectedDigest = expectedDigest;
        this.actualDigest = actualDigest;
    }

    private final String expectedDigest;
    private final String actualDigest;

    /** @return the expected digest */
    public String getExpectedDigest() {
        return expectedDigest;
    }

    /** @return the digest computed at read time */
    public String getActualDigest() {
        return actualDigest;
    }
}
