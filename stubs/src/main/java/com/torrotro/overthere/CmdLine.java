// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A command line as a list of arguments, so each protocol can start it in its own form.
 */
public class CmdLine {

    private static final Pattern UNIX_PLAIN = Pattern.compile("[\\w./=:,+@%-]+");
    private static final Pattern WINDOWS_PLAIN = Pattern.compile("[^\\s\"&|<>^%]+");

    private final List<String> arguments = new ArrayList<String>();

    public static CmdLine build(String... arguments) {
        CmdLine cmdLine = new CmdLine();
        cmdLine.arguments.addAll(Arrays.asList(arguments));
        return cmdLine;
    }

    public List<String> getArguments() {
        return Collections.unmodifiableList(arguments);
    }

    /**
     * The arguments as one line for a shell of the given family, each quoted where it needs it:
     * run "a b" gives run 'a b' on UNIX. No argument here is secret, so the line for logging
     * (forLogging) is the same.
     */
    public String toCommandLine(OperatingSystemFamily os, boolean forLogging) {
        StringBuilder line = new StringBuilder();
        for (String argument : arguments) {
            if (line.length() > 0) {
                line.append(' ');
            }
            if (os == OperatingSystemFamily.WINDOWS) {
                line.append(WINDOWS_PLAIN.matcher(argument).matches() ? argument : "\"" + argument.replace("\"", "\\\"") + "\"");
            } else {
                line.append(UNIX_PLAIN.matcher(argument).matches() ? argument : "'" + argument.replace("'", "'\\''") + "'");
            }
        }
        return line.toString();
    }
}
