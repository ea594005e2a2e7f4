/*
 * Records a dated note attached to one library feature. An annotation can be built with everything
 * given, from a body alone, from the parent alone, or from the current row of a JDBC ResultSet.
 * The two short constructors make an "FA_"-prefixed UUID id and stamp both dates with the current
 * time. Natural ordering is by modification date, newest first.
 */
package com.solleren.clusterfinder.data.legacy;

import java.sql.ResultSet;
import java.util.Date;
import java.util.UUID;

public class LibraryFeatureAnnotation implements Comparable<LibraryFeatureAnnotation> {

    public final static String CREATED_BY_PREFIX = "Created by";
    public final static String IMPORTED_FROM_PREFIX = "Imported from";

    private LibraryFeature parentFeature;
    private String annotationId;
    private String annotationBody;
    private Date dateCreared;
    private Date dateModified;
    /**
     * No constructor sets this, so it stays null until setUserInfo.
     */
    private String userInfo;

    public LibraryFeatureAnnotation(LibraryFeature parentFeature, String annotationId, String annotationBody, Date dateCreared, Date dateModified) {
        this.parentFeature = parentFeature;
        this.annotationId = annotationId;
        this.annotationBody = annotationBody;
        this.dateCreared = dateCreared;
        this.dateModified = dateModified;
    }

    public LibraryFeatureAnnotation(LibraryFeature parentFeature, String annotationBody) {
        this.parentFeature = parentFeature;
        this.annotationBody = annotationBody;
        // Two separate Date calls are made, so created and modified can differ by a millisecond.
        this.dateCreared = new Date();
        this.dateModified = new Date();
        this.annotationId = "FA_" + UUID.randomUUID().toString();
    }

    /**
     * The body stays null until setAnnotationBody is called.
     */
    public LibraryFeatureAnnotation(LibraryFeature parentFeature) {
        this.parentFeature = parentFeature;

        this.dateCreared = new Date();
        this.dateModified = new Date();
        this.annotationId = "FA_" + UUID.randomUUID().toString();
    }

    /**
     * Reads columns by position: 1 is the id, 2 the body, 3 the created time and 4 the modified
     * time. The cursor must already sit on a row.
     */
    public LibraryFeatureAnnotation(LibraryFeature parentFeature, ResultSet resultSet) throws Exception {
        this.parentFeature = parentFeature;
        this.annotationId = resultSet.getString(1);
        this.annotationBody = resultSet.getString(2);
        // getTimestamp returns a java.sql.Timestamp, which keeps the time of day.
        this.dateCreared = resultSet.getTimestamp(3);
        this.dateModified = resultSet.getTimestamp(4);
    }

    public String getAnnotationBody() {
        return annotationBody;
    }

    public void setAnnotationBody(String annotationBody) {
        this.annotationBody = annotationBody;
    }

    public Date getDateModified() {
        return dateModified;
    }

    public void setDateModified(Date dateModified) {
        this.dateModified = dateModified;
    }

    public LibraryFeature getParentFeature() {
        return parentFeature;
    }

    public String getAnnotationId() {
        return annotationId;
    }

    public Date getDateCreared() {
        return dateCreared;
    }

    @Override
    public int compareTo(LibraryFeatureAnnotation o) {
        // The argument is compared against this object, reversing the natural order; an annotation
        // modified on day 2 sorts before one modified on day 1.
        return o.getDateModified().compareTo(this.dateModified);
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
