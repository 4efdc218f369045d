/*
 * Checked exception carrying only a message, without a cause.
 */
package elt.oldb.exceptions;

/**
 * Thrown when the storage behind the OLDB fails.
 */
public class CiiOldbStorageError extends Exception {
	public CiiOldbStorageError(String message) {
		super(message);
	}
}
