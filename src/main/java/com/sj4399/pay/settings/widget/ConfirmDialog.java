/*
 * A confirmation dialog built entirely in code, with a fixed-colour title bar, a message line, an
 * optional hint line and an OK/Cancel button row. Callers set the text through showMessages or
 * showOkOnly, register a ConfirmListener, then call show. A click on either button dismisses the
 * dialog before the matching listener callback runs. Width is given in dp and converted to pixels
 * against the display density.
 */
package com.sj4399.pay.settings.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sj4399.pay.settings.ConfirmListener;
import com.sj4399.pay.settings.a.StyleDrawables;

public class ConfirmDialog extends Dialog implements View.OnClickListener {
	private LinearLayout messageContainer;
	private TextView messageText;
	private TextView hintText;
	/**
	 * Default dialog width in dp, used by the one-argument constructor; a zero width keeps the
	 * window's own width.
	 */
	private static int defaultWidth = 280;
	private static int defaultHeight = 0;
	private ConfirmListener listener;
	private Button okButton;
	private Button cancelButton;
	private FrameLayout rootLayout;
	private LinearLayout contentLayout;

	/**
	 * Only this constructor makes the dialog non-cancelable by back key or outside touch; the
	 * three-argument form leaves the platform defaults.
	 */
	public ConfirmDialog(Context context) {
		this(context, defaultWidth, defaultHeight);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
	}

	/**
	 * The layout is built before the window attributes are touched, so every field view exists
	 * when the constructor returns. The height argument is not read.
	 */
	public ConfirmDialog(Context context, int width, int height) {
		super(context);

		buildLayout();

		setContentView(rootLayout);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// A transparent window background leaves only the built views visible.
		dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Rounds to the nearest pixel, e.g. 280 dp at density 2.0 gives 560.5, which becomes 560;
		// a width of 0 leaves lp.width unchanged.
		if (width != 0)
			lp.width = (int) (width * getDensity() + 0.5F);
		dialogWindow.setAttributes(lp);
	}

	/**
	 * Truncates rather than rounds, e.g. 42 dp at density 1.5 gives 63 and 20 dp at 1.33 gives 26.
	 */
	private int dpToPixels(int dp) {
		return (int) (dp * getDensity());
	}

	/**
	 * The size is in dip, so the text scales with density but not with the user's font scale.
	 */
	private TextView createMessageView(String message, int color, int textSize) {
		TextView view = new TextView(getContext());
		view.setText(message);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		view.setTextColor(color);

		return view;
	}

	/**
	 * Builds a frame holding a vertical column: a 42 dp title bar, a message area with 20 dp top
	 * and bottom margins, then a grey button row. The message starts INVISIBLE, so its space stays
	 * reserved, and the hint starts GONE, taking no space until showMessages reveals them.
	 */
	private void buildLayout() {
		rootLayout = new FrameLayout(getContext());
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.setContentView(rootLayout);

		contentLayout = new LinearLayout(getContext());
		contentLayout.setBackgroundColor(0xFFF9F9F9);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(layoutParams);
		contentLayout.setOrientation(LinearLayout.VERTICAL);

		rootLayout.addView(contentLayout);

		RelativeLayout titleBar = new RelativeLayout(getContext());
		titleBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPixels(42)));
		titleBar.setPadding(0, 0, 0, 0);
		titleBar.setBackgroundColor(0xFF499DE6);

		TextView view = createMessageView("提示", Color.WHITE, 22);
		view.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams paramsTv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		paramsTv.gravity = Gravity.CENTER_VERTICAL;
		view.setPadding(dpToPixels(14), 0, 0, 0);
		view.setLayoutParams(paramsTv);

		titleBar.addView(view);
		contentLayout.addView(titleBar);

		messageContainer = new LinearLayout(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.topMargin = dpToPixels(20);
		params.bottomMargin = dpToPixels(20);
		messageContainer.setGravity(Gravity.CENTER);
		messageContainer.setOrientation(LinearLayout.VERTICAL);

		contentLayout.addView(messageContainer, params);

		messageText = new TextView(getContext());
		messageText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER;

		messageText = createMessageView("是否关闭悬浮图标?", Color.BLACK, 18);
		messageText.setGravity(Gravity.CENTER);
		messageText.setBackgroundColor(0xFFF9F9F9);
		messageText.setVisibility(View.INVISIBLE);
		messageContainer.addView(messageText, textParams);

		hintText = new TextView(getContext());
		hintText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		hintParams.gravity = Gravity.CENTER;

		hintText = createMessageView("关闭后下次登录将重新开启", Color.BLACK, 16);
		hintText.setGravity(Gravity.CENTER);
		hintText.setBackgroundColor(0xFFF9F9F9);
		hintText.setVisibility(View.GONE);
		messageContainer.addView(hintText, hintParams);

		LinearLayout buttonLayout = new LinearLayout(getContext());
		// The 1 px top padding over a grey background shows as a thin divider line above the white
		// buttons.
		buttonLayout.setPadding(0, 1, 0, 0);
		buttonLayout.setBackgroundColor(0xFFCCCCCC);
		LinearLayout.LayoutParams buttonsparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		buttonLayout.setLayoutParams(buttonsparams);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		contentLayout.addView(buttonLayout);

		// Both buttons use weight 1 in a MATCH_PARENT row, so they split the width evenly, and a
		// lone OK button fills it.
		LinearLayout.LayoutParams btnpar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixels(48));
		btnpar.weight = 1.0f;

		okButton = createButton("确定");
		okButton.setOnClickListener(this);
		buttonLayout.addView(okButton, btnpar);

		cancelButton = createButton("取消");
		cancelButton.setOnClickListener(this);
		btnpar.leftMargin = 1;
		buttonLayout.addView(cancelButton, btnpar);


	}

	private float getDensity() {
		return getContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * Each button gets a pressed drawable and a white drawable for its other states.
	 */
	private Button createButton(String text) {
		Button button = new Button(getContext());
		button.setText(text);
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		button.setTextColor(0xFF499DE6);
		ColorDrawable pressed = StyleDrawables.createPressedDrawable();
		ColorDrawable normal = StyleDrawables.createWhiteDrawable();
		StyleDrawables.setStateBackground(button, pressed, normal, normal);
		return button;
	}

	public void setListener(ConfirmListener listener) {
		this.listener = listener;
	}

	/**
	 * Hides the cancel button, leaving a single full-width OK button; the hint is cleared because
	 * null is passed.
	 */
	public void showOkOnly(String tips) {
		showMessages(tips, null);
		cancelButton.setVisibility(View.GONE);
	}

	/**
	 * A null hint hides the hint line entirely, while any non-null hint, even an empty one, makes
	 * it visible.
	 */
	public void showMessages(String message, String hint) {
		messageText.setText(message);
		messageText.setVisibility(View.VISIBLE);
		if (hint != null) {
			hintText.setVisibility(View.VISIBLE);
			hintText.setText(hint);
		} else {
			hintText.setVisibility(View.GONE);
		}
	}

	/**
	 * Any view other than the OK button is treated as cancel. The dialog is dismissed first, so a
	 * listener may open another dialog or end the process without this one still showing.
	 */
	@Override
	public void onClick(View v) {
		if (v == okButton) {
			this.dismiss();
			if (listener != null) {
				listener.onConfirm();
			}
		} else {
			this.dismiss();
			if (listener != null) {
				listener.onCancel();
			}
		}
	}

	/**
	 * Consumes the search key so it cannot act while the dialog is open; every other key goes to
	 * the default Dialog handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void show() {
		super.show();
	}
}
