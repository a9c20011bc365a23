/*
 * Shows a small dialog that cannot be cancelled by the user, with one line of white text on a
 * translucent rounded bitmap, anchored near the bottom of the screen and not dimming what lies
 * behind it. onCreate builds the whole view tree once and reads the message field at that point,
 * so setMessage has to be called before the dialog is first shown. Later calls do not reach the
 * text view. The rounded background is drawn into a fresh bitmap by createRoundedBackground each
 * time the layout is built.
 */
package com.sj4399.pay.wigdet;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sj4399.pay.internal.SdkUtils;

public class AutoLoginDialog extends Dialog {

	private RelativeLayout rootLayout;

	/**
	 * Read only inside buildLayout, so a value set after creation never appears.
	 */
	private CharSequence message;

	public AutoLoginDialog(Context context) {
		super(context);
	}

	private void buildLayout() {
		// Must run before setContentView below, which is why the feature request comes first in
		// this method.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		rootLayout = new RelativeLayout(getContext());
		// The bitmap is 220x50 raw pixels, not scaled by density, and the BitmapDrawable stretches
		// it over the layout; the corner radius is 5 of those bitmap pixels.
		Bitmap background = createRoundedBackground(220, 50, 5.0f);
		// Padding is converted from dp to pixels with truncation: at density 2.0, 15 dp gives 30
		// px horizontally and 8 dp gives 16 px vertically.
		int hPd = (int) (15.0f * SdkUtils.getScreenDensity(getContext()));
		int vPd = (int) (8.0f * SdkUtils.getScreenDensity(getContext()));
		rootLayout.setPadding(hPd, vPd, hPd, vPd);
		rootLayout.setBackgroundDrawable(new BitmapDrawable(background));

		RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootParams);
		rootLayout.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams lp;

		TextView tv = new TextView(getContext());
		tv.setText(message);
		tv.setGravity(Gravity.CENTER_VERTICAL);

		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		tv.setLayoutParams(lp);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		tv.setTextColor(Color.WHITE);
		rootLayout.addView(tv);

		setContentView(rootLayout);

		applyWindowLayout(getContext(), 220, 50);

		// Neither an outside touch nor the back key closes this dialog, so the caller has to
		// dismiss it.
		this.setCanceledOnTouchOutside(false);
		this.setCancelable(false);
	}

	private void applyWindowLayout(Context context, int width, int height) {
		Window w = getWindow();
		WindowManager.LayoutParams wl = w.getAttributes();
		// A transparent window background lets the rounded corners of the bitmap show instead of a
		// default frame.
		w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		wl.dimAmount = 0.0f;
		// With bottom gravity, y is an offset upward from the bottom edge: 90 dp, for example 270
		// px at density 3.0.
		wl.y = (int) (90.0f * SdkUtils.getScreenDensity(context));
		wl.gravity = Gravity.BOTTOM;
		w.setAttributes(wl);
	}

	
	/**
	 * Draws a red anti-aliased rounded rectangle as a mask, then paints the translucent black fill
	 * into a layer whose paint uses SRC_IN. When restore composites that layer, only the pixels
	 * where the mask exists are kept, which yields a rounded translucent black bitmap.
	 */
	Bitmap createRoundedBackground(int width, int height, float r) {
		// Black with alpha byte 0x87 is the visible fill; the red of the mask never shows.
		Drawable background = new ColorDrawable(0x87000000);
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final RectF rectF = new RectF(0, 0, width, height);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		canvas.drawRoundRect(rectF, r, r, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		background.setBounds(0, 0, width, height);
		canvas.saveLayer(rectF, paint, Canvas.ALL_SAVE_FLAG);
		background.draw(canvas);

		canvas.restore();

		return output;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is built at creation time, after the message has been set.
		buildLayout();
	}
}
