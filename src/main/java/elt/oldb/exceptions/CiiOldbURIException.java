/*
 * Raised for URIs naming no data point, such as relative paths.
 */
package elt.oldb.exceptions;

/**
 * Thrown when a URI does not name a data point.
 */
public class CiiOldbURIException extends Exception {
	public CiiOldbURIException(String message) {
		super(message);
	}
}
