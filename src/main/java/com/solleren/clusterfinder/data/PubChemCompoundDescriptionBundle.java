package com.solleren.clusterfinder.data;

/**
 * What the PubChem description service reports for a compound; its title is the record's
 * preferred name ("CID nnn" when PubChem has none).
 */
public class PubChemCompoundDescriptionBundle {

    private final String title;

    /**
     * The title is kept as given; this class does not fill in any fallback.
     */
    public PubChemCompoundDescriptionBundle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
