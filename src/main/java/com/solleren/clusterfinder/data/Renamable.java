package com.solleren.clusterfinder.data;

/**
 * Interface for data object classes which are allowed to potentially be renamed by the user
 *
 */
public interface Renamable {

    /**
     * @param name the name to set
     */
    void setName(String name);
    
    /**
     * @return the name
     */
    String getName();
    
    /**
     * @return if the name is in a valid format and shouldn't generate confusion 
     * between a file, file name, name
     */
    boolean nameIsValid();
    
    /**
     * @param isValid if the name is in a valid format and shouldn't generate 
     * confusion between a file, file name, name
     */
    void setNameValid(boolean isValid);
}
