/*
 * Represents one stored data point and keeps local copies of its metadata and of the last value it
 * read or wrote. A write checks writability and the metadata limits, then calls CiiOldbImp.update,
 * whose script stores the record and publishes SET only if the hash still exists; a false result
 * marks this object deleted. The deleted flag is also set when readValue finds no record, by
 * checkStored and by a DEL message, and nothing ever clears it. All subscriptions share one
 * listener thread, which starts on the first subscribe and stops when the last subscription leaves
 * or when DEL arrives.
 */
package elt.oldb.client.impl;

import elt.common.AttributeType;
import elt.config.classes.meta.MdOldb;
import elt.config.exceptions.CiiConfigDataLimitsException;
import elt.log.CiiLogManager;
import elt.oldb.client.CiiOldbDataPoint;
import elt.oldb.client.CiiOldbDpQuality;
import elt.oldb.client.CiiOldbDpSubscription;
import elt.oldb.client.CiiOldbDpValue;
import elt.oldb.client.redis.CiiOldbPubSubMessagePack;
import elt.oldb.client.redis.CiiOldbRedisValuePack;
import elt.oldb.client.redis.pubsub.CiiOldbRedisMessage;
import elt.oldb.client.util.CiiOldbSerializationUtil;
import elt.oldb.exceptions.CiiOldbDeletedException;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;
import elt.oldb.exceptions.CiiOldbInitializationError;
import elt.oldb.exceptions.CiiOldbInvalidTypeException;
import elt.oldb.exceptions.CiiOldbStorageError;
import elt.oldb.exceptions.CiiOldbUndefinedMetadataException;
import elt.oldb.exceptions.CiiOldbWriteDisabledException;

import org.apache.logging.log4j.Logger;

import redis.clients.jedis.BinaryJedisPubSub;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A data point stored in Redis by CiiOldbImp. Reads and writes go to Redis; while it has
 * subscriptions, a listener hands them the values published on its channel.
 */
public class CiiOldbDataPointImp<T> extends CiiOldbDataPoint<T> {
	private static final Logger logger = CiiLogManager.getLogger(CiiOldbDataPointImp.class.getName());
	private final CiiOldbImp oldb;
	/**
	 * CopyOnWriteArrayList lets onMessage iterate on the listener thread while subscribe and
	 * unsubscribe change the list on callers' threads.
	 */
	private final List<CiiOldbDpSubscription<T>> subscriptions = new CopyOnWriteArrayList<>();
	/**
	 * Guarded by this object's monitor; it is null while no listener runs.
	 */
	private BinaryJedisPubSub listener;
	/**
	 * volatile because the listener thread sets it on DEL while caller threads read it.
	 */
	private volatile boolean deleted;

	CiiOldbDataPointImp(CiiOldbImp oldb, URI uri, MdOldb<T> metadata, CiiOldbDpValue<T> value) {
		super(uri);
		this.oldb = oldb;
		this.metadata = metadata;
		this.value = value;
	}

	@Override
	public CiiOldbDpValue<T> readValue() throws CiiOldbDeletedException, CiiOldbStorageError {
		// Checking first avoids a Redis round trip for a data point already known to be deleted.
		checkDeleted();
		byte[] record = oldb.call(r -> r.hget(CiiOldbImp.key(uri), CiiOldbImp.VALUE));
		// HGET returns null once the hash is gone, and that marks this object deleted.
		deleted = record == null;
		checkDeleted();
		// A record that cannot be decoded throws CiiOldbStorageError and leaves the cached value
		// unchanged.
		value = CiiOldbImp.value(uri, record);
		return value;
	}

	@Override
	public void writeValue(T value) throws CiiOldbDpConstraintsException, CiiOldbWriteDisabledException,
			CiiOldbDeletedException, CiiOldbStorageError {
		write(value, Instant.now(), CiiOldbDpQuality.OK);
	}

	@Override
	public void writeValue(T value, Instant timestamp) throws CiiOldbDpConstraintsException,
			CiiOldbWriteDisabledException, CiiOldbDeletedException, CiiOldbStorageError {
		write(value, timestamp, CiiOldbDpQuality.OK);
	}

	@Override
	public void writeValue(T value, Instant timestamp, CiiOldbDpQuality status) throws CiiOldbWriteDisabledException,
			CiiOldbDeletedException, CiiOldbStorageError, CiiOldbDpConstraintsException {
		write(value, timestamp, status);
	}

	/**
	 * The value is checked through the metadata's setValue before it is stored.
	 */
	private void write(T newValue, Instant timestamp, CiiOldbDpQuality quality) throws CiiOldbWriteDisabledException,
			CiiOldbDeletedException, CiiOldbStorageError, CiiOldbDpConstraintsException {
		// Writability is checked first, so a disabled or deleted data point never reaches the
		// metadata.
		checkWritable();
		try {
			metadata.setValue(newValue);
		} catch (CiiConfigDataLimitsException e) {
			throw new CiiOldbDpConstraintsException(uri.toString(), e.getCiiMessage());
		}
		// The value is stored only if the metadata accepted it.
		store(new CiiOldbDpValue<>(newValue, timestamp, quality));
	}

	/**
	 * Keeps the stored value and its timestamp.
	 */
	@Override
	public void setQuality(CiiOldbDpQuality quality) throws CiiOldbDeletedException, CiiOldbStorageError,
			CiiOldbWriteDisabledException {
		checkWritable();
		// readValue goes to Redis rather than using the cache, so the new quality is attached to
		// whatever was stored last, possibly by another client. The read and the store are
		// separate commands.
		CiiOldbDpValue<T> current = readValue();
		// Unlike write, this does not pass the value through metadata.setValue again.
		store(new CiiOldbDpValue<>(current.getValue(), current.getTimestamp(), quality));
	}

	private void store(CiiOldbDpValue<T> newValue) throws CiiOldbDeletedException, CiiOldbStorageError {
		// The genType is used to encode both the stored record and the SET message.
		AttributeType type = metadata.getGenType();
		// One script call both sets the value field and publishes SET, so subscribers never get a
		// message for a value that was not stored.
		deleted = !oldb.update(uri, CiiOldbImp.message(CiiOldbRedisMessage.SET, type, newValue), CiiOldbImp.VALUE,
				CiiOldbImp.record(type, newValue));
		checkDeleted();
		// The cache is updated only after a successful store, so a failed store leaves the
		// previous value in place.
		value = newValue;
	}

	private void checkWritable() throws CiiOldbWriteDisabledException, CiiOldbDeletedException {
		// The write switch is global to the CiiOldbImp instance and is checked before deletion.
		if (!oldb.isWriteEnabled())
			throw new CiiOldbWriteDisabledException("Writing is disabled");
		checkDeleted();
	}

	private void checkDeleted() throws CiiOldbDeletedException {
		if (deleted)
			throw new CiiOldbDeletedException("Data point " + uri + " has been deleted");
	}

	/**
	 * Deleted when it is no longer stored.
	 */
	private void checkStored() throws CiiOldbDeletedException {
		checkDeleted();
		// This asks Redis, so subscribe and unsubscribe notice a deletion by another client even
		// when no DEL message reached this object.
		deleted = !oldb.exists(uri);
		checkDeleted();
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized void subscribe(CiiOldbDpSubscription subscription) throws CiiOldbDeletedException {
		checkStored();
		// A subscription added twice gets each value twice; unsubscribe removes one occurrence.
		subscriptions.add(subscription);
		// Only the first subscription starts a listener. listen returns once the Redis
		// subscription is confirmed or its thread has ended, so a write made right after subscribe
		// can already be delivered.
		if (listener == null)
			listener = oldb.listen(uri, this::onMessage);
	}

	@Override
	public synchronized void unsubscribe(CiiOldbDpSubscription subscription) throws CiiOldbDeletedException {
		// After deletion this throws before anything is removed.
		checkStored();
		subscriptions.remove(subscription);
		// Removing a subscription that was never added still stops the listener when the list is
		// empty.
		if (subscriptions.isEmpty())
			stopListening();
	}

	private synchronized void stopListening() {
		if (listener != null)
			listener.unsubscribe();
		// Clearing the field lets a later subscribe start a new listener.
		listener = null;
	}

	/**
	 * SET hands the value to every subscription, DEL marks this data point deleted and stops
	 * listening, CONFIG reloads the metadata.
	 */
	@SuppressWarnings("unchecked")
	private void onMessage(byte[] message) {
		// Runs on the listener thread and calls each subscription's newValue in turn, so a slow
		// subscription delays the others and every later message.
		try {
			CiiOldbPubSubMessagePack pack = CiiOldbSerializationUtil.deserializeMessage(message, uri);
			switch (pack.getMessage()) {
			case SET:
				CiiOldbRedisValuePack valuePack = pack.getValuePack();
				// The cast is unchecked, so a value of another class shows up only where a
				// subscription uses it.
				CiiOldbDpValue<T> newValue = new CiiOldbDpValue<>((T) valuePack.getValue(), valuePack.getTimestamp(),
						valuePack.getQuality());
				subscriptions.forEach(subscription -> subscription.newValue(newValue, uri));
				break;
			case DEL:
				deleted = true;
				// Here stopListening runs on the listener thread itself.
				stopListening();
				break;
			case CONFIG:
				// CONFIG comes from setMetadata, possibly called by another client, so the
				// metadata is read back from the hash's info and metadata fields.
				metadata = oldb.metadata(oldb.call(r -> r.hmget(CiiOldbImp.key(uri), CiiOldbImp.INFO, CiiOldbImp.METADATA)));
				break;
			}
		} catch (IOException | CiiOldbStorageError | CiiOldbUndefinedMetadataException e) {
			// Failures are only logged, and the listener keeps running for later messages.
			logger.error("Cannot handle a message on {}: {}", uri, e.getMessage());
		}
	}

	/**
	 * Replaces the metadata by a copy of the named instance, stores it and publishes CONFIG. A
	 * failure of the storage is reported as CiiOldbInitializationError.
	 */
	@Override
	public <U extends MdOldb> void setMetadata(String instanceName) throws CiiOldbInvalidTypeException,
			CiiOldbUndefinedMetadataException, CiiOldbInitializationError, CiiOldbDeletedException {
		checkDeleted();
		// A null class name accepts an instance of any class. Each lookup builds a fresh copy from
		// the loaded JSON, so the named instance is not shared.
		MdOldb<T> newMetadata = oldb.namedMetadata(instanceName, null);
		// Only genType is compared, so metadata of another class with the same type is accepted,
		// and the current value is not checked again against new limits.
		if (newMetadata.getGenType() != metadata.getGenType())
			throw new CiiOldbInvalidTypeException("Metadata " + instanceName + " is of type " + newMetadata.getGenType()
					+ ", data point " + uri + " of type " + metadata.getGenType());
		try {
			// The script stores info and metadata together and publishes CONFIG, so this object's
			// own listener, if one is running, also reloads the metadata.
			deleted = !oldb.update(uri, CiiOldbImp.message(CiiOldbRedisMessage.CONFIG), CiiOldbImp.INFO,
					oldb.info(uri, newMetadata), CiiOldbImp.METADATA, oldb.json(newMetadata));
		} catch (CiiOldbStorageError e) {
			throw new CiiOldbInitializationError(e.getMessage());
		}
		checkDeleted();
		// The local metadata is replaced only after Redis accepted the change.
		metadata = newMetadata;
	}

	/**
	 * True when type is null or this data point's type, and the current value lies within
	 * minValue..maxValue, both inclusive, a null bound left open. A value of another class than a
	 * bound lies outside it.
	 */
	boolean matches(AttributeType type, Object minValue, Object maxValue) {
		// Uses the cached value: the last one this object read or wrote, which for getDataPoint is
		// the value just read.
		Object current = value.getValue();
		// The -1 check fails when the value is below minValue, and the 1 check fails when it is
		// above maxValue. For example, with value 5, min 1 and max 10, the signs are 1 and -1,
		// neither equals its outside, so the value matches.
		return (type == null || type == metadata.getGenType()) && within(current, minValue, -1)
				&& within(current, maxValue, 1);
	}

	@SuppressWarnings("unchecked")
	private static boolean within(Object value, Object bound, int outside) {
		return bound == null
				|| bound.getClass().isInstance(value) && Integer.signum(((Comparable<Object>) value).compareTo(bound)) != outside;
	}
}
