/*
 * Compound name categories PRI, SYN and IUP.
 */
package com.solleren.clusterfinder.data.enums;

public enum CompoundNameCategory {
	PRI, SYN, IUP;

    /**
     * Like valueOf, but returns null instead of throwing for unknown or null names.
     */
    public static CompoundNameCategory getCompoundNameCategoryByName(final String name) {
        for (CompoundNameCategory type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        return null;
    }
}
