/*
 * Builds an experiment design from a delimited table whose first row holds column headers. Each
 * header that is not a protected design field, the control-type column or the batch column becomes
 * a factor. A factor's levels are the sorted, distinct, non-blank values of its column. Every
 * later row becomes a sample, built from its sample-id and sample-name cells, carrying a control
 * level and one level per factor. A table missing the name or id column gives null, and an
 * unreadable or empty file gives the default design unchanged.
 */
package com.solleren.clusterfinder.utils;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ExperimentDesignFields;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.main.ControlLevel;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class ExperimentDesignReader {

    public static ExperimentDesign readExperimentDesign(File file) {

        int sampleNameCol = -1;
        int sampleIdCol = -1;
        int controlLevelCol = -1;

        ExperimentDesign experimentDesign = ExperimentDesign.createDefault();

        Map<ExperimentDesignFactor, Integer> factorCol = new HashMap<>();
        String[][] designTable = null;

        try {
            // A read failure is printed and leaves designTable null, so the method returns the
            // untouched default design.
            designTable = TabDelimitedReader.readCsvWithCharset(file, ClusterFinderConfiguration.getTabDelimiter());
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (designTable != null) {
            String[] headers = designTable[0];

            for(int col = 0; col < headers.length; col++){
                boolean isFactorCol = true;

                for (ExperimentDesignFields protectedDesignField: ExperimentDesignFields.values()){
                    if (headers[col].equals(protectedDesignField.getName())){
                        isFactorCol = false;
                    }
                }
                // The control-type and batch columns are never factors, even if they are not
                // protected fields. The control column is still located below.
                if (headers[col].equals(StandardFactors.SAMPLE_CONTROL_TYPE.getName())) isFactorCol = false;
                if (headers[col].equals(StandardFactors.BATCH.getName())) isFactorCol = false;

                if (isFactorCol){
                    ExperimentDesignFactor defaultDesignFactor = new ExperimentDesignFactor(headers[col]);
                    experimentDesign.addFactor(defaultDesignFactor);
                    factorCol.put(defaultDesignFactor, col);
                }

                if (headers[col].equals(ExperimentDesignFields.SAMPLE_NAME.getName()))
                    sampleNameCol = col;
                if (headers[col].equals(ExperimentDesignFields.SAMPLE_ID.getName()))
                    sampleIdCol = col;

                if (headers[col].equals(StandardFactors.SAMPLE_CONTROL_TYPE.getName()))
                    controlLevelCol = col;
            }

            if (sampleNameCol == -1 || sampleIdCol == -1) {
                return null;
            }

            // The TreeSet sorts and deduplicates the trimmed cells. Values " B", "A", "B" and ""
            // give levels A and B, and the blank one is skipped.
            for (Map.Entry<ExperimentDesignFactor, Integer> factor : factorCol.entrySet()) {
                TreeSet<String> levels = new TreeSet<>();

                for (int row = 1; row < designTable.length; row++){
                    levels.add(designTable[row][factor.getValue()].trim());
                }

                for (String levelName : levels) {
                    if (levelName.isEmpty()) continue;
                    ExperimentDesignLevel level = new ExperimentDesignLevel(levelName, factor.getKey());
                    factor.getKey().addLevel(level);
                }
            }

            //for each row in design
            for (int row = 1; row < designTable.length; row++) {
                ExperimentalSample sample = new ExperimentalSample(designTable[row][sampleIdCol],
                        designTable[row][sampleNameCol]);

                //set control type
                if (controlLevelCol == -1) {
                    sample.addDesignLevel(ControlLevel.SAMPLE_LEVEL);
                }

                if (controlLevelCol >= 0) {
                    // A control-type cell whose trimmed text names no level of the control-type
                    // factor falls back to SAMPLE_LEVEL, as every row does when that column is
                    // absent.
                    ExperimentDesignLevel controlLevel = ControlLevel.getControlTypeFactor().getLevelByName(designTable[row][controlLevelCol].trim());

                    if (controlLevel == null) {
                        sample.addDesignLevel(ControlLevel.SAMPLE_LEVEL);
                    } else {
                        sample.addDesignLevel(controlLevel);
                    }
                }

                String[] sampleChars = designTable[row];
                // Cells are trimmed the same way as when the levels were built, so " A" finds
                // level A.
                factorCol.forEach((factor, col) -> sample.addDesignLevel(factor.getLevelByName(sampleChars[col].trim())));

                experimentDesign.addSample(sample);
            }
        }
        return experimentDesign;
    }
}
