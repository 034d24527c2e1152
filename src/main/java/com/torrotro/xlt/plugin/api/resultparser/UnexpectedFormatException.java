/*
 * Import failure for files in an unexpected format. The constructor rejects a null or empty
 * collection and keeps an immutable list of the files in the public files field.
 */
package com.torrotro.xlt.plugin.api.resultparser;

import com.google.common.collect.ImmutableList;
import com.torrotro.overthere.OverthereFile;

import java.util.Collection;
import java.util.List;

public class UnexpectedFormatException extends ImportFailedException {

    public final List<OverthereFile> files;

    public UnexpectedFormatException(String message, Collection<OverthereFile> files) {
        super(message);
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("Expecting a list of files");
        }
        this.files = ImmutableList.<OverthereFile>builder().addAll(files).build();
    }
}
