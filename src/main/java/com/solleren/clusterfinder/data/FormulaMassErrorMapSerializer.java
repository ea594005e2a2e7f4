/*
 * Writes a map from molecular formulas to mass errors as one JSON object: each formula's CDK
 * string form becomes a field name, and its value is the number.
 */
package com.solleren.clusterfinder.data;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public final class FormulaMassErrorMapSerializer extends JsonSerializer<Map<IMolecularFormula, Double>> {

    @Override
    public void serialize(Map<IMolecularFormula, Double> map, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // A null map becomes JSON null rather than an empty object.
        if (map == null) {
            jgen.writeNull();
        } else {
            jgen.writeStartObject();
            for (Map.Entry<IMolecularFormula, Double> entry : map.entrySet()) {
                // Two formulas with the same string form produce repeated field names.
                jgen.writeNumberField(MolecularFormulaManipulator.getString(entry.getKey()), entry.getValue());
            }
            jgen.writeEndObject();
        }
    }
}
