/*
 * Runs fire-and-forget network tasks on one shared static thread pool. The pool keeps five core
 * threads and queues up to ten tasks. Once the queue is full it grows to twenty threads, and idle
 * extra threads stop after ten seconds.
 */
package com.sj4399.pay.a;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {
	
	private static int corePoolSize = 5;
	 
	private static int maximumPoolSize = 20;
	 
	/**
	 * 1000 * 10 is 10000, read as ten seconds because the executor below uses
	 * TimeUnit.MILLISECONDS.
	 */
	private static int keepAliveTime = 1000 * 10;
	  
	private static BlockingQueue workQueue = new ArrayBlockingQueue(10);
	 
	private static ThreadFactory threadFactory = new NamedThreadFactory();
 
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(
		corePoolSize,
		maximumPoolSize,
		keepAliveTime,
		TimeUnit.MILLISECONDS,
		workQueue,
		threadFactory
	);
	
	/**
	 * With twenty threads busy and ten tasks queued, the executor's default policy throws
	 * RejectedExecutionException here.
	 */
	public static void execute(Runnable command) {
		executor.execute(command);
	}

}
