/*
 * Produces counter-based one-time codes. generate() computes an HMAC-SHA1 of the counter under a
 * copied secret, truncates the digest to a 31-bit number and returns it in an OtpCode as a
 * zero-padded decimal string. The chained setters validate their argument before storing it.
 */
package com.solleren.clusterfinder.gui.cf.otp;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HotpBuilder {
    public static final int DEFAULT_DIGITS = 6;

    public static final int MIN_DIGITS = 6;

    public static final int MAX_DIGITS = 28;

    private long movingFactor = 0;

    private int digits = DEFAULT_DIGITS;

    private final byte[] secret;

    /**
     * Copying the secret keeps later writes to the caller's array from changing the codes this
     * builder generates.
     */
    HotpBuilder(byte[] secret) {
        Preconditions.checkNotNull(secret);
        this.secret = new byte[secret.length];
        System.arraycopy(secret, 0, this.secret, 0, secret.length);
    }

    public HotpBuilder setMovingFactor(long movingFactor) {
        Preconditions.checkArgument(movingFactor >= 0);
        this.movingFactor = movingFactor;
        return this;
    }

    public HotpBuilder setDigits(int digits) {
        Preconditions.checkArgument(MIN_DIGITS <= digits && digits <= MAX_DIGITS);
        this.digits = digits;
        return this;
    }

    public OtpCode generate() {
        // Counter (moving factor)
        final byte[] valueToHash = ByteBuffer.allocate(Long.BYTES).putLong(movingFactor).array();
        final byte[] hmacHash = hmacSha1(secret, valueToHash);

        // Generate an OTP code
        final int offset = hmacHash[hmacHash.length - 1] & 0xf;
        // The offset is 0 to 15, so the four bytes read from it stay within the 20-byte SHA-1
        // digest. Masking with 0x7F clears the sign bit, which keeps the value non-negative.
        final int code = ((hmacHash[offset] & 0x7F) << 24 | (hmacHash[offset + 1] & 0xff) << 16
                | (hmacHash[offset + 2] & 0xff) << 8 | hmacHash[offset + 3] & 0xff);

        // Keeps the low `digits` decimal digits and then pads them. For example, 1234 with 6
        // digits becomes "001234".
        String codeFormatted = Integer.toString(code % (int) Math.pow(10, digits));
        codeFormatted = Strings.padStart(codeFormatted, digits, '0');

        return new OtpCode(codeFormatted, digits, movingFactor);
    }

    private byte[] hmacSha1(byte[] keyBytes, byte[] text) {
        try {
        	Mac hmac;
        	hmac = Mac.getInstance(HmacAlgorithm.HMAC_SHA_1.getAlgorithmName());
        	
          	Key key = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(key);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            // Rethrown unchecked so that generate() needs no throws clause.
            throw new UndeclaredThrowableException(gse);
        }
    }
}
