/*
 * Holds one generated code string together with its digit count and counter. Outside this package,
 * builder() is the only way to get a HotpBuilder, since that class's constructor is
 * package-private. Equality and hash use only the code string, so equal strings from different
 * counters compare equal.
 */
package com.solleren.clusterfinder.gui.cf.otp;

public final class OtpCode {
    private final String code;

    private final int digits;

    private final long counter;

    OtpCode(String code, int digits, long counter) {
        this.code = code;
        this.digits = digits;
        this.counter = counter;
    }

    public static HotpBuilder builder(byte[] secret) {
        return new HotpBuilder(secret);
    }

    public String getCode() {
        return code;
    }

    public int getDigits() {
        return digits;
    }

    public long movingFactor() {
        return counter;
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        OtpCode other = (OtpCode) obj;
        return code.equals(other.code);
    }
}
