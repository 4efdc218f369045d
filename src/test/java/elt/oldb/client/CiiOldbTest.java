/*
 * Integration tests of the OLDB client against a live Redis: creating data points by value or by
 * named metadata, reading, writing, deleting, lookups and listings, metadata limits, write
 * disabling, and subscriptions with their listener threads. Each test works below a random root,
 * records every URI it builds through uri, and cleanUp deletes them through a fresh instance.
 * reconnect is used wherever a result must come from storage and not from what the current
 * instance holds.
 */
package elt.oldb.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import elt.common.AttributeType;
import elt.config.classes.meta.MdOldb;
import elt.config.classes.meta.MdOldbArray;
import elt.config.classes.meta.MdOldbMatrix;
import elt.config.classes.meta.MdOldbNumber;
import elt.error.CiiInvalidTypeException;
import elt.oldb.exceptions.CiiOldbDeletedException;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;
import elt.oldb.exceptions.CiiOldbDpExistsException;
import elt.oldb.exceptions.CiiOldbDpUndefinedException;
import elt.oldb.exceptions.CiiOldbInitializationError;
import elt.oldb.exceptions.CiiOldbInvalidTypeException;
import elt.oldb.exceptions.CiiOldbURIException;
import elt.oldb.exceptions.CiiOldbUndefinedMetadataException;
import elt.oldb.exceptions.CiiOldbWriteDisabledException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Tests of CiiOldb and CiiOldbDataPoint against the Redis at oldb.redis.uri.
 */
class CiiOldbTest {
	/**
	 * A random path per run keeps data from other runs and leftovers apart.
	 */
	static final String ROOT = "cii.oldb:/test/" + UUID.randomUUID();
	/**
	 * Filled by uri and read by cleanUp; JUnit makes a new test object per test, so each test
	 * starts with an empty list.
	 */
	final List<URI> created = new ArrayList<>();
	CiiOldb oldb;

	@BeforeEach
	void connect() throws Exception {
		oldb = CiiOldb.getInstance();
	}

	@AfterEach
	void cleanUp() throws Exception {
		// Closing first makes getInstance return a new instance, so cleanup doesn't rely on state
		// the test left, such as a disabled write flag.
		oldb.close();
		CiiOldb cleaner = CiiOldb.getInstance();
		// The list holds repeats and URIs never created; deleting a URI with no data point must
		// not throw, as the second delete in deletedDataPointIsGone shows.
		for (URI uri : created)
			cleaner.deleteDataPoint(uri);
		cleaner.close();
	}

	URI uri(String path) {
		// The same path always yields an equal URI, so expected and actual URIs can both be built
		// with it.
		URI uri = URI.create(ROOT + "/" + path);
		created.add(uri);
		return uri;
	}

	/** Closes the instance and gets a new one, which holds nothing of the old one's. */
	CiiOldb reconnect() throws Exception {
		oldb.close();
		oldb = CiiOldb.getInstance();
		return oldb;
	}

	@Test
	void getInstanceConnectsUntilClosed() throws Exception {
		// getInstance hands back the one open instance until it is closed.
		assertSame(oldb, CiiOldb.getInstance());
		CiiOldb old = oldb;
		assertNotSame(old, reconnect());
		assertEquals("x", oldb.createDataPointByValue(uri("connected"), "x").readValue().getValue());

		// The property is global to the JVM, so its old value is kept for restoring.
		String redisUri = System.getProperty("oldb.redis.uri");
		// getInstance reads this property when it opens a new connection, so pointing it at an
		// unreachable address makes it fail.
		System.setProperty("oldb.redis.uri", "redis://localhost:1");
		try {
			oldb.close();
			assertThrows(CiiOldbInitializationError.class, CiiOldb::getInstance);
		} finally {
			// Restored even on failure, else later tests would connect to the broken address.
			if (redisUri == null)
				System.clearProperty("oldb.redis.uri");
			else
				System.setProperty("oldb.redis.uri", redisUri);
			oldb = CiiOldb.getInstance();
		}
	}

	@Test
	void createDataPointByValueStoresEachScalarType() throws Exception {
		// Truncated to milliseconds, so the lower bound still holds if stored timestamps keep only
		// milliseconds.
		Instant before = Instant.now().truncatedTo(ChronoUnit.MILLIS);
		assertCreated(oldb.createDataPointByValue(uri("string"), "text"), "text", AttributeType.STRING, before);
		// The Java type of the value picks the attribute type: byte gives INT8, short INT16, int
		// INT32, long INT64, float SINGLE, double DOUBLE.
		assertCreated(oldb.createDataPointByValue(uri("byte"), (byte) -3), (byte) -3, AttributeType.INT8, before);
		assertCreated(oldb.createDataPointByValue(uri("boolean"), true), true, AttributeType.BOOLEAN, before);
		assertCreated(oldb.createDataPointByValue(uri("short"), (short) 300), (short) 300, AttributeType.INT16, before);
		assertCreated(oldb.createDataPointByValue(uri("int"), 70000), 70000, AttributeType.INT32, before);
		assertCreated(oldb.createDataPointByValue(uri("long"), 1L << 40), 1L << 40, AttributeType.INT64, before);
		assertCreated(oldb.createDataPointByValue(uri("float"), 1.5f), 1.5f, AttributeType.SINGLE, before);
		assertCreated(oldb.createDataPointByValue(uri("double"), 2.25), 2.25, AttributeType.DOUBLE, before);
		ByteBuffer bytes = ByteBuffer.wrap(new byte[] { 1, 2, 3 });
		// ByteBuffer equality compares the remaining bytes, so a fresh buffer with the same three
		// bytes matches.
		assertCreated(oldb.createDataPointByValue(uri("binary"), bytes), ByteBuffer.wrap(new byte[] { 1, 2, 3 }),
				AttributeType.BINARY, before);
		assertTrue(oldb.getDataPoint(uri("int")).getMetadata(MdOldbNumber.class) instanceof MdOldbNumber);

		// The URI is already taken by the INT32 point above.
		assertThrows(CiiOldbDpExistsException.class, () -> oldb.createDataPointByValue(uri("int"), 1));
		assertThrows(CiiOldbURIException.class, () -> oldb.createDataPointByValue(URI.create("relative/path"), 1));
	}

	<T> void assertCreated(CiiOldbDataPoint<T> dataPoint, T value, AttributeType type, Instant before) throws Exception {
		CiiOldbDpValue<T> read = dataPoint.readValue();
		assertEquals(value, read.getValue());
		assertEquals(CiiOldbDpQuality.OK, read.getQuality());
		assertFalse(read.getTimestamp().isBefore(before) || read.getTimestamp().isAfter(Instant.now()));
		assertEquals(type, dataPoint.getMetadata(MdOldb.class).getGenType());
	}

	@Test
	void getDataPointReadsWhatAnotherConnectionStored() throws Exception {
		// Writes after create, so the stored value and the default differ: 43 against 42.
		oldb.createDataPointByValue(uri("stored"), 42L).writeValue(43L);
		// The read goes through a new instance, so it can only have come from storage.
		CiiOldbDataPoint<?> dataPoint = reconnect().getDataPoint(uri("stored"));
		assertEquals(43L, dataPoint.readValue().getValue());
		assertEquals(AttributeType.INT64, dataPoint.getMetadata(MdOldbNumber.class).getGenType());
		assertEquals(42L, dataPoint.getMetadata(MdOldbNumber.class).getDefaultValue());
		// A single lookup throws for an unknown URI, unlike the list lookup below.
		assertThrows(CiiOldbDpUndefinedException.class, () -> oldb.getDataPoint(uri("unknown")));
	}

	@Test
	void getDataPointsKeepsOrderWithNullForUnknown() throws Exception {
		oldb.createDataPointByValue(uri("first"), 1);
		oldb.createDataPointByValue(uri("second"), 2);
		// Results keep the input order and hold null for an unknown URI instead of throwing.
		List<CiiOldbDataPoint<?>> dataPoints = oldb.getDataPoints(List.of(uri("second"), uri("unknown"), uri("first")));
		assertEquals(uri("second"), dataPoints.get(0).getUri());
		assertNull(dataPoints.get(1));
		assertEquals(uri("first"), dataPoints.get(2).getUri());
	}

	@Test
	void getDataPointsFiltersByTypeAndInclusiveRange() throws Exception {
		oldb.createDataPointByValue(uri("low"), 1.0);
		oldb.createDataPointByValue(uri("middle"), 5.0);
		oldb.createDataPointByValue(uri("high"), 9.0);
		oldb.createDataPointByValue(uri("integer"), 5);
		List<URI> uris = List.of(uri("low"), uri("middle"), uri("high"), uri("integer"));

		// Type DOUBLE and range 5.0 to 9.0, both ends included: low is below the range and the
		// INT32 point is of another type.
		List<CiiOldbDataPoint<Double>> inRange = oldb.getDataPoints(uris, AttributeType.DOUBLE, 5.0, 9.0);
		assertEquals(List.of(uri("middle"), uri("high")), inRange.stream().map(CiiOldbDataPoint::getUri).toList());
		// With only an upper bound of 5.0, the INT32 point holding 5 is still not returned.
		assertEquals(List.of(uri("low"), uri("middle")),
				oldb.getDataPoints(uris, null, null, 5.0).stream().map(CiiOldbDataPoint::getUri).toList());
		assertEquals(4, oldb.getDataPoints(uris, null, null, null).size());
		// Unlike the single-argument form, this form throws for an unknown URI rather than
		// returning null.
		assertThrows(CiiOldbDpUndefinedException.class, () -> oldb.getDataPoints(List.of(uri("unknown")), null, null, null));
	}

	@Test
	void getChildrenMarksDataPointsAndBranches() throws Exception {
		oldb.createDataPointByValue(uri("tree/leaf"), 1);
		oldb.createDataPointByValue(uri("tree/branch/deep"), 2);
		// Only direct children are listed: true for a data point, false for a branch holding
		// deeper points; tree itself is no data point.
		assertEquals(Map.of(uri("tree/leaf"), true, uri("tree/branch"), false), oldb.getChildren(uri("tree")));
		// A data point with nothing below it has an empty map.
		assertEquals(Map.of(), oldb.getChildren(uri("tree/leaf")));
		assertThrows(CiiOldbDpUndefinedException.class, () -> oldb.getChildren(uri("unknown")));
	}

	@Test
	void deletedDataPointIsGone() throws Exception {
		CiiOldbDataPoint<Integer> dataPoint = oldb.createDataPointByValue(uri("deleted"), 1);
		oldb.deleteDataPoint(uri("deleted"));
		// Lookups by URI report it as undefined, while the object kept from before throws the
		// deleted exception.
		assertThrows(CiiOldbDpUndefinedException.class, () -> oldb.getDataPoint(uri("deleted")));
		assertThrows(CiiOldbDeletedException.class, dataPoint::readValue);
		assertThrows(CiiOldbDeletedException.class, () -> dataPoint.writeValue(2));
		oldb.deleteDataPoint(uri("deleted"));
	}

	@Test
	void writeValueStoresTimestampAndQuality() throws Exception {
		CiiOldbDataPoint<Integer> dataPoint = oldb.createDataPointByValue(uri("written"), 1);
		// A fixed time with milliseconds, so an exact match shows it was stored as given.
		Instant timestamp = Instant.parse("2026-01-02T03:04:05.678Z");
		dataPoint.writeValue(2, timestamp);
		assertEquals(timestamp, dataPoint.readValue().getTimestamp());
		// Passing a quality stores it with the value.
		dataPoint.writeValue(3, timestamp, CiiOldbDpQuality.BAD);
		assertEquals(CiiOldbDpQuality.BAD, dataPoint.readValue().getQuality());
		// A write without a quality sets it back to OK.
		dataPoint.writeValue(4);
		assertEquals(CiiOldbDpQuality.OK, dataPoint.readValue().getQuality());

		// setQuality changes only the quality; the value 4 stays, as another object for the same
		// URI reads.
		dataPoint.setQuality(CiiOldbDpQuality.SUSPECT);
		CiiOldbDpValue<?> read = oldb.getDataPoint(uri("written")).readValue();
		assertEquals(4, read.getValue());
		assertEquals(CiiOldbDpQuality.SUSPECT, read.getQuality());
	}

	@Test
	void writeDisabledRefusesWritesUntilEnabled() throws Exception {
		CiiOldbDataPoint<Integer> dataPoint = oldb.createDataPointByValue(uri("disabled"), 1);
		// The flag set on the instance applies to data point objects made from it before the
		// change.
		oldb.setWriteEnabled(false);
		assertThrows(CiiOldbWriteDisabledException.class, () -> dataPoint.writeValue(2));
		assertThrows(CiiOldbWriteDisabledException.class, () -> dataPoint.setQuality(CiiOldbDpQuality.BAD));
		oldb.setWriteEnabled(true);
		dataPoint.writeValue(3);
		assertEquals(3, dataPoint.readValue().getValue());
	}

	@Test
	void vectorReadsBackWithItsType() throws Exception {
		List<String> names = List.of("a", "b");
		// The four-argument form with false yields a VECTOR_STRING point whose list reads back
		// through a new instance.
		CiiOldbDataPoint<List<String>> dataPoint = oldb.createDataPointByValue(uri("vector"), names, String.class, false);
		assertEquals(names, reconnect().getDataPoint(uri("vector")).readValue().getValue());
		assertEquals(AttributeType.VECTOR_STRING, dataPoint.getMetadata(MdOldbArray.class).getGenType());
		// Byte is refused as a vector element type, with the invalid-type exception of elt.error
		// rather than the OLDB one.
		assertThrows(CiiInvalidTypeException.class,
				() -> oldb.createDataPointByValue(uri("bytes"), List.of((byte) 1), Byte.class, false));
	}

	@Test
	void matrixKeepsRowsOfItsWidth() throws Exception {
		// The three-argument form makes a matrix whose width is the length of the first value,
		// here 3.
		CiiOldbDataPoint<List<Double>> dataPoint = oldb.createDataPointByValue(uri("matrix"), List.of(1.0, 2.0, 3.0), Double.class);
		assertEquals(3, dataPoint.getMetadata(MdOldbMatrix.class).getWidth());
		assertEquals(AttributeType.MATRIX2D_DOUBLE, dataPoint.getMetadata(MdOldbMatrix.class).getGenType());
		dataPoint.writeValue(List.of(1.0, 2.0, 3.0, 4.0, 5.0, 6.0));
		// Two elements are less than one row, and the stored six-element value stays.
		assertThrows(CiiOldbDpConstraintsException.class, () -> dataPoint.writeValue(List.of(1.0, 2.0)));
		assertEquals(6, dataPoint.readValue().getValue().size());
		// An empty first value would give width 0, which is refused.
		assertThrows(CiiOldbDpConstraintsException.class,
				() -> oldb.createDataPointByValue(uri("empty"), List.<Double>of(), Double.class));
	}

	@Test
	void createDataPointTakesNamedMetadata() throws Exception {
		// Creating from the metadata instance temperature starts the value at that instance's
		// default, 20.0.
		CiiOldbDataPoint<?> dataPoint = oldb.createDataPoint(uri("named"), "temperature", MdOldbNumber.class.getName());
		assertEquals(20.0, dataPoint.readValue().getValue());
		// Reconnecting shows the DOUBLE type and the limits -50 to 50 were stored, not just held.
		MdOldbNumber<?> metadata = reconnect().getDataPoint(uri("named")).getMetadata(MdOldbNumber.class);
		assertEquals(AttributeType.DOUBLE, metadata.getGenType());
		assertEquals(-50.0, metadata.getMinLimit());
		assertEquals(50.0, metadata.getMaxLimit());

		// The positions instance gives a width-3 matrix whose default, three zeros, is also the
		// first value.
		oldb.createDataPoint(uri("positions"), "positions", MdOldbMatrix.class.getName());
		CiiOldbDataPoint<?> positions = reconnect().getDataPoint(uri("positions"));
		assertEquals(3, positions.getMetadata(MdOldbMatrix.class).getWidth());
		assertEquals(List.of(0.0, 0.0, 0.0), positions.getMetadata(MdOldbMatrix.class).getDefaultValue());
		assertEquals(List.of(0.0, 0.0, 0.0), positions.readValue().getValue());

		// An unknown instance name and an instance of another metadata class are both refused as
		// undefined.
		assertThrows(CiiOldbUndefinedMetadataException.class,
				() -> oldb.createDataPoint(uri("unknown"), "unknown", MdOldbNumber.class.getName()));
		assertThrows(CiiOldbUndefinedMetadataException.class,
				() -> oldb.createDataPoint(uri("mismatch"), "temperature", MdOldbMatrix.class.getName()));
	}

	@Test
	void checkedMetadataRefusesValuesAndKeepsTheStoredOne() throws Exception {
		oldb.createDataPoint(uri("checked"), "temperature", MdOldbNumber.class.getName());
		@SuppressWarnings("unchecked")
		CiiOldbDataPoint<Double> dataPoint = (CiiOldbDataPoint<Double>) reconnect().getDataPoint(uri("checked"));
		dataPoint.writeValue(50.0);
		// 50.0 is on the upper limit and taken; 50.5 is over it, refused, and the stored 50.0
		// stays.
		assertThrows(CiiOldbDpConstraintsException.class, () -> dataPoint.writeValue(50.5));
		assertEquals(50.0, dataPoint.readValue().getValue());

		@SuppressWarnings("unchecked")
		CiiOldbDataPoint<List<Double>> matrix = (CiiOldbDataPoint<List<Double>>) oldb.createDataPoint(uri("rows"),
				"positions", MdOldbMatrix.class.getName());
		// Two elements are less than one row of the positions width 3.
		assertThrows(CiiOldbDpConstraintsException.class, () -> matrix.writeValue(Arrays.asList(1.0, 2.0)));
	}

	@Test
	void setMetadataStoresTheNamedInstance() throws Exception {
		CiiOldbDataPoint<Double> dataPoint = oldb.createDataPointByValue(uri("renamed"), 10.0);
		// An unknown name is undefined; "name" exists but its type does not fit this DOUBLE point.
		assertThrows(CiiOldbUndefinedMetadataException.class, () -> dataPoint.setMetadata("unknown"));
		assertThrows(CiiOldbInvalidTypeException.class, () -> dataPoint.setMetadata("name"));
		dataPoint.setMetadata("temperature");
		// The new limits apply at once: 60.0 is above 50.
		assertThrows(CiiOldbDpConstraintsException.class, () -> dataPoint.writeValue(60.0));
		// The change reached storage, as a new instance reads the upper limit 50.0.
		assertEquals(50.0, reconnect().getDataPoint(uri("renamed")).getMetadata(MdOldbNumber.class).getMaxLimit());
	}

	/** Collects the values that reach it. */
	static class Received<T> implements CiiOldbDpSubscription<T> {
		final BlockingQueue<CiiOldbDpValue<T>> values = new LinkedBlockingQueue<>();
		volatile URI uri;

		@Override
		public void newValue(CiiOldbDpValue<T> value, URI uri) {
			this.uri = uri;
			values.add(value);
		}

		CiiOldbDpValue<T> next() throws InterruptedException {
			// Waits up to 5 seconds and returns null on timeout, so a missing delivery fails an
			// assertion instead of hanging.
			return values.poll(5, TimeUnit.SECONDS);
		}
	}

	static Thread listenerOf(URI uri) {
		// A subscribed URI has a live thread named "oldb-listener " plus the URI; orElseThrow
		// fails the test when there is none.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("oldb-listener " + uri))
				.findAny().orElseThrow();
	}

	static void assertStops(Thread listener) throws InterruptedException {
		// Waits up to 5 seconds for the thread to end before checking.
		listener.join(5000);
		assertFalse(listener.isAlive());
	}

	@Test
	@SuppressWarnings("unchecked")
	void subscriptionGetsWritesAndQualityChangesFromAnyObject() throws Exception {
		CiiOldbDataPoint<Integer> dataPoint = oldb.createDataPointByValue(uri("watched"), 1);
		Received<Integer> received = new Received<>();
		dataPoint.subscribe(received);
		Instant timestamp = Instant.parse("2026-01-02T03:04:05.678Z");
		// The delivered value carries the written value, timestamp and quality, and the URI comes
		// with it.
		dataPoint.writeValue(2, timestamp, CiiOldbDpQuality.SUSPECT);
		CiiOldbDpValue<Integer> value = received.next();
		assertEquals(2, value.getValue());
		assertEquals(timestamp, value.getTimestamp());
		assertEquals(CiiOldbDpQuality.SUSPECT, value.getQuality());
		assertEquals(uri("watched"), received.uri);

		((CiiOldbDataPoint<Integer>) oldb.getDataPoint(uri("watched"))).setQuality(CiiOldbDpQuality.BAD);
		value = received.next();
		assertEquals(2, value.getValue());
		assertEquals(CiiOldbDpQuality.BAD, value.getQuality());
	}

	@Test
	void unsubscribeStopsOnlyThatSubscription() throws Exception {
		CiiOldbDataPoint<Integer> dataPoint = oldb.createDataPointByValue(uri("unsubscribed"), 1);
		Received<Integer> first = new Received<>();
		Received<Integer> second = new Received<>();
		dataPoint.subscribe(first);
		dataPoint.subscribe(second);
		// Found while subscriptions remain, before any can end it.
		Thread listener = listenerOf(uri("unsubscribed"));
		// After one of two subscriptions is removed, the listener keeps running and serves the
		// other.
		dataPoint.unsubscribe(first);
		dataPoint.writeValue(2);
		assertEquals(2, second.next().getValue());
		// Checked only after second has received the write, so first had the same chance to get
		// it.
		assertTrue(first.values.isEmpty());
		dataPoint.unsubscribe(second);
		// Removing the last subscription ends the listener thread.
		assertStops(listener);
	}

	@Test
	void deletionStopsListeningForGood() throws Exception {
		CiiOldbDataPoint<Integer> dataPoint = oldb.createDataPointByValue(uri("dropped"), 1);
		CiiOldbDataPoint<?> unsubscribed = oldb.getDataPoint(uri("dropped"));
		Received<Integer> received = new Received<>();
		dataPoint.subscribe(received);
		Thread listener = listenerOf(uri("dropped"));
		// Deleting the data point ends its listener, and no object made before deletion can
		// subscribe again.
		oldb.deleteDataPoint(uri("dropped"));
		assertStops(listener);
		assertThrows(CiiOldbDeletedException.class, () -> unsubscribed.subscribe(received));

		// A new point at the same URI does not revive objects made for the old one.
		oldb.createDataPointByValue(uri("dropped"), 5);
		assertThrows(CiiOldbDeletedException.class, dataPoint::readValue);
		assertThrows(CiiOldbDeletedException.class, () -> dataPoint.subscribe(received));
		assertThrows(CiiOldbDeletedException.class, () -> dataPoint.unsubscribe(received));
	}

	@Test
	@SuppressWarnings("unchecked")
	void metadataChangeReachesSubscribedObject() throws Exception {
		CiiOldbDataPoint<Double> watched = oldb.createDataPointByValue(uri("configured"), 10.0);
		Received<Double> received = new Received<>();
		watched.subscribe(received);
		// A second object changes the metadata and writes; the subscriber still gets the write.
		CiiOldbDataPoint<Double> other = (CiiOldbDataPoint<Double>) oldb.getDataPoint(uri("configured"));
		other.setMetadata("temperature");
		other.writeValue(11.0);
		assertEquals(11.0, received.next().getValue());
		// The subscribed object now enforces the new upper limit 50 and refuses 60.0.
		assertThrows(CiiOldbDpConstraintsException.class, () -> watched.writeValue(60.0));
	}

	@Test
	void closeStopsEveryListener() throws Exception {
		oldb.createDataPointByValue(uri("one"), 1).subscribe(new Received<Integer>());
		oldb.createDataPointByValue(uri("two"), 2).subscribe(new Received<Integer>());
		Thread one = listenerOf(uri("one"));
		Thread two = listenerOf(uri("two"));
		// Closing the instance ends the listeners of all its subscriptions.
		oldb.close();
		assertStops(one);
		assertStops(two);
	}
}
