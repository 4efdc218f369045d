/*
 * Raised by createDataPoint and setMetadata for unknown instance names or a mismatched metadata
 * class.
 */
package elt.oldb.exceptions;

/**
 * Thrown when a metadata instance or class is not known.
 */
public class CiiOldbUndefinedMetadataException extends Exception {
	public CiiOldbUndefinedMetadataException(String message) {
		super(message);
	}
}
