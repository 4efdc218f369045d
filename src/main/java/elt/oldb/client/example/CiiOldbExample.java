/*
 * Runs the client end to end against the Redis server reached through CiiOldb.getInstance. The
 * data point is created with 20.5, and a subscription counts down a latch on the first value
 * published to it. The write of 21.5 reaches that subscription through the data point's listener
 * thread.
 */
package elt.oldb.client.example;

import elt.oldb.client.CiiOldb;
import elt.oldb.client.CiiOldbDataPoint;
import elt.oldb.client.CiiOldbDpSubscription;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Creates a Double data point, subscribes to it, writes and reads it, lists its parent's children
 * and deletes it.
 */
public class CiiOldbExample {
	public static void main(String[] args) throws Exception {
		CiiOldb oldb = CiiOldb.getInstance();
		URI uri = URI.create("cii.oldb:/example/temperature");
		CiiOldbDataPoint<Double> dataPoint = oldb.createDataPointByValue(uri, 20.5);
		System.out.println("Created " + uri + " with " + dataPoint.readValue().getValue());

		CountDownLatch arrived = new CountDownLatch(1);
		CiiOldbDpSubscription<Double> subscription = (value, from) -> {
			System.out.println("Subscription got " + value.getValue() + " from " + from);
			arrived.countDown();
		};
		dataPoint.subscribe(subscription);
		dataPoint.writeValue(21.5);
		// The wait gives up after five seconds and its result is ignored, so the program goes on
		// reading, listing and deleting even when no message arrives.
		arrived.await(5, TimeUnit.SECONDS);
		System.out.println("Read " + dataPoint.readValue().getValue());

		System.out.println("Children of cii.oldb:/example: " + oldb.getChildren(URI.create("cii.oldb:/example")));
		// Deleting publishes DEL, which makes the data point mark itself deleted and stop its
		// listener.
		oldb.deleteDataPoint(uri);
		System.out.println("Deleted " + uri);
		oldb.close();
	}
}
