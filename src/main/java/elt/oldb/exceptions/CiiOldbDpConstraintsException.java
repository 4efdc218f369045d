/*
 * Checked exception for a value that breaks metadata limits, optionally naming the limit.
 */
package elt.oldb.exceptions;

/**
 * Thrown when a value breaks the constraints of a data point's metadata.
 */
public class CiiOldbDpConstraintsException extends Exception {
	public CiiOldbDpConstraintsException(String message) {
		super(message);
	}

	public CiiOldbDpConstraintsException(String constraint, String message) {
		// Joins the two with a colon and a space, so "max" and "too big" give "max: too big".
		super(constraint + ": " + message);
	}
}
