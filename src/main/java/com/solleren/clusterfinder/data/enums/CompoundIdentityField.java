/*
 * Plain constants naming compound identity fields, from DB_ID to DB_LINK.
 */
package com.solleren.clusterfinder.data.enums;

public enum CompoundIdentityField {
	DB_ID, COMMON_NAME, CLASS_NAME, SYS_NAME, NAME, FORMULA, EXACT_MASS, SMILES, DB_LINK
}
