package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.enums.CompoundIdentificationConfidence;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats CompoundIdentificationConfidence objects as strings
 * 
 */
public class CompoundIdentificationConfidenceFormat extends Format {

	private static final long serialVersionUID = 1548910108870142671L;
	private CompoundIdentificationConfidence idc;

	/**
	 * Format the confidence level as its level id
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Only CompoundIdentificationConfidence values are formatted; any other object, including
		// null, appends nothing, so the result is an empty string rather than an exception.
		if(obj instanceof CompoundIdentificationConfidence) {
			// The cast object is kept so that parseObject can hand back the last confidence
			// formatted by this instance.
			idc = (CompoundIdentificationConfidence)obj;
			return sb.append(idc.getLevelId());
		}else{
			return sb.append("");
		}
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Returns null until format has seen a CompoundIdentificationConfidence.
		pos.setIndex(source.length());
		return idc;
	}

}
