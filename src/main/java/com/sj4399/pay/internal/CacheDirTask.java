/*
 * Runnable that resolves, and on mounted external storage creates, the SDK cache directory on
 * whatever thread runs it.
 */
package com.sj4399.pay.internal;

import android.content.Context;

class CacheDirTask implements Runnable {

    private final Context context;

    CacheDirTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // The returned path is discarded; only the directory-creating side effect of
        // getCacheDirPath matters here.
        SdkUtils.getCacheDirPath(context);
    }

}
