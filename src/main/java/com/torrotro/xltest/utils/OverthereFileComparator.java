/*
 * Orders OverthereFile objects by String.compareTo on their paths, so the order is lexicographic
 * and case-sensitive; equal paths compare as 0.
 */
package com.torrotro.xltest.utils;

import com.torrotro.overthere.OverthereFile;

import java.util.Comparator;

/**
 * Orders files by path.
 */
public class OverthereFileComparator implements Comparator<OverthereFile> {

    @Override
    public int compare(OverthereFile file1, OverthereFile file2) {
        return file1.getPath().compareTo(file2.getPath());
    }
}
