package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats ExperimentalSample objects as strings objects
 * 
 */
public class ExperimentalSampleFormat extends Format {

	private static final long serialVersionUID = -4412611162978643457L;
	private ExperimentalSample sample;
	private SortProperty field;

	/**
	 * Constructor.
	 * @param idField
	 */
	public ExperimentalSampleFormat(SortProperty idField) {
		// Only Name and ID produce text; any other SortProperty makes format append nothing.
		this.field = idField;
	}

	/**
	 * Format the selected field of the sample
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Non-ExperimentalSample input falls through to the empty append at the end.
		if(obj instanceof ExperimentalSample) {
			// Stored before the field check, so parseObject returns this sample even when nothing
			// was appended.
			sample = (ExperimentalSample)obj;
			if(field.equals(SortProperty.Name)) {
				return sb.append(sample.getName());
			}
			if(field.equals(SortProperty.ID)) {
				return sb.append(sample.getSampleId());
			}
		}
		return sb.append("");
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Null until an ExperimentalSample has been formatted.
		pos.setIndex(source.length());
		return sample;
	}

}
