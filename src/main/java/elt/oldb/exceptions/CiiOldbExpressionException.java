/*
 * Checked exception whose only constructor takes a message and no cause.
 */
package elt.oldb.exceptions;

/**
 * Thrown when a data point expression cannot be evaluated.
 */
public class CiiOldbExpressionException extends Exception {
	public CiiOldbExpressionException(String message) {
		super(message);
	}
}
