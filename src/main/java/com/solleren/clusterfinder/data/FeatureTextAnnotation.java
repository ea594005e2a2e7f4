package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.solleren.clusterfinder.data.enums.DataPrefix;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

public class FeatureTextAnnotation implements Serializable, Comparable<FeatureTextAnnotation> {

    public static final String CREATED_BY_PREFIX = "Created by";
    public static final String IMPORTED_FROM_PREFIX = "Imported from";
    public static final String ADDUCT_CHANGE_PREFIX = "Adduct update";
    public static final String SOURCE_MS2_REVIEW_MANUAL = "MS2 review (manual)";
    public static final String SOURCE_MS2_REVIEW_AUTO = "MS2 review (auto)";
    public static final String SOURCE_CORRELATION_MANUAL = "correlation (manual)";
    public static final String SOURCE_CORRELATION_AUTO = "correlation (auto)";

    private static final long serialVersionUID = 8777382205431963L;

    private Date dateCreated;
    private Date dateEdited;
    private String text;
    private String uniqueId;

    @JsonCreator
    protected FeatureTextAnnotation() {

    }

    /**
     * <p>
     * This class represents a text annotation for an MS feature</p>
     *
     * @param text - the text to store
     */
    public FeatureTextAnnotation(String text) {
        this.text = text;
        this.dateCreated = new Date();
        this.dateEdited = new Date();
        // The prefixed random id is what equals and hashCode use, so each new annotation is
        // distinct even when the text is identical.
        this.uniqueId = DataPrefix.ANNOTATION.getName() + UUID.randomUUID().toString();
    }

    /**
     * <p>
     * This class represents a text annotation for an MS feature</p>
     *
     * @param uniqueId - the unique identifier of the annotation
     * @param text - the text to store
     * @param millisecondsDateCreated - the date the text was created
     * @param millisecondsDateEdited - the date the text was edited
     *
     * @throws java.sql.SQLException
     */
    public FeatureTextAnnotation(String uniqueId, String text, long millisecondsDateCreated, long millisecondsDateEdited) throws SQLException {
        // Rebuilds an annotation from stored values, keeping the given id so it still equals the
        // stored one. The dates are epoch milliseconds.
        this.uniqueId = uniqueId;
        this.text = text;
        this.dateCreated = new Date(millisecondsDateCreated);
        this.dateEdited = new Date(millisecondsDateEdited);
    }

    public FeatureTextAnnotation(String text, Date dateCreated, Date dateEdited) {
        this.uniqueId = DataPrefix.ANNOTATION.getName() + UUID.randomUUID().toString();
        this.text = text;
        this.dateCreated = dateCreated;
        this.dateEdited = dateEdited;
    }

    public FeatureTextAnnotation(FeatureTextAnnotation source) {
        // A copy gets a fresh id, so it never equals its source. The Date objects themselves are
        // shared with the source, not cloned.
        this.uniqueId = DataPrefix.ANNOTATION.getName() + UUID.randomUUID().toString();
        this.text = source.getText();
        this.dateCreated = source.getDateCreated();
        this.dateEdited = source.getDateEdited();
    }

    @Override
    public int compareTo(FeatureTextAnnotation o) {
        // Orders by text only, so annotations with different ids but the same text compare as 0
        // while equals says they differ. A sorted set would keep only one of them.
        return this.getText().compareTo(o.getText());
    }

    /**
     * <p>
     * Returns the date this entry was created</p>
     *
     * @return - the date this was created
     */
    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * <p>
     * Returns the date this annotation was last modified</p>
     *
     * @return - the date last modified
     */
    public Date getDateEdited() {
        return dateEdited;
    }

    /**
     * <p>
     * Returns the text of the annotation</p>
     *
     * @return the text annotation
     */
    public String getText() {

        // A null text is replaced by an empty string and stored, so this getter writes the field.
        // compareTo and toString rely on it never returning null.
        if (text == null) {
            text = "";
        }

        return text;
    }

    /**
     * <p>
     * Sets the date of the last modification to the annotation</p>
     *
     * @param dateEdited the date of the last modification
     */
    public void setDateEdited(Date dateEdited) {
        this.dateEdited = dateEdited;
    }

    /**
     * <p>
     * Sets the text content of the annotation</p>
     *
     * @param text the text annotation
     */
    public void setText(String text) {
        this.text = text;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String toString() {
        return getText();
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public boolean equals(Object other) {

        if (other == null) {
            return false;
        }

        if (!FeatureTextAnnotation.class.isAssignableFrom(other.getClass())) {
            return false;
        }

        final FeatureTextAnnotation compareWith = (FeatureTextAnnotation) other;

        // Identity rests on uniqueId alone; the text and dates play no part. Two null ids are also
        // equal.
        if ((this.uniqueId == null) ? (compareWith.getUniqueId() != null) : !this.uniqueId.equals(compareWith.getUniqueId())) {
            return false;
        }
        // Reached only once the ids have already matched.
        if (other == this) {
            return true;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Hashes only uniqueId, consistent with equals. Calling setUniqueId while the annotation
        // is in a hash set loses it.
        hash = 53 * hash + (this.uniqueId != null ? this.uniqueId.hashCode() : 0);
        return hash;
    }

}
