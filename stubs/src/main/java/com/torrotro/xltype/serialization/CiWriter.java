// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Target of ConfigurationItemConverter: the calls of one item come in the order startCi, token,
 * ciAttributes, the properties (startProperty, one value call, endProperty), validationMessages,
 * endCi.
 */
public interface CiWriter {

    void startCi(String type, String id);

    void token(String token);

    void ciAttributes(CiAttributes attributes);

    void startProperty(String name);

    void endProperty();

    void valueAsString(String value);

    /** A number or a boolean. */
    void valueAsPrimitive(Object value);

    void valuesAsStrings(Collection<?> values);

    void mapAsStrings(Map<?, ?> map);

    void ciReference(String id);

    void ciReferences(Collection<String> ids);

    /** Around a list of items written in full. */
    void startList();

    void endList();

    void validationMessages(List<ValidationMessage> messages);

    void endCi();
}
