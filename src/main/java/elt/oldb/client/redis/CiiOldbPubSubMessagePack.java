/*
 * Pairs the kind of a pub/sub message with the value pack decoded from it; both are set once and
 * only read afterwards.
 */
package elt.oldb.client.redis;

import elt.oldb.client.redis.pubsub.CiiOldbRedisMessage;

/**
 * A pub/sub message: its kind and the value that came with it.
 */
public class CiiOldbPubSubMessagePack {
	private final CiiOldbRedisMessage message;
	/**
	 * A DEL message still yields a pack, holding its timestamp and a null value.
	 */
	private final CiiOldbRedisValuePack valuePack;

	public CiiOldbPubSubMessagePack(CiiOldbRedisMessage message, CiiOldbRedisValuePack valuePack) {
		this.message = message;
		this.valuePack = valuePack;
	}

	public CiiOldbRedisMessage getMessage() {
		return message;
	}

	public CiiOldbRedisValuePack getValuePack() {
		return valuePack;
	}
}
