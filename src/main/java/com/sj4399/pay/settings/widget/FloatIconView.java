/*
 * A draggable floating icon placed in its own system-alert window, which opens a menu window
 * beside it on tap. Touch handling separates taps from drags with a 20 px threshold. A drag moves
 * the window live; on release, the x is clamped to the screen and the position is saved to
 * preferences, and show() restores it later. A tap places the FloatMenuView on whichever side has
 * room. The static menuExpanded flag is shared with FloatMenuView, which clears it when an item is
 * clicked.
 */
package com.sj4399.pay.settings.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.settings.FloatEventListener;
import com.sj4399.pay.settings.a.SettingsPrefs;
import com.sj4399.pay.settings.a.StyleDrawables;

public class FloatIconView extends LinearLayout implements View.OnTouchListener {
	/**
	 * Static, so FloatMenuView can reset it after an item click; the constructor, hide and touch
	 * handling also write it.
	 */
	protected static boolean menuExpanded = false;
	/**
	 * Window height in pixels for both the icon and the menu windows: 60 dp, taller than the 42 dp
	 * icon image.
	 */
	private static int iconSize;
	private WindowManager windowManager;
	private ImageView iconView;
	private WindowManager.LayoutParams windowParams;
	/**
	 * Position at ACTION_DOWN, used as the fixed origin for the move threshold; it is not updated
	 * during a drag.
	 */
	private int preX;
	private int preY;
	private int rawX;
	private int rawY;
	/**
	 * Finger offset inside the icon at ACTION_DOWN, subtracted while dragging so the icon keeps
	 * the same spot under the finger.
	 */
	private int touchOffsetX;
	private int touchOffsetY;
	private BitmapDrawable normalBackground;
	private BitmapDrawable pressBackground;
	private boolean showing = false;
	private FloatEventListener listener;
	/** 菜单按钮 */
	private FloatMenuView menu;
	/** 用来标记是否移动了 */
	private boolean moved = false;
	/** 状态栏高度 */
	private int statusBarHeight = 40;


	/**
	 * The menu window is added immediately but INVISIBLE, so it can be measured before the first
	 * tap needs its width.
	 */
	public FloatIconView(Context context, FloatEventListener listener) {
		super(context);
		this.listener = listener;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		iconView = new ImageView(context);
		LayoutParams ivParams = new LayoutParams((int) (42 * SdkUtils.getScreenDensity(context)), (int) (42 * SdkUtils.getScreenDensity(context)));
		iconView.setLayoutParams(ivParams);
		Bitmap bitmap = StyleDrawables.loadBitmap("yj_logo_normal");
		normalBackground = new BitmapDrawable(getResources(), bitmap);
		Bitmap pressedBitmap = StyleDrawables.loadBitmap("yj_logo_pressed");
		pressBackground = new BitmapDrawable(getResources(), pressedBitmap);
		iconView.setBackgroundDrawable(normalBackground);
		iconView.setClickable(true);
		iconView.setFocusable(true);
		iconView.setOnTouchListener(this);
		addView(iconView);
		iconSize = (int) (60.0F * SdkUtils.getScreenDensity(context));
		menu = new FloatMenuView(context, listener);
		menu.setVisibility(View.INVISIBLE);
		addFloatView(menu, 0, 100);
		menuExpanded = false;
	}

	/**
	 * Coordinates are stored as strings; show() parses them back with Integer.valueOf.
	 */
	private void saveIconPosition(int x, int y) {
		SettingsPrefs.putString(getContext(), SettingsPrefs.KEY_POS_X, String.valueOf(x));
		SettingsPrefs.putString(getContext(), SettingsPrefs.KEY_POS_Y, String.valueOf(y));
	}

	/**
	 * Removes the view first if it is already attached, so repeated calls re-place the window
	 * instead of adding it twice. It also switches the icon to its pressed image, which collapse
	 * resets.
	 */
	private void addFloatView(View v, int x, int y) {
		if (v.getParent() != null) {
			v.setVisibility(View.VISIBLE);
			windowManager.removeViewImmediate(v);
		}

		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.LEFT | Gravity.TOP;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.height = iconSize;
		wmParams.x = x;
		wmParams.y = y;
		windowManager.addView(v, wmParams);
		windowManager.updateViewLayout(v, wmParams);
		if (iconView != null) {
			iconView.setBackgroundDrawable(pressBackground);
		}
	}

	private void logMessage(String message) {
	}

	private void logDetail(String detail) {
	}


	/**
	 * Y already excludes the status bar height from onTouch, so the window top follows the finger
	 * in window coordinates.
	 */
	private void updateIconPosition() {
		windowParams.x = rawX - touchOffsetX;
		windowParams.y = rawY - touchOffsetY;
		if (getParent() != null) {
			windowManager.updateViewLayout(this, windowParams);
		}
	}

	private String loadSavedX() {
		return SettingsPrefs.getString(getContext(), SettingsPrefs.KEY_POS_X);
	}

	private String loadSavedY() {
		return SettingsPrefs.getString(getContext(), SettingsPrefs.KEY_POS_Y);
	}

	/**
	 * Without a saved x the icon starts at the left edge. Without a saved y it starts at half the
	 * display height, e.g. 960 on a 1920 px display. A saved y above the status bar is raised to
	 * statusBarHeight, e.g. saved 25 with height 40 gives 40.
	 */
	public void show() {
		iconView.setBackgroundDrawable(normalBackground);
		if (SettingsPrefs.getBoolean(getContext(), SettingsPrefs.KEY_ICON_ALPHA)) {
			showHint();
		}

		windowParams = new WindowManager.LayoutParams();
		windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		windowParams.format = PixelFormat.RGBA_8888;
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		windowParams.gravity = Gravity.LEFT | Gravity.TOP;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = iconSize;
		windowParams.x = loadSavedX() == null ? 0 : Integer.valueOf(loadSavedX());
		int halfHeight = windowManager.getDefaultDisplay().getHeight() / 2;
		windowParams.y = loadSavedY() == null ? halfHeight : Integer.valueOf(loadSavedY()) < statusBarHeight ? statusBarHeight : Integer.valueOf(loadSavedY());
		windowManager.addView(this, windowParams);
		showing = true;
	}

	/**
	 * Each removal is guarded by a parent check, so calling hide when nothing is shown does
	 * nothing. The menu goes first, with the immediate variant.
	 */
	public void hide() {
		showing = false;
		menuExpanded = false;
		if (menu.getParent() != null) {
			windowManager.removeViewImmediate(menu);
		}
		if (getParent() != null) {
			windowManager.removeView(this);
		}
	}

	/**
	 * Removes the menu window, restores the normal image and full alpha, then reports event
	 * -100001 to the listener.
	 */
	protected void collapse() {
		if (menu.getParent() != null) {
			windowManager.removeView(menu);
		}
		if (iconView != null) {
			iconView.setBackgroundDrawable(normalBackground);
		}
		hideHint();
		if (listener != null) {
			listener.onEvent(-100001);
		}
	}

	/**
	 * Skipped while the menu is open or the icon is not on screen. A zero-duration animation with
	 * fill-after applies 0.6 alpha at once, and the preference flag records the dimmed state.
	 */
	public void showHint() {
		if (menuExpanded || iconView == null || !iconView.isShown()) {
			return;
		}
		AlphaAnimation animation = new AlphaAnimation(1f, 0.6f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		iconView.startAnimation(animation);
		SettingsPrefs.putBoolean(getContext(), SettingsPrefs.KEY_ICON_ALPHA, true);
	}


	/**
	 * Clears the dim flag before restoring alpha, so show() will not dim the icon again.
	 */
	public void hideHint() {
		SettingsPrefs.putBoolean(getContext(), SettingsPrefs.KEY_ICON_ALPHA, false);
		AlphaAnimation animation = new AlphaAnimation(0.6f, 10f);
		animation.setDuration(0);
		animation.setFillAfter(true);
		iconView.startAnimation(animation);
	}


	/**
	 * Returns false so the icon's normal click and pressed handling still receive each event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The status bar height is re-read from the visible frame on every event, replacing the
		// initial 40 px guess.
		Rect visibleFrame = new Rect();
		getWindowVisibleDisplayFrame(visibleFrame);
		statusBarHeight = visibleFrame.top;
		logMessage("preX=" + preX + ",preY=" + preY);
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				hideHint();
				moved = false;
				touchOffsetX = (int) event.getX();
				touchOffsetY = (int) event.getY();
				preX = (int) event.getRawX();
				preY = (int) (event.getRawY() - statusBarHeight);
				rawX = (int) event.getRawX();
				rawY = (int) (event.getRawY() - statusBarHeight);

				break;

			case MotionEvent.ACTION_MOVE:
				rawX = (int) event.getRawX();
				rawY = (int) (event.getRawY() - statusBarHeight);

				// Distances are measured from the down point, e.g. down at (100,500) and now at
				// (115,512) is still a tap, while (121,500) starts a drag; after that, every move
				// updates the window.
				int dx = Math.abs(rawX - preX);
				int dy = Math.abs(rawY - preY);
				// 移动过
				if (dx >= 20 || dy >= 20) {
					if (menuExpanded) {
						menuExpanded = false;
						collapse();

					}
					updateIconPosition();
					moved = true;
				}


				break;

			// A release after a drag, or while the menu is open, collapses the menu and snaps x
			// into the screen. With a width of 1080 and an icon 126 wide, x=1000 becomes 954, a
			// negative x becomes 0, and the result is saved.
			case MotionEvent.ACTION_UP: {
				hideHint();
				int iconMeasuredWidth = this.iconView.getMeasuredWidth();
				int itemMeasuredWidth = this.menu.getMeasuredWidth();
				int winWidth = windowManager.getDefaultDisplay().getWidth();
				// 1: 已经展开菜单 , 2: 移动
				if (menuExpanded || moved) {
					menuExpanded = false;
					moved = false;
					collapse();
					logDetail("移动了=" + menuExpanded);
					if (windowParams.x <= 0) {
						windowParams.x = 0;
					} else if (windowParams.x > winWidth) {
						windowParams.x = winWidth;
					} else if (windowParams.x + iconMeasuredWidth > winWidth) {
						// 最右边
						windowParams.x = winWidth - iconMeasuredWidth;
					}
					saveIconPosition(windowParams.x, windowParams.y);
				} else {
					if (windowParams != null) {
						menuExpanded = true;

						logDetail("iconMeasuredWidth=" + iconMeasuredWidth);
						logDetail("itemMeasuredWidth=" + itemMeasuredWidth);
						int iconX = windowParams.x;
						// The menu goes right only when the space right of the icon exceeds icon
						// plus menu width. With width 1080, icon 126 and menu 500: x=0 leaves 1080
						// > 626, so the menu sits at 126; x=700 leaves 380, so it goes left.
						int spaceOnRight = winWidth - iconX;
						int neededWidth = iconMeasuredWidth + itemMeasuredWidth;
						logDetail("distance=" + spaceOnRight);
						logDetail("distance2=" + neededWidth);
						if (spaceOnRight > neededWidth) {
							menu.setRightBackground();
							addFloatView(menu, iconX + iconMeasuredWidth, windowParams.y);
						} else {
							// 菜单显示在左边
							menu.setLeftBackground();

							logDetail("itemX=" + 0);
							// Keeps the left-side menu on screen. With x=300 and a menu 500 wide,
							// the icon moves to 500 and the menu opens at 0; with x=700, the icon
							// stays and the menu opens at 200.
							if (windowParams.x - itemMeasuredWidth < 0) {
								windowParams.x = itemMeasuredWidth;
								windowManager.updateViewLayout(this, windowParams);
							} else if (windowParams.x + iconMeasuredWidth > winWidth) {
								windowParams.x = winWidth - iconMeasuredWidth;
								windowManager.updateViewLayout(this, windowParams);
							}
							logDetail("mWmParams.x=" + windowParams.x + ",itemMeasuredWidth=" + itemMeasuredWidth);
							int menuX = windowParams.x - itemMeasuredWidth;
							logDetail("pX222=" + menuX + ",mWmParams.x2=" + windowParams.x);
							addFloatView(menu, menuX, windowParams.y);
						}
						if (!menu.isShown()) {
							menu.setVisibility(View.VISIBLE);
						}
					}
					saveIconPosition(windowParams.x, windowParams.y);
					logDetail("isShowItem2=" + menuExpanded);
				}

				break;
			}

		}

		return false;
	}

}
