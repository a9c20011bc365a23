/*
 * Stand-in for UMPay's Huafubao SDK listener (com.umpay.huafubao.HuafubaoListener), which cannot be
 * had here: the callback through which the SDK reports an error. Returns whether the error was shown.
 */
package com.umpay.huafubao;

public interface HuafubaoListener {
    boolean onError(int errorCode, String message);
}
