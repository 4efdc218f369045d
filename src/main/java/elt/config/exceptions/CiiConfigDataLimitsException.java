/*
 * Carries a limit violation; getCiiMessage returns the same text as getMessage, and callers copy
 * it into OLDB constraint exceptions.
 */
package elt.config.exceptions;

/**
 * Thrown when a configuration value lies outside the limits of its metadata.
 */
public class CiiConfigDataLimitsException extends Exception {
    public CiiConfigDataLimitsException(String message) {
        super(message);
    }

    public String getCiiMessage() {
        return getMessage();
    }
}
