/*
 * Pairs a library adduct with an unknown adduct and a score. Equality and hashing use only the two
 * adducts, so two matches of the same pair with different scores are equal.
 */
package com.solleren.clusterfinder.data;

import java.io.Serializable;
import java.util.Objects;

/**
 *  Stores an adduct match between a library adduct and unknown adduct with a
 *  score.
 */
public class AdductMatch implements Serializable, Comparable<AdductMatch> {

    private static final long serialVersionUID = -4565641652420534120L;
    ChemicalModification libraryMatch, unknownMatch;
    double score;
    /**
     * Not set by the constructor; it stays 0 until setEntropyScore is called.
     */
    double entropyScore;

    protected AdductMatch() {
    }

    public AdductMatch(ChemicalModification libraryMatch, ChemicalModification unknownMatch, double score) {
        this.libraryMatch = libraryMatch;
        this.unknownMatch = unknownMatch;
        this.score = score;
    }

    public ChemicalModification getLibraryMatch() {
        return libraryMatch;
    }

    public ChemicalModification getUnknownMatch() {
        return unknownMatch;
    }

    public double getScore() {
        return score;
    }

    @Override
    public int compareTo(AdductMatch other) {
        // The reversed arguments sort matches by descending score, so the best match comes first.
        return Double.compare(other.getScore(), this.score);
    }

    public double getEntropyScore() {
        return entropyScore;
    }

    public void setEntropyScore(double entropyScore) {
        this.entropyScore = entropyScore;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj instanceof AdductMatch) {
            AdductMatch match = (AdductMatch) obj;
            return Objects.equals(this.libraryMatch, match.libraryMatch)
                    && Objects.equals(this.unknownMatch, match.unknownMatch);
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(libraryMatch, unknownMatch);
    }

}
