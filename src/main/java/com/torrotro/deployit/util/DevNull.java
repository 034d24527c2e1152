package com.torrotro.deployit.util;

import java.io.OutputStream;

/**
 * An output stream that drops what is written.
 */
public class DevNull extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
