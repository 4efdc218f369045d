/*
 * Lists the pub/sub message kinds and maps each to and from one byte.
 */
package elt.oldb.client.redis.pubsub;

/**
 * Kinds of pub/sub messages on a data point's channel: SET for a new value or quality, DEL for
 * deletion, CONFIG for a metadata change. The ordinal is written into messages.
 */
public enum CiiOldbRedisMessage {
	SET, DEL, CONFIG;

	public byte getOrdinal() {
		return (byte) ordinal();
	}

	public static CiiOldbRedisMessage getMessage(byte ordinal) {
		// A byte outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		return values()[ordinal];
	}
}
