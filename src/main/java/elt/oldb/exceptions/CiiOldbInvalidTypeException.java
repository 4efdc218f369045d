/*
 * Raised by setMetadata when the named instance does not fit the point's type.
 */
package elt.oldb.exceptions;

/**
 * Thrown when a data point's type does not match the requested one.
 */
public class CiiOldbInvalidTypeException extends Exception {
	public CiiOldbInvalidTypeException(String message) {
		super(message);
	}
}
