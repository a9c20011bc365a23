/*
 * Shows a fixed-amount order for one channel and sends it to that channel's payment handler.
 * onCreate reads the channel and order from the intent and fills the title, sum, subject and
 * account views. For channel 0 only, it also shows a balance taken from RechargeManager, from
 * saved state, or from a PayRequest whose reply mHandler reads as message 106. Paying sets the
 * order's subject and creates the channel handler; for channel 0, it pays only after
 * CoinPayHandler.checkBalance approves the balance. An outside app's reply to request 5554 becomes
 * a result code that either starts the timer activity or opens the result page.
 */
package cn.m4399.recharge.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.handler.CoinPayHandler;
import cn.m4399.recharge.handler.PayHandler;
import cn.m4399.recharge.handler.PayRequest;
import cn.m4399.recharge.handler.UmpayPayment;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.support.SdkLog;
import cn.m4399.recharge.mvcenter.Result;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 此界面根据用户的支付渠道选择，添加相应的层布局。<br>
 * 此类负责管理用户的交互操作。
 */
public class PayFixedSumActivity extends BaseActivity {
    /**
     * Balance as text; stays "0.0" until a value is read from RechargeManager, from saved state or
     * from a reply.
     */
    private String youbiBalance = "0.0";

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 106:
                    SdkLog.i("PayFixedSumActivity", (JSONObject) msg.obj);
                    JSONObject jsonObj = (JSONObject) msg.obj;
                    // A null reply keeps the last balance and shows a toast; the balance view is
                    // still refreshed below.
                    if (jsonObj != null) {
                        // optString gives an empty string when the field is missing.
                        youbiBalance = jsonObj.optString("u_avallable_amount");
                    } else {
                        Toast.makeText(PayFixedSumActivity.this,
                                getStringValue("balance_none"), Toast.LENGTH_SHORT).show();
                    }
                    showBalance(youbiBalance);
                    break;
            }
            return false;
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        initFromIntent();
        setContentView(payChannel.payPage.submitLayoutId);

        initViews();
        // A non-negative RechargeManager amount is used directly; otherwise the balance comes from
        // saved state or from a new request.
        if (RechargeManager.getAmount() >= 0) {
            if (channelId == 0) {
                youbiBalance = String.valueOf(RechargeManager.getAmount());
                showBalance(youbiBalance);
            }
        } else {
            // After the activity is recreated, the saved balance avoids a second network request.
            if (savedInstanceState != null && savedInstanceState.getString("youbi_balance") != null) {
                youbiBalance = savedInstanceState.getString("youbi_balance");
                showBalance(youbiBalance);
            } else {
                requestBalance();
            }
        }
        bindButtons();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The balance is saved only when the channel id is "0".
        if (order.getChannelId().equals("0")) {
            savedInstanceState.putString("youbi_balance", youbiBalance);
        }
    }

    private void initFromIntent() {
        // 9999 is used when the intent has no dId.
        channelId = getIntent().getIntExtra("dId", 9999);
        order = getIntent().getParcelableExtra("order");

        payChannel = RechargeManager.getChannel(channelId);
    }

    protected void initSumView() {
        sumView = (TextView) findViewById(getViewId("sum"));
        sumView.setText(order.getAmount());

        refreshSubject();
    }

    protected void refreshSubject() {
        int amount = Integer.parseInt(order.getAmount());
        String subj = RechargeManager.getOrder().getSubject();

        if (hasSubject()) {
            subject = subj;
        } else {
            subject = new StringBuilder().append(amount * currency.getRate())
                    .append(currency.getName()).toString();
        }

        subjectView = (TextView) findViewById(getViewId("subject"));
        String noticestr = String.format(getStringValue("good_subject"), subject);
        subjectView.setText(noticestr);
    }

    protected void initGameInfo() {
        gameInfoView = (TextView) findViewById(getViewId("game_info"));

        String infoStr = String.format(getStringValue("sdk_account"), order.getUsername());
        gameInfoView.setText(infoStr);
    }

    private void initViews() {
        initTitle();
        initUnit();
        initSumView();
        refreshTelephone();
        initGameInfo();
    }

    private void requestBalance() {
        // Only channel 0 shows a balance, so other channels send no request.
        if (channelId == 0) {
            //获取悠币余额
            final String url = "https://m.paycenter.example/pay/sdk_pay_notify.php?ac=amount";

            // Combine an arguments map.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", order.getUid());
            params.put("token", order.getToken());
            params.put("game_union", order.getGameUnion());
            // mHandler is passed so the reply can reach handleMessage on the main thread.
            new PayRequest(url, params, this, mHandler).start();
        }
    }

    private void showBalance(String balance) {
        if (channelId == 0) {
            final TextView verticalLine = (TextView) findViewById(
                    getViewId("youbi_vertical_line"));
            final TextView balanceView = (TextView) findViewById(
                    getViewId("balance_num"));

            // Both views are looked up by name and may be absent from a layout, so each is
            // null-checked.
            if (verticalLine != null) {
                verticalLine.setVisibility(View.VISIBLE);
            }
            if (balanceView != null) {
                balanceView.setVisibility(View.VISIBLE);
                balanceView.setText(String.format(getStringValue("youbi_balance"),
                        balance));
            }
        }
    }

    @Override
    public void onGotoPayButtonClicked(View v) {
        if (payChannel.isShutDown()) {
            showInstructionDialog(payChannel.sdkName, payChannel.payPage.shutdown);
        } else {
            // The subject built by refreshSubject goes onto the order before the handler gets it.
            order.setSubject(subject);

            // Bind handler according to payment type.
            payChannel.createHandler(this);

            // The youbi channel need additional check for balance.
            if (channelId == 0) {
                // If checkBalance returns false, nothing is paid.
                if (CoinPayHandler.checkBalance(this, youbiBalance, order.getAmount())) {
                    payChannel.handler.pay(order);
                }
            } else {
                payChannel.handler.pay(order);
            }
        }
    }

    /**
     * 被支付应用调用，返回充值结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5554) {
            int code;
            Result result;
            String payTag;
            // No data gives code 7003; otherwise the succ extra picks 9000 or 4006.
            if (data == null) {
                code = 7003;
            } else if (data.getExtras().getBoolean("succ")) {
                code = 9000;
            } else {
                code = 4006;
            }
            // Reads payTag from the handler created when paying, so this expects
            // onGotoPayButtonClicked to have run first.
            payTag = payChannel.handler.payTag;
            result = new Result(code, Result.messageForCode(this, code),
                    order.getChannelId(), payTag, 0);

            // On 9000 the built result is not used; the timer activity gets the order and payTag
            // instead.
            if (code == 9000) {
                UmpayPayment.startTimerActivity(this, order, payTag);
            } else {
                PayHandler.openResultPage(this, result, order);
            }
        }
    }
}
