/*
 * Base for card payment pages that take a card serial and password. On the pay button it reads
 * both fields and lets CardPayment.checkCardInput accept or reject them. It copies accepted values
 * into the order's first and second extra fields and hands the order to the channel's handler. It
 * also wires an optional instruction link that opens a dialog built from the channel's pay-page
 * strings.
 */
package cn.m4399.recharge.activities;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.recharge.handler.CardPayment;
import cn.m4399.recharge.widgets.InstructionDialog;

abstract public class CardActivity extends BaseActivity {
    protected EditText serialInput;
    protected EditText passwordInput;

    protected InstructionDialog instructionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onGotoPayButtonClicked(View view) {
        // The subject is set before validation, so it is on the order even when the input is
        // rejected.
        order.setSubject(subject);

        serialInput = (EditText) findViewById(getViewId("serial"));
        passwordInput = (EditText) findViewById(getViewId("passwd"));
        String serial = serialInput.getText().toString();
        String passwd = passwordInput.getText().toString();

        // Nothing is sent when the check fails; any message to the user comes from CardPayment.
        if (CardPayment.checkCardInput(this, serial, passwd)) {
            order.setExtraInfo1(serial);
            order.setExtraInfo2(passwd);

            payChannel.createHandler(this);
            payChannel.handler.pay(order);
        }
    }

    public void bindInstructionView() {
        TextView instruction = (TextView) findViewById(getViewId("sdk_instruction"));
        if (instruction != null) {
            instruction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onInstructionTextClicked(v);
                }
            });
        }
    }

    public void onInstructionTextClicked(View view) {
        showPayInstructionDialog();
    }

    protected void showPayInstructionDialog() {
        // Both strings come from resource ids on the channel's pay page, so payChannel must
        // already be set.
        String instruction = getString(payChannel.payPage.instructionId);
        String title = getString(payChannel.payPage.titleResId);

        instructionDialog = new InstructionDialog(this,
                getLayoutId("m4399_rec_dialog_instruction"), getStyleId("MyDialog"));
        instructionDialog.setTitle(title);
        instructionDialog.setMessage(instruction);
        instructionDialog.show();
    }

    protected void styleInstructionText() {
        TextView instructionTextView = (TextView) findViewById(getViewId("sdk_instruction"));
        if (instructionTextView != null) {
            instructionTextView.getPaint()
                    .setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // A linkId of 0 keeps the layout's text; any other value is shown as a string
            // resource.
            int buttonId = payChannel.payPage.linkId;
            if (buttonId != 0) {
                instructionTextView.setText(buttonId);
            }
        }
    }
}
