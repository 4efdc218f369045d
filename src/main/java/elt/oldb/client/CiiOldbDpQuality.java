/*
 * Converts a value's quality to and from a one-byte ordinal.
 */
package elt.oldb.client;

/**
 * Quality of a data point value. The ordinal is written into stored values.
 */
public enum CiiOldbDpQuality {
	OK, SUSPECT, BAD;

	public byte getOrdinal() {
		return (byte) ordinal();
	}

	public static CiiOldbDpQuality getQuality(byte ordinal) {
		// Ordinals outside 0..2 throw ArrayIndexOutOfBoundsException.
		return values()[ordinal];
	}
}
