package com.solleren.clusterfinder.data;

import java.io.Serializable;

/**
 * A named raw data extraction method; the MD5 identifies the settings it was made from. Methods
 * sort by name.
 */
public class DataExtractionMethod implements Serializable, Comparable<DataExtractionMethod> {

    private static final long serialVersionUID = 6020184950153214876L;

    private final String methodId;
    private final String methodName;
    private final String md5;

    public DataExtractionMethod(String methodId, String methodName, String md5) {
        this.methodId = methodId;
        this.methodName = methodName;
        this.md5 = md5;
    }

    public String getMethodId() {
        return methodId;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getMd5() {
        return md5;
    }

    @Override
    public int compareTo(DataExtractionMethod o) {
        // Only names are compared, so methods with equal names and different MD5s sort as equal; a
        // null name throws NullPointerException.
        return methodName.compareTo(o.getMethodName());
    }
}
