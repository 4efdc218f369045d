/*
 * Checked exception with only a message, for configuration that can't be used.
 */
package elt.oldb.exceptions;

/**
 * Thrown when the OLDB configuration cannot be used.
 */
public class CiiOldbConfigError extends Exception {
	public CiiOldbConfigError(String message) {
		super(message);
	}
}
