package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.CompoundLibrary;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats CompoundLibrary objects as strings objects
 * 
 */
public class CompoundLibraryFormat extends Format {

	private static final long serialVersionUID = 4707940554382351592L;
	private CompoundLibrary library;

	/**
	 * Constructor.
	 */
	public CompoundLibraryFormat() {
	}

	/**
	 * Format the library as its name
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Any other object, including null, appends nothing.
		if(obj instanceof CompoundLibrary) {
			// Kept so parseObject can return the last library formatted.
			library = (CompoundLibrary)obj;	
			return sb.append(library.getLibraryName());
		}else{
			return sb.append("");
		}
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Null until a CompoundLibrary has been formatted.
		pos.setIndex(source.length());
		return library;
	}

}
