package elt.oldb.client;

import elt.common.AttributeType;
import elt.error.CiiInvalidTypeException;
import elt.oldb.client.impl.CiiOldbImp;
import elt.oldb.exceptions.CiiOldbConfigError;
import elt.oldb.exceptions.CiiOldbCyclicDependencyException;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;
import elt.oldb.exceptions.CiiOldbDpExistsException;
import elt.oldb.exceptions.CiiOldbDpQualityException;
import elt.oldb.exceptions.CiiOldbDpUndefinedException;
import elt.oldb.exceptions.CiiOldbExpressionException;
import elt.oldb.exceptions.CiiOldbInitializationError;
import elt.oldb.exceptions.CiiOldbStorageError;
import elt.oldb.exceptions.CiiOldbURIException;
import elt.oldb.exceptions.CiiOldbUndefinedMetadataException;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/**
 * Entry point for creating, looking up and deleting OLDB data points.
 */
public interface CiiOldb {
	/**
	 * Gets an instance of OLDB manager for creating and accessing data points
	 * 
	 * @return OLDB instance implementation
	 * @throws CiiOldbInitializationError
	 */
	public static CiiOldb getInstance() throws CiiOldbInitializationError {
		// Every call delegates to CiiOldbImp.getInstance(); initialization failures reach the
		// caller as CiiOldbInitializationError.
		return CiiOldbImp.getInstance();
	}

	/**
	 * Create data point in in-memory storage.
	 * 
	 * @param uri
	 * @param metadataName
	 * @param metadataClassname
	 * @return created data point
	 * @throws CiiOldbDpExistsException
	 * @throws CiiOldbCyclicDependencyException
	 * @throws CiiOldbExpressionException
	 * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbUndefinedMetadataException
	 * @throws CiiOldbStorageError
	 * @throws CiiOldbConfigError
	 * @throws CiiOldbURIException
	 */
	public CiiOldbDataPoint<?> createDataPoint(URI uri, String metadataName, String metadataClassname)
			throws CiiOldbDpExistsException, CiiOldbCyclicDependencyException, CiiOldbExpressionException,
			CiiOldbDpConstraintsException, CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError,
			CiiOldbURIException;

	/**
	 * Create data point of the same type as given instance. <br>
	 * Data point is populated with initValue. <br>
	 * Data point is added to in-memory storage.
	 * 
	 * @param uri
	 * @param initValue 
	 * @return created data point
	 * @throws CiiOldbDpExistsException
	 * @throws CiiOldbCyclicDependencyException
	 * @throws CiiOldbExpressionException
	 * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbUndefinedMetadataException
	 * @throws CiiOldbStorageError
	 * @throws CiiOldbConfigError
	 * @throws CiiOldbURIException
	 */
	public CiiOldbDataPoint<String> createDataPointByValue(URI uri, String initValue)
			throws CiiOldbDpExistsException, CiiOldbCyclicDependencyException, CiiOldbExpressionException,
			CiiOldbDpConstraintsException, CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError,
			CiiOldbURIException;
	/**
	 * The overload is chosen by the static type of initValue. A bare null literal is ambiguous
	 * between these overloads and does not compile; a cast such as (Byte) null selects one. A Byte
	 * point needs a byte-typed argument, since the literal 5 boxes to Integer.
	 */
	public CiiOldbDataPoint<Byte> createDataPointByValue(URI uri, Byte initValue) throws CiiOldbDpExistsException,
			CiiOldbCyclicDependencyException, CiiOldbExpressionException, CiiOldbDpConstraintsException,
			CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException;

	/**
	 * A boolean primitive boxes to Boolean and lands here.
	 */
	public CiiOldbDataPoint<Boolean> createDataPointByValue(URI uri, Boolean initValue) throws CiiOldbDpExistsException,
			CiiOldbCyclicDependencyException, CiiOldbExpressionException, CiiOldbDpConstraintsException,
			CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException;

	/**
	 * Needs a short-typed argument such as (short) 5; an int literal selects the Integer overload
	 * instead.
	 */
	public CiiOldbDataPoint<Short> createDataPointByValue(URI uri, Short initValue) throws CiiOldbDpExistsException,
			CiiOldbCyclicDependencyException, CiiOldbExpressionException, CiiOldbDpConstraintsException,
			CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException;

	/**
	 * Plain int literals and int variables box to Integer and select this overload.
	 */
	public CiiOldbDataPoint<Integer> createDataPointByValue(URI uri, Integer initValue) throws CiiOldbDpExistsException,
			CiiOldbCyclicDependencyException, CiiOldbExpressionException, CiiOldbDpConstraintsException,
			CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException;

	/**
	 * Java does not widen an int and then box it to Long. An int argument therefore goes to the
	 * Integer overload; pass 5L or a long variable to reach this one.
	 */
	public CiiOldbDataPoint<Long> createDataPointByValue(URI uri, Long initValue) throws CiiOldbDpExistsException,
			CiiOldbCyclicDependencyException, CiiOldbExpressionException, CiiOldbDpConstraintsException,
			CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException;

	/**
	 * Needs a float argument such as 1.5f; the literal 1.5 is a double and selects the Double
	 * overload.
	 */
	public CiiOldbDataPoint<Float> createDataPointByValue(URI uri, Float initValue) throws CiiOldbDpExistsException,
			CiiOldbCyclicDependencyException, CiiOldbExpressionException, CiiOldbDpConstraintsException,
			CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException;

	/**
	 * Unsuffixed decimal literals are double and box to Double here.
	 */
	public CiiOldbDataPoint<Double> createDataPointByValue(URI uri, Double initValue) throws CiiOldbDpExistsException,
			CiiOldbCyclicDependencyException, CiiOldbExpressionException, CiiOldbDpConstraintsException,
			CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError, CiiOldbURIException;

	/**
	 * A ByteBuffer argument, including a subclass instance, resolves to this overload.
	 */
	public CiiOldbDataPoint<ByteBuffer> createDataPointByValue(URI uri, ByteBuffer initValue)
			throws CiiOldbDpExistsException, CiiOldbCyclicDependencyException, CiiOldbExpressionException,
			CiiOldbDpConstraintsException, CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError,
			CiiOldbURIException;

		/**
	 * Create List data point of the same type as given instance. <br>
	 * Data point is populated with initValue.<br>
	 * Data point is added to in-memory storage.
	 * 
	 * @param uri
	 * @param initValue 
	 * @param typeClass
	 * @throws CiiOldbDpExistsException
	 * @throws CiiOldbCyclicDependencyException
	 * @throws CiiOldbExpressionException
	 * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbUndefinedMetadataException
	 * @throws CiiOldbStorageError
	 * @throws CiiOldbConfigError
	 * @throws CiiInvalidTypeException
	 * @throws CiiOldbURIException
	 */
	public <T> CiiOldbDataPoint<List<T>> createDataPointByValue(URI uri, List<T> initValue, Class<T> typeClass, boolean global)
			throws CiiOldbDpExistsException, CiiOldbCyclicDependencyException, CiiOldbExpressionException,
			CiiOldbDpConstraintsException, CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError,
            CiiOldbURIException, CiiInvalidTypeException;

 
	/**
	 * Create Matrix data point of the same type as given instance. <br>
	 * Data point is populated with initValue.<br>
	 * Data point is added to in-memory storage.
	 * 
	 * @param uri
	 * @param initValue 
	 * @param typeClass
	 * @throws CiiOldbDpExistsException
	 * @throws CiiOldbCyclicDependencyException
	 * @throws CiiOldbExpressionException
	 * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbUndefinedMetadataException
	 * @throws CiiOldbStorageError
	 * @throws CiiOldbConfigError
	 * @throws CiiInvalidTypeException
	 * @throws CiiOldbURIException
	 */
	public <T> CiiOldbDataPoint<List<T>> createDataPointByValue(URI uri, List<T> initValue, Class<T> typeClass)
			throws CiiOldbDpExistsException, CiiOldbCyclicDependencyException, CiiOldbExpressionException,
			CiiOldbDpConstraintsException, CiiOldbUndefinedMetadataException, CiiOldbStorageError, CiiOldbConfigError,
            CiiOldbURIException, CiiInvalidTypeException;
	
	/**
	 * Remove data point with uri from in-memory storage.
	 *  
	 * @param uri
	 * @throws CiiOldbStorageError
	 * @throws CiiOldbURIException
	 * @throws CiiOldbConfigError
	 */
	public void deleteDataPoint(URI uri) throws CiiOldbStorageError, CiiOldbURIException, CiiOldbConfigError;

	/**
	 * Finds a child data points for given uri.
	 * 
	 * @param uri
	 * @return a map of hierarchical data points with result data point from OLDB.
	 * @throws CiiOldbDpUndefinedException
	 * @throws CiiOldbURIException
	 */
	public Map<URI, Boolean> getChildren(URI uri) throws CiiOldbDpUndefinedException, CiiOldbURIException;

	/**
	 * Get data point specified by uri from in-memory storage.
	 *  
	 * @param uri
	 * @return data point stored in OLDB.
	 * @throws CiiOldbURIException
	 * @throws CiiOldbDpUndefinedException
	 * @throws CiiOldbUndefinedMetadataException
	 * @throws CiiOldbStorageError
	 */
	public CiiOldbDataPoint<?> getDataPoint(URI uri)
			throws CiiOldbURIException, CiiOldbDpUndefinedException, CiiOldbUndefinedMetadataException, CiiOldbStorageError;

	/**
	 * Get data points specified by uri list from in-memory storage. <br>
	 * Resulted order of data points will match uri list order.
	 * 
	 * @param uris
	 * @return list of data points from OLDB in-memory storage for provided URI list.
	 * @throws CiiOldbUndefinedMetadataException 
	 */
	public List<CiiOldbDataPoint<?>> getDataPoints(List<URI> uris) throws CiiOldbUndefinedMetadataException;

	/**
	 * Get data points specified by uri list from in-memory storage. <br>
	 * Elements of list which are of involved types will be provided.
	 * 
	 * @param uris
	 * @param type  type of the data point value (null - for any types)
	 * @param minValue minimum value of the data point value (null - allowed for other data pont types)
	 * @param maxValue maximum value of the data point value (null - allowed for other data pont types)
	 * @return list of data points from OLDB in-memory storage
	 * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbDpUndefinedException
	 * @throws CiiOldbDpQualityException
	 * @throws CiiOldbUndefinedMetadataException
	 */
	public <T> List<CiiOldbDataPoint<T>> getDataPoints(List<URI> uris, AttributeType type, T minValue, T maxValue)
			throws CiiOldbDpConstraintsException, CiiOldbDpUndefinedException, CiiOldbDpQualityException,
			CiiOldbUndefinedMetadataException;

    public void setWriteEnabled(boolean writeEnabled);

	public void close();
}
