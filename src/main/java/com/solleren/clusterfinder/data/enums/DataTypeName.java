/*
 * Two plain constants, CATEGORY and SUB_CATEGORY, with no attached values.
 */
package com.solleren.clusterfinder.data.enums;

public enum DataTypeName {

    CATEGORY, 
    SUB_CATEGORY;
}
