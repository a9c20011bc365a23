/*
 * The pop-out menu strip shown beside the floating icon, holding three items built in code: person
 * centre, forum and hide icon, in that order. Clicks are turned into fixed event codes for the
 * FloatEventListener and clear FloatIconView.menuExpanded. FloatIconView switches between the left
 * and right nine-patch backgrounds depending on which side of the icon the menu opens.
 */
package com.sj4399.pay.settings.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sj4399.pay.internal.ResourceUtil;
import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.settings.FloatEventListener;
import com.sj4399.pay.settings.a.NinePatchHelper;
import com.sj4399.pay.settings.a.StyleDrawables;

public class FloatMenuView extends LinearLayout implements View.OnClickListener {
	private LinearLayout forumItem;
	private LinearLayout personItem;
	private LinearLayout hiddenItem;
	private LinearLayout container;
	private FloatEventListener listener;
	private NinePatchDrawable rightBackground;
	private NinePatchDrawable leftBackground;


	public FloatMenuView(Context context, FloatEventListener listener) {
		super(context);
		this.listener = listener;
		initViews();
	}

	/**
	 * Each item is a 50 by 54 dp column with 4 dp side margins holding a 27 dp icon over a 10 dip
	 * label. The icon and label are not clickable but duplicate the parent's state, so the item
	 * takes the tap and both children show its pressed look.
	 */
	private LinearLayout createItem(String text, Bitmap normal, Bitmap pressed) {
		float density = SdkUtils.getScreenDensity(getContext());
		float dp1 = 1f * density;
		LinearLayout item = new LinearLayout(getContext());
		item.setGravity(Gravity.CENTER);
		item.setOrientation(LinearLayout.VERTICAL);

		LayoutParams layoutParams = new LayoutParams((int) (50 * dp1), (int) (54 * dp1));
		layoutParams.leftMargin = (int) (4 * dp1);
		layoutParams.rightMargin = (int) (4 * dp1);
		layoutParams.gravity = Gravity.CENTER;
		item.setLayoutParams(layoutParams);

		ImageView icon = new ImageView(getContext());
		FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams((int) (27 * dp1), (int) (27 * dp1));
		BitmapDrawable normalDrawable = new BitmapDrawable(getResources(), normal);
		BitmapDrawable pressDrawable = new BitmapDrawable(getResources(), pressed);
		StyleDrawables.setStateBackground(icon, normalDrawable, pressDrawable, pressDrawable);
		icon.setLayoutParams(iconParams);
		icon.setClickable(false);
		icon.setFocusable(false);
		icon.setDuplicateParentStateEnabled(true);
		item.addView(icon);

		TextView title = new TextView(getContext());
		FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		title.setText(text);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setClickable(false);
		title.setFocusable(false);
		title.setDuplicateParentStateEnabled(true);

		setTextColors(title, 0xFFFFFFFF, 0xFFF06B10, 0xFFF06B10);

		item.addView(title);

		return item;
	}

	/**
	 * ColorStateList uses the first state set that matches, in order. A pressed, enabled label
	 * takes the pressed colour, an enabled, focused one the focused colour, and a plain enabled
	 * one the normal colour; the empty last set catches everything else.
	 */
	private void setTextColors(TextView text, int normal, int pressed, int focused) {
		int[] colors = new int[]{ pressed, focused,
        normal , focused , normal};
		int[][] states = new int[][]{
        new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
        new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
        new int[]{android.R.attr.state_enabled},
        new int[]{android.R.attr.state_focused},
        new int[]{}
		};

		ColorStateList colorList = new ColorStateList(states, colors);
		text.setTextColor(colorList);

	}


	/**
	 * The container starts with the right-side background and 8 dp left padding; the items are
	 * added to it in display order.
	 */
	private void initViews() {
		container = new LinearLayout(getContext());
		float density = SdkUtils.getScreenDensity(getContext());
		float dp1 = 1f * density;

		LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		addView(container);

		// ninePatch
		leftBackground = NinePatchHelper.loadNinePatch(getResources(), ResourceUtil.getDrawableId("yj_float_left_bg"));
		rightBackground = NinePatchHelper.loadNinePatch(getResources(), ResourceUtil.getDrawableId("yj_float_right_bg"));

		container.setBackgroundDrawable(rightBackground);
		container.setLayoutParams(containerParams);
		container.setPadding((int) (8 * dp1), 0, 0, 0);


		personItem = createItem("个人中心", StyleDrawables.loadBitmap("yj_person_normal"), StyleDrawables.loadBitmap("yj_person_pressed"));
		personItem.setClickable(true);
		personItem.setOnClickListener(this);
		container.addView(personItem);

		forumItem = createItem("论坛", StyleDrawables.loadBitmap("yj_bbs_normal"), StyleDrawables.loadBitmap("yj_bbs_pressed"));
		forumItem.setClickable(true);
		forumItem.setOnClickListener(this);
		container.addView(forumItem);

		hiddenItem = createItem("隐藏图标", StyleDrawables.loadBitmap("yj_hidden_normal"), StyleDrawables.loadBitmap("yj_hidden_press"));
		hiddenItem.setClickable(true);
		hiddenItem.setOnClickListener(this);
		container.addView(hiddenItem);
	}

	public void setLeftBackground() {
		container.setBackgroundDrawable(leftBackground);
	}

	public void setRightBackground() {
		container.setBackgroundDrawable(rightBackground);
	}

	/**
	 * Only the three item layouts produce an event: forum gives -200001, person -200002 and hidden
	 * -200003. This view does not remove its own window; it only clears the shared expanded flag.
	 */
	@Override
	public void onClick(View v) {
		if (!(v instanceof LinearLayout)) {
			return;
		}
		LinearLayout item = (LinearLayout) v;
		if (forumItem == item) {
			Log.i("FloatItemView", "click bbs ");
			if (listener != null) {
				listener.onEvent(-200001);
			}
			FloatIconView.menuExpanded = false;
		} else if (personItem == item) {
			Log.i("FloatItemView", "click person ");
			if (listener != null) {
				listener.onEvent(-200002);
			}
			FloatIconView.menuExpanded = false;
		} else if (hiddenItem == item) {
			Log.i("FloatItemView", "click hidden ");
			if (listener != null) {
				listener.onEvent(-200003);
			}
			FloatIconView.menuExpanded = false;
		}

	}
}
