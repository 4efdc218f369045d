/*
 * Checked exception with a message; createDataPointByValue raises it for a taken URI.
 */
package elt.oldb.exceptions;

/**
 * Thrown when a data point is created at a URI that is already in use.
 */
public class CiiOldbDpExistsException extends Exception {
	public CiiOldbDpExistsException(String message) {
		super(message);
	}
}
