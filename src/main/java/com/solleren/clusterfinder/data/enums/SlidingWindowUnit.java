/*
 * Units for a sliding window size: a count of features, or seconds.
 */
package com.solleren.clusterfinder.data.enums;

public enum SlidingWindowUnit {

    Features,
    Seconds
}
