/*
 * Raised by writeValue and setQuality after setWriteEnabled(false), until writing is enabled
 * again.
 */
package elt.oldb.exceptions;

/**
 * Thrown on a write while writing is disabled.
 */
public class CiiOldbWriteDisabledException extends Exception {
	public CiiOldbWriteDisabledException(String message) {
		super(message);
	}
}
