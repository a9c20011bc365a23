/*
 * Lets the user choose or type a payment amount for channels that accept a free amount, then
 * starts payment through the channel's handler. The amount limits come from the channel page's
 * handMoney range "min-max", and the preset choices come from its comma-separated allowMoney list
 * shown in a grid. Typing and grid taps both end in setSum, which writes the amount into the
 * shared order and rebuilds the subject line. For channel 0 a balance is shown: it is taken from
 * RechargeManager when that value is non-negative, otherwise from saved state, otherwise fetched
 * over the network and delivered to mHandler as message 106.
 */
package cn.m4399.recharge.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.handler.PayRequest;
import cn.m4399.recharge.handler.CoinPayHandler;
import cn.m4399.recharge.support.SdkLog;

import java.util.HashMap;

import org.json.JSONObject;

public class PayUnfixedSumActivity extends BaseActivity {

    EditText sumInput;
    GridView rmdGridView;

    /**
     * Preset amounts from allowMoney, indexed by grid position; both the adapter and
     * onRmdItemSelected read it.
     */
    String[] sumOptions;
    Double maxAmount, minAmount;
    /**
     * The amount the order arrived with. Presets below it are disabled, and it is the base for the
     * extra amount shown in the subject.
     */
    protected int originalAmount;
    /**
     * youbiBalance keeps the channel 0 balance as text for the check before paying; initialMoney
     * is the amount the sum falls back to when the input is cleared.
     */
    private String youbiBalance = "0.0", initialMoney;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();

        // Must run first: it sets payChannel, whose page supplies the layout id used next and the
        // amount range used by validation.
        initFromIntent();

        super.setContentView(payChannel.payPage.selectLayoutId);

        sumInput = (EditText) findViewById(getViewId("input_sum"));
        initUnit();
        initGridView();

        initViews();
        bindButtons();

        // 查询余额
        SdkLog.i("PayUnfixedSumActivity", RechargeManager.getAmount());
        // A non-negative amount from RechargeManager counts as a known balance. A negative value
        // means nothing is cached, so saved state or a network request supplies the balance.
        if (RechargeManager.getAmount() >= 0) {
            if (channelId == 0) {
                youbiBalance = String.valueOf(RechargeManager.getAmount());
                showBalance(youbiBalance);
            }
        } else {
            if ((savedInstanceState != null)
                    && (savedInstanceState.getString("youbi_balance") != null)) {
                youbiBalance = savedInstanceState.getString("youbi_balance");
                showBalance(youbiBalance);
            } else {
                requestBalance();
            }
        }

        // A restored amount replaces the intent's amount, so the order again matches what the user
        // had chosen before recreation.
        if ((savedInstanceState != null) && (savedInstanceState.getString("money") != null)) {
            initialMoney = savedInstanceState.getString("money");
            order.setAmount(initialMoney);
        } else {
            initialMoney = order.getAmount();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The balance is saved only for channel 0, the only channel for which it is shown.
        if (order.getChannelId().equals("0")) {
            savedInstanceState.putString("youbi_balance", youbiBalance);
        }
        savedInstanceState.putString("money", order.getAmount());
    }

    private void initFromIntent() {
        // A missing dId extra yields 9999, which is then looked up like any other channel id.
        channelId = getIntent().getIntExtra("dId", 9999);
        order = getIntent().getParcelableExtra("order");
        // The incoming amount must be a whole-number string; text such as "10.5" makes parseInt
        // throw.
        originalAmount = Integer.parseInt(order.getAmount());
        payChannel = RechargeManager.getChannel(channelId);

        // handMoney must hold at least two dash-separated numbers; for example, "10-500" gives
        // minAmount 10 and maxAmount 500.
        String[] options = payChannel.payPage.handMoney.split("-");
        minAmount = Double.parseDouble(options[0]);
        maxAmount = Double.parseDouble(options[1]);
    }

    private void initSumView() {
        sumView = (TextView) findViewById(getViewId("sum"));
        setSum(order.getAmount());
    }

    /**
     * The base text comes from the manager's order, not from this screen's order, whose subject
     * onGotoPayButtonClicked overwrites. With a preset subject, original 10 and amount 15 append
     * "+", then 5 times the rate, then the currency name; an amount at or below the original
     * leaves the base unchanged. Without a subject, the whole amount times the rate is shown,
     * followed by the name.
     */
    protected void refreshSubject() {
        int amount = Integer.parseInt(order.getAmount());
        subject = order.getSubject();
        String originalSubject = RechargeManager.getOrder().getSubject();
        if (hasSubject()) {
            if (amount > originalAmount) {
                subject = originalSubject + "+" + (amount - originalAmount) * currency.getRate()
                        + currency.getName();
            } else {
                subject = originalSubject;
            }
        } else {
            subject = amount * currency.getRate() + currency.getName();
        }

        subjectView = (TextView) findViewById(getViewId("subject"));
        String result_content = String.format(getStringValue("good_subject"), subject);
        subjectView.setText(result_content);
    }

    protected void initGameInfo() {
        gameInfoView = (TextView) findViewById(getViewId("game_info"));
        gameInfoView.setText(order.getUsername());
    }

    private void initViews() {
        initTitle();

        initSumView();
        initGameInfo();

        if (order.getChannelId().equals("0")) {
            sumInput.setHint(getStringId("youbi_edittext_hint"));
        }

        // 设置inputView
        sumInput.addTextChangedListener(sumTextWatcher);
    }

    /**
     * Clearing the input restores initialMoney. Any other text updates the grid highlight and is
     * accepted only within 0..maxAmount, so partial entries below the minimum survive typing; the
     * minimum is checked when paying. A rejected entry loses the character just before the cursor,
     * and that deletion runs this watcher again with the shorter text.
     */
    private TextWatcher sumTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String string = sumInput.getText().toString();
            if (string.equals("")) {
                setSum(initialMoney);
            } else {
                if (null != rmdGridView) {
                    PayUnfixedSumActivity.this.updateRmdSelection(string);
                }
                if (isAmountValid(string, 0, maxAmount)) {
                    setSum(string);
                } else {
                    int index = sumInput.getSelectionStart();
                    s.delete(index - 1, index);
                }
            }
        }
    };

    /**
     * Marks the grid button whose label, with the channel name removed, equals the typed text.
     * Only the grid's current child views are walked.
     */
    private void updateRmdSelection(String string) {
        for (int i = 0; i < rmdGridView.getChildCount(); i++) {
            View v = rmdGridView.getChildAt(i);
            Button rmdView = (Button) v.findViewById(getViewId("rmd_item"));
            if (rmdView != null) {
                if (string.equals(rmdView.getText().toString().replace(channelName, ""))) {
                    rmdView.setSelected(true);
                } else {
                    rmdView.setSelected(false);
                }
            }
        }
    }

    /**
     * Views from an earlier grid are cleared before a new adapter is set; on the first call
     * rmdGridView is still null, so nothing is cleared.
     */
    private void initGridView() {
        String optionsString = payChannel.payPage.allowMoney;
        sumOptions = optionsString.split(",");
        
        if (null != rmdGridView) {
            rmdGridView.removeAllViewsInLayout();
        }

        rmdGridView = (GridView) findViewById(getViewId("rmd_gridview"));
        rmdGridView.setAdapter(new RmdItemAdapter());
    }

    /**
     * Only channel 0 sends the query; the reply comes back to mHandler as message 106.
     */
    private void requestBalance() {
        if (order.getChannelId().equals("0")) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", order.getUid());
            params.put("token", order.getToken());
            params.put("game_union", order.getGameUnion());
            new PayRequest("https://m.pay-center.example/pay/sdk_pay_notify.php?ac=amount", params, this,
                    mHandler).start();
        }
    }

    /**
     * The toast fires only when the text is exactly "0", so a balance of "0.0" shows no toast.
     */
    private void showBalance(String balance) {
        if (channelId == 0) {
            if (balance.equals("0")) {
                Toast.makeText(this, getStringValue("balance_none"), Toast.LENGTH_SHORT)
                        .show();
            }

            TextView youBiBalanceView = (TextView) findViewById(getViewId("balance_num"));
            if (null != youBiBalanceView) {
                String result_content = String.format(getStringValue("youbi_balance"), balance);
                youBiBalanceView.setText(result_content);
            }
        }
    }

    /**
     * A null JSON object means no usable reply arrived, and the balance becomes "0.0". Returning
     * false lets the Handler's own handleMessage run as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 106:
                    JSONObject obj = (JSONObject) msg.obj;
                    if (null != obj) {
                        youbiBalance = obj.optString("u_avallable_amount");
                    } else {
                        Toast.makeText(PayUnfixedSumActivity.this,
                                getStringValue("balance_none"), Toast.LENGTH_SHORT).show();
                        youbiBalance = "0.0";
                    }
                    showBalance(youbiBalance);
                    break;
            }
            return false;
        }
    });

    /**
     * The watcher is detached while the input is cleared; otherwise clearing would reset the sum
     * to initialMoney and override the chosen preset.
     */
    public void onRmdItemSelected(int position) {
        sumInput.removeTextChangedListener(sumTextWatcher);
        sumInput.setText("");
        sumInput.clearFocus();
        sumInput.addTextChangedListener(sumTextWatcher);

        setSum(sumOptions[position]);
    }

    @Override
    public void onGotoPayButtonClicked(View view) {
        // The subject is written into the order before any branch runs. A shut-down channel still
        // pays for ids 71 and 77 when the amount is in range, and other shut-down channels only
        // show the shutdown notice. Channel 0 also needs CoinPayHandler.checkBalance to accept the
        // balance. createHandler must run before payChannel.handler is used.
        order.setSubject(subject);
        if (payChannel.isShutDown()) {
            if (channelId == 71 || channelId == 77) {
                String string = order.getAmount();
                if (isAmountValid(string, minAmount, maxAmount)) {
                    payChannel.createHandler(this);
                    payChannel.handler.pay(order);
                }
            } else {
                showInstructionDialog(payChannel.sdkName, payChannel.payPage.shutdown);
            }
        } else {
            String amountStr = order.getAmount();
            if (isAmountValid(amountStr, minAmount, maxAmount)) {
                payChannel.createHandler(this);
                if (channelId == 0) {
                    if (CoinPayHandler.checkBalance(this, youbiBalance, amountStr)) {
                        payChannel.handler.pay(order);
                    }
                } else {
                    payChannel.handler.pay(order);
                }
            }
        }
    }

    private void setSum(String amount) {
        order.setAmount(amount);
        sumView.setText(amount);

        refreshSubject();
    }

    /**
     * Text starting with '0' is rejected before parsing, so "05" fails even though 5 may be in
     * range. Otherwise the range min..max is inclusive, and a value outside it shows the handMoney
     * range in a toast. The text must be non-empty, because charAt(0) is read first.
     */
    public boolean isAmountValid(String amount, double minAmount, double maxAmount) {
        boolean flag = false;
        if (amount.charAt(0) == '0') {
            Toast.makeText(this, getStringValue("illegal_amount"), Toast.LENGTH_SHORT).show();
            flag = false;
        } else {
            double value = Double.parseDouble(amount);
            if ((value < minAmount) || (value > maxAmount)) {
                Toast.makeText(
                        this,
                        String.format(getStringValue("money_out_of_range"),
                                payChannel.payPage.handMoney), Toast.LENGTH_SHORT).show();
                flag = false;
            } else {
                flag = true;
            }
        }
        return flag;
    }

    private class RmdItemAdapter extends BaseAdapter {

        /**
         * Inflates one button per preset amount. Non-zero channels append the channel name to the
         * label, which updateRmdSelection strips again when matching typed text.
         */
        private Context mContext = PayUnfixedSumActivity.this;

        @Override
        public int getCount() {
            return sumOptions.length;
        }

        @Override
        public Object getItem(int position) {
            return sumOptions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled cell that was disabled is not reused.
            if (convertView == null || !convertView.findViewById(getViewId("rmd_item")).isEnabled()) {
                convertView = LayoutInflater.from(mContext).inflate(
                        getLayoutId("m4399_rec_item_rmd"), null);
            }
            final Button rmdButton = (Button) convertView.findViewById(getViewId("rmd_item"));

            if (order.getChannelId().equals("0")) {
                rmdButton.setText(sumOptions[position]);
            } else {
                rmdButton.setText(sumOptions[position] + channelName);
            }
            // Each preset must be an integer string. Presets below the original amount are
            // disabled and greyed only when the order has a subject.
            int optionAmount = Integer.parseInt(sumOptions[position]);
            boolean belowOriginalAmount = hasSubject() && (optionAmount < originalAmount);
            if (belowOriginalAmount) {
                rmdButton.setEnabled(false);
                rmdButton.setTextColor(0xFFAAAAAA);
            }
            // Selection follows the current order amount, so the chosen preset stays marked when
            // cells are rebuilt.
            rmdButton.setSelected(order.getAmount().equals(sumOptions[position]));
            // Clears the selected state on every child of the grid, then marks this button and
            // passes its position on to set the sum.
            rmdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int count = parent.getChildCount();
                    while(count > 0) {
                        View view = parent.getChildAt(count - 1);
                        Button button = (Button) view.findViewById(getViewId("rmd_item"));
                        if (button != null) {
                            button.setSelected(false);
                        }
                        count--;
                    }
                    
                    rmdButton.setSelected(true);
                    onRmdItemSelected(position);
                }
            });
            return convertView;
        }
    }
}
