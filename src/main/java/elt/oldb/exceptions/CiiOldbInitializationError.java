/*
 * Raised by CiiOldb.getInstance when the configured Redis address can't be reached.
 */
package elt.oldb.exceptions;

/**
 * Thrown when the OLDB client cannot connect to its storage or read its metadata.
 */
public class CiiOldbInitializationError extends Exception {
	public CiiOldbInitializationError(String message) {
		super(message);
	}
}
