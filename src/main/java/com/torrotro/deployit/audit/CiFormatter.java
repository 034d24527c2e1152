/*
 * Turns a CI into indented text for the audit log. The first line is "    type: <type>". When the
 * type exists, each property descriptor adds a "name: value" line. A non-null password value
 * becomes a mask. Collections have their CIs swapped for ids element by element, and any other
 * value is swapped only if it is itself a CI.
 */
package com.torrotro.deployit.audit;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;

/**
 * Writes a CI for the audit log: its type and one line per property. Referenced CIs are shown by
 * id and passwords masked.
 */
public class CiFormatter {

    /**
     * Replaces a ConfigurationItem with its id and returns any other value unchanged, including
     * null.
     */
    private static final Function<Object, Object> CI_AS_ID = new Function<Object, Object>() {
        @Override
        public Object apply(Object value) {
            return value instanceof ConfigurationItem ? ((ConfigurationItem) value).getId() : value;
        }
    };

    public String format(ConfigurationItem ci) {
        StringBuilder text = new StringBuilder("    type: ").append(ci.getType());
        // For a type that does not exist, the text stays the single type line.
        if (ci.getType().exists()) {
            for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
                Object value = pd.get(ci);
                // Only non-null passwords are masked: a null password falls through to CI_AS_ID
                // and prints as "null".
                if (value != null && pd.isPassword()) {
                    value = "********";
                } else if (value instanceof Collection) {
                    // The lazy transformed view prints as its elements, e.g. "[id1, id2]". A Map
                    // is not a Collection, so it takes the else branch and prints its CIs as they
                    // are.
                    value = Collections2.transform((Collection<?>) value, CI_AS_ID);
                } else {
                    value = CI_AS_ID.apply(value);
                }
                text.append("\n    ").append(pd.getName()).append(": ").append(value);
            }
        }
        return text.toString();
    }
}
