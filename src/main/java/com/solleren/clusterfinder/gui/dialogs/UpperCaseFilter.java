/*
 * Upper-cases text before the bypass writes it into a Swing document, so inserted and replacement
 * text reach the document in upper case.
 */
package com.solleren.clusterfinder.gui.dialogs;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class UpperCaseFilter extends DocumentFilter {

  @Override
  public void insertString(FilterBypass fb, int offset,
      String str, AttributeSet attr)
          throws BadLocationException {

    // toUpperCase uses the default locale.
    fb.insertString(offset, str.toUpperCase(), attr);
  }

  @Override
  public void replace(DocumentFilter.FilterBypass fb, int offset, int length,
      String str, AttributeSet attr) throws BadLocationException {

    // null text means a pure removal
    fb.replace(offset, length, str == null ? null : str.toUpperCase(), attr);
  }
}
