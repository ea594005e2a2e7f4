package com.solleren.clusterfinder.data;

import com.solleren.clusterfinder.data.enums.CompoundNameCategory;

import java.util.Map;
import java.util.TreeMap;

/**
 * The names of one compound (COMPOUND_SYNONYM rows of one accession), each with its category.
 * One name at most is the primary (PRI) name.
 */
public class CompoundNameSet {

    private final String compoundAccession;
    /**
     * Sorted by name in case-sensitive natural order.
     */
    private final TreeMap<String, CompoundNameCategory> synonyms;

    public CompoundNameSet(String compoundAccession) {
        this.compoundAccession = compoundAccession;
        this.synonyms = new TreeMap<>();
    }

    public String getCompoundAccession() {
        return compoundAccession;
    }

    /**
     * Name to category, sorted by name.
     */
    public Map<String, CompoundNameCategory> getSynonyms() {
        return synonyms;
    }

    /**
     * The PRI name, or an empty string when the set has none.
     */
    public String getPrimaryName() {
        return synonyms.entrySet().stream()
                .filter(e -> e.getValue() == CompoundNameCategory.PRI)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse("");
    }

    /**
     * Makes the name primary (adding it if needed); the former primary name becomes a synonym.
     */
    public void setPrimaryName(String name) {
        // The old primary is demoted first. A name already present as SYN is promoted, not
        // duplicated.
        synonyms.replaceAll((n, c) -> c == CompoundNameCategory.PRI ? CompoundNameCategory.SYN : c);
        synonyms.put(name, CompoundNameCategory.PRI);
    }

    /**
     * Adds a name with its stored category code (PRI, SYN or IUP); a second PRI name replaces the
     * first as primary.
     */
    public void addName(String name, String categoryCode) {
        CompoundNameCategory category = CompoundNameCategory.getCompoundNameCategoryByName(categoryCode);
        if (category == CompoundNameCategory.PRI) {
            setPrimaryName(name);
        } else {
            // An unknown category code is stored as SYN.
            synonyms.put(name, category == null ? CompoundNameCategory.SYN : category);
        }
    }

    public void addSynonym(String name) {
        // An existing name keeps its category, even PRI.
        synonyms.putIfAbsent(name, CompoundNameCategory.SYN);
    }

    /**
     * Removing the primary name makes the first remaining name primary.
     */
    public void removeName(String name) {
        CompoundNameCategory removed = synonyms.remove(name);
        if (removed == CompoundNameCategory.PRI && !synonyms.isEmpty()) {
            // The first key in sort order becomes primary. Removing "Aspirin" from {"ASA",
            // "Aspirin", "acetylsalicylic acid"} makes "ASA" primary, because upper case sorts
            // first. Removing the last name leaves none.
            synonyms.put(synonyms.firstKey(), CompoundNameCategory.PRI);
        }
    }
}
