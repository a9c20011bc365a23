/*
 * Receives the result of a union query; both methods are called from a background pool thread.
 */
package com.sj4399.pay.b;

import com.sj4399.pay.model.GameInfo;

public interface UnionCallback {
	
	void onError();

	void onSuccess(GameInfo info);

}
