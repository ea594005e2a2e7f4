/*
 * Builds an ExperimentDesign from a delimited table whose first row is a header. Header cells that
 * exactly match an ExperimentDesignFields name mark the sample name, id and type columns, and
 * every other column becomes a factor whose levels are that column's distinct trimmed values. A
 * fixed two-level sample control type factor is then added, and each data row becomes a sample
 * linked to one level per mapped column. A read failure only prints the stack trace and returns
 * the default design with nothing added, while a missing name or id column returns null.
 */
package com.solleren.clusterfinder.gui.dialogs;

import com.solleren.clusterfinder.data.ExperimentDesign;
import com.solleren.clusterfinder.data.ExperimentDesignFactor;
import com.solleren.clusterfinder.data.ExperimentDesignLevel;
import com.solleren.clusterfinder.data.ExperimentalSample;
import com.solleren.clusterfinder.data.enums.ExperimentDesignFields;
import com.solleren.clusterfinder.data.enums.SampleType;
import com.solleren.clusterfinder.data.enums.StandardFactors;
import com.solleren.clusterfinder.main.config.ClusterFinderConfiguration;
import com.solleren.clusterfinder.utils.TabDelimitedReader;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class ExperimentDesignParser {

    public static ExperimentDesign parseDesign(File designFile) {

        // Column indexes of the reserved fields; -1 means the header did not contain that field.
        int sampleNameColum=-1;
        int sampleIdColum=-1;
        int sampleTypeColum=-1;

        ExperimentDesign ret = ExperimentDesign.createDefault();

        // Maps each factor to the column its levels are read from; the sample type factor is put
        // here later only when a type column exists.
        Map<ExperimentDesignFactor, Integer> factorsColumn = new HashMap<>();

        String table[][] = null;
        try {
            table = TabDelimitedReader.readCsv(designFile, ClusterFinderConfiguration.getTabDelimiter());

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (table != null) {

            // Row 0 is the header and data rows start at index 1, so the table must hold at least
            // the header row.
            String headerRow[] = table[0];

            // Iterate differnt factors
            for (int j = 0; j < headerRow.length; j++) {

                boolean isFactor=true;
                for (ExperimentDesignFields experimentDesignFields: ExperimentDesignFields.values()){
                    // Exact, case-sensitive match on the untrimmed header text, so a reserved
                    // field name with stray spaces is read as a factor instead.
                    if (headerRow[j].equals(experimentDesignFields.getName())) {
                        isFactor=false;
                        break;
                    }
                }

                if (isFactor) {
                    ExperimentDesignFactor curFactor = new ExperimentDesignFactor(headerRow[j]);
                    ret.addFactor(curFactor);
                    factorsColumn.put(curFactor, j);
                }
                if (headerRow[j].equals(ExperimentDesignFields.SAMPLE_NAME.getName())) {
                    sampleNameColum=j;
                }
                if (headerRow[j].equals(ExperimentDesignFields.SAMPLE_ID.getName())) {
                    sampleIdColum=j;
                }
                if (headerRow[j].equals(ExperimentDesignFields.SAMPLE_TYPE.getName())) {
                    sampleTypeColum=j;
                }
            }

            // The type column is optional, but without both a name and an id column no sample can
            // be built, so parsing stops with null.
            if (sampleNameColum==-1 ||sampleIdColum==-1){
                return null;
            }

            for (Map.Entry<ExperimentDesignFactor, Integer> entry: factorsColumn.entrySet()){

                // The TreeSet drops repeated values and sorts the rest, so a column holding "b",
                // "a " and "b" yields the levels "a" then "b".
                TreeSet<String> valuesTuples = new TreeSet<>();

                for (int j = 1; j < table.length; j++) {

                    // Values are trimmed when levels are built, and the lookup during sample
                    // creation trims the cell the same way.
                    String curValue = table[j][entry.getValue()].trim();

                    valuesTuples.add(curValue);
                }

                for (String curValue : valuesTuples) {

                    ExperimentDesignLevel curLevel = new ExperimentDesignLevel(curValue, entry.getKey());
                    entry.getKey().addLevel(curLevel);
                }
            }

            // Add sample type factor

            ExperimentDesignFactor sampleTypeFactor=new ExperimentDesignFactor(StandardFactors.SAMPLE_CONTROL_TYPE.getName());
            // Built after the column loop above, so this factor's levels are the two fixed
            // SampleType names rather than values gathered from the data.
            ExperimentDesignLevel referenceLevel= new ExperimentDesignLevel(SampleType.TRU_QUANT_REFERENCE.toString(), sampleTypeFactor);
            ExperimentDesignLevel sampleLevel= new ExperimentDesignLevel(SampleType.SAMPLE.toString(), sampleTypeFactor);

            sampleTypeFactor.addLevel(referenceLevel);
            sampleTypeFactor.addLevel(sampleLevel);
            ret.addFactor(sampleTypeFactor);

            if (sampleTypeColum>=0) {

                // With a type column, each row's trimmed cell is looked up by name among these two
                // levels instead of every sample defaulting to SAMPLE.
                factorsColumn.put(sampleTypeFactor, sampleTypeColum);
            }


            // Now, create samples

            for (int j = 1; j < table.length; j++){

                // Id and name are used as written, without the trimming applied to factor cells;
                // every row must have a cell at each mapped column.
                ExperimentalSample newSample=new ExperimentalSample(table[j][sampleIdColum],table[j][sampleNameColum]);

                // Levels are added in the map's iteration order, which need not follow column
                // order.
                for (Map.Entry<ExperimentDesignFactor, Integer> entry: factorsColumn.entrySet()){


                    String levelName=table[j][entry.getValue()].trim();

                    ExperimentDesignFactor curFactor=entry.getKey();

                    ExperimentDesignLevel curLevel=curFactor.getLevelByName(levelName);



                    newSample.addDesignLevel(curLevel);
                }

                if (sampleTypeColum==-1) { //In case there is no difference on sample type, add a SAMPLE_TYPE.SAMPLE for each sample

                    // Every sample in this case shares the same sampleLevel instance.
                    newSample.addDesignLevel(sampleLevel);
                }

                ret.addSample(newSample);
            }



        }

        return ret;

    }
}
