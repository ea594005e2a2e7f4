/*
 * Ion polarities, each with an integer sign and a one-letter code. Three lookups, by constant
 * name, by code and by sign, return null on no match, and a method converts a value to the
 * umich.ms scan polarity.
 */
package com.solleren.clusterfinder.data.enums;

public enum Polarity {

    Positive(1, "P"),
    Negative(-1, "N"),
    Neutral(0, "U");
    /**
     * Signs are 1, -1 and 0, and codes are P, N and U; each is unique, so every lookup finds at
     * most one constant.
     */
    private final int sign;
    private final String charValue;

    private Polarity(int sign, String charValue) {
        this.sign = sign;
        this.charValue = charValue;
    }

    public int getSign() {
        return sign;
    }

    public String getCode() {
        return charValue;
    }

    public static Polarity getValueByName(String name) {

        for (Polarity polarity : Polarity.values()) {
            if (polarity.name().equals(name)) {
                return polarity;
            }
        }
        return null;
    }

    /**
     * Case-sensitive: "P" gives Positive, while "p" or null gives null.
     */
    public static Polarity getValueByCode(String code) {

        for (Polarity polarity : Polarity.values()) {
            if (polarity.getCode().equals(code)) {
                return polarity;
            }
        }
        return null;
    }

    /**
     * getValueBySign(-1) gives Negative; any sign other than 1, -1 or 0, such as 2, gives null.
     */
    public static Polarity getValueBySign(int sign) {

        for (Polarity polarity : Polarity.values()) {
            if (polarity.getSign() == sign) {
                return polarity;
            }
        }
        return null;
    }

    //convert to the umich.ms scan Polarity; Neutral has no counterpart and gives null
    public static umich.ms.datatypes.scan.props.Polarity convertPolarity(Polarity polarity) {

        // The argument must not be null, because equals is called on it.
        if (polarity.equals(Polarity.Positive)) {
            return umich.ms.datatypes.scan.props.Polarity.POSITIVE;
        } else if (polarity.equals(Polarity.Negative)) {
            return umich.ms.datatypes.scan.props.Polarity.NEGATIVE;
        }
        return null;
    }
}
