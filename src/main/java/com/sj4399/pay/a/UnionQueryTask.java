/*
 * Binds a query URL to its callback so that a pool thread can later pass both to
 * UnionQuery.requestUnion.
 */
package com.sj4399.pay.a;

import com.sj4399.pay.b.UnionCallback;

class UnionQueryTask implements Runnable {
	
	private final String url;
	private final UnionCallback callback;
	
	UnionQueryTask(String url, UnionCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void run() {
		UnionQuery.requestUnion(url, callback);
	}

}
