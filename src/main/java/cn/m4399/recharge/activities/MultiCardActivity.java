/*
 * Lets the user pick a phone card channel from a drop-down and a fixed amount from a grid, then
 * pay. initFromIntent fills cardList with the visible channels, picks the starting channel and
 * records the order's amount as paidSum. initGrid splits the channel's allowed amounts into sums,
 * which initViews then uses to preselect an amount and to show the title, sum, card name and
 * instructions. Choosing another channel in the popup reruns initGrid and initViews for that
 * channel, while tapping an amount cell calls setSum, which updates the order and the subject
 * line. Paying goes to CardActivity unless the channel is shut down.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.recharge.pay.CodeSets;
import cn.m4399.recharge.pay.HistoryStore;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.paytype.PayType;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.widgets.SpinnerAdapter;
import cn.m4399.recharge.widgets.SpinnerItem;
import cn.m4399.recharge.widgets.SpinnerPopup;

import java.util.ArrayList;

public class MultiCardActivity extends CardActivity implements SpinnerAdapter.OnItemSelectListener {
    /**
     * Visible channels in CodeSets.phoneCardChannels order; shown in the drop-down and searched to
     * pick the starting channel.
     */
    ArrayList<SpinnerItem> cardList;
    LinearLayout providerLayout;
    // Available fixed sums for choosing.
    private String[] sums;
    // Card providers drop down list.
    SpinnerPopup dropDownPopup;
    TextView cardText;

    GridView cardGrid;

    /**
     * True while the popup is open; decides whether a tap on the provider row opens or closes it.
     */
    boolean dropDownShown;
    // The amount had been paid. The new amount must be more than it.
    private int paidSum;

    View.OnClickListener dropDownClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!dropDownShown) {
                showDropDown(v);
            } else {
                hideDropDown();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        initFromIntent();
        // initFromIntent must run first, since the layout id comes from the chosen payChannel.
        super.setContentView(payChannel.payPage.selectLayoutId);

        // initGrid fills sums, which initSumView inside initViews reads, so it has to run before
        // initViews.
        initGrid();
        initViews();
        initDropDown();

        bindButtons();

        bindInstructionView();
    }

    private void initFromIntent() {
        loadDenominations();

        // 169 is used when the intent has no dId, and that value makes the channel get chosen
        // below from cardList.
        channelId = getIntent().getIntExtra("dId", 169);

        if (channelId == 169) {
            boolean isFirstUse = HistoryStore.getTimes(this) == 0;

            // Starts from the first visible channel, so cardList must hold at least one item here.
            channelId = cardList.get(0).id;
            // Reuse the last channel if it is on the list.
            if (!isFirstUse) {
                final int lastChannel = HistoryStore.getType(this);
                // Scans from the end and stops at the first match; with no match, or on first use,
                // the first channel stays.
                for (int i = cardList.size(); i > 0; --i) {
                    if (cardList.get(i - 1).id == lastChannel) {
                        channelId = lastChannel;
                        break;
                    }
                }
            }
        }
        order = getIntent().getParcelableExtra("order");
        order.setChannelId(String.valueOf(channelId));
        // The amount the order came with; refreshSubject and SumAdapter compare later choices
        // against it. It is not reset when the channel changes.
        paidSum = Integer.parseInt(order.getAmount());

        // We can get the channel in any case.
        payChannel = RechargeManager.getChannel(channelId);
        currency = RechargeManager.getCurrency();
    }

    private void loadDenominations() {
        // Filter visible channel.
        cardList = new ArrayList<SpinnerItem>();
        int i = 0;
        for (int type : CodeSets.phoneCardChannels) {
            PayType channel = RechargeManager.getChannel(type);
            // Add the visible channel.
            if (channel != null && channel.visible) {
                // i always equals the list size, so each add appends in channel order.
                cardList.add(i++, new SpinnerItem(channel.typeId,
                        getString(channel.payPage.iconName)));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean("showDialog", instructionDialog != null && instructionDialog.isShowing());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.getBoolean("showDialog")) {
            showPayInstructionDialog();
        }
    }

    /**
     * Set the pay channel displayed on the button.
     */
    private void initCardText() {
        cardText = (TextView) findViewById(getViewId("card_text"));
        cardText.setText(payChannel.payPage.iconName);

        if (payChannel.isShutDown()) {
            showInstructionDialog(payChannel.sdkName, payChannel.payPage.shutdown);
        }
    }

    private void initSumView() {
        sumView = (TextView) findViewById(getViewId("sum"));

        // The pre-selected amount.
        int defIndex = AmountUtil.indexOfAmount(order.getAmount(), sums);
        // setSum also writes this amount into the order, so after this the order amount is an
        // entry of sums.
        setSum(sums[defIndex]);
    }

    private void refreshSubject() {
        int amount = Integer.parseInt(order.getAmount());
        String subj = RechargeManager.getOrder().getSubject();

        if (hasSubject()) {
            // Only the part above paidSum is added to the subject: for subject "Pack", paidSum 10,
            // amount 30 and rate 10, the text is "Pack+" followed by 20 × 10 and the currency
            // name. Without a subject, the whole amount times the rate is shown.
            if (amount > paidSum) {
                subject = new StringBuilder(String.valueOf(subj)).append("+")
                        .append((amount - paidSum) * currency.getRate())
                        .append(currency.getName()).toString();
            } else {
                subject = subj;
            }
        } else {
            subject = new StringBuilder().append(amount * currency.getRate())
                    .append(currency.getName()).toString();
        }

        subjectView = (TextView) findViewById(getViewId("subject"));

        String noticestr = String.format(getStringValue("good_subject"), subject);
        subjectView.setText(noticestr);
    }

    private void initViews() {
        initTitle();
        initUnit();
        initSumView();

        providerLayout = (LinearLayout) findViewById(getViewId("card_provider"));
        providerLayout.setOnClickListener(dropDownClickListener);
        initCardText();

        styleInstructionText();

        gameInfoView = (TextView) findViewById(getViewId("game_info"));
        gameInfoView.setText(order.getUsername());
    }

    private void initGrid() {
        // For allowMoney "10,20,50" this gives three cells, "10", "20" and "50"; the text is split
        // as it is, so any spaces stay in the entries.
        sums = payChannel.payPage.allowMoney.split(",");

        if (cardGrid != null) {
            // Clears the old cells before the grid gets an adapter for the new channel's sums.
            cardGrid.removeAllViewsInLayout();
        }
        cardGrid = (GridView) findViewById(getViewId("czk_gridview"));
        cardGrid.setAdapter(new SumAdapter());
    }

    /**
     * Set the amount chose by user
     */
    private void setSum(String sum) {
        order.setAmount(sum);
        sumView.setText(sum);
        refreshSubject();
    }

    /**
     * Shows the instruction dialog while the channel is shut down, otherwise goes on to pay.
     */
    @Override
    public void onGotoPayButtonClicked(View v) {
        if (payChannel.isShutDown()) {
            showInstructionDialog(payChannel.sdkName, payChannel.payPage.shutdown);
        } else {
            super.onGotoPayButtonClicked(v);
        }
    }

    /**
     * Drop down
     */
    private void initDropDown() {
        dropDownPopup = new SpinnerPopup(this);
        // The popup starts with the chosen channel marked.
        int current = 0;
        // The last match wins; if none matches, the first row is marked.
        for (int i = 0; i < cardList.size(); i++) {
            if (cardList.get(i).id == channelId) {
                current = i;
            }
        }
        dropDownPopup.setData(cardList, current);
        dropDownPopup.setOnItemSelectListener(this);
        dropDownShown = false;
    }

    @Override
    public void onItemSelected(int position) {
        channelId = cardList.get(position).id;
        payChannel = RechargeManager.getChannel(channelId);
        // The order is replaced by one built from RechargeManager's order, so the amount chosen on
        // the old grid is not carried over; initViews then picks an amount from the new sums.
        order = RechargeManager.getOrder().copy();
        order.setChannelId(String.valueOf(channelId));

        // Refresh the card amount grid.
        initGrid();
        // Refresh the title, sum, card name and instructions.
        initViews();

        // Selecting a row closes the drop-down, so the arrow and the flag are reset here as well.
        setArrowImage(getDrawableId("m4399_spinner_drop_down"));
        dropDownShown = false;
    }

    private void showDropDown(View view) {
        // Matches the popup width to the provider row it hangs from.
        dropDownPopup.setWidth(view.getWidth());
        dropDownPopup.showAsDropDown(view);
        // Runs on every dismissal, including ones not made through hideDropDown, so the flag and
        // arrow stay in step with the popup.
        dropDownPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dropDownShown = false;

                setArrowImage(getDrawableId("m4399_spinner_drop_down"));
            }
        });

        dropDownShown = true;
        setArrowImage(getDrawableId("m4399_spinner_drop_up"));
    }

    private void hideDropDown() {
        dropDownPopup.dismiss();
        dropDownShown = false;

        setArrowImage(getDrawableId("m4399_spinner_drop_down"));
    }

    private void setArrowImage(int res) {
        ImageView view = (ImageView) findViewById(getViewId("card_arrow"));
        view.setImageResource(res);
    }

    /**
     * GridView adapt
     */
    private class SumAdapter extends BaseAdapter {

        final MultiCardActivity activity;
        private int selectedIndex;

        private Context mContext = MultiCardActivity.this;

        public SumAdapter() {
            super();
            this.activity = MultiCardActivity.this;

            // Computed from the same order amount and sums that initSumView uses next, so the
            // marked cell matches the amount it sets.
            this.selectedIndex = AmountUtil.indexOfAmount(order.getAmount(), sums);
        }

        @Override
        public int getCount() {
            return activity.sums.length;
        }

        @Override
        public Object getItem(int position) {
            return activity.sums[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // A recycled cell that was disabled is not reused.
            if (null == convertView || !convertView.findViewById(getViewId("rmd_item")).isEnabled()) {
                convertView = LayoutInflater.from(mContext).inflate(getLayoutId("m4399_rec_item_rmd"),
                        null);
            }
            final Button selector = (Button) convertView.findViewById(getViewId("rmd_item"));
            int currentAmount = Integer.parseInt(activity.sums[position]);
            // With a subject, amounts below paidSum are greyed out and cannot be tapped; an amount
            // equal to paidSum stays enabled.
            if (activity.hasSubject() && currentAmount < paidSum) {
                selector.setEnabled(false);
                selector.setTextColor(0XFFAAAAAA);
            }

            // Shows the amount followed by the unit label text.
            selector.setText(activity.sums[position] + unitView.getText());
            selector.setSelected(position == selectedIndex);

            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedIndex != position) {
                        // getChildAt counts visible children, which start at the first visible
                        // position; one off screen is shown unselected when drawn again.
                        View child = parent.getChildAt(selectedIndex - cardGrid.getFirstVisiblePosition());
                        Button item = child == null ? null : (Button) child.findViewById(
                                getViewId("rmd_item"));
                        if (item != null) {
                            item.setSelected(false);
                        }
                        // Switch to select the current fixed sum card.
                        selector.setSelected(true);
                        // Updates the order amount, the sum text and the subject line in one call.
                        activity.setSum(sums[position]);

                        selectedIndex = position;
                    }
                }
            });

            return convertView;
        }
    }
}
