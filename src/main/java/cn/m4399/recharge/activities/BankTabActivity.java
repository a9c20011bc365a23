/*
 * Shows a bank-selection payment page. onCreate reads the channel id and order from the launching
 * intent and shared state from RechargeManager, fills the title, unit, sum, subject and user
 * views, then builds a grid of banks from RechargeManager's bank list. The grid's adapter keeps
 * one selected bank and writes its code into the order's third extra field whenever that bank is
 * drawn or clicked. The pay button puts the computed subject on the order and hands the order to
 * the channel's handler. initFromIntent must run before initViews, because the title, unit and sum
 * views read payChannel and order.
 */
package cn.m4399.recharge.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.pay.RechargeManager;

public class BankTabActivity extends BaseActivity {
    BankItem[] bankItems;
    GridView gridView;
    /**
     * Integer amount of RechargeManager's order, compared with the intent order's amount to price
     * any excess in the subject.
     */
    private int amount;
    private String bankList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(getLayoutId("m4399_rec_page_wangyin_bank"));
        initFromIntent();
        initViews();
        initBankGrid();
        bindButtons();
    }

    private void initFromIntent() {
        channelId = getIntent().getIntExtra("dId", 9999);
        order = getIntent().getParcelableExtra("order");
        // Parsed from RechargeManager's order, not the intent order; a non-integer amount throws
        // NumberFormatException here.
        amount = Integer.parseInt(RechargeManager.getOrder().getAmount());
        payChannel = RechargeManager.getChannel(channelId);
        currency = RechargeManager.getCurrency();
        bankList = RechargeManager.getBankName();
    }

    protected void initSumView() {
        sumView = (TextView) findViewById(getViewId("sum"));
        sumView.setText(order.getAmount());
        initSubject();
    }

    private void initSubject() {
        int sum = Integer.parseInt(order.getAmount());
        String orderSubject = RechargeManager.getOrder().getSubject();

        // hasSubject checks RechargeManager's order. With subject "Gems", sum 30, amount 20, rate
        // 10 and name "coins", the result is "Gems+100coins". With no subject, sum 5 and rate 10
        // give "50coins".
        if (hasSubject()) {
            if (sum > amount) {
                subject = orderSubject
                        + "+" + (sum - amount) * currency.getRate()
                        + currency.getName();
            } else {
                subject = orderSubject;
            }
        } else {
            subject = String.valueOf((sum * currency.getRate()))
                    + currency.getName();
        }

        String text = String.format(getStringValue("good_subject"), subject);
        subjectView = (TextView) findViewById(getViewId("subject"));
        subjectView.setText(text);
    }

    private void initViews() {
        initTitle();
        initUnit();
        initSumView();
        gameInfoView = (TextView) findViewById(getViewId("game_info"));
        gameInfoView.setText(order.getUsername());
    }

    private void initBankGrid() {
        // bankList holds entries such as "01,A|02,B". Splitting on '|' and then ',' gives codes 01
        // and 02 with names A and B. An entry without a comma throws
        // ArrayIndexOutOfBoundsException, and a null list throws NullPointerException.
        String[] banks = bankList.split("\\|");
        bankItems = new BankItem[banks.length];

        for (int i = 0; i < banks.length; i++) {
            String[] s = banks[i].split(",");
            bankItems[i] = new BankItem(s[0], s[1]);
        }

        if (gridView != null) {
            gridView.removeAllViewsInLayout();
        }

        gridView = (GridView) findViewById(getViewId("rmd_gridview"));
        gridView.setAdapter(new BankAdapter());
    }

    @Override
    public void onGotoPayButtonClicked(View view) {
        // The bank code is already on the order, written by the adapter when the selected item was
        // drawn or clicked.
        order.setSubject(subject);
        payChannel.createHandler(this);
        payChannel.handler.pay(order);
    }

    public final class BankItem {
        public String code;
        public String name;

        public BankItem(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    private class BankAdapter extends BaseAdapter {
        private Context mContext = BankTabActivity.this;

        /**
         * Starts at 0, so the first bank is selected until another is clicked.
         */
        public int selectedIndex;

        @Override
        public int getCount() {
            return bankItems.length;
        }

        @Override
        public Object getItem(int position) {
            return bankItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {
            // A recycled row offered by the grid is reused; only new rows are inflated.
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(
                        BankTabActivity.getLayoutId("m4399_rec_item_rmd"), null);
            }

            final Button itemButton = (Button) view.findViewById(
                    BankTabActivity.getViewId("rmd_item"));

            itemButton.setText(bankItems[i].name);
            // Only the selected item, the first by default, is shown selected whenever it is
            // drawn, and its code is written to the order.
            itemButton.setSelected(i == selectedIndex);
            if (i == selectedIndex) {
                order.setExtraInfo3(bankItems[i].code);
            }

            // The listener is replaced on every bind, so a recycled button always acts for its
            // current position i.
            itemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the bank that is already selected changes nothing.
                    if (selectedIndex == i) {
                        return;
                    }

                    // Looks up the old selection among the children on screen, which start at the
                    // first visible item; one off screen is shown unselected when drawn again.
                    View previousView = viewGroup.getChildAt(
                            selectedIndex - gridView.getFirstVisiblePosition());
                    Button previousButton = previousView == null ? null : (Button) previousView.findViewById(
                            BankTabActivity.getViewId("rmd_item"));
                    if (previousButton != null) {
                        previousButton.setSelected(false);
                    }

                    itemButton.setSelected(true);
                    order.setExtraInfo3(bankItems[i].code);
                    // Stored last, so later draws mark this position as selected.
                    selectedIndex = i;
                }
            });

            return view;
        }
    }
}
