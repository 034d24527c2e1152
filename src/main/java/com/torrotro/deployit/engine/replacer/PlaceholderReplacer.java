package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;

/**
 * Copies text from in to out, substituting placeholders with values from properties.
 */
public interface PlaceholderReplacer {
    void replace(Reader in, Writer out, Map<String, String> properties);

    /**
     *
     * Delimiters are in format: 'open close' (and should be separated by single space)
     */
    void replace(Reader in, Writer out, Map<String, String> properties, String delimiters);

}
