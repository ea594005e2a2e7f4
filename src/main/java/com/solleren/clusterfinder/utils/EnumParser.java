/*
 * Maps a name string back to a constant of one of three enums by scanning values() and comparing
 * getName() with String.equals, so matching is exact and case-sensitive. The first match in
 * declaration order wins. A name that matches nothing returns null, which callers must handle.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.enums.CompoundDatabase;
import com.solleren.clusterfinder.data.enums.MassSpectraLibrary;
import com.solleren.clusterfinder.data.enums.SpectrumSource;

public class EnumParser {

    public static SpectrumSource findSpectrumSource(final String symbolName) {
        for (SpectrumSource source : SpectrumSource.values()){
            if (source.getName().equals(symbolName)){
                return source;
            }
        }

        return null;
    }

    public static CompoundDatabase findCompoundDatabase(final String symbolName) {
        for (CompoundDatabase database : CompoundDatabase.values()){
            if (database.getName().equals(symbolName)) {
                return database;
            }
        }

        return null;
    }

    public static MassSpectraLibrary findMassSpectraLibrary(final String symbolName) {
        for (MassSpectraLibrary massSpectraLibrary : MassSpectraLibrary.values()){
            if (massSpectraLibrary.getName().equals(symbolName)) {
                return massSpectraLibrary;
            }
        }

        return null;
    }
}
