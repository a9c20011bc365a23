package cn.m4399.recharge.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.recharge.pay.CodeSets;
import cn.m4399.recharge.pay.HistoryStore;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.paytype.PayType;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.widgets.SpinnerItem;

import java.util.ArrayList;

/**
 * Card payment page for fixed-sum cards. It serves either one channel passed in the intent or,
 * when the intent gives channel 169, a grid of every code-set channel that accepts the order
 * amount.
 */
public class CardFixedActivity extends CardActivity {
    ArrayList<SpinnerItem> cardList;

    GridView cardGrid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        // initData must run before setContentView because the layout id comes from payChannel,
        // which initData sets.
        initData();
        super.setContentView(payChannel.payPage.submitLayoutId);

        serialInput = (EditText) findViewById(getViewId("serial"));
        passwordInput = (EditText) findViewById(getViewId("passwd"));

        initGrid();
        initViews();
        bindButtons();
        bindInstructionView();
    }

    /**
     * Read data from intent, and finding all the selectable pay channels.
     */
    private void initData() {
        // 169 is also the default, so a missing "dId" extra leads to choosing among all code-set
        // channels.
        channelId = getIntent().getIntExtra("dId", 169);
        order = getIntent().getParcelableExtra("order");

        cardList = new ArrayList<SpinnerItem>();

        if (channelId == 169) {
            boolean isFirstUse = HistoryStore.getTimes(this) == 0;
            boolean lastChannelFound = false;
            int i = 0;
            final int lastChannel = HistoryStore.getType(this);
            for (int type : CodeSets.phoneCardChannels) {
                PayType channel = RechargeManager.getChannel(type);
                // Add the available pay channels.
                if (channel != null
                        && AmountUtil.isAmountAllowed(order.getAmount(), channel.payPage.allowMoney)) {
                    // Once the last used channel has been added to cardList, lastChannelFound
                    // stays true for the rest of the loop. Otherwise it stays false.
                    if (!lastChannelFound && lastChannel != type) {
                        lastChannelFound = false;
                    } else {
                        lastChannelFound = true;
                    }
                    // Items are appended in phoneCardChannels order, so index 0 is the first
                    // allowed channel.
                    cardList.add(i++, new SpinnerItem(channel.typeId,
                            getString(channel.payPage.iconName)));
                }
            }

            // On first use, or when the last used channel does not take the amount, use the first one.
            if (isFirstUse || !lastChannelFound) {
                // This throws if no channel allows the order amount, because cardList is then
                // empty.
                channelId = cardList.get(0).id;
            } else {
                // Use the last pay channel this user has used.
                channelId = lastChannel;
            }
            // The order carries the chosen channel id as a string, for example "169" becomes
            // the id of the picked channel.
            order.setChannelId(String.valueOf(channelId));
        } else {
            // Single channel: the list holds just that one entry, which initGrid and the adapter
            // rely on.
            cardList.add(new SpinnerItem(channelId, getString(RechargeManager.getChannel(channelId).payPage.iconName)));
        }

        // Both for the single pay channel and the matched channel from multiple available channels,
        // we have to convert them to the same object - channel.
        payChannel = RechargeManager.getChannel(channelId);
        currency = RechargeManager.getCurrency();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The dialog's visibility is saved so onRestoreInstanceState can show it again after the
        // activity is recreated.
        savedInstanceState.putBoolean("showDialog",
                instructionDialog != null && instructionDialog.isShowing());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.getBoolean("showDialog")) {
            showPayInstructionDialog();
        }
    }

    private void initSumView() {
        sumView = (TextView) findViewById(getViewId("sum"));
        setSum(order.getAmount());
    }

    private void refreshSubject() {
        // parseInt throws if the order amount is not a plain integer string.
        int amount = Integer.parseInt(order.getAmount());
        String subj = RechargeManager.getOrder().getSubject();

        if (hasSubject()) {
            subject = subj;
        } else {
            // With no subject, the subject is the amount times the currency rate followed by the
            // currency name, for example 10 at rate 10 gives "100" plus the name.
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

        styleInstructionText();

        gameInfoView = (TextView) findViewById(getViewId("game_info"));
        gameInfoView.setText(order.getUsername());
    }

    private void initGrid() {
        // A single card of channel 222 or 72 doesn't use the GridView.
        if (channelId != 222 && channelId != 72 || cardList.size() != 1) {
            if (cardGrid != null) {
                // Clears any views left from an earlier adapter before a new one is attached.
                cardGrid.removeAllViewsInLayout();
            }
            cardGrid = (GridView) findViewById(getViewId("czk_det_gridview"));
            cardGrid.setAdapter(new CardAmountAdapter());
        }
    }

    /**
     * Set the amount chose by user
     */
    private void setSum(String sum) {
        order.setAmount(sum);
        sumView.setText(sum);
        // refreshSubject reads the amount back from order, so order.setAmount must come first.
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
     * GridView adapt
     */
    private class CardAmountAdapter extends BaseAdapter {
        final CardFixedActivity activity;
        private int selectedIndex;

        private Context mContext = CardFixedActivity.this;

        /**
         * If no entry matches channelId, selectedIndex stays 0. If several match, the last one
         * wins.
         */
        public CardAmountAdapter() {
            this.activity = CardFixedActivity.this;

            // Find out which channel in the cardList is selected.
            for (int i = 0; i < cardList.size(); ++i) {
                if (cardList.get(i).id == channelId) {
                    this.selectedIndex = i;
                }
            }
        }

        @Override
        public int getCount() {
            return activity.cardList.size();
        }

        @Override
        public Object getItem(int position) {
            return activity.cardList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(
                        getLayoutId("m4399_rec_item_rmd"), null);
            }
            final Button selector = (Button) convertView.findViewById(getViewId("rmd_item"));

            PayType channel = RechargeManager.getChannel(activity.cardList.get(position).id);
            selector.setText(channel.payPage.iconName);
            // Recycled views are set back to unselected here too.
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
                        // Switch to select the current pay channel
                        activity.channelId = activity.cardList.get(position).id;
                        // channelId here is the activity's field, which was just assigned on the
                        // line above.
                        activity.payChannel = RechargeManager.getChannel(channelId);
                        activity.order.setChannelId(String.valueOf(activity.channelId));
                        // Refresh the instruction.
                        activity.styleInstructionText();

                        selector.setSelected(true);
                        selectedIndex = position;
                    }
                }
            });
            return convertView;
        }
    }
}
