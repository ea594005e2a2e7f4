package com.solleren.clusterfinder.persistence.io.jackson;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * SHA-256 digest utilities for snapshot blob content-addressing.
 *
 * <p>Digest format: {@code "sha256-<hex>"}.</p>
 */
public final class BlobDigest {

    private static final String ALGORITHM = "SHA-256";
    private static final String PREFIX = "sha256-";

    private BlobDigest() {
    }

    /**
     * Computes the SHA-256 digest of the given data and returns the
     * {@code "sha256-<hex>"} formatted string.
     *
     * @param data the raw bytes to digest
     * @return formatted digest string
     */
    public static String computeDigest(byte[] data) {
        // Null input fails right away instead of being hashed.
        Objects.requireNonNull(data, "data");
        try {
            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
            byte[] hashBytes = md.digest(data);
            // Lowercase hex of the 32 digest bytes, e.g. "sha256-" followed by 64 hex characters.
            return PREFIX + HexFormat.of().formatHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required by JCA spec, will never occur
            throw new AssertionError("SHA-256 not available", e);
        }
    }

    /**
     * Wraps an output stream with a {@link DigestOutputStream} that computes
     * SHA-256 on the fly.
     *
     * <p>After writing all data through the returned stream, call
     * {@link #extractDigest(DigestOutputStream)} to retrieve the digest.</p>
     *
     * @param out the target output stream
     * @return a DigestOutputStream wrapping the given stream
     */
    public static DigestOutputStream wrapOutput(OutputStream out) {
        Objects.requireNonNull(out, "out");
        try {
            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
            // The digest is updated only by bytes written through the returned stream, not by
            // writes made directly to out.
            return new DigestOutputStream(out, md);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required by JCA spec, will never occur
            throw new AssertionError("SHA-256 not available", e);
        }
    }

    /**
     * Extracts the "sha256-&lt;hex&gt;" digest string from a
     * {@link DigestOutputStream} after all data has been written.
     *
     * @param dos the digest output stream
     * @return formatted digest string
     */
    public static String extractDigest(DigestOutputStream dos) {
        Objects.requireNonNull(dos, "dos");
        // digest() resets the MessageDigest, so calling this a second time returns the hash of no
        // data, not the same value.
        byte[] hashBytes = dos.getMessageDigest().digest();
        return PREFIX + HexFormat.of().formatHex(hashBytes);
    }
}
