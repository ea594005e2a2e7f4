package com.solleren.clusterfinder.data.format;

import java.io.File;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

import org.apache.commons.compress.utils.FileNameUtils;

/**
 * This Format utility formats File objects as strings objects
 * 
 */
public class FileBaseNameFormat extends Format {

	private static final long serialVersionUID = -1444711571718369398L;
	private File file;

	/**
	 * Constructor.
	 */
	public FileBaseNameFormat() {
	}

	/**
	 * Format the file as its base name without extension
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Any other object, including null, appends nothing.
		if(obj instanceof File) {
			file = (File)obj;	
			// Only the last path element is used, with its extension dropped; for example,
			// data/run01.mzML gives run01.
			return sb.append(FileNameUtils.getBaseName(file.getName()));
		}else{
			return sb.append("");
		}
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Null until a File has been formatted.
		pos.setIndex(source.length());
		return file;
	}

}
