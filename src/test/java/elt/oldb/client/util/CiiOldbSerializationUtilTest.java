/*
 * Round-trip tests of the byte format for stored data point values and pub/sub messages, and
 * checks that corrupted headers are refused with IOException. serialize fixes time, SUSPECT
 * quality, REDIS location and no extra data, so only type and value vary. Each value is decoded,
 * then written again from its decoded form, so decoded objects must be valid input too.
 */
package elt.oldb.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import elt.common.AttributeType;
import elt.oldb.client.CiiOldbDpQuality;
import elt.oldb.client.redis.CiiOldbDataLocation;
import elt.oldb.client.redis.CiiOldbPubSubMessagePack;
import elt.oldb.client.redis.CiiOldbRedisValuePack;
import elt.oldb.client.redis.pubsub.CiiOldbRedisMessage;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CiiOldbSerializationUtilTest {
	static final URI uri = URI.create("cii.oldb:/a/b");
	/**
	 * Has milliseconds, so an exact match shows they survive encoding.
	 */
	static final Instant time = Instant.parse("2026-01-02T03:04:05.678Z");

	static byte[] serialize(AttributeType type, Object value) throws IOException {
		return CiiOldbSerializationUtil.serializeDP(time, CiiOldbDpQuality.SUSPECT, CiiOldbDataLocation.REDIS, type, null, value);
	}

	@Test
	void dataPointRoundTripsEveryValueTypeAlsoWhenWrittenAgain() throws IOException {
		// Insertion order makes failures appear type by type in a fixed order.
		Map<AttributeType, Object> values = new LinkedHashMap<>();
		values.put(AttributeType.BOOLEAN, true);
		values.put(AttributeType.INT8, (byte) -2);
		values.put(AttributeType.INT16, (short) -300);
		values.put(AttributeType.INT32, -70000);
		values.put(AttributeType.INT64, -1L << 40);
		values.put(AttributeType.SINGLE, 1.5f);
		values.put(AttributeType.DOUBLE, -2.25);
		// Non-ASCII characters check that the string encoding round-trips beyond single bytes.
		values.put(AttributeType.STRING, "\u00e9t\u00e9");
		// A direct buffer of capacity 4 holding 3 bytes after flip: only the remaining bytes must
		// be written, and the decoded buffer is compared by them.
		values.put(AttributeType.BINARY, ByteBuffer.allocateDirect(4).put(new byte[] { 1, 2, 3 }).flip());
		// Holds an empty string between two others.
		values.put(AttributeType.VECTOR_STRING, List.of("ab", "", "c"));
		values.put(AttributeType.VECTOR_INT16, List.of((short) 1, (short) -2));
		values.put(AttributeType.VECTOR_INT32, List.of(1, -2));
		// Matrix values are flat lists, like vectors.
		values.put(AttributeType.MATRIX2D_INT64, List.of(1L, -2L));
		values.put(AttributeType.MATRIX2D_SINGLE, List.of(1.5f, -2f));
		values.put(AttributeType.VECTOR_DOUBLE, List.of(1.5, -2.0));
		for (Map.Entry<AttributeType, Object> entry : values.entrySet()) {
			CiiOldbRedisValuePack pack = CiiOldbSerializationUtil.deserializeDP(serialize(entry.getKey(), entry.getValue()), uri);
			// The type name labels a failing assertion.
			assertEquals(entry.getValue(), pack.getValue(), entry.getKey().name());
			assertEquals(time, pack.getTimestamp());
			assertEquals(CiiOldbDpQuality.SUSPECT, pack.getQuality());
			Object again = CiiOldbSerializationUtil.deserializeDP(serialize(entry.getKey(), pack.getValue()), uri).getValue();
			assertEquals(entry.getValue(), again, entry.getKey().name() + " written again");
		}
		// A null element of a string vector reads back as an empty string.
		assertEquals(List.of("ab", ""), CiiOldbSerializationUtil
				.deserializeDP(serialize(AttributeType.VECTOR_STRING, Arrays.asList("ab", null)), uri).getValue());
	}

	@Test
	void messagesRoundTripWithValueOnlyForSet() throws IOException {
		// SET carries a value with its type, quality and location.
		byte[] set = CiiOldbSerializationUtil.serializeMessage(CiiOldbRedisMessage.SET, time, 7, CiiOldbDpQuality.BAD,
				AttributeType.INT32, null, CiiOldbDataLocation.REDIS);
		CiiOldbPubSubMessagePack pack = CiiOldbSerializationUtil.deserializeMessage(set, uri);
		assertEquals(CiiOldbRedisMessage.SET, pack.getMessage());
		assertEquals(7, pack.getValuePack().getValue());
		assertEquals(CiiOldbDpQuality.BAD, pack.getValuePack().getQuality());
		assertEquals(time, pack.getValuePack().getTimestamp());

		// DEL passes nulls for everything but kind and time.
		byte[] del = CiiOldbSerializationUtil.serializeMessage(CiiOldbRedisMessage.DEL, time, null, null, null, null, null);
		// It encodes to 9 bytes, with no value.
		assertEquals(9, del.length);
		pack = CiiOldbSerializationUtil.deserializeMessage(del, uri);
		assertEquals(CiiOldbRedisMessage.DEL, pack.getMessage());
		// Decoding still yields a pack, with a null value and the time kept.
		assertNull(pack.getValuePack().getValue());
		assertEquals(time, pack.getValuePack().getTimestamp());
	}

	/** Header: value type at 10, extra data length at 11; a string vector's count at 23, its first length at 27. */
	@Test
	void brokenHeadersAreRefused() throws IOException {
		byte[] badType = serialize(AttributeType.INT32, 1);
		// 99 is not accepted as a value type.
		badType[10] = 99;
		byte[] badExtraData = serialize(AttributeType.INT32, 1);
		// Claims 5 bytes of extra data though none was passed.
		ByteBuffer.wrap(badExtraData).order(ByteOrder.LITTLE_ENDIAN).putInt(11, 5);
		byte[] badCount = serialize(AttributeType.VECTOR_STRING, List.of("ab"));
		// A count of 3 for a one-element vector.
		ByteBuffer.wrap(badCount).order(ByteOrder.LITTLE_ENDIAN).putInt(23, 3);
		byte[] badLength = serialize(AttributeType.VECTOR_STRING, List.of("ab"));
		// A length of 3 for "ab", which encodes to 2 bytes.
		ByteBuffer.wrap(badLength).order(ByteOrder.LITTLE_ENDIAN).putInt(27, 3);
		for (byte[] data : List.of(badType, badExtraData, badCount, badLength))
			assertThrows(IOException.class, () -> CiiOldbSerializationUtil.deserializeDP(data, uri));

		byte[] message = CiiOldbSerializationUtil.serializeMessage(CiiOldbRedisMessage.SET, time, 1, CiiOldbDpQuality.OK,
				AttributeType.INT32, null, CiiOldbDataLocation.REDIS);
		// Overwrites a header byte of the SET message with 99.
		message[11] = 99;
		assertThrows(IOException.class, () -> CiiOldbSerializationUtil.deserializeMessage(message, uri));
	}
}
