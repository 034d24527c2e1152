/*
 * Import failure for JMeter data that can also carry an input line, which getLine returns and
 * which is the only content of toString.
 */
package com.torrotro.xltest.jmeter;

import com.torrotro.xltest.domain.ImportFailedException;

public class JMeterImportFailedException extends ImportFailedException {

    /**
     * Stays an empty string unless the message-and-line constructor sets it; the two cause-based
     * constructors leave it unchanged.
     */
    private String line = "";

    public JMeterImportFailedException(String message, String line) {
        super(message);
        this.line = line;
    }

    public JMeterImportFailedException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public JMeterImportFailedException(final Throwable cause) {
        super(cause);
    }

    public String getLine() {
        return line;
    }

    @Override
    public String toString() {
        return "JMeterImportFailedException{" +
                "line='" + line + '\'' +
                '}';
    }
}
