/*
 * Lets the user pick one of a channel's allowed sums from a grid of buttons and keeps the order's
 * amount and subject text in step with each pick. loadArguments must run before setContentView,
 * since the layout id and the sum list come from the channel looked up by the "dId" extra. Every
 * pick goes through selectSum, which writes the amount into the order and rebuilds the subject
 * against the amount the order arrived with. Channel ids 79, 80 and 82 pay through the channel's
 * own handler; request 5554 results become a Result sent to a timer activity or the result page.
 */
package cn.m4399.recharge.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.handler.UmpayPayment;
import cn.m4399.recharge.handler.PayHandler;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.Result;

public class SingleCardActivity extends CardActivity {
    GridView rmdGrid;
    String[] rmdSums;
    /**
     * Amount the order arrived with; with a subject, sums below it are disabled and the subject
     * counts only the excess over it.
     */
    private int originalSum;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();

        loadArguments();

        super.setContentView(payChannel.payPage.selectLayoutId);

        initUnit();
        initRmdGrid();
        refreshViews();
        bindButtons();
        bindInstructionView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Records whether the instruction dialog was open so onRestoreInstanceState can reopen it.
        outState.putBoolean("showDialog", instructionDialog != null && instructionDialog.isShowing());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean("showDialog")) {
            showPayInstructionDialog();
        }
    };

    private void loadArguments() {
        // 9999 is used when the intent has no "dId".
        channelId = getIntent().getIntExtra("dId", 9999);
        order = getIntent().getParcelableExtra("order");
        // Integer.parseInt throws NumberFormatException on non-integer amount text.
        originalSum = Integer.parseInt(order.getAmount());
        payChannel = RechargeManager.getChannel(channelId);
    }

    private void updateSumView() {
        sumView = (TextView) findViewById(getViewId("sum"));

        // The index found in rmdSums chooses the sum shown; selectSum then also writes that array
        // entry back into the order.
        int index = AmountUtil.indexOfAmount(order.getAmount(), rmdSums);
        selectSum(rmdSums[index]);
    }

    private void updateSubjectView() {
        int amount = Integer.parseInt(order.getAmount());
        // Reads the base subject from the manager's order, which this activity never modifies, so
        // the "+" suffix is built on the base text rather than on an earlier pick's result.
        String orderSubject = RechargeManager.getOrder().getSubject();

        // Example: no subject, amount 30, rate 10 gives "300" followed by the currency name.
        if (!hasSubject()) {
            subject = (amount * currency.getRate()) + currency.getName();
        } else if (amount > originalSum) {
            subject = orderSubject + "+"
                    + ((amount - originalSum) * currency.getRate())
                    + currency.getName();
        } else {
            // An amount equal to or below originalSum keeps the base subject.
            subject = orderSubject;
        }

        subjectView = (TextView) findViewById(getViewId("subject"));
        String good_subject = String.format(getStringValue("good_subject"), subject);
        subjectView.setText(good_subject);
    }

    private void refreshViews() {
    	initTitle();
        // Needs rmdSums, so initRmdGrid must run first, as onCreate does; it also sets sumView,
        // which selectSum writes to.
        updateSumView();
        styleInstructionText();
        refreshTelephone();

        gameInfoView = (TextView) findViewById(getViewId("game_info"));
        gameInfoView.setText(order.getUsername());
    }

    private void initRmdGrid() {
        // Example: "10,30,50" gives three buttons; each entry must parse as an int in getView.
        rmdSums = payChannel.payPage.allowMoney.split(",");

        // On a repeat call the old grid's child views are removed before a new adapter is set.
        if (rmdGrid != null) {
            rmdGrid.removeAllViewsInLayout();
        }
        rmdGrid = (GridView) findViewById(getViewId("rmd_gridview"));
        rmdGrid.setAdapter(new RmdAdapter());
    }

    @Override
    public void onGotoPayButtonClicked(View view) {
        if (payChannel.isShutDown()) {
            showInstructionDialog(payChannel.sdkName, payChannel.payPage.shutdown);
            return;
        }

        String channelId = order.getChannelId();
        // These ids pay through the channel's handler, with the subject built by
        // updateSubjectView; other ids use CardActivity's flow.
        if (channelId.equals("79") || channelId.equals("80") || channelId.equals("82")) {
        	order.setSubject(subject);
            // The handler is created before pay and read again in onActivityResult for its payTag.
            payChannel.createHandler(this);
            payChannel.handler.pay(order);
        } else {
            super.onGotoPayButtonClicked(view);
        }
    }

    private class RmdAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Starts at the index of the order's amount and follows each click; getView marks only
         * this position as selected.
         */
        public int selectedIndex;

        public RmdAdapter() {
            mContext = SingleCardActivity.this;
            selectedIndex = AmountUtil.indexOfAmount(order.getAmount(), rmdSums);
        }

        @Override
        public int getCount() {
            return rmdSums.length;
        }

        @Override
        public Object getItem(int position) {
            return rmdSums[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            View view = convertView;
            // A recycled cell that was disabled is not reused.
            if (view == null || !view.findViewById(getViewId("rmd_item")).isEnabled()) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(getLayoutId("m4399_rec_item_rmd"), null);
            }
            final Button button = (Button) view.findViewById(getViewId("rmd_item"));

            int sum = Integer.parseInt(rmdSums[position]);
            // Example: originalSum 30 with sums 10 and 50 disables and greys only 10. Nothing
            // re-enables a button, which is why disabled recycled cells are inflated again.
            if (hasSubject() && sum < originalSum) {
                button.setEnabled(false);
                button.setTextColor(0xFFAAAAAA);
            }
            // Label is the sum followed by channelName.
            button.setText(rmdSums[position] + channelName);

            button.setSelected(position == selectedIndex);

            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Clicking the already selected sum does nothing.
                    if (selectedIndex != position) {
                        // getChildAt counts only visible children, which start at the first
                        // visible position; one off screen is shown unselected when drawn again.
                        View child = parent.getChildAt(selectedIndex - rmdGrid.getFirstVisiblePosition());
                        Button pre = child == null ? null : (Button) child.findViewById(
                                getViewId("rmd_item"));
                        if (pre != null) {
                            pre.setSelected(false);
                        }

                        button.setSelected(true);

                        selectSum(rmdSums[position]);
                        selectedIndex = position;
                    }
                }

            });

            return view;
        }
    }

    private void selectSum(String sum) {
        // The order is changed in place, so the amount sent on pay is the last sum picked.
        order.setAmount(sum);
        sumView.setText(sum);
        updateSubjectView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5554) {

            int code = 0;
            // No result data gives 7003; otherwise the "succ" extra selects 9000 when true and
            // 4006 when false.
            if (data == null) {
                code = 7003;
            } else {
                Bundle b = data.getExtras();
                code = b.getBoolean("succ") ? 9000 : 4006;
            }

            // Relies on payChannel.handler having been created in onGotoPayButtonClicked.
            String payTag = payChannel.handler.payTag;
            Result result = new Result(code, Result.messageForCode(this, code),
                    order.getChannelId(), payTag, 0);
            // Only 9000 starts the timer activity with the order and payTag; every other code
            // opens the result page with the Result built above.
            if (code == 9000) {
                UmpayPayment.startTimerActivity(this, order, payTag);
            } else {
                PayHandler.openResultPage(this, result, order);
            }
        }

    }

}
