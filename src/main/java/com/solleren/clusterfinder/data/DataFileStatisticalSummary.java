/*
 * Declares a public class with no fields, constructors beyond the default, or methods.
 */
package com.solleren.clusterfinder.data;

public class DataFileStatisticalSummary {
}
