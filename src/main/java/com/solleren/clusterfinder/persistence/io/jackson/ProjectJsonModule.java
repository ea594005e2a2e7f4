/*
 * Registers custom JSON handling for files, number formats and several map-key types, and on setup
 * adds ParameterDeserializer so Parameter values get their typed form back. Files are written as
 * forward-slash path strings. Number formats are written as an object holding only their pattern
 * and always read back as a DecimalFormat. Assay and molecular formula keys have both a writer and
 * a reader that must stay symmetric. The other key types only get a reader that rebuilds the
 * object from the key string alone, filling their remaining constructor arguments with null or
 * zero.
 */
package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.KeyDeserializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.solleren.clusterfinder.data.AssayMethod;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.CompoundLibrary;
import com.solleren.clusterfinder.data.DataFile;
import com.solleren.clusterfinder.data.LCMSFeature;
import com.solleren.clusterfinder.utils.FilePaths;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

/**
 * Jackson module that teaches the project mapper how to serialize and deserialize
 * host types that need explicit handling (for example {@link File}).
 */
public final class ProjectJsonModule extends SimpleModule {

    private static final long serialVersionUID = 1L;

    public ProjectJsonModule() {
        // The module name identifies this module to the ObjectMapper when it is registered.
        super("ClusterFinderProjectModule");

        // Paths are normalised to forward slashes in both directions, so a saved project reads
        // back with the same separators whatever the platform that wrote it.
        addSerializer(File.class, new FileSerializer());
        addDeserializer(File.class, new FileDeserializer());

        // Both classes get their own serializer and deserializer, so a field declared as either
        // type is handled.
        addSerializer(NumberFormat.class, new NumberFormatSerializer());
        addDeserializer(NumberFormat.class, new NumberFormatDeserializer());

        addSerializer(DecimalFormat.class, new DecimalFormatSerializer());
        addDeserializer(DecimalFormat.class, new DecimalFormatDeserializer());

        // Map key serializers/deserializers for types used as map keys
        addKeySerializer(AssayMethod.class, new AssayMethodKeySerializer());
        // The key deserializer splits on '|', mirroring the "id|name" form the key serializer
        // writes.
        addKeyDeserializer(AssayMethod.class, new AssayMethodKeyDeserializer());
        // These key readers rebuild the object from the key text only; any other state of the key
        // object is not restored from the map key.
        addKeyDeserializer(DataFile.class, new DataFileKeyDeserializer());
        addKeyDeserializer(ChemicalModification.class, new ChemicalModificationKeyDeserializer());
        addKeyDeserializer(CompoundLibrary.class, new CompoundLibraryKeyDeserializer());
        addKeyDeserializer(IMolecularFormula.class, new IMolecularFormulaKeyDeserializer());
        // A formula key is written as its formula string and parsed back from it by the matching
        // key deserializer.
        addKeySerializer(IMolecularFormula.class, new IMolecularFormulaKeySerializer());
        addKeyDeserializer(LCMSFeature.class, new LCMSFeatureKeyDeserializer());
    }

    @Override
    public void setupModule(SetupContext context) {
        // super.setupModule installs everything registered in the constructor; the bean
        // deserializer modifier is then added through the same context.
        super.setupModule(context);
        context.addBeanDeserializerModifier(new ParameterDeserializer());
    }

    private static final class FileSerializer extends JsonSerializer<File> {
        @Override
        public void serialize(File file, JsonGenerator gen, SerializerProvider provider) throws IOException {
            // The path is passed through FilePaths.toForwardSlashes on both write and read, so the two directions must
            // stay symmetric.
            gen.writeString(FilePaths.toForwardSlashes(file.getPath()));
        }
    }

    private static final class FileDeserializer extends JsonDeserializer<File> {
        @Override
        public File deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The path goes through toForwardSlashes again on read, so files written before
            // normalisation also load with forward slashes.
            return new File(FilePaths.toForwardSlashes(p.getValueAsString()));
        }
    }

    private static final class NumberFormatSerializer extends JsonSerializer<NumberFormat> {
        @Override
        public void serialize(NumberFormat format, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            gen.writeStartObject();
            // The pattern is all that is stored; other settings of the format, such as its
            // rounding mode, are not written.
            if (format instanceof DecimalFormat decimalFormat) {
                gen.writeStringField("pattern", decimalFormat.toPattern());
            } else {
                // Non-decimal formats are stored with a default pattern
                gen.writeStringField("pattern", "0.###");
            }
            gen.writeEndObject();
        }
    }

    private static final class NumberFormatDeserializer extends JsonDeserializer<NumberFormat> {
        @Override
        public NumberFormat deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole object is read as a tree, so fields other than pattern are ignored.
            JsonNode node = p.readValueAsTree();
            String pattern = requireText(node, "pattern", "NumberFormat", p);
            // Every NumberFormat is rebuilt as a DecimalFormat whose symbols, such as the decimal
            // separator, come from the reading JVM's default locale, and a malformed pattern makes
            // the constructor throw IllegalArgumentException.
            return new DecimalFormat(pattern);
        }
    }

    private static final class DecimalFormatSerializer extends JsonSerializer<DecimalFormat> {
        @Override
        public void serialize(DecimalFormat format, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            gen.writeStartObject();
            // toPattern gives the non-localized pattern, which the DecimalFormat constructor reads
            // back.
            gen.writeStringField("pattern", format.toPattern());
            gen.writeEndObject();
        }
    }

    private static final class DecimalFormatDeserializer extends JsonDeserializer<DecimalFormat> {
        @Override
        public DecimalFormat deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.readValueAsTree();
            String pattern = requireText(node, "pattern", "DecimalFormat", p);
            return new DecimalFormat(pattern);
        }
    }

    /** Writes an assay key as {@code methodId|methodName}. */
    private static final class AssayMethodKeySerializer extends JsonSerializer<AssayMethod> {
        @Override
        public void serialize(AssayMethod method, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            // The reader splits at the first '|', so the id must not contain one, while the name
            // may.
            gen.writeFieldName(method.getMethodId() + "|" + method.getMethodName());
        }
    }

    /** Reads an assay key written as {@code methodId|methodName}; without a separator the key is used for both. */
    private static final class AssayMethodKeyDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            int separator = key.indexOf('|');
            // A key without '|', e.g. "A1", becomes an AssayMethod with id and name both "A1".
            if (separator < 0) {
                return new AssayMethod(key, key);
            }
            String methodId = key.substring(0, separator);
            // For "A1|Pos|x" the separator is at index 2, giving id "A1" and name "Pos|x", because
            // everything after the first '|' goes to the name.
            String methodName = key.substring(separator + 1);
            return new AssayMethod(methodId, methodName);
        }
    }

    private static final class DataFileKeyDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // The key becomes the first constructor argument and the second is null.
            return new DataFile(key, null);
        }
    }

    private static final class ChemicalModificationKeyDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // Only the key text is recovered; the numeric argument is always 0.
            return new ChemicalModification(key, 0);
        }
    }

    private static final class CompoundLibraryKeyDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // The library is rebuilt from its key string alone.
            return new CompoundLibrary(key);
        }
    }

    private static final class IMolecularFormulaKeySerializer extends JsonSerializer<IMolecularFormula> {
        @Override
        public void serialize(IMolecularFormula formula, JsonGenerator gen, SerializerProvider provider)
                throws IOException {
            // CDK's getString turns the formula into text such as "C6H12O6", which
            // getMolecularFormula parses back on read.
            gen.writeFieldName(MolecularFormulaManipulator.getString(formula));
        }
    }

    /**
     * Parses a formula key; keys that look like an object's toString() or fail to parse
     * yield an empty formula.
     */
    private static final class IMolecularFormulaKeyDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // A null key also falls through to the empty formula below.
            if (key != null && !key.contains("openscience") && !key.contains("MolecularFormula")) {
                try {
                    return MolecularFormulaManipulator.getMolecularFormula(key, DefaultChemObjectBuilder.getInstance());
                } catch (Exception ex) {
                    // Any parse failure is absorbed here, so a bad key never fails the whole map
                    // read; it maps to an empty formula.
                    return DefaultChemObjectBuilder.getInstance().newInstance(IMolecularFormula.class);
                }
            }
            return DefaultChemObjectBuilder.getInstance().newInstance(IMolecularFormula.class);
        }
    }

    private static final class LCMSFeatureKeyDeserializer extends KeyDeserializer {
        @Override
        public Object deserializeKey(String key, DeserializationContext ctxt) {
            // Only the key text is recovered; the numeric argument is always 0.0.
            return new LCMSFeature(key, 0.0);
        }
    }

    private static int requireInt(JsonNode node, String field, String typeName, JsonParser p)
            throws JsonMappingException {
        JsonNode fieldNode = node.get(field);
        if (fieldNode == null) {
            throw JsonMappingException.from(p,
                    "Missing required field '" + field + "' in " + typeName + " object");
        }
        return fieldNode.asInt();
    }

    /**
     * A missing field raises a JsonMappingException tied to the parser's position, while a present
     * field of another kind is turned into text by asText instead of being rejected.
     */
    private static String requireText(JsonNode node, String field, String typeName, JsonParser p)
            throws JsonMappingException {
        JsonNode fieldNode = node.get(field);
        if (fieldNode == null) {
            throw JsonMappingException.from(p,
                    "Missing required field '" + field + "' in " + typeName + " object");
        }
        return fieldNode.asText();
    }

}
