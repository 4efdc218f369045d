/*
 * Holds a decoded data point value with its header. Every field is final and set by the one
 * constructor, and only the timestamp, quality and value can be read back.
 */
package elt.oldb.client.redis;

import elt.common.AttributeType;
import elt.oldb.client.CiiOldbDpQuality;

import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Instant;

/**
 * A data point value as read from its stored bytes or from a pub/sub message, with the header
 * fields that came with it.
 */
public class CiiOldbRedisValuePack {
	private final Instant timestamp;
	private final CiiOldbDpQuality quality;
	private final CiiOldbDataLocation storageLocation;
	private final AttributeType valueType;
	private final ByteBuffer extraData;
	private final int valueLength;
	private final Object value;
	private final URI location;
	private final byte[] historyData;

	public CiiOldbRedisValuePack(Instant timestamp, CiiOldbDpQuality quality, CiiOldbDataLocation storageLocation,
			AttributeType valueType, ByteBuffer extraData, int valueLength, Object value, URI location, byte[] historyData) {
		// Stores each argument as given, with no checks or copies, so the buffer and the byte
		// array stay shared with the caller.
		this.timestamp = timestamp;
		this.quality = quality;
		this.storageLocation = storageLocation;
		this.valueType = valueType;
		this.extraData = extraData;
		this.valueLength = valueLength;
		this.value = value;
		this.location = location;
		this.historyData = historyData;
	}

	public Instant getTimestamp() {
		return timestamp;
	}

	public CiiOldbDpQuality getQuality() {
		return quality;
	}

	/**
	 * For a DEL message this is null; for stored REDIS values it is a typed object such as an
	 * Integer, a List or a ByteBuffer.
	 */
	public Object getValue() {
		return value;
	}
}
