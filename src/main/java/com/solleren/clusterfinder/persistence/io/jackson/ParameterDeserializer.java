/*
 * Wraps Jackson's bean deserializer for exactly three Parameter subclasses so that, once the bean
 * is built, its generic value field is turned from the plain maps or lists Jackson produced into a
 * Range, a TreeSet of ChemicalModification or an ArrayList of ElementLimit. modifyDeserializer
 * picks the classes and ValueFixupDeserializer does the work. The delegate always deserializes
 * first, then fixupValue reads the value through getValue, converts it with the parser's
 * ObjectMapper and writes it back through one reflective Field handle shared by all wrappers.
 */
package com.solleren.clusterfinder.persistence.io.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer;
import com.solleren.clusterfinder.data.ChemicalModification;
import com.solleren.clusterfinder.data.ElementLimit;
import com.solleren.clusterfinder.main.config.parameters.AdductListParameter;
import com.solleren.clusterfinder.main.config.parameters.ElementLimitsParameter;
import com.solleren.clusterfinder.main.config.parameters.Parameter;
import com.solleren.clusterfinder.main.config.parameters.RangeParameter;
import com.solleren.clusterfinder.utils.Range;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeSet;

/**
 * Bean deserializer modifier that fixes up Parameter.value fields after they are
 * deserialized by their declared generic type (which would otherwise be LinkedHashMap).
 *
 * <p>This modifier wraps the default bean deserializer for specific Parameter subclasses
 * that have typed {@code getValue()} accessors and converts the {@code Object value} field
 * to the correct runtime type after standard deserialization.</p>
 */
final class ParameterDeserializer extends BeanDeserializerModifier {

    @Override
    public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                                                   JsonDeserializer<?> serializer) {
        // The class is compared with ==, so subclasses of these three parameter types are not
        // wrapped and keep the raw value.
        Class<?> beanClass = beanDesc.getBeanClass();
        if (beanClass == RangeParameter.class
                || beanClass == AdductListParameter.class
                || beanClass == ElementLimitsParameter.class) {
            // The wrapper remembers the bean class because fixupValue chooses its target type from
            // it, not from the value's contents.
            return new ValueFixupDeserializer(serializer, beanClass);
        }
        // Every other bean keeps Jackson's deserializer unchanged.
        return serializer;
    }

    private static final class ValueFixupDeserializer extends DelegatingDeserializer {

        private static final long serialVersionUID = 1L;

        private static final String VALUE_FIELD_NAME = "value";
        /**
         * Resolved once when the class is initialised and made accessible so a non-public field
         * can be written; if Parameter has no field named value, initialisation fails and no
         * wrapper can be built.
         */
        private static final Field VALUE_FIELD;

        static {
            try {
                VALUE_FIELD = Parameter.class.getDeclaredField(VALUE_FIELD_NAME);
                VALUE_FIELD.setAccessible(true);
            } catch (NoSuchFieldException ex) {
                throw new ExceptionInInitializerError("Parameter class must have a field named '" + VALUE_FIELD_NAME + "'");
            }
        }

        private final Class<?> parameterClass;

        ValueFixupDeserializer(JsonDeserializer<?> delegate, Class<?> parameterClass) {
            super(delegate);
            this.parameterClass = parameterClass;
        }

        @Override
        protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegate) {
            // Jackson calls this when it swaps in a resolved or contextual delegate, and
            // rebuilding the wrapper here keeps the fix-up and the parameter class on the new
            // delegate; returning the bare delegate would drop the conversion.
            return new ValueFixupDeserializer(newDelegate, parameterClass);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            Object result = super.deserialize(p, ctxt);
            // Results that are not a Parameter are passed through untouched.
            if (result instanceof Parameter parameter) {
                // The cast requires the parser's codec to be an ObjectMapper, since convertValue
                // and the type factory come from it.
                fixupValue(parameter, (ObjectMapper) p.getCodec());
            }
            return result;
        }

        private void fixupValue(Parameter parameter, ObjectMapper mapper) throws IOException {
            Object value = parameter.getValue();
            // A null value stays null; there is nothing to convert.
            if (value == null) {
                return;
            }

            Object converted = null;
            if (parameterClass == RangeParameter.class) {
                // Conversion only happens while the value still has its raw JSON shape; a value
                // that is already some other type leaves converted null, so the field is not
                // rewritten.
                if (value instanceof Map<?, ?>) {
                    converted = mapper.convertValue(value, Range.class);
                }
            } else if (parameterClass == AdductListParameter.class) {
                if (value instanceof Collection<?>) {
                    // The elements end up in a TreeSet, so their order and the merging of
                    // duplicates follow the set's ordering of ChemicalModification rather than the
                    // JSON array order.
                    converted = mapper.convertValue(value,
                            mapper.getTypeFactory().constructCollectionType(TreeSet.class, ChemicalModification.class));
                }
            } else if (parameterClass == ElementLimitsParameter.class) {
                if (value instanceof Collection<?>) {
                    converted = mapper.convertValue(value,
                            mapper.getTypeFactory().constructCollectionType(ArrayList.class, ElementLimit.class));
                }
            }

            // Writing only when something was converted keeps values of unexpected shape exactly
            // as the delegate produced them.
            if (converted != null) {
                setValueField(parameter, converted);
            }
        }

        private static void setValueField(Parameter parameter, Object value) throws IOException {
            try {
                VALUE_FIELD.set(parameter, value);
            } catch (IllegalAccessException ex) {
                // The reflective failure is wrapped in an IOException so it leaves through
                // deserialize's declared exception.
                throw new IOException("Failed to set Parameter.value field", ex);
            }
        }
    }
}
