/*
 * Lists where a data point value is kept, and maps each location to and from one byte.
 */
package elt.oldb.client.redis;

/**
 * Where a data point value is stored. REDIS values are stored by their type; MEMORY_ONLY_REDIS and
 * HDFS values are held as plain strings. The ordinal is written into stored values.
 */
public enum CiiOldbDataLocation {
	REDIS, MEMORY_ONLY_REDIS, HDFS;

	public byte getOrdinal() {
		return (byte) ordinal();
	}

	public static CiiOldbDataLocation getLocation(byte ordinal) {
		// A byte outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return values()[ordinal];
	}
}
