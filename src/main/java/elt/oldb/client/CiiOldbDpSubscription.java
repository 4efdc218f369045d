package elt.oldb.client;

import java.net.URI;

/**
 * Implemented by the library's caller to receive the new values of a data point.
 */
public interface CiiOldbDpSubscription<T> {
	/**
	 * Called with each value written to the data point at uri.
	 */
	void newValue(CiiOldbDpValue<T> value, URI uri);
}
