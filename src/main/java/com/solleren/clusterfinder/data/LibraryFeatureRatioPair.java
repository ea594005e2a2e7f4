/*
 * Pairs two library features as the numerator and denominator of a ratio. Equality compares the
 * two features' unique ids position by position, so A/B and B/A are different pairs. The hash
 * combines both ids so that equal pairs hash alike.
 */
package com.solleren.clusterfinder.data;

/**
 * This is class for holding the ratio-pairs for library features
 *
 */
public class LibraryFeatureRatioPair {
    private LibraryMsFeature numerator;
    private LibraryMsFeature denominator;

    public LibraryFeatureRatioPair(LibraryMsFeature numerator, LibraryMsFeature denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public LibraryMsFeature getNumerator() {
        return numerator;
    }

    public LibraryMsFeature getDenominator() {
        return denominator;
    }

    @Override
    public String toString() {
        // Shows the numerator name with its primary adduct name in parentheses, then a slash, then
        // the same for the denominator. Both primary adducts must be non-null.
        return numerator.getName() + " (" + numerator.getPrimaryAdduct().getName() + ")"
                + " / "
                + denominator.getName() + " (" + denominator.getPrimaryAdduct().getName() + ")";

    }

    @Override
    public boolean equals(final Object obj) {

        if (obj == this) {

            return true;
        }
        if (obj == null) {

            return false;
        }
        if (!LibraryFeatureRatioPair.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        final LibraryFeatureRatioPair pairObj = (LibraryFeatureRatioPair) obj;

        // Null-tolerant id comparison: two null ids match, but a null id against a non-null one
        // does not.
        if (this.numerator.getUniqueId() == null ? pairObj.getNumerator().getUniqueId() != null : !this.numerator.getUniqueId().equals(pairObj.getNumerator().getUniqueId())) {
            return false;
        }

        // Denominators are compared the same way, so a swapped pair is unequal.
        if (this.denominator.getUniqueId() == null ? pairObj.getDenominator().getUniqueId() != null : !this.denominator.getUniqueId().equals(pairObj.getDenominator().getUniqueId())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;

        // Adding the two id hashes gives A/B and B/A the same hash, which is allowed because
        // equals still tells them apart.
        hash = 53 * hash + this.numerator.getUniqueId().hashCode() + this.denominator.getUniqueId().hashCode();

        return hash;
    }
}
