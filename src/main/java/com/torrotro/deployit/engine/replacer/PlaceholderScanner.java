package com.torrotro.deployit.engine.replacer;

import java.io.Reader;
import java.util.Set;

/**
 * Finds the placeholder names used in text.
 */
public interface PlaceholderScanner {

    /**
     * Returns each name found in the reader's text.
     */
    Set<String> scan(Reader in);

    /**
     *
     * Delimiters are in format: 'open close' (and should be separated by single space)
     */
    Set<String> scan(Reader in, String delimiters);
}
