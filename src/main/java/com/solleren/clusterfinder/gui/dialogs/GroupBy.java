/*
 * Defines four constant choices; BY_DATA_FILE stands for the input file.
 */
package com.solleren.clusterfinder.gui.dialogs;

public enum GroupBy {
  BY_DATA_FILE, // input file
  BY_OBJECT_TYPE,
  BY_SPECTRUM_BIN,
  BY_LIBRARY_FEATURE,
}
