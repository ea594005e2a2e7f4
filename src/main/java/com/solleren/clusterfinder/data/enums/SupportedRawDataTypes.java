/*
 * Two raw data types, MZML and MZXML, as plain constants without extensions or labels.
 */
package com.solleren.clusterfinder.data.enums;

public enum SupportedRawDataTypes {

    MZML,
    MZXML;
}
