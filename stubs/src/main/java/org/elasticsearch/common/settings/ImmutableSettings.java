// Stand-in for Elasticsearch 1.x org.elasticsearch.common.settings.ImmutableSettings: the node settings as strings.
package org.elasticsearch.common.settings;

import java.util.HashMap;
import java.util.Map;

public class ImmutableSettings {

    private final Map<String, String> settings;

    private ImmutableSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    public String get(String key, String defaultValue) {
        String value = settings.get(key);
        return value != null ? value : defaultValue;
    }

    public static class Builder {

        private final Map<String, String> settings = new HashMap<String, String>();

        public Builder put(String key, String value) {
            settings.put(key, value);
            return this;
        }

        public Builder put(String key, boolean value) {
            return put(key, String.valueOf(value));
        }

        public Builder put(String key, int value) {
            return put(key, String.valueOf(value));
        }

        public Builder put(ImmutableSettings other) {
            settings.putAll(other.settings);
            return this;
        }

        public ImmutableSettings build() {
            return new ImmutableSettings(new HashMap<String, String>(settings));
        }
    }
}
