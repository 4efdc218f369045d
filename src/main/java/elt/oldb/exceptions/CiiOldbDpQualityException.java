/*
 * Checked exception carrying only a message, with no cause attached.
 */
package elt.oldb.exceptions;

/**
 * Thrown when a data point's quality does not allow the operation.
 */
public class CiiOldbDpQualityException extends Exception {
	public CiiOldbDpQualityException(String message) {
		super(message);
	}
}
