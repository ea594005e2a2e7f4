/*
 * Three status levels, NONE, TENTATIVE and CONFIRMED, held as plain constants.
 */
package com.solleren.clusterfinder.data.enums;

public enum LTRSReferenceStatus {

    NONE,
    TENTATIVE,
    CONFIRMED;
}
