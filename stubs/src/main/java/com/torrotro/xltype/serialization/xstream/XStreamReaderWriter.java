// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The XStream that writes entities as XML: an item becomes an element named after its type, with
 * id, token and attributes as XML attributes and a child element per property.
 */
public class XStreamReaderWriter {
    private static final XStream xStream = createXStream();

    public static XStream getConfiguredXStream() {
        return xStream;
    }

    private static XStream createXStream() {
        XStream xStream = new XStream() {
            @Override
            protected MapperWrapper wrapMapper(MapperWrapper next) {
                return new MapperWrapper(next) {
                    @Override
                    @SuppressWarnings("rawtypes")
                    public String serializedClass(Class type) {
                        return type != null && ConfigurationItem.class.isAssignableFrom(type) ? Type.valueOf(type).toString() : super.serializedClass(type);
                    }
                };
            }
        };
        xStream.registerConverter(new CiConverter(), XStream.PRIORITY_VERY_HIGH);
        return xStream;
    }

    private static class CiConverter implements Converter {
        private final ConfigurationItemConverter converter = new ConfigurationItemConverter();

        CiConverter() {
            converter.setWriteValidationMessages(true);
        }

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class type) {
            return type != null && ConfigurationItem.class.isAssignableFrom(type);
        }

        @Override
        public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            converter.writeCi((ConfigurationItem) source, new CiXmlWriter(writer), 0);
        }

        @Override
        public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            throw new UnsupportedOperationException("Items are not read from XML");
        }
    }

    /**
     * XStream has opened the element of the outer item; nested items open their own.
     */
    private static class CiXmlWriter implements CiWriter {
        private final HierarchicalStreamWriter writer;
        private int level;

        CiXmlWriter(HierarchicalStreamWriter writer) {
            this.writer = writer;
        }

        @Override
        public void startCi(String type, String id) {
            if (level++ > 0) {
                writer.startNode(type);
            }
            attribute("id", id);
        }

        @Override
        public void token(String token) {
            attribute("token", token);
        }

        @Override
        public void ciAttributes(CiAttributes attributes) {
            attribute("created-by", attributes.getCreatedBy());
            attribute("created-at", attributes.getCreatedAt());
            attribute("last-modified-by", attributes.getLastModifiedBy());
            attribute("last-modified-at", attributes.getLastModifiedAt());
        }

        @Override
        public void startProperty(String name) {
            writer.startNode(name);
        }

        @Override
        public void endProperty() {
            writer.endNode();
        }

        @Override
        public void valueAsString(String value) {
            writer.setValue(value);
        }

        @Override
        public void valueAsPrimitive(Object value) {
            writer.setValue(value.toString());
        }

        @Override
        public void valuesAsStrings(Collection<?> values) {
            for (Object value : values) {
                writer.startNode("value");
                writer.setValue(String.valueOf(value));
                writer.endNode();
            }
        }

        @Override
        public void mapAsStrings(Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writer.startNode("entry");
                attribute("key", entry.getKey());
                writer.setValue(String.valueOf(entry.getValue()));
                writer.endNode();
            }
        }

        @Override
        public void ciReference(String id) {
            attribute("ref", id);
        }

        @Override
        public void ciReferences(Collection<String> ids) {
            for (String id : ids) {
                writer.startNode("ci");
                attribute("ref", id);
                writer.endNode();
            }
        }

        @Override
        public void startList() {
        }

        @Override
        public void endList() {
        }

        @Override
        public void validationMessages(List<ValidationMessage> messages) {
            writer.startNode("validation-messages");
            for (ValidationMessage message : messages) {
                writer.startNode("validation-message");
                attribute("ci", message.getCiId());
                attribute("property", message.getPropertyName());
                writer.setValue(message.getMessage());
                writer.endNode();
            }
            writer.endNode();
        }

        @Override
        public void endCi() {
            if (--level > 0) {
                writer.endNode();
            }
        }

        private void attribute(String name, Object value) {
            if (value != null) {
                writer.addAttribute(name, value.toString());
            }
        }
    }
}
