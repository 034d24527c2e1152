/*
 * Every question prints its default in brackets and reads one line through readLine. readLine also
 * records end of input in a shared static flag and exits the process on "exitsetup". The typed
 * helpers loop on invalid answers until an acceptable one arrives.
 */
package com.torrotro.deployit.setup;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Questions of the setup answered on standard input, one line per answer. An empty answer (or the
 * end of the input) takes the default shown in brackets; "exitsetup" ends the setup.
 */
public class SetupHelperMethods {

    private static final String EXIT_SETUP = "exitsetup";

    /**
     * Set by each readLine and read by getValidNotEmptyStringResponse, so that an empty default at
     * end of input fails instead of looping forever.
     */
    private static boolean endOfInput;

    private SetupHelperMethods() {
    }

    public static void printEmptyLine() {
        System.out.println();
    }

    public static boolean getBooleanResponse(boolean defaultValue) {
        while (true) {
            // The default is passed as "yes" or "no", so an empty answer or ended input turns into
            // one of the accepted words and the loop ends.
            String answer = ask(defaultValue ? "yes" : "no");
            if (answer.equalsIgnoreCase("yes") || answer.equalsIgnoreCase("y")) {
                return true;
            }
            if (answer.equalsIgnoreCase("no") || answer.equalsIgnoreCase("n")) {
                return false;
            }
            System.out.println("Illegal value, options are yes or no.");
        }
    }

    public static String getStringResponse(String defaultValue) {
        return ask(defaultValue);
    }

    public static String getValidNotEmptyStringResponse(String defaultValue) {
        while (true) {
            String answer = ask(defaultValue);
            if (!answer.isEmpty()) {
                return answer;
            }
            // Only reached with an empty default: at end of input every later read is empty again,
            // so the loop would never end.
            if (endOfInput) {
                throw new RuntimeIOException("Standard input has ended without a value", new EOFException());
            }
            System.out.println("Illegal value, the value may not be empty.");
        }
    }

    public static int getValidIntegerResponse(int defaultValue) {
        while (true) {
            // An empty answer yields the default's text, which always parses; only a typed
            // non-number loops again.
            String answer = ask(Integer.toString(defaultValue));
            try {
                return Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                System.out.println("Illegal value, please enter a number.");
            }
        }
    }

    /**
     * Asks twice until both answers are the same; an empty password is returned as is.
     */
    public static String getConfirmedPassword() {
        while (true) {
            System.out.print("New password: ");
            // Read without ask, so there is no default; at end of input both reads are empty and
            // "" is returned.
            String password = readLine();
            System.out.print("Re-type password: ");
            if (password.equals(readLine())) {
                return password;
            }
            System.out.println("Passwords do not match, please try again.");
        }
    }

    private static String ask(String defaultValue) {
        System.out.print("[" + defaultValue + "]: ");
        String answer = readLine();
        return answer.isEmpty() ? defaultValue : answer;
    }

    /**
     * Reads standard input byte by byte, so nothing after the line is taken from System.in.
     */
    private static String readLine() {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try {
            int b;
            for (b = System.in.read(); b != -1 && b != '\n'; b = System.in.read()) {
                // Carriage returns are dropped so CRLF line endings don't end up in answers.
                if (b != '\r') {
                    line.write(b);
                }
            }
            endOfInput = b == -1;
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot read the answer from standard input", e);
        }
        String answer = line.toString().trim();
        // Checked here, so "exitsetup" ends the setup with status 1 from any prompt, the password
        // prompts included.
        if (EXIT_SETUP.equalsIgnoreCase(answer)) {
            System.out.println("Exiting setup.");
            System.exit(1);
        }
        return answer;
    }
}
