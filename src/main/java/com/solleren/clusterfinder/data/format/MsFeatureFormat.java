package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.MsFeature;
import com.solleren.clusterfinder.data.compare.SortProperty;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats MsFeature objects as strings objects
 * 
 */
public class MsFeatureFormat extends Format {

	private static final long serialVersionUID = 5953060305049806216L;
	private MsFeature msf;
	private SortProperty idField;

	/**
	 * Constructor.
	 * @param idField
	 */
	public MsFeatureFormat(SortProperty idField) {
		// Only Name and pimaryId produce text; any other SortProperty yields an empty string.
		this.idField = idField;
	}

	/**
	 * Format the feature by name or by its primary identity,
	 * falling back to the name when there is no primary identity
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		// Non-MsFeature input, including null, appends nothing.
		if(obj instanceof MsFeature) {
			// Kept for parseObject, and overwritten by every feature formatted.
			msf = (MsFeature)obj;
			String idString = "";
			
			if(idField.equals(SortProperty.Name)) {
				idString = msf.getName();
			}
			if(idField.equals(SortProperty.pimaryId)) {
				// A feature without a primary identity is shown by its name, so the column is
				// never blank only for lack of an identity.
				if(msf.getPrimaryIdentity() != null){
					idString = msf.getPrimaryIdentity().getIdentityName();
				}else{
					idString = msf.getName();
				}
			}
			return sb.append(idString);
		}else{
			return sb.append("");
		}
	}

	/**
	 * Returns the last formatted object; the source string is ignored.
	 */
	@Override
	public Object parseObject(String source, ParsePosition pos) {
		// Null until an MsFeature has been formatted.
		if (msf != null && source != null) {
			pos.setIndex(source.length());
		}
		return msf;
	}

}
