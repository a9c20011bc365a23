/*
 * Base for the payment pages: it holds the view references and the order, channel and currency
 * state that subclasses fill in, and supplies the behaviour they share. bindButtons routes clicks
 * on the optional other-type, cancel, telephone and pay views to overridable handlers; the pay
 * handler is abstract. Cancelling, by button or back key, broadcasts a result and closes the page,
 * while the other-type button reopens the recharge center with RechargeManager's order. Static
 * helpers resolve resource ids by name, so nested adapters can use them. initTitle and initUnit
 * read payChannel, so it must be set before they are called.
 */
package cn.m4399.recharge.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.mvcenter.Result;
import cn.m4399.recharge.pay.PayCurrency;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.paytype.PayType;
import cn.m4399.recharge.support.ResourceHelper;
import cn.m4399.recharge.widgets.InstructionDialog;

abstract public class BaseActivity extends Activity {
    protected TextView unitView;
    protected TextView titleView;
    protected TextView sumView;
    protected TextView subjectView;
    protected String subject;
    protected String channelName;
    protected Order order;
    protected PayType payChannel;
    protected int channelId;
    protected TextView gameInfoView;
    protected PayCurrency currency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BankTabActivity assigns the same value again during its own setup.
        currency = RechargeManager.getCurrency();
    }

    public abstract void onGotoPayButtonClicked(View view);

    /**
     * Must run after setContentView. Each view is looked up by id and skipped when the layout
     * lacks it, so pages without some of these controls still bind the rest.
     */
    public void bindButtons() {
        View.OnClickListener otherClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                onOtherButtonClicked(view);
            }
        };
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                onCancelButtonClicked(view);
            }
        };
        View.OnClickListener telNumClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                onTelNumTextClicked(view);
            }
        };
        View.OnClickListener gotoPayClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                onGotoPayButtonClicked(view);
            }
        };

        LinearLayout otherButton = (LinearLayout) findViewById(getViewId("other_type"));
        if (otherButton != null) {
            otherButton.setOnClickListener(otherClickListener);
        }

        ImageView cancelButton = (ImageView) findViewById(getViewId("sdk_cancel"));
        if (cancelButton != null) {
            cancelButton.setOnClickListener(cancelClickListener);
        }

        TextView telephoneTextView = (TextView) findViewById(getViewId("sdk_telephone"));
        if (telephoneTextView != null) {
            telephoneTextView.setOnClickListener(telNumClickListener);
        }

        Button payButton = (Button) findViewById(getViewId("goto_pay"));
        if (payButton != null) {
            payButton.setOnClickListener(gotoPayClickListener);
        }
    }

    // Let touches outside the window pass through and report them as ACTION_OUTSIDE
    public void setupWindow() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches outside the window, reported because of setupWindow's flags, are consumed and go
        // no further.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            return true;
        }
        // A press inside the window hides the soft keyboard when the focused view is attached to a
        // window.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null
                    && getCurrentFocus().getWindowToken() != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Checks RechargeManager's order, not this page's order field; null and empty both count as no
     * subject.
     */
    protected boolean hasSubject() {
        String subject = RechargeManager.getOrder().getSubject();
        return (subject == null || subject.length() == 0) ? false : true;
    }

    protected void initTitle() {
        titleView = (TextView) findViewById(getViewId("sdk_title"));
        // Throws NullPointerException if payChannel has not been set yet.
        titleView.setText(payChannel.payPage.title);
    }

    protected void initUnit() {
        channelName = getString(payChannel.payPage.unitId);
        unitView = (TextView) findViewById(getViewId("unit"));
        unitView.setText(channelName);
    }

    /**
     * telephoneId is passed as a resource id, so the view shows that string resource.
     */
    public void refreshTelephone() {
        TextView telephoneTextView = (TextView) findViewById(getViewId("sdk_telephone"));
        if (telephoneTextView != null && payChannel != null) {
            telephoneTextView.setText(payChannel.payPage.telephoneId);
        }
    }

    public void onTelNumTextClicked(View view) {
        // The view must be a TextView; its displayed text is both the number shown in the dialog
        // and the number dialled.
        final String telNum = ((TextView) view).getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getStringId("call_phone_tips"))
                .setMessage(telNum)
                .setNegativeButton(getStringId("call_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getStringId("call_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callPhone(telNum);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void callPhone(String number) {
        Uri uri = Uri.parse("tel:" + number);
        // ACTION_CALL dials directly and needs the CALL_PHONE permission; without it,
        // startActivity throws SecurityException.
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        intent.setData(uri);
        startActivity(intent);
    }

    public void onCancelButtonClicked(View view) {
        // The view is not read, which is why onKeyDown can pass null.
        Result result = new Result(6001,
                Result.messageForCode(this, 6001), "", "", 0);
        // Receivers registered for this action get the result with code 6001 before the page
        // closes.
        Intent intent = new Intent("com.ftnn.mvcenter.PAY_OVER_ACTION");
        intent.putExtra("result", result);
        sendBroadcast(intent);
        finish();
    }

    public void onOtherButtonClicked(View view) {
        // RechargeManager's order is sent, not this page's copy, and this page finishes so only
        // the recharge center remains.
        Intent intent = new Intent(this, RechargeCenterActivity.class);
        intent.putExtra("order", RechargeManager.getOrder());
        startActivity(intent);
        finish();
    }

    protected void showInstructionDialog(String title, String message) {
        title = String.format(getStringValue("mt_title"), getStringValue("mt_channel"));
        // Uses the same instruction layout and MyDialog style as CardActivity's dialog.
        InstructionDialog instructionDialog = new InstructionDialog(this,
                getLayoutId("m4399_rec_dialog_instruction"),
                getStyleId("MyDialog"));

        instructionDialog.setTitle(title);
        instructionDialog.setMessage(message);
        instructionDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts like the cancel button. False is returned for every key without calling super,
        // so Activity's default key handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCancelButtonClicked(null);
        }
        return false;
    }

    /**
     * The name-to-id lookup is delegated to ResourceHelper; the typed helpers below only fix the
     * resource type.
     */
    public static int getResourceIdentifier(String name, String type) {
        return ResourceHelper.getResourceId(name, type);
    }

    public static int getStringId(String name) {
        return getResourceIdentifier(name, "string");
    }

    public static String getStringValue(String name) {
        return ResourceHelper.getString(name);
    }

    public static int getLayoutId(String name) {
        return getResourceIdentifier(name, "layout");
    }

    public static int getDrawableId(String name) {
        return getResourceIdentifier(name, "drawable");
    }

    public static int getViewId(String name) {
        return getResourceIdentifier(name, "id");
    }

    public static int getStyleId(String name) {
        return getResourceIdentifier(name, "style");
    }
}
