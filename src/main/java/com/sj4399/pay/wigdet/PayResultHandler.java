/*
 * Processes payment messages on the handler's thread. What 0 marks the payment as reported and
 * turns the page's JSON into a result string. What 1 finishes the dialog with that result.
 */
package com.sj4399.pay.wigdet;

import android.os.Handler;
import android.os.Message;

import com.sj4399.pay.internal.YjLog;

import org.json.JSONException;
import org.json.JSONObject;

class PayResultHandler extends Handler {
    final WebPayDialog webPayDialog;

    PayResultHandler(WebPayDialog payDialog) {
        webPayDialog = payDialog;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0: {
                // Set before parsing, so even empty or unparsable JSON leads finishWithResult to
                // call onComplete rather than onCancel.
                webPayDialog.paid = true;
                try {
                    String json = (String) msg.obj;
                    // Null, empty or whitespace-only text records code 10001 as a failure.
                    if (json == null || json.trim().length() == 0) {
                        webPayDialog.result = webPayDialog.buildResultJson(10001,
                                "充值失败");
                        return;
                    }
                    JSONObject jo = new JSONObject(json);
                    int code = (Integer) jo.get("code");
                    String result = (String) jo.get("result");
                    // 10000 maps to success and 10001 to failure; any other code leaves result
                    // unchanged.
                    if (code == 10000) {
                        webPayDialog.result = webPayDialog.buildResultJson(code, "充值成功");
                    } else if (code == 10001) {
                        webPayDialog.result = webPayDialog.buildResultJson(code, "充值失败");
                    }

                } catch (JSONException e) {
                    YjLog.e("pay result: json parse error!");
                }
            }
            break;
            case 1: {
                webPayDialog.finishWithResult();
            }
            break;
            default:
                break;
        }
    }
}
