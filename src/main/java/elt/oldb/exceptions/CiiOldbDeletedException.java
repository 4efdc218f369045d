/*
 * Thrown by reads, writes and subscriptions through an object whose data point was deleted.
 */
package elt.oldb.exceptions;

/**
 * Thrown on access to a data point that has been deleted.
 */
public class CiiOldbDeletedException extends Exception {
	public CiiOldbDeletedException(String message) {
		super(message);
	}
}
