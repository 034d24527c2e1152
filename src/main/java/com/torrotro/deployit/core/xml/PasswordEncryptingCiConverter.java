/*
 * Extends the XML CI converter so that password properties are encrypted when written and
 * decrypted when read, while the other properties keep the superclass behaviour. Collection and
 * map properties of strings are read into view objects that wrap StringValue elements. On write,
 * those views are unwrapped back to plain strings through the shared encrypter. Properties holding
 * CIs are written as bare id references.
 */
package com.torrotro.deployit.core.xml;

import com.google.common.collect.Collections2;
import com.google.common.collect.Maps;
import com.torrotro.deployit.core.AbstractStringView;
import com.torrotro.deployit.core.ListOfStringView;
import com.torrotro.deployit.core.MapStringStringView;
import com.torrotro.deployit.core.SetOfStringView;
import com.torrotro.deployit.core.StringValue;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.EncryptedDictionary;
import com.torrotro.deployit.repository.StringValueConverter;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xltype.serialization.CiReader;
import com.torrotro.xltype.serialization.CiWriter;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PasswordEncryptingCiConverter extends ConfigurationItemConverter {

    /**
     * One encrypter serves both directions, and the StringValueConverter below is built on it, so
     * values read and written share the same keys.
     */
    private final PasswordEncrypter passwordEncrypter = PasswordEncrypter.getInstance();
    private final StringValueConverter converter = new StringValueConverter(passwordEncrypter);

    public PasswordEncryptingCiConverter() {
        this.setWriteValidationMessages(true);
    }

    @Override
    protected void writeStringProperty(Object value, PropertyDescriptor propertyDescriptor,
            CiWriter writer) {
        if (propertyDescriptor.isPassword()) {
            // Password strings bypass the superclass writer and are stored in the form returned by
            // ensureEncrypted. The read path at readStringProperty undoes this with
            // ensureDecrypted, so a value round-trips through the document.
            writer.valueAsString(passwordEncrypter.ensureEncrypted(value.toString()));
        } else {
            super.writeStringProperty(value, propertyDescriptor, writer);
        }
    }

    @Override
    protected void writeCollectionOfStringProperty(Object value, PropertyDescriptor propertyDescriptor,
            CiWriter writer) {
        // Only view objects are rewritten here; any other collection reaches the superclass
        // unchanged.
        if (value instanceof AbstractStringView) {
            if (propertyDescriptor.isPassword()) {
                // A password view is replaced by its encrypt() result before it is unwrapped, so
                // its elements go through the same string conversion as every other view.
                value = ((AbstractStringView) value).encrypt();
            }
            //we assume that only user input is passed here (i.e. Strings that needs to be encrypted before stored)
            value = Collections2.transform(((AbstractStringView<StringValue>) value).getWrapped(), StringValueConverter.valueToString(passwordEncrypter, true));
        }
        super.writeCollectionOfStringProperty(value, propertyDescriptor, writer);
    }

    @Override
    protected void writeMapStringStringProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        // Same scheme as for string collections: password maps are passed through encrypt() and
        // then mapped to plain strings value by value, keeping their keys.
        if (value instanceof MapStringStringView) {
            if (propertyDescriptor.isPassword()) {
                value = ((MapStringStringView) value).encrypt();
            }
            //we assume that only user input is passed here (i.e. Strings that needs to be encrypted before stored)
            value = Maps.transformValues(((MapStringStringView<StringValue>) value).getWrapped(), StringValueConverter.valueToString(passwordEncrypter, true));
        }
        super.writeMapStringStringProperty(value, propertyDescriptor, writer);
    }

    @Override
    protected void writeCollectionOfCiProperty(Object value, PropertyDescriptor propertyDescriptor, CiWriter writer) {
        // The value is cast without a check, so this method relies on being called only for
        // collection-of-CI properties.
        Collection<ConfigurationItem> cis = (Collection<ConfigurationItem>) value;
        Collection<String> ids = new ArrayList(cis.size());
        for (ConfigurationItem ci : cis) {
            ids.add(ci.getId());
        }
        // Only the ids are written, never the referenced items themselves, and in the collection's
        // iteration order; an empty collection gives an empty reference list.
        writer.ciReferences(ids);
    }

    @Override
    protected void readStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor,
                                      CiReader reader) {
        if (propertyDescriptor.isPassword()) {
            propertyDescriptor.set(ci, passwordEncrypter.ensureDecrypted(reader.getStringValue()));
        } else {
            super.readStringProperty(ci, propertyDescriptor, reader);
        }
    }

    @Override
    protected void readCollectionOfStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor,
            CiReader reader) {
        AbstractStringView value;
        // Sets are read into a LinkedHashSet, which keeps the document order and drops repeated
        // strings; every other kind becomes an ArrayList that keeps duplicates.
        if(propertyDescriptor.getKind() == PropertyKind.SET_OF_STRING) {        
            value = new SetOfStringView(this.<Set<StringValue>>readConverted(reader, new LinkedHashSet<StringValue>()));
        } else {
            value = new ListOfStringView(this.<List<StringValue>>readConverted(reader, new ArrayList<StringValue>()));
        }
        if (propertyDescriptor.isPassword()) {
            // Password collections get the same encrypt() step as on write, so the object set on
            // the CI has the same form in both directions.
            value = value.encrypt();
        }
        propertyDescriptor.set(ci, value);
    }

    //Set<StringValue> or List<StringValue>
    private <T extends Collection<StringValue>> T readConverted(CiReader reader, T convertedStrings) {
        List<String> rawStrings = reader.getStringValues();
        for (String string : rawStrings) {
            // Each raw string becomes a StringValue through the single-argument convert call; the
            // map reader below uses the two-argument form instead.
            convertedStrings.add(converter.convert(string));
        }
        return convertedStrings;
    }

    @Override
    protected void readMapStringStringProperty(ConfigurationItem ci, PropertyDescriptor propertyDescriptor,
                                               CiReader reader) {
        // A HashMap is used, so entry order from the document is not kept.
        Map<String, StringValue> map = Maps.newHashMap();
        // The flag is true only when the CI's type equals EncryptedDictionary exactly, and it is
        // passed to convert for every value in the map.
        boolean encrypt = ci.getType().equals(Type.valueOf(EncryptedDictionary.class));
        for (Map.Entry<String, String> entry : reader.<String>getStringMap().entrySet()) {
            map.put(entry.getKey(), converter.convert(entry.getValue(), encrypt));
        }
        MapStringStringView value = new MapStringStringView(map);
        if (propertyDescriptor.isPassword()) {
            value = value.encrypt();
        }
        propertyDescriptor.set(ci, value);
    }
}
