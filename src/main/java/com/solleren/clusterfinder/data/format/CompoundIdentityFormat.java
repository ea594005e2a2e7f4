/*
 * Turns a compound identity into one of its text fields, chosen once at construction. On parse it
 * ignores the text and returns the identity this instance last formatted, which is null before any
 * format call.
 */
package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.CompoundIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats CompoundIdentity objects as strings objects
 * 
 */
public class CompoundIdentityFormat extends Format {

	private static final long serialVersionUID = 8734800976859743515L;
	/**
	 * Written by each format call on a matching object and read by parseObject, so every caller of
	 * this instance shares it.
	 */
	private CompoundIdentity cid;
	private CompoundIdentityField idField;

	/**
	 * Constructor.
	 * @param idField
	 */
	public CompoundIdentityFormat(CompoundIdentityField idField) {
		this.idField = idField;
	}

	/**
	 * Format the selected field of the compound identity
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		if(obj instanceof CompoundIdentity) {
			cid = (CompoundIdentity)obj;
			String idString = "";
			
			// At most one check matches because idField is a single constant; a null idField
			// throws here, and an unmatched one leaves the empty string.
			if(idField.equals(CompoundIdentityField.DB_ID)) {
				idString = cid.getPrimaryDatabaseId();
			}
			if(idField.equals(CompoundIdentityField.NAME)) {
				idString = cid.getName();
			}
			if(idField.equals(CompoundIdentityField.COMMON_NAME)) {
				idString = cid.getCommonName();
			}
			if(idField.equals(CompoundIdentityField.SYS_NAME)) {
				idString = cid.getSysName();
			}
			if(idField.equals(CompoundIdentityField.CLASS_NAME)) {
				idString = cid.getClassName();
			}
			if(idField.equals(CompoundIdentityField.FORMULA)) {
				idString = cid.getFormula();
			}
			if(idField.equals(CompoundIdentityField.SMILES)) {
				idString = cid.getSmiles();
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
		// Marking the whole text as consumed keeps Format.parseObject(String) from throwing, but
		// an empty source leaves index 0 and that call still throws ParseException.
		pos.setIndex(source.length());
		return cid;
	}

}
