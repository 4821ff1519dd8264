/*
 * Subscribes a Jedis listener to one Redis channel on its own thread, with both fixed at
 * construction.
 */
package com.crawler.thread;

import com.crawler.utils.RedisManager;

import redis.clients.jedis.JedisPubSub;

public class RedisSubThread extends Thread{

	private JedisPubSub listener;
	
	private String channel;
	
	public RedisSubThread(JedisPubSub listener,String channel){
		this.listener=listener;
		this.channel=channel;
	}
	
	@Override
	public void run() {
		// Call start(), not run(), so this subscription runs off the caller's thread.
		RedisManager.subscribe(listener,channel);
	}
	
}
