package com.elravik.framework;

/**
 * Result of Yj4399Wrapper.userLogin, shared by the user and pay plugins.
 */
public interface ILoginCallback {
	void onSuccessed(int code, String msg);

	void onFailed(int code, String msg);
}
