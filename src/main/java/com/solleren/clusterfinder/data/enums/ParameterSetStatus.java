/*
 * Eight plain status constants for a parameter set, carrying no data or methods.
 */
package com.solleren.clusterfinder.data.enums;

public enum ParameterSetStatus {

    CHANGED,
    SIGNIFICANTLY_CHAGED,
    ENABLED,
    DISABLED,
    CREATED,
    DELETED,
    ADDED,
    REMOVED;
}
