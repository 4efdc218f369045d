/*
 * Implements the OLDB client as one shared instance over one Redis client, plus one extra
 * connection and daemon thread for each data point that is listening. Creation and updates run as
 * Lua scripts, so checking existence and writing fields happen in one atomic step, and an update
 * publishes its message on the key's own channel in that same step. The named metadata instances
 * are parsed once, at construction, into a JSON tree, and each lookup copies one into a fresh
 * MdOldb object. CiiOldbSerializationUtil encodes values into records and messages tagged with
 * their AttributeType.
 */
package elt.oldb.client.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import elt.common.AttributeType;
import elt.config.classes.CiiOldbDataPointInfo;
import elt.config.classes.meta.MdOldb;
import elt.config.classes.meta.MdOldbArray;
import elt.config.classes.meta.MdOldbMatrix;
import elt.config.classes.meta.MdOldbNumber;
import elt.config.classes.meta.MdString;
import elt.config.exceptions.CiiConfigDataLimitsException;
import elt.error.CiiInvalidTypeException;
import elt.log.CiiLogManager;
import elt.oldb.client.CiiOldb;
import elt.oldb.client.CiiOldbDataPoint;
import elt.oldb.client.CiiOldbDpQuality;
import elt.oldb.client.CiiOldbDpValue;
import elt.oldb.client.redis.CiiOldbDataLocation;
import elt.oldb.client.redis.CiiOldbRedisValuePack;
import elt.oldb.client.redis.pubsub.CiiOldbRedisMessage;
import elt.oldb.client.util.CiiOldbSerializationUtil;
import elt.oldb.exceptions.CiiOldbConfigError;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;
import elt.oldb.exceptions.CiiOldbDpExistsException;
import elt.oldb.exceptions.CiiOldbDpUndefinedException;
import elt.oldb.exceptions.CiiOldbInitializationError;
import elt.oldb.exceptions.CiiOldbStorageError;
import elt.oldb.exceptions.CiiOldbURIException;
import elt.oldb.exceptions.CiiOldbUndefinedMetadataException;

import org.apache.logging.log4j.Logger;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisException;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * OLDB on Redis. Each data point is one Redis hash under "oldb:" and its URI, holding its value
 * record, its CiiOldbDataPointInfo and its metadata; its pub/sub channel has the same name.
 * The Redis address is taken from the system property oldb.redis.uri and the named metadata
 * instances from the file named by oldb.metadata, or from oldb-metadata.json on the classpath.
 */
public class CiiOldbImp implements CiiOldb {
	private static final Logger logger = CiiLogManager.getLogger(CiiOldbImp.class.getName());
	/**
	 * Put before the URI's full text, scheme included, to form both the hash key and the pub/sub
	 * channel; for example cii.oldb:/example/temperature becomes
	 * oldb:cii.oldb:/example/temperature.
	 */
	private static final String KEY_PREFIX = "oldb:";
	/**
	 * Hash field names, shared with CiiOldbDataPointImp, which reads and updates the same fields.
	 */
	static final byte[] INFO = "info".getBytes(StandardCharsets.UTF_8);
	static final byte[] METADATA = "metadata".getBytes(StandardCharsets.UTF_8);
	static final byte[] VALUE = "value".getBytes(StandardCharsets.UTF_8);
	/** Sets the fields (ARGV) unless the hash exists; returns 1 when it has set them. */
	private static final byte[] CREATE_SCRIPT = ("if redis.call('exists', KEYS[1]) == 1 then return 0 end "
			+ "redis.call('hset', KEYS[1], unpack(ARGV)) return 1").getBytes(StandardCharsets.UTF_8);
	/** Sets the fields (ARGV from 2) of an existing hash and publishes ARGV[1]; returns 1 when it has. */
	private static final byte[] UPDATE_SCRIPT = ("if redis.call('exists', KEYS[1]) == 0 then return 0 end "
			+ "redis.call('hset', KEYS[1], unpack(ARGV, 2)) redis.call('publish', KEYS[1], ARGV[1]) return 1")
			.getBytes(StandardCharsets.UTF_8);

	/**
	 * Cleared by close, so the next getInstance builds a new connection; it is read and written
	 * under the class lock.
	 */
	private static CiiOldbImp instance;

	/** With annotations turned off it also reads and writes the limits that MdOldbNumber hides. */
	private final ObjectMapper mapper = JsonMapper.builder().disable(MapperFeature.USE_ANNOTATIONS).build();
	/**
	 * Also used to open each listener's own Jedis connection, and recorded in every data point's
	 * info.
	 */
	private final URI redisUri;
	private final RedisClient redis;
	/**
	 * The top-level JSON object, keyed by instance name; each entry has a class name and
	 * properties.
	 */
	private final JsonNode metadataInstances;
	/**
	 * A concurrent set, because listener threads remove themselves when they end while close may
	 * be iterating over it.
	 */
	private final Set<BinaryJedisPubSub> listeners = ConcurrentHashMap.newKeySet();
	/**
	 * volatile, so a setWriteEnabled call on one thread is seen by writes on others. It starts
	 * enabled and is never stored in Redis.
	 */
	private volatile boolean writeEnabled = true;

	private CiiOldbImp(URI redisUri) throws CiiOldbInitializationError {
		this.redisUri = redisUri;
		// A file named by oldb.metadata takes precedence over the classpath resource.
		String metadataFile = System.getProperty("oldb.metadata");
		try (InputStream in = metadataFile != null ? new FileInputStream(metadataFile)
				: CiiOldbImp.class.getResourceAsStream("/oldb-metadata.json")) {
			// The file is parsed before connecting, so a bad metadata file fails without opening a
			// Redis connection.
			metadataInstances = mapper.readTree(in);
		} catch (IOException e) {
			throw new CiiOldbInitializationError("Cannot read metadata instances: " + e.getMessage());
		}
		redis = RedisClient.create(redisUri);
		try {
			// ping makes construction fail at once when the server cannot be reached, instead of
			// at the first command.
			redis.ping();
		} catch (JedisException e) {
			// The client is closed before throwing, because no instance will hold it.
			redis.close();
			throw new CiiOldbInitializationError("Cannot connect to Redis at " + redisUri + ": " + e.getMessage());
		}
	}

	/**
	 * Gets the instance, connecting to Redis at first use and after close().
	 */
	public static synchronized CiiOldbImp getInstance() throws CiiOldbInitializationError {
		// A built-in local address applies when oldb.redis.uri is unset. A failed construction
		// leaves instance null, so a later call tries again.
		if (instance == null)
			instance = new CiiOldbImp(URI.create(System.getProperty("oldb.redis.uri", "redis://localhost:6379")));
		return instance;
	}

	@Override
	public CiiOldbDataPoint<?> createDataPoint(URI uri, String metadataName, String metadataClassname)
			throws CiiOldbDpExistsException, CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbURIException {
		// The named instance's default value becomes the first value, and its own genType is
		// passed to create unchanged.
		MdOldb<Object> metadata = namedMetadata(metadataName, metadataClassname);
		return create(uri, metadata, metadata.getGenType(), metadata.getDefaultValue());
	}

	@Override
	public CiiOldbDataPoint<String> createDataPointByValue(URI uri, String initValue)
			throws CiiOldbDpExistsException, CiiOldbStorageError, CiiOldbURIException {
		// This plain MdOldb is named after the URI and has no limits; the overload fixes the type.
		return create(uri, new MdOldb<>(uri.toString(), null, initValue, null, null), AttributeType.STRING, initValue);
	}

	@Override
	public CiiOldbDataPoint<Byte> createDataPointByValue(URI uri, Byte initValue) throws CiiOldbDpExistsException,
			CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException {
		// Numbers go through createNumber, so their metadata is an MdOldbNumber.
		return createNumber(uri, initValue, AttributeType.INT8);
	}

	@Override
	public CiiOldbDataPoint<Boolean> createDataPointByValue(URI uri, Boolean initValue)
			throws CiiOldbDpExistsException, CiiOldbStorageError, CiiOldbURIException {
		return create(uri, new MdOldb<>(uri.toString(), null, initValue, null, null), AttributeType.BOOLEAN, initValue);
	}

	@Override
	public CiiOldbDataPoint<Short> createDataPointByValue(URI uri, Short initValue) throws CiiOldbDpExistsException,
			CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException {
		return createNumber(uri, initValue, AttributeType.INT16);
	}

	@Override
	public CiiOldbDataPoint<Integer> createDataPointByValue(URI uri, Integer initValue) throws CiiOldbDpExistsException,
			CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException {
		return createNumber(uri, initValue, AttributeType.INT32);
	}

	@Override
	public CiiOldbDataPoint<Long> createDataPointByValue(URI uri, Long initValue) throws CiiOldbDpExistsException,
			CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException {
		return createNumber(uri, initValue, AttributeType.INT64);
	}

	@Override
	public CiiOldbDataPoint<Float> createDataPointByValue(URI uri, Float initValue) throws CiiOldbDpExistsException,
			CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException {
		return createNumber(uri, initValue, AttributeType.SINGLE);
	}

	@Override
	public CiiOldbDataPoint<Double> createDataPointByValue(URI uri, Double initValue) throws CiiOldbDpExistsException,
			CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException {
		return createNumber(uri, initValue, AttributeType.DOUBLE);
	}

	@Override
	public CiiOldbDataPoint<ByteBuffer> createDataPointByValue(URI uri, ByteBuffer initValue)
			throws CiiOldbDpExistsException, CiiOldbStorageError, CiiOldbURIException {
		return create(uri, new MdOldb<>(uri.toString(), null, initValue, null, null), AttributeType.BINARY, initValue);
	}

	@Override
	public <T> CiiOldbDataPoint<List<T>> createDataPointByValue(URI uri, List<T> initValue, Class<T> typeClass, boolean global)
			throws CiiOldbDpExistsException, CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbURIException,
			CiiInvalidTypeException {
		// A typeClass outside MdOldbArray's table throws CiiInvalidTypeException before anything
		// is stored.
		MdOldbArray<T> metadata = new MdOldbArray<>(uri.toString(), null, initValue, null, null, typeClass, false);
		return create(uri, metadata, metadata.getGenType(), initValue);
	}

	/**
	 * The matrix is one row wide: its width is the size of initValue.
	 */
	@Override
	public <T> CiiOldbDataPoint<List<T>> createDataPointByValue(URI uri, List<T> initValue, Class<T> typeClass)
			throws CiiOldbDpExistsException, CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbURIException,
			CiiInvalidTypeException {
		MdOldbMatrix<T> metadata;
		try {
			// A null initValue throws NullPointerException at size().
			metadata = new MdOldbMatrix<>(uri.toString(), null, initValue, null, null, typeClass, initValue.size());
		} catch (CiiConfigDataLimitsException e) {
			// A limits failure in the MdOldbMatrix constructor is reported as a constraint error
			// labelled Matrix width.
			throw new CiiOldbDpConstraintsException("Matrix width", e.getCiiMessage());
		}
		return create(uri, metadata, metadata.getGenType(), initValue);
	}

	private <T extends Number> CiiOldbDataPoint<T> createNumber(URI uri, T initValue, AttributeType type)
			throws CiiOldbDpExistsException, CiiOldbDpConstraintsException, CiiOldbStorageError, CiiOldbConfigError,
			CiiOldbURIException {
		MdOldbNumber<T> metadata;
		try {
			metadata = new MdOldbNumber<>(uri.toString(), null, initValue, null, null, null, null, null);
		} catch (CiiInvalidTypeException e) {
			// A type failure in MdOldbNumber is reported as CiiOldbConfigError.
			throw new CiiOldbConfigError(e.getMessage());
		}
		// The type is passed explicitly rather than taken from the metadata, and create writes it
		// into the metadata's genType.
		return create(uri, metadata, type, initValue);
	}

	/**
	 * Stores a new data point of the given type with its first value, quality OK and the current
	 * time.
	 */
	private <T> CiiOldbDataPoint<T> create(URI uri, MdOldb<T> metadata, AttributeType type, T initValue)
			throws CiiOldbDpExistsException, CiiOldbStorageError, CiiOldbURIException {
		// The URI is checked before any Redis call.
		checkUri(uri);
		// Must come before info and record below, which both read the type; info calls name() on
		// it.
		metadata.setGenType(type);
		// The timestamp is taken once and shared by the stored record and the returned object's
		// cache.
		CiiOldbDpValue<T> value = new CiiOldbDpValue<>(initValue, Instant.now(), CiiOldbDpQuality.OK);
		// Fields alternate between name and value, as the script's HSET expects from ARGV.
		List<byte[]> fields = List.of(INFO, info(uri, metadata), METADATA, json(metadata), VALUE, record(type, value));
		// The script returns a Long, and 0 means the hash already existed and nothing was written,
		// so an existing data point is never overwritten.
		if ((Long) call(r -> r.eval(CREATE_SCRIPT, List.of(key(uri)), fields)) == 0)
			throw new CiiOldbDpExistsException("A data point exists at " + uri);
		// Nothing is published on creation.
		return new CiiOldbDataPointImp<>(this, uri, metadata, value);
	}

	/**
	 * Deletes the data point and publishes DEL on its channel; a URI that holds no data point is
	 * left as it is.
	 */
	@Override
	public void deleteDataPoint(URI uri) throws CiiOldbStorageError, CiiOldbURIException {
		checkUri(uri);
		// The message is built before deleting, so a serialization failure leaves the data point
		// in place.
		byte[] message = message(CiiOldbRedisMessage.DEL);
		// DEL returns the number of keys removed, so a second delete of the same URI publishes
		// nothing; the delete and the publish are separate commands.
		if (call(r -> r.del(key(uri))) > 0)
			call(r -> r.publish(key(uri), message));
	}

	@Override
	public Map<URI, Boolean> getChildren(URI uri) throws CiiOldbDpUndefinedException, CiiOldbURIException {
		checkUri(uri);
		// The trailing slash keeps cii.oldb:/example from also matching keys of
		// cii.oldb:/examples.
		String parent = uri.toString().endsWith("/") ? uri.toString() : uri + "/";
		String prefix = KEY_PREFIX + parent;
		// The glob characters *, ?, [, ] and backslash in the prefix are escaped so that only the
		// trailing * matches; count(1000) is a hint for how many keys to return per page.
		ScanParams params = new ScanParams().match(prefix.replaceAll("[*?\\[\\]\\\\]", "\\\\$0") + "*").count(1000);
		// TreeMap keeps the children sorted by URI.
		Map<URI, Boolean> children = new TreeMap<>();
		String cursor = ScanParams.SCAN_POINTER_START;
		// SCAN can return a key more than once and can return empty pages; the loop ends only when
		// the cursor comes back to the start value.
		do {
			ScanResult<String> page = redis.scan(cursor, params);
			for (String key : page.getResult()) {
				// For example, key oldb:cii.oldb:/example/a/b gives a/b below the prefix.
				String below = key.substring(prefix.length());
				int slash = below.indexOf('/');
				// The value is true when a data point is stored directly under that name, and
				// logicalOr keeps it true once any key shows that. For example, keys .../example/a
				// and .../example/a/b give a mapped to true, while a single key .../example/c/d
				// gives c mapped to false.
				children.merge(URI.create(parent + (slash < 0 ? below : below.substring(0, slash))), slash < 0,
						Boolean::logicalOr);
			}
			cursor = page.getCursor();
		} while (!cursor.equals(ScanParams.SCAN_POINTER_START));
		// With no keys below it, the URI must itself be a data point, and an empty map is
		// returned.
		if (children.isEmpty() && !exists(uri))
			throw new CiiOldbDpUndefinedException("Nothing is stored at or below " + uri);
		return children;
	}

	@Override
	public CiiOldbDataPointImp<Object> getDataPoint(URI uri)
			throws CiiOldbURIException, CiiOldbDpUndefinedException, CiiOldbUndefinedMetadataException, CiiOldbStorageError {
		checkUri(uri);
		// One HMGET reads all three fields, so info, metadata and value are read together in one
		// command.
		List<byte[]> fields = call(r -> r.hmget(key(uri), INFO, METADATA, VALUE));
		// HMGET returns nulls for a missing hash, and a missing info field is taken to mean there
		// is no data point.
		if (fields.get(0) == null)
			throw new CiiOldbDpUndefinedException("No data point at " + uri);
		// The metadata class is the one the stored info names, so the caller gets Object-typed
		// access.
		return new CiiOldbDataPointImp<>(this, uri, metadata(fields), value(uri, fields.get(2)));
	}

	/**
	 * An unknown URI, or one that cannot be read, gives null at its place.
	 */
	@Override
	public List<CiiOldbDataPoint<?>> getDataPoints(List<URI> uris) throws CiiOldbUndefinedMetadataException {
		List<CiiOldbDataPoint<?>> dataPoints = new ArrayList<>();
		for (URI uri : uris) {
			try {
				// CiiOldbUndefinedMetadataException is not caught, so one data point with
				// unreadable metadata ends the whole call; otherwise there is one entry per URI,
				// in input order.
				dataPoints.add(getDataPoint(uri));
			} catch (CiiOldbURIException | CiiOldbDpUndefinedException | CiiOldbStorageError e) {
				dataPoints.add(null);
			}
		}
		return dataPoints;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<CiiOldbDataPoint<T>> getDataPoints(List<URI> uris, AttributeType type, T minValue, T maxValue)
			throws CiiOldbDpUndefinedException, CiiOldbUndefinedMetadataException {
		List<CiiOldbDataPoint<T>> dataPoints = new ArrayList<>();
		for (URI uri : uris) {
			CiiOldbDataPointImp<Object> dataPoint;
			try {
				// Unlike the method above, an unknown URI makes getDataPoint throw
				// CiiOldbDpUndefinedException, and a bad URI or a storage failure is turned into
				// that same exception.
				dataPoint = getDataPoint(uri);
			} catch (CiiOldbURIException | CiiOldbStorageError e) {
				throw new CiiOldbDpUndefinedException(e.getMessage());
			}
			// Data points that do not match are left out, so the result can be shorter than uris.
			if (dataPoint.matches(type, minValue, maxValue))
				dataPoints.add((CiiOldbDataPoint<T>) (CiiOldbDataPoint<?>) dataPoint);
		}
		return dataPoints;
	}

	@Override
	public void setWriteEnabled(boolean writeEnabled) {
		// Applies to every data point of this instance at its next write or setQuality; reads are
		// not affected.
		this.writeEnabled = writeEnabled;
	}

	/**
	 * Stops every listener and disconnects; the next getInstance() connects anew.
	 */
	@Override
	public void close() {
		// Uses the same class lock as getInstance.
		synchronized (CiiOldbImp.class) {
			// Only this instance is cleared, so closing an instance that was already replaced
			// leaves the newer one in place.
			if (instance == this)
				instance = null;
		}
		for (BinaryJedisPubSub listener : listeners) {
			try {
				// isSubscribed skips listeners that have already ended.
				if (listener.isSubscribed())
					listener.unsubscribe();
			} catch (JedisConnectionException e) {
				// The listener unsubscribed itself on DEL and closed its connection in between.
			}
		}
		// Data point objects made by this instance keep referring to it; they are not moved to a
		// later instance.
		redis.close();
	}

	boolean exists(URI uri) {
		// Used by checkStored, and by getChildren for a URI that has no children.
		return redis.exists(key(uri));
	}

	boolean isWriteEnabled() {
		return writeEnabled;
	}

	/**
	 * Gets a copy of the named metadata instance; with a class name, only an instance of that class.
	 */
	@SuppressWarnings("unchecked")
	<T> MdOldb<T> namedMetadata(String name, String className) throws CiiOldbUndefinedMetadataException {
		// A missing name gives null from get; with a className, the entry's class text must equal
		// it exactly.
		JsonNode entry = metadataInstances.get(name);
		if (entry == null || className != null && !className.equals(entry.path("class").asText()))
			throw new CiiOldbUndefinedMetadataException("No metadata instance " + name + " of class " + className);
		try {
			// treeToValue builds a new object on each call, so callers may change the result. A
			// class that is not an MdOldb raises ClassCastException, which is caught below.
			MdOldb<T> metadata = (MdOldb<T>) mapper.treeToValue(entry.get("properties"), Class.forName(entry.get("class").asText()));
			// The name comes from the map key and replaces any name given in the properties.
			metadata.setName(name);
			return metadata;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			throw new CiiOldbUndefinedMetadataException("Cannot read metadata instance " + name + ": " + e.getMessage());
		}
	}

	/**
	 * Reads the metadata of a data point from its stored info (at 0, for the class) and metadata
	 * (at 1).
	 */
	@SuppressWarnings("unchecked")
	<T> MdOldb<T> metadata(List<byte[]> fields) throws CiiOldbUndefinedMetadataException {
		try {
			// The info names the metadata class, so each data point's metadata is read back as the
			// class it was stored with.
			String className = mapper.readValue(fields.get(0), CiiOldbDataPointInfo.class).getMetaDataClassName().getValue();
			return (MdOldb<T>) mapper.readValue(fields.get(1), Class.forName(className));
		} catch (IOException | ClassNotFoundException e) {
			throw new CiiOldbUndefinedMetadataException("Cannot read metadata: " + e.getMessage());
		}
	}

	byte[] info(URI uri, MdOldb<?> metadata) throws CiiOldbStorageError {
		// Includes the metadata object's class name so that metadata() can rebuild the same class;
		// getGenType must not be null here.
		return json(new CiiOldbDataPointInfo(uri.toString(), new MdString(uri.toString()), new MdString(metadata.getName()),
				new MdString(metadata.getClass().getName()), new MdString(redisUri.toString()),
				new MdString(metadata.getGenType().name())));
	}

	byte[] json(Object object) throws CiiOldbStorageError {
		try {
			// The shared mapper is used from caller threads and listener threads alike, which a
			// configured ObjectMapper allows.
			return mapper.writeValueAsBytes(object);
		} catch (IOException e) {
			throw new CiiOldbStorageError("Cannot write JSON: " + e.getMessage());
		}
	}

	static byte[] record(AttributeType type, CiiOldbDpValue<?> value) throws CiiOldbStorageError {
		try {
			// Encodes the timestamp, quality and value with the data point's type; value() decodes
			// such records.
			return CiiOldbSerializationUtil.serializeDP(value.getTimestamp(), value.getQuality(), CiiOldbDataLocation.REDIS,
					type, null, value.getValue());
		} catch (IOException e) {
			throw new CiiOldbStorageError("Cannot serialize value: " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	static <T> CiiOldbDpValue<T> value(URI uri, byte[] record) throws CiiOldbStorageError {
		try {
			// Only the record and the URI are passed, so the value's class comes from the record;
			// the cast to T is not verified.
			CiiOldbRedisValuePack pack = CiiOldbSerializationUtil.deserializeDP(record, uri);
			return new CiiOldbDpValue<>((T) pack.getValue(), pack.getTimestamp(), pack.getQuality());
		} catch (IOException e) {
			throw new CiiOldbStorageError("Cannot read the value of " + uri + ": " + e.getMessage());
		}
	}

	/**
	 * A message of the given kind with the value, or with none for DEL and CONFIG.
	 */
	static byte[] message(CiiOldbRedisMessage kind, AttributeType type, CiiOldbDpValue<?> value) throws CiiOldbStorageError {
		try {
			// For DEL and CONFIG the type, value and quality are all null and only the timestamp
			// is set.
			return CiiOldbSerializationUtil.serializeMessage(kind, value.getTimestamp(), value.getValue(), value.getQuality(),
					type, null, CiiOldbDataLocation.REDIS);
		} catch (IOException e) {
			throw new CiiOldbStorageError("Cannot serialize message: " + e.getMessage());
		}
	}

	static byte[] message(CiiOldbRedisMessage kind) throws CiiOldbStorageError {
		// The timestamp is the moment the message is built.
		return message(kind, null, new CiiOldbDpValue<>(null, Instant.now(), null));
	}

	/**
	 * Sets fields of the data point's hash and publishes the message, unless the data point has
	 * been deleted; returns whether it has.
	 */
	boolean update(URI uri, byte[] message, byte[]... fieldsAndValues) throws CiiOldbStorageError {
		// The message goes first because the script publishes ARGV[1] and sets fields from ARGV[2]
		// onward; for a store, the arguments are message, value, record.
		List<byte[]> args = new ArrayList<>(List.of(message));
		// fieldsAndValues must come in name and value pairs for HSET.
		args.addAll(List.of(fieldsAndValues));
		// 1 means the fields were stored and the message published; 0 means the hash no longer
		// exists and nothing was written or published.
		return (Long) call(r -> r.eval(UPDATE_SCRIPT, List.of(key(uri)), args)) == 1;
	}

	/**
	 * Subscribes to the data point's channel on a connection and thread of its own, and returns
	 * once the subscription stands.
	 */
	BinaryJedisPubSub listen(URI uri, Consumer<byte[]> handler) {
		// Counted down when the subscription is confirmed or, in finally, when the thread ends, so
		// the wait below cannot hang on a failed connection.
		CountDownLatch subscribed = new CountDownLatch(1);
		BinaryJedisPubSub listener = new BinaryJedisPubSub() {
			@Override
			public void onSubscribe(byte[] channel, int subscribedChannels) {
				subscribed.countDown();
			}

			@Override
			public void onMessage(byte[] channel, byte[] message) {
				// Runs the handler on this listener's thread, one message at a time.
				handler.accept(message);
			}
		};
		// Added before the thread starts so that close can reach it; the thread removes it when
		// subscribe returns.
		listeners.add(listener);
		Thread thread = new Thread(() -> {
			// A connection of its own is needed because SUBSCRIBE blocks it until the listener
			// unsubscribes.
			try (Jedis jedis = new Jedis(redisUri)) {
				// Blocks until the listener unsubscribes or the connection fails.
				jedis.subscribe(listener, key(uri));
			} catch (RuntimeException e) {
				logger.error("Listener of {} stopped: {}", uri, e.toString());
			} finally {
				listeners.remove(listener);
				subscribed.countDown();
			}
		}, "oldb-listener " + uri);
		// A daemon thread, so a listener left running does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		try {
			// There is no timeout: this returns on confirmation or when the thread ends.
			subscribed.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and the listener is returned, possibly before its
			// subscription is confirmed.
			Thread.currentThread().interrupt();
		}
		return listener;
	}

	/**
	 * Runs a Redis command; a Redis failure becomes CiiOldbStorageError.
	 */
	<R> R call(Function<RedisClient, R> command) throws CiiOldbStorageError {
		try {
			// Runs on the caller's thread with the shared client; runtime exceptions other than
			// JedisException pass through unwrapped.
			return command.apply(redis);
		} catch (JedisException e) {
			throw new CiiOldbStorageError("Redis at " + redisUri + " failed: " + e.getMessage());
		}
	}

	static byte[] key(URI uri) {
		// The same bytes name both the hash and the channel that listen subscribes to.
		return (KEY_PREFIX + uri).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * A URI names a data point when its path starts with /.
	 */
	static void checkUri(URI uri) throws CiiOldbURIException {
		// getPath is null for an opaque URI such as cii.oldb:example; cii.oldb:/example passes,
		// while a relative example/x fails.
		if (uri.getPath() == null || !uri.getPath().startsWith("/"))
			throw new CiiOldbURIException("URI " + uri + " does not name a data point: its path must start with /");
	}
}
