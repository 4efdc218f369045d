package elt.oldb.client;

import elt.config.classes.meta.MdOldb;
import elt.oldb.exceptions.CiiOldbCyclicDependencyException;
import elt.oldb.exceptions.CiiOldbDeletedException;
import elt.oldb.exceptions.CiiOldbDpConstraintsException;
import elt.oldb.exceptions.CiiOldbDpQualityException;
import elt.oldb.exceptions.CiiOldbDpUndefinedException;
import elt.oldb.exceptions.CiiOldbExpressionException;
import elt.oldb.exceptions.CiiOldbIllegalOperationException;
import elt.oldb.exceptions.CiiOldbInitializationError;
import elt.oldb.exceptions.CiiOldbInvalidTypeException;
import elt.oldb.exceptions.CiiOldbStorageError;
import elt.oldb.exceptions.CiiOldbURIException;
import elt.oldb.exceptions.CiiOldbUndefinedMetadataException;
import elt.oldb.exceptions.CiiOldbWriteDisabledException;

import java.net.URI;
import java.time.Instant;

/**
 * Base type for data points. Identity is the URI alone; value and metadata are held here for
 * subclasses to fill.
 */
public abstract class CiiOldbDataPoint<T> {
	protected CiiOldbDpValue<T> value;
	protected URI uri;
	protected MdOldb<T> metadata;
	
	/**
	 * Only the URI is set here; value and metadata stay null until a subclass assigns them.
	 */
	protected CiiOldbDataPoint(URI uri) {
		this.uri = uri;
	}

	/**
	 * Reads data point value
	 * 
	 * @return data point value wraped in CiiOldbDpValue
	 * @throws CiiOldbDpUndefinedException
	 * @throws CiiOldbDeletedException
	 * @throws CiiOldbStorageError
	 */
	public abstract CiiOldbDpValue<T> readValue() throws CiiOldbDpUndefinedException, CiiOldbDeletedException, CiiOldbStorageError;
		
	/**
	 * Writes new value to data point
	 * 
	 * @param value new value for data point
	 * @throws CiiOldbDpQualityException
	 * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbWriteDisabledException
	 * @throws CiiOldbDeletedException
	 * @throws CiiOldbStorageError
	 */
	public abstract void writeValue(T value) throws CiiOldbDpQualityException, CiiOldbDpConstraintsException,
		 									CiiOldbWriteDisabledException, CiiOldbDeletedException, CiiOldbStorageError;
	
    /**
     * Writes new value with timestamp to data point
     * 
     * @param value new value for data point
	 * @param timestamp value timestamp
     * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbWriteDisabledException
     * @throws CiiOldbDeletedException
     * @throws CiiOldbStorageError
     * @throws CiiOldbDpQualityException
     */
    public abstract void writeValue(T value, Instant timestamp) throws CiiOldbDpConstraintsException, CiiOldbWriteDisabledException, 
                                                            CiiOldbDpQualityException, CiiOldbDeletedException, CiiOldbStorageError;

	/**
	 * Writes new value with timestamp and quality to data point
	 * 
	 * @param value new value for data point
	 * @param timestamp value timestamp
	 * @param status new quality to be set
	 * @throws CiiOldbDpConstraintsException
	 * @throws CiiOldbIllegalOperationException
	 * @throws CiiOldbWriteDisabledException 
	 * @throws CiiOldbDeletedException 
	 * @throws CiiOldbStorageError 
	 */
	public abstract void writeValue(T value, Instant timestamp, CiiOldbDpQuality status) throws CiiOldbWriteDisabledException, CiiOldbIllegalOperationException,
			CiiOldbDeletedException, CiiOldbStorageError, CiiOldbDpConstraintsException;

	public abstract void subscribe(CiiOldbDpSubscription subscription) throws CiiOldbDeletedException;

	public abstract void unsubscribe(CiiOldbDpSubscription subscription) throws CiiOldbDeletedException;

	/**
	 * Set a data point quality to a provided quality state
	 * @param quality quality state to be set
	 * @throws CiiOldbDeletedException
	 * @throws CiiOldbIllegalOperationException
	 * @throws CiiOldbWriteDisabledException
	 * @throws CiiOldbStorageError
	 */
    public abstract void setQuality(CiiOldbDpQuality quality) throws CiiOldbDeletedException, CiiOldbStorageError, CiiOldbWriteDisabledException, CiiOldbIllegalOperationException;

	/**
	 * The cast is unchecked and metadataClass only drives type inference. A mismatched class fails
	 * with ClassCastException at the caller's assignment, not here. Null metadata returns null.
	 */
	@SuppressWarnings("unchecked")
	public <U extends MdOldb<T>> U getMetadata(Class<U> metadataClass) {
		return (U) metadata;
	}
	
	public abstract <U extends MdOldb> void setMetadata(final String instanceName) throws CiiOldbInvalidTypeException, CiiOldbCyclicDependencyException,
		 														CiiOldbExpressionException, CiiOldbUndefinedMetadataException, CiiOldbInitializationError, 
																CiiOldbDeletedException, CiiOldbURIException;

	public URI getUri() {
		return uri;
	}

	/**
	 * Hashes the URI only, in line with equals. A null URI gives 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Points of different subclasses are never equal, even with the same URI. The type
		// argument T is not compared.
		if (getClass() != obj.getClass())
			return false;
		CiiOldbDataPoint<?> other = (CiiOldbDataPoint<?>) obj;
		// Two points of the same class, both with a null URI, are equal.
		if (uri == null) {
			if (other.uri != null)
				return false;
		} else if (!uri.equals(other.uri))
			return false;
		return true;
	}
}
