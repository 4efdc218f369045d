/*
 * Bundles a value with the instant and quality it was written with. All three fields are final, so
 * a new quality or a new value always means a new instance, which is what write and setQuality
 * create.
 */
package elt.oldb.client;

import java.time.Instant;

/**
 * A data point value with its timestamp and quality.
 */
public class CiiOldbDpValue<T> {
	private final T value;
	private final Instant timestamp;
	private final CiiOldbDpQuality quality;

	public CiiOldbDpValue(T value, Instant timestamp, CiiOldbDpQuality quality) {
		this.value = value;
		this.timestamp = timestamp;
		this.quality = quality;
	}

	public T getValue() {
		return value;
	}

	public Instant getTimestamp() {
		return timestamp;
	}

	public CiiOldbDpQuality getQuality() {
		return quality;
	}
}
