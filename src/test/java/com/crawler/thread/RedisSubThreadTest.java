/*
 * Runs RedisSubThread against a Redis server on the local host at its default port and checks that
 * two published messages reach the listener in order. Latches bound each wait to ten seconds.
 */
package com.crawler.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class RedisSubThreadTest {

    @Test
    public void publishedMessagesReachTheListener() throws Exception {
        // Publishing starts only after the subscribe confirmation, since Redis does not keep
        // messages published before a client subscribes.
        final CountDownLatch subscribed = new CountDownLatch(1);
        final CountDownLatch received = new CountDownLatch(2);
        // Thread-safe list: the subscriber thread adds to it, the test thread reads it.
        final List<String> messages = new CopyOnWriteArrayList<String>();
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onSubscribe(String channel, int count) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                messages.add(message);
                received.countDown();
            }
        };
        RedisSubThread thread = new RedisSubThread(listener, "test-channel");
        thread.start();
        assertTrue(subscribed.await(10, TimeUnit.SECONDS));
        try (Jedis publisher = new Jedis("127.0.0.1", 6379)) {
            publisher.publish("test-channel", "first");
            publisher.publish("test-channel", "second");
        }
        assertTrue(received.await(10, TimeUnit.SECONDS));
        // Unsubscribing ends the blocking subscribe, so the thread can finish before join times
        // out.
        listener.unsubscribe();
        thread.join(10000);
        assertEquals("[first, second]", messages.toString());
    }
}
