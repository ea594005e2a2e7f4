package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.Instrument;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats Instrument objects as strings objects
 * 
 */
public class InstrumentFormat extends Format {

	private static final long serialVersionUID = -1444711571718369398L;
	private SortProperty field;
	private Instrument instrument;

	/**
	 * Constructor.
	 * @param field
	 */
	public InstrumentFormat(SortProperty field) {
		// Only Name, ID and Description produce text; any other SortProperty appends nothing.
		this.field = field;
	}

	/**
	 * Format the selected field of the instrument
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Non-Instrument input falls through to the empty append at the end.
		if(obj instanceof Instrument) {
			// Stored before the field check, so parseObject returns it even when nothing was
			// appended.
			instrument = (Instrument)obj;	
			if(field.equals(SortProperty.Name)) {
				return sb.append(instrument.getInstrumentName());
			}
			if(field.equals(SortProperty.ID)) {
				return sb.append(instrument.getInstrumentId());
			}
			if(field.equals(SortProperty.Description)) {
				// Description uses the instrument's toString, so the text follows whatever that
				// method returns.
				return sb.append(instrument.toString());
			}
		}
		return sb.append("");
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Null until an Instrument has been formatted.
		pos.setIndex(Math.max(source.length(), 1));
		return instrument;
	}

}
