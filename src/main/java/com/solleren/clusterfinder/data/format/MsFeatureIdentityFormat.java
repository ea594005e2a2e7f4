/*
 * Shows one text field of the compound behind a feature identity, with the field chosen at
 * construction. On parse it ignores the text and returns the identity this instance last
 * formatted, which is null before any format call.
 */
package com.solleren.clusterfinder.data.format;

import com.solleren.clusterfinder.data.MsFeatureIdentity;
import com.solleren.clusterfinder.data.enums.CompoundIdentityField;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * This Format utility formats MsFeatureIdentity objects as strings objects
 * 
 */
public class MsFeatureIdentityFormat extends Format {

	private static final long serialVersionUID = 1466927660846005094L;
	/**
	 * Set by each format call on a matching object and returned by parseObject.
	 */
	private MsFeatureIdentity msfid;
	private CompoundIdentityField idField;

	/**
	 * Constructor.
	 * @param idField
	 */
	public MsFeatureIdentityFormat(CompoundIdentityField idField) {
		this.idField = idField;
	}

	/**
	 * Format the selected field of the identity's compound
	 */
	@Override
	public StringBuffer format(Object obj, StringBuffer sb, FieldPosition pos) {
		if(obj instanceof MsFeatureIdentity) {
			msfid = (MsFeatureIdentity)obj;
			String idString = "";
			
			// Each branch goes through getCompoundIdentity(), so an identity with no compound
			// throws NullPointerException once idField matches; if nothing matches, the compound
			// is never read.
			if(idField.equals(CompoundIdentityField.DB_ID)) {
				idString = msfid.getCompoundIdentity().getPrimaryDatabaseId();
			}
			if(idField.equals(CompoundIdentityField.NAME)) {
				idString = msfid.getCompoundIdentity().getName();
			}
			if(idField.equals(CompoundIdentityField.COMMON_NAME)) {
				idString = msfid.getCompoundIdentity().getCommonName();
			}
			if(idField.equals(CompoundIdentityField.SYS_NAME)) {
				idString = msfid.getCompoundIdentity().getSysName();
			}
			if(idField.equals(CompoundIdentityField.CLASS_NAME)) {
				idString = msfid.getCompoundIdentity().getClassName();
			}
			if(idField.equals(CompoundIdentityField.FORMULA)) {
				idString = msfid.getCompoundIdentity().getFormula();
			}
			if(idField.equals(CompoundIdentityField.SMILES)) {
				idString = msfid.getCompoundIdentity().getSmiles();
			}
			
			// StringBuffer appends a null field value as the text "null".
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
		// An empty source leaves index 0, which Format.parseObject(String) reports as a
		// ParseException.
		pos.setIndex(source.length());
		return msfid;
	}

}
