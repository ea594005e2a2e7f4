package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.IROAFeatureBin;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats IROAFeatureBin objects as strings objects
 * 
 */
public class IROAFeatureBinFormat extends Format {

	private static final long serialVersionUID = -1444711571718369398L;
	private IROAFeatureBin bin;

	/**
	 * Constructor.
	 */
	public IROAFeatureBinFormat() {
	}

	/**
	 * Format the bin as its identifier
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Any other object, including null, appends nothing.
		if(obj instanceof IROAFeatureBin) {
			// Kept so parseObject can return the last bin formatted.
			bin = (IROAFeatureBin)obj;	
			return sb.append(bin.getBinIdentifier());
		}else{
			return sb.append("");
		}
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Null until an IROAFeatureBin has been formatted.
		if (source != null) {
			pos.setIndex(source.length());
		}
		return bin;
	}

}
