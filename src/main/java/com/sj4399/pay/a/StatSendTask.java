/*
 * Carries one stat URL into the pool and sends it through StatLogger.sendRequest when the pool
 * runs it.
 */
package com.sj4399.pay.a;

class StatSendTask implements Runnable {
	
	private final String url;
	
	StatSendTask(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		StatLogger.sendRequest(url);
	}
	
}
