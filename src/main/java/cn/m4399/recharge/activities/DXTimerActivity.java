/*
 * Waits a fixed time for a payment's outcome, showing a per-second countdown and checking the
 * payment center once per second. onCreate reads the order and payment number from the intent,
 * sets the total time from the channel's finishTime, then starts CountDownHelper. Each tick lowers
 * remainMillis, redraws the highlighted seconds and hands a NotifyPoller to a one-thread executor.
 * The poller's reply comes back to the main thread as message 117 through mHandler, which opens
 * the result page and cancels the countdown once the reply is missing or marked with upstat 1. If
 * time runs out first, onFinish reports code 9002.
 */
package cn.m4399.recharge.activities;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import cn.m4399.recharge.handler.PayHandler;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.HttpUtil;
import cn.m4399.recharge.mvcenter.Result;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class DXTimerActivity extends BaseActivity {
    /**
     * Countdown length in milliseconds, finishTime seconds times 1000; remainMillis starts equal
     * to it and drops by 1000 on each tick.
     */
    private long totalMillis;
    private long remainMillis;

    private String porderNum;
    private CountDownHelper countDown;
    private TextView leftTimeText;

    /**
     * Created on the first poll and reused after that; shut down in onDestroy.
     */
    ScheduledExecutorService timerExecutor;

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj holds the parsed reply that NotifyPoller posted, which may be null.
                case 117:
                    // Polls still queued when a result page was opened, or the page was left, are
                    // ignored.
                    if (isFinishing()) {
                        break;
                    }
                    JSONObject data = (JSONObject) msg.obj;
                    // A missing reply ends the wait at once with code 7003 instead of waiting for
                    // the next poll.
                    if (data == null) {
                        String message = Result.messageForCode(DXTimerActivity.this, 7003);
                        Result result = new Result(7003, message, order.getChannelId(), porderNum, 0);
                        notifyResult(result);
                        countDown.cancel();
                    } else {
                        onPayNotify(data);
                    }
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }

        private void onPayNotify(JSONObject json) {
            // Replies without upstat 1 are ignored, so checking goes on at the next tick. With
            // upstat 1, order_stat "1" together with stat "success" gives code 9000, and any other
            // pair gives 4006.
            if (json.optInt("upstat") == 1) {
                int code;
                if (json.optString("order_stat").equals("1")
                        && (json.optString("stat").equals("success"))) {
                    code = 9000;
                } else {
                    code = 4006;
                }
                String msg = Result.messageForCode(DXTimerActivity.this, code);
                Result result = new Result(code, msg, order.getChannelId(), porderNum, 0);
                notifyResult(result);
                countDown.cancel();
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(getLayoutId("m4399_rec_page_duanxin_timer"));

        loadOrder();
        initViews();
        bindButtons();

        // Ticks every 1000 ms; it is cancelled when a final reply arrives or the page is
        // destroyed.
        countDown = new CountDownHelper(totalMillis, 1000);
        countDown.start();
    }

    protected void loadOrder() {
        order = getIntent().getParcelableExtra("order");
        porderNum = getIntent().getStringExtra("porder_num");// payment number for order.

        int channel = Integer.parseInt(order.getChannelId());
        payChannel = RechargeManager.getChannel(channel);
        // For example, finishTime 60 gives 60000 ms, so the page first shows 60.
        totalMillis = payChannel.payPage.finishTime * 1000;
        remainMillis = totalMillis;
    }

    @Override
    public void initTitle() {
        ((TextView) findViewById(getViewId("sdk_title"))).setText(payChannel.payPage.title);
    }

    public void updateTimerText() {
        // Whole seconds left; for example, 45000 ms gives "45". The span covers the first place
        // this text appears in the formatted string.
        final String numberStr = String.valueOf(remainMillis / 1000);
        String content = String.format(getStringValue("duanxin_timer"), numberStr);
        // Highlight the remaining seconds.
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        int start = content.indexOf(numberStr);
        builder.setSpan(new ForegroundColorSpan(0xFFFF7F17), start, numberStr.length() + start,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        leftTimeText.setText(builder);
    }

    public void initViews() {
        initTitle();
        refreshTelephone();
        leftTimeText = (TextView) findViewById(getViewId("left_time_text"));
        updateTimerText();
    }

    /**
     * Starts one check of the payment result.
     */
    private void startNotifyPolling() {
        if (timerExecutor == null) {
            // With one thread, polls run in the order they were queued, so a slow request delays
            // the ones behind it instead of running alongside them.
            timerExecutor = Executors.newScheduledThreadPool(1);
        }
        timerExecutor.execute(new NotifyPoller());
    }

    private class NotifyPoller implements Runnable {
        @Override
        public void run() {
            String url = "https://m.paycenter.example/pay/sdk_pay_notify.php?ac=display&porder=" + porderNum;
            // Runs off the main thread; the reply is passed back through mHandler, so views are
            // touched only on the thread that created the handler.
            JSONObject jsonData = HttpUtil.parseJsonResponse(HttpUtil.httpGet(url));

            Message m = mHandler.obtainMessage(117);
            m.obj = jsonData;
            m.sendToTarget();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the page stops the countdown and its polls.
        countDown.cancel();
        if (timerExecutor != null) {
            // shutdownNow drops queued polls and interrupts a running one; any reply already
            // posted is then dropped by the isFinishing check.
            timerExecutor.shutdownNow();
        }
    }

    private void notifyResult(Result result) {
        PayHandler.openResultPage(this, result, order);
    }

    private class CountDownHelper extends CountDownTimer {

        public CountDownHelper(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Time ran out without a final reply, so code 9002 is sent with the channel's
            // unknownError text.
            int code = 9002;
            String message = payChannel.payPage.unknownError;

            Result result = new Result(code, message, order.getChannelId(), porderNum, 0);
            notifyResult(result);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Once remainMillis reaches zero, no further poll starts and the shown number never
            // goes below zero.
            if (remainMillis > 0) {
                startNotifyPolling();
                remainMillis -= 1000L;
                updateTimerText();
            }
        }
    }

    @Override
    public void onGotoPayButtonClicked(View v) {
        // Nothing to do here.
    }
}
