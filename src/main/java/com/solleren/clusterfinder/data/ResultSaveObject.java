package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.ResultType;
import com.solleren.clusterfinder.data.enums.SearchType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * This is a shell object to express 1) the assay and method parameters for a
 * given result 2) the result of the analysis, either as an object or a file
 *
 * It is NOT immutable
 *
 */
public class ResultSaveObject {

    private AssayMethod assay;                //the assay/method that this result is based on

    /**
     * Holds either a direct result object or a result file, depending on the constructor.
     */
    private Object result;           //the result object, if stored directly
    private Collection<Object> analysisParameters;
    private SearchType searchType;

    private ResultType resultType;
    private File resultFile;
    private Date timeStamp;

    /**
     * Used by deserialization; the other fields start as null.
     */
    protected ResultSaveObject() {        
        this.analysisParameters = new ArrayList<>();
    }

    /**
     * Constructor for result objects that hold the result directly
     */
    public ResultSaveObject(AssayMethod assay, 
            SearchType searchType, ResultType resultType, Object result) {
        this.assay = assay;
        this.searchType = searchType;
        this.resultType = resultType;
        this.result = result;
        // The direct-result constructor leaves timeStamp and resultFile null.
        this.analysisParameters = new ArrayList<>();        
    }

    /**
     * Constructor for result objects backed by a result file
     * @param assay
     * @param searchType
     * @param resultType
     * @param resultFile 
     * @param timeStamp
     */
    public ResultSaveObject(AssayMethod assay,
            SearchType searchType, ResultType resultType, File resultFile, Date timeStamp) {

        this.assay = assay;
        this.searchType = searchType;
        this.resultType = resultType;
        this.resultFile = resultFile;
        this.analysisParameters = new ArrayList<>();
        this.timeStamp = timeStamp;        
    }

    /**
     * @return the assay
     */
    public AssayMethod getAssay() {
        return assay;
    }

    /**
     * @return the result
     */
    public Object getResult() {
        return result;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    /**
     * @return the resultType
     */
    public ResultType getResultType() {
        return resultType;
    }

    /**
     * @return the analysisParameters
     */
    public Collection<Object> getAnalysisParameters() {
        // Returns the live collection, so parameters are added by mutating it.
        return analysisParameters;
    }

    /**
     * @return the resultFile
     */
    public File getResultFile() {
        return resultFile;
    }

    /**
     * @return the timeStamp
     */
    public Date getTimeStamp() {
        return timeStamp;
    }

}
