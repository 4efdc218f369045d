/*
 * A checked exception that carries only a message; MdOldbArray throws it for element classes it
 * does not support.
 */
package elt.error;

/**
 * Thrown when a Java type has no matching attribute type.
 */
public class CiiInvalidTypeException extends Exception {
	public CiiInvalidTypeException(String message) {
		super(message);
	}
}
