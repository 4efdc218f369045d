/*
 * Raised by getDataPoint, getChildren and filtered getDataPoints for URIs with no data point.
 */
package elt.oldb.exceptions;

/**
 * Thrown when no data point is stored at a URI.
 */
public class CiiOldbDpUndefinedException extends Exception {
	public CiiOldbDpUndefinedException(String message) {
		super(message);
	}
}
