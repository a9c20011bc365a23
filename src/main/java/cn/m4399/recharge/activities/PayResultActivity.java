/*
 * Shows the outcome of a payment. It reads the order and a Result from the launching intent, picks
 * an icon and message from the result code and from whether the channel is in the card or SMS
 * channel sets, and fills the order-number line from the result's extra text. Once the screen is
 * built, it broadcasts the Result under a fixed action. The order, channelId and payChannel fields
 * are inherited and must be set before the view-filling helpers run, because those helpers read
 * them. A button back to the recharge center appears only when the result's excess flag is 1.
 */
package cn.m4399.recharge.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.recharge.pay.CodeSets;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.mvcenter.Result;

public class PayResultActivity extends BaseActivity {

    TextView resultText, orderText, helpLink;
    ImageView resultIcon;
    Button gotoPayButton;

    private Result result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();

        setContentView(getLayoutId("m4399_rec_page_pay_result"));

        // 初始化数据
        order = getIntent().getParcelableExtra("order");
        // The order extra must be present and carry a numeric channel id; a missing extra or a
        // non-numeric id throws here, and the screen never appears.
        channelId = Integer.parseInt(order.getChannelId());
        result = getIntent().getParcelableExtra("result");

        // payChannel has to be resolved before initResultView, because its SMS branch for code
        // 9002 reads payChannel.payPage.intro.
        payChannel = RechargeManager.getChannel(channelId);

        // 初始化控件
        initTitle();

        initResultView();
        initOrderView();

        refreshTelephone();

        bindButtons();

        initGotoPayButton();

        // 帮助button
        helpLink = (TextView) findViewById(getViewId("sdk_help_link"));
        // The help link is optional in the layout; a layout without it simply gets no listener.
        if (null != helpLink) {
            helpLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onHelpTextClicked(view);
                }
            });
        }

        // The broadcast is sent from onCreate, so it goes out again whenever the platform
        // recreates the activity, for example on rotation.
        Intent resultIntent = new Intent("com.ftnn.mvcenter.PAY_OVER_ACTION");
        resultIntent.putExtra("result", result);
        sendBroadcast(resultIntent);
    }

    private void initGotoPayButton() {
        gotoPayButton = (Button) findViewById(getViewId("goto_pay"));
        gotoPayButton.setText(getStringId("back_land"));

        // Only an excess flag of exactly 1 shows the button; any other value sets it to GONE, so
        // it takes no layout space.
        if (result.getExcessFlag() == 1) {
            gotoPayButton.setVisibility(View.VISIBLE);
        } else {
            gotoPayButton.setVisibility(View.GONE);
        }

        gotoPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent centerIntent = new Intent(PayResultActivity.this, RechargeCenterActivity.class);

                // The new center screen receives the manager's current order, not the order this
                // screen was given.
                centerIntent.putExtra("order", RechargeManager.getOrder());
                PayResultActivity.this.startActivity(centerIntent);
                PayResultActivity.this.finish();
            }

        });
    }

    /**
     * Codes 9000, 9001 and 9002 all use the success icon, and every other code uses the failure
     * icon. Card channels get their own success text, and SMS channels show a warm tip instead of
     * the server's display message. For example, code 9002 on a non-SMS channel passes the
     * submitted-tips string and the display message through the pay_comma format.
     */
    private void initResultView() {
        int drawable;
        String result_content;
        String pay_comma = getStringValue("pay_comma");

        if (result.getCode() == 9000) {
            drawable = getDrawableId("m4399_rec_pay_success");
            if (CodeSets.cardChannels.contains(channelId)) {
                result_content = getStringValue("card_pay_success_tips");
            } else {
                result_content = getStringValue("pay_success_tips");
            }
        } else if (result.getCode() == 9001) {
            drawable = getDrawableId("m4399_rec_pay_success");
            result_content = result.getDisplayMessage(this);
            
            if (CodeSets.cardChannels.contains(channelId)) {
                showWarmTip(getStringValue("card_delay_warm_tips"));
            }
        } else if (result.getCode() == 9002) {
            drawable = getDrawableId("m4399_rec_pay_success");
            if (CodeSets.smsChannels.contains(channelId)) {
                result_content = getStringValue("result_order_submitted_tips");
                // Each colon in the channel intro becomes a comma and a space before the intro is
                // appended to the delay tip.
                showWarmTip(getStringValue("duanxin_delay_tip")
                        + payChannel.payPage.intro.replace(":", ", "));
            } else {
                result_content = String.format(pay_comma,
                        getStringValue("result_order_submitted_tips"), result.getDisplayMessage(this));
            }
        } else {
            drawable = getDrawableId("m4399_rec_pay_failed");

            if (CodeSets.smsChannels.contains(channelId)) {
                result_content = getStringValue("pay_failed_tips");
                showWarmTip(getStringValue("duanxin_failed_tip"));
            } else {
                result_content = String.format(pay_comma, getStringValue("pay_failed_tips"), result.getDisplayMessage(this));
            }
        }

        resultText = (TextView) findViewById(getViewId("pay_result"));
        resultText.setText(result_content);

        resultIcon = (ImageView) findViewById(getViewId("pay_result_iv"));
        resultIcon.setImageResource(drawable);
    }

    /**
     * Wraps the tip in the pay_warm_emessage format and reveals the tip view; a layout without a
     * warm_tip view shows nothing.
     */
    private void showWarmTip(String warm_tip_content) {
        TextView warmTipTextView = (TextView) findViewById(getViewId("warm_tip"));
        String result_content = String.format(getStringValue("pay_warm_emessage"), warm_tip_content);

        if (null != warmTipTextView) {
            warmTipTextView.setVisibility(View.VISIBLE);
            warmTipTextView.setText(result_content);
        }
    }

    /**
     * The text already in the pay_eorder view serves as a format string, and the result's extra
     * fills its placeholder. A null or empty extra hides both the number and the optional prefix
     * view.
     */
    private void initOrderView() {
        orderText = (TextView) findViewById(getViewId("pay_eorder"));
        String resultExtra = result.getExtra();
        String text = orderText.getText().toString();

        if ((null != resultExtra) && (resultExtra.length() != 0)) {
            orderText.setVisibility(View.VISIBLE);
            String result_content = String.format(text, resultExtra);
            orderText.setText(result_content);
        } else {
            TextView preTextView = (TextView) findViewById(getViewId("pay_order_prefix"));
            if (null != preTextView) {
                preTextView.setVisibility(View.GONE);
            }
            orderText.setVisibility(View.GONE);
        }
    }

    public void onHelpTextClicked(View view) {
        String url = "http://my.pay-center.example/help/article-pay";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

    /**
     * Cancel and the back key both only close this screen; nothing is reported beyond the
     * broadcast from onCreate.
     */
    @Override
    public void onCancelButtonClicked(View view) {
        this.finish();
    }

    @Override
    public void onGotoPayButtonClicked(View view) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onCancelButtonClicked(null);
        }
        return false;
    }

}
