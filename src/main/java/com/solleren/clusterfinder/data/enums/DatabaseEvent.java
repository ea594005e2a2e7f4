/*
 * Plain constants naming library and adduct-list change events, carrying no data.
 */
package com.solleren.clusterfinder.data.enums;

public enum DatabaseEvent {
    LIBRRAY_ADDED,
    LIBRARY_DELETED,
    LIBRARY_CHANGED,
    LIBRARY_METHOS_ASSIGNMENT_CHANGED,
    LIBRARIES_CHANGED,
    ADDUCT_LIST_CHANGED

}
