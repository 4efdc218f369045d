/*
 * Checked exception carrying only a message; no cause can be attached.
 */
package elt.oldb.exceptions;

/**
 * Thrown when data points depend on each other in a cycle.
 */
public class CiiOldbCyclicDependencyException extends Exception {
	public CiiOldbCyclicDependencyException(String message) {
		super(message);
	}
}
