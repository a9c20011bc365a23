/*
 * Shows the order's amount, unit, subject and username, then routes a grid click to a payment
 * activity picked from the clicked method's channel number, its allowed amounts and whether
 * HistoryStore supports excess. onCreate reads the order from the intent before bindViews, because
 * every text view is filled from it. The adapter and the click listener both look up paymentItems
 * by grid position with valueAt, so a cell and its click refer to the same entry. Icons load
 * asynchronously through the manager's image loader, and startPayment finishes this activity after
 * it launches.
 */
package cn.m4399.recharge.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.pay.HistoryStore;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.paytype.PayIcon;
import cn.m4399.recharge.paytype.PayType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.mvcenter.Order;

/**
 * Lists the pay methods from RechargeManager in a grid and starts the matching payment activity,
 * passing a copy of the order whose channel id is replaced by the chosen channel number.
 */
public class RechargeCenterActivity extends BaseActivity {
    GridView paymentGrid;

    /**
     * Both the adapter and the click listener read this with valueAt, so a grid position is an
     * index in ascending key order, not a key.
     */
    SparseArray<PayIcon> paymentItems;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions imageOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();

        super.setContentView(getLayoutId("m4399_rec_page_mvcenter"));
        // Must come before bindViews, which dereferences order for every text it sets.
        order = getIntent().getParcelableExtra("order");

        bindViews();
        paymentItems = RechargeManager.getPayMethods();
        paymentGrid = (GridView) findViewById(getViewId("payment_gridview"));
        paymentGrid.setAdapter(new PaymentAdapter());
        paymentGrid.setOnItemClickListener(new PaymentClickListener());

        // Can follow setAdapter because the grid first calls getView at layout, after onCreate
        // returns.
        initImageServices();
        bindButtons();
    }

    private void initImageServices() {
        imageLoader = RechargeManager.getImageLoader();
        imageOptions = RechargeManager.getDisplayOptions();
    }

    private void bindViews() {
        sumView = (TextView) findViewById(getViewId("sum"));
        sumView.setText(order.getAmount());

        unitView = (TextView) findViewById(getViewId("unit"));
        initUnit();

        subjectView = (TextView) findViewById(getViewId("subject"));
        updateSubjectText();

        gameInfoView = (TextView) findViewById(getViewId("game_info"));
        gameInfoView.setText(order.getUsername());
    }

    @Override
    protected void initUnit() {
        String id = order.getChannelId();
        // A channel id of exactly "0" shows the unit_youbi unit; null or any other id shows the
        // plain unit.
        if (id != null && id.equals("0")) {
            unitView.setText(getStringId("unit_youbi"));
        } else {
            unitView.setText(getStringId("unit"));
        }
    }

    private void updateSubjectText() {
        String subject = order.getSubject();

        if (subject == null || subject.length() == 0) {
            // Integer.parseInt throws NumberFormatException if the amount is not integer text.
            // Example: amount "6" with rate 10 gives 60, and the currency name is appended before
            // it is put into good_subject.
            int amount = Integer.parseInt(order.getAmount()) * currency.getRate();
            subject = String.format(getStringValue("good_subject"), amount + currency.getName());
        } else {
            // A non-empty subject is put into the good_subject format unchanged.
            subject = String.format(getStringValue("good_subject"), subject);
        }

        subjectView.setText(subject);
    }

    @Override
    public void onGotoPayButtonClicked(View view) {
	}
    
    private class PaymentAdapter extends BaseAdapter {
        private Context mContext;

        public PaymentAdapter() {
            mContext = RechargeCenterActivity.this;
        }

        @Override
        public int getCount() {
            return paymentItems.size();
        }

        @Override
        public Object getItem(int position) {
            return paymentItems.valueAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PayIcon payIcon = paymentItems.valueAt(position);
    
            View view = convertView;
            // Inflates only when the grid has no view to recycle; a recycled view gets its image,
            // text and listener set again below.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                view = inflater.inflate(getLayoutId("m4399_rec_item_payment"), null);
            }
    
            final ImageView iconView = (ImageView) view.findViewById(getViewId("item_image"));
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The listener holds this cell's iconView and sets the drawable only after loading
            // completes.
            imageLoader.loadImage(payIcon.iconUrl, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View targetView, Bitmap bitmap) {
                    // A null bitmap leaves the icon view as it was.
                    if (bitmap == null) {
                        return;
                    }
                    Drawable drawable = buildPaymentIcon(payIcon.isShutDown(), bitmap);

                    iconView.setImageDrawable(drawable);
                }
            });

            final TextView itemText = (TextView) view.findViewById(getViewId("item_text"));
            itemText.setText(payIcon.name);
    
            return view;
        }
    }

    /**
     * Returns the plain bitmap when shutDown is false; otherwise a two-layer LayerDrawable, which
     * draws its layers in array order, so the subscript at index 1 is painted over the icon.
     */
    private Drawable buildPaymentIcon(Boolean shutDown, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        if (!shutDown) {
            return drawable;
        }

        final int RES_ICON = 0;
        final int RES_SUBSCRIPT = 1;

        // The bottom is icon, above is subscript.
        Drawable[] drawables = new Drawable[2];
        drawables[RES_ICON] = drawable;
        drawables[RES_SUBSCRIPT] = (BitmapDrawable) getResources().getDrawable(
                getDrawableId("m4399_rec_mt_subscript"));
        return new LayerDrawable(drawables);
    }

    private void startPayment(int which, final int index) {
        // finish() runs even when launchPaymentActivity chose no activity, so the page closes
        // either way.
        launchPaymentActivity(RechargeCenterActivity.this, which, index);
        finish();
    }

    private void launchPaymentActivity(Context context, int which, final int index) {
        Intent intent = null;
        // A copy is used so that changing the channel id below leaves the manager's order untouched.
        final Order newOrder = RechargeManager.getOrder().copy();
        // isExcess selects the alternative activity in several branches below.
        final boolean isExcess = HistoryStore.isSupportExcess(context);
        // Looked up by channel number, while payIcon below is looked up by grid position; channel
        // is only read in the 72/222 and 79/80/82 branches.
        PayType channel = RechargeManager.getChannel(which);
        final PayIcon payIcon = paymentItems.valueAt(index);
        boolean amountAllowed = false;

        // amountAllowed stays false when the icon is missing or hidden.
        if (payIcon != null && payIcon.visible) {
            // Compares the order's amount with the icon's allowMoney list.
            amountAllowed = AmountUtil.isAllowedAmount(newOrder.getAmount(), payIcon.allowMoney);
        }

        // Choose the payment activity.
        final int MT_FIXED = 169;
        // Example: which 79 with an allowed amount opens PayFixedSumActivity; if the amount is not
        // allowed but isExcess is true and the channel is visible it opens SingleCardActivity;
        // otherwise intent stays null and nothing starts.
        switch (which) {
            // 取卡充值类型
		case 75:
		case 74:
		case 73:
			// Excess support with a visible icon wins over amountAllowed here, the reverse of the
			// order used for 72 and 222.
			if (isExcess && payIcon.visible) {
				intent = new Intent(this, MultiCardActivity.class);
				// The fixed-card activities in this branch are launched under 169 rather than the
				// clicked channel, so 169 becomes both the order's channel id and "dId".
				which = MT_FIXED;
			} else if (amountAllowed) {
				intent = new Intent(this, CardFixedActivity.class);
				which = MT_FIXED;
			}
			break;

		case 72:
		case 222:
			if (amountAllowed) {
				intent = new Intent(context, CardFixedActivity.class);
			} else if (isExcess && channel.visible) {
				intent = new Intent(context, SingleCardActivity.class);
			}
			break;

		case 82:
		case 80:
		case 79:
			if (amountAllowed) {
				intent = new Intent(context, PayFixedSumActivity.class);
			} else if (isExcess && channel.visible) {
				intent = new Intent(context, SingleCardActivity.class);
			}
			break;

		case 77:
		case 76:
		case 71:
		case 0:
            // These channels never check the amount: isExcess alone picks between the two
            // activities.
            intent = isExcess ? new Intent(context, PayUnfixedSumActivity.class) :
                    new Intent(context, PayFixedSumActivity.class);
			break;

        // 网银支付类型
        case 710:
            // Without excess support this channel goes to BankTabActivity.
            intent = isExcess ? new Intent(context, PayUnfixedSumActivity.class) :
                    new Intent(context, BankTabActivity.class);
            break;
        default:
            break;
        }

        // A null intent skips the launch, so an unmatched channel number or a failed check starts
        // nothing.
        if (intent != null) {
            // The channel number becomes the channel id; SingleCardActivity compares it with "79",
            // "80" and "82".
            newOrder.setChannelId(String.valueOf(which));
            intent.putExtra("order", newOrder);
            // The same number is passed as "dId"; SingleCardActivity reads it to look up its
            // channel.
            intent.putExtra("dId", which);
            context.startActivity(intent);
        }
    }

    private class PaymentClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final PayIcon payIcon = paymentItems.valueAt(position);
            // The icon's group is used as the channel number passed to startPayment.
            int channel = payIcon.group;

            // A shut down method opens the instruction dialog instead of paying.
            if (payIcon.isShutDown()) {
                showInstructionDialog(payIcon.name, payIcon.shutdown);
                return;
            }

            // Group 82 is resolved to a concrete channel first.
            if (channel == 82) {
                // The resolved value replaces 82 and may be -1.
                channel = AmountUtil.resolveChannel(RechargeCenterActivity.this);
            }

            // -1 stops the click without launching anything.
            if (channel != -1) {
                startPayment(channel, position);
            }
        }
    }
}
