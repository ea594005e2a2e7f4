package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats ExperimentDesignLevel objects as strings objects
 * 
 */
public class ExperimentDesignLevelFormat extends Format {

	private static final long serialVersionUID = 744973260935143485L;
	private ExperimentDesignLevel level;
	private SortProperty field;

	/**
	 * Constructor.
	 * @param idField
	 */
	public ExperimentDesignLevelFormat(SortProperty idField) {
		// Only Description, Name and ID produce text; any other SortProperty makes format append
		// nothing.
		this.field = idField;
	}

	/**
	 * Format the selected field of the design level
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Non-ExperimentDesignLevel input falls through to the empty append at the end of the
		// method.
		if(obj instanceof ExperimentDesignLevel) {
			// Stored before the field check, so parseObject returns this level even when the
			// chosen field produced no text.
			level = (ExperimentDesignLevel)obj;
			if(field.equals(SortProperty.Description)) {
				return sb.append(level.getLevelDescription());
			}
			if(field.equals(SortProperty.Name)) {
				return sb.append(level.getName());
			}
			if(field.equals(SortProperty.ID)) {
				return sb.append(level.getLevelId());
			}
		}
		// Reached for foreign input and for an unhandled field alike.
		return sb.append("");
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Null until an ExperimentDesignLevel has been formatted.
		pos.setIndex(source.length());
		return level;
	}

}
