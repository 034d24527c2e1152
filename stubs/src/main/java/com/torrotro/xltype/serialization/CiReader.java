// Stands in for the maker's CI serialization library (com.torrotro.xltype.serialization): own code,
// only the members this project calls.
package com.torrotro.xltype.serialization;

import java.util.List;
import java.util.Map;

/**
 * One serialized configuration item. The value getters read the property last moved into.
 */
public interface CiReader {

    /** The type name, or null when the item does not say. */
    String getType();

    String getId();

    /** The "$token" of the item, or null. */
    String getToken();

    /** The names of the properties present, without "id", "type" and "$" keys. */
    List<String> getPropertyNames();

    void moveIntoProperty(String name);

    String getStringValue();

    List<String> getStringValues();

    <T> Map<String, T> getStringMap();

    /**
     * The items of a CI property: a CiReader for each nested item, the id String for each
     * reference. Null gives an empty list.
     */
    List<Object> getCiValues();
}
