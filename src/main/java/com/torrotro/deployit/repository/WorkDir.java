package com.torrotro.deployit.repository;

import com.torrotro.overthere.OverthereFile;

/**
 * The directory that artifact files read from the repository are fetched into.
 */
public class WorkDir {

    private final OverthereFile dir;

    public WorkDir(OverthereFile dir) {
        this.dir = dir;
    }

    public OverthereFile getDir() {
        return dir;
    }

    @Override
    public String toString() {
        return "WorkDir[" + dir + "]";
    }
}
