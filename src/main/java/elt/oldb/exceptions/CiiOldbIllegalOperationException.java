/*
 * Checked exception built from a message alone, with no cause.
 */
package elt.oldb.exceptions;

/**
 * Thrown when an operation is not allowed on a data point.
 */
public class CiiOldbIllegalOperationException extends Exception {
	public CiiOldbIllegalOperationException(String message) {
		super(message);
	}
}
