/*
 * Three correlation methods, Pearson, Spearman and Kendall, as plain constants.
 */
package com.solleren.clusterfinder.data.enums;

//correlation algorithm
public enum CorrelationAlgoritm {
    Pearson, Spearman, Kendall
}
