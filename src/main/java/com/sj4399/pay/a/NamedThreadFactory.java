/*
 * Gives each pool thread a numbered name from a per-factory counter, such as "Async thread:0" and
 * then "Async thread:1".
 */
package com.sj4399.pay.a;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NamedThreadFactory implements ThreadFactory {
	
	private final AtomicInteger threadCount = new AtomicInteger();
	
	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "Async thread:" + threadCount.getAndIncrement());
	}

}
