/*
 * Drives the in-game floating icon and the dialogs it opens, through one instance shared via
 * getInstance with a static context, icon and timer. startFloat shows the icon, arms a 4-second
 * hint and starts a 500 ms Timer. The Timer's task posts message 1 or 2 as the app enters or
 * leaves the foreground, and the handler then runs startFloat or destroyView on its own thread.
 * Icon events arrive through FloatEventHandler and open dialogs, each of which first calls
 * closeFloatWindow. Web dialog results return through DialogResultHandler, and a close result
 * posts message 1 to restore the icon.
 */
package com.sj4399.pay.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.sj4399.pay.settings.widget.ConfirmDialog;
import com.sj4399.pay.settings.widget.FloatIconView;
import com.sj4399.pay.settings.widget.ForumDialog;
import com.sj4399.pay.settings.widget.UserCenterDialog;

import java.util.List;
import java.util.Timer;

public class FloatWindowManager {
	static boolean floatShowing = false;
	UserCenterDialog dialog;
	public static Context appContext;
	public static FloatIconView floatView;
	private static Timer checkTimer;
	/**
	 * Handler() binds to the Looper of the constructing thread, which here is whichever thread
	 * first calls getInstance, so that thread needs a Looper.
	 */
	Handler handler = new MainHandler(this);

	boolean logoutPending = false;
	Runnable showHintRunnable = new ShowHintRunnable(this);

	FloatWindowManager() {
	}

	final void showForumDialog() {
		closeFloatWindow();
		ForumDialog forumDialog = new ForumDialog(appContext);
		forumDialog.setListener(dialogResultListener);
		forumDialog.show();
	}

	final void showUserCenterDialog() {
		closeFloatWindow();
		// The field holds the new dialog; LogoutConfirmHandler dismisses it on confirm.
		dialog = new UserCenterDialog(appContext);
		dialog.setListener(dialogResultListener);
		dialog.show();
	}

	private FloatEventListener floatEventListener = new FloatEventHandler(this);
	private DialogResultListener dialogResultListener = new DialogResultHandler(this);

	final void showCloseFloatConfirm() {
		closeFloatWindow();
		ConfirmDialog confirmDialog = new ConfirmDialog(appContext);
		confirmDialog.showMessages("是否关闭悬浮图标?", "关闭后下次登录重新启动");
		confirmDialog.setListener(new CloseFloatConfirmHandler(this));
		confirmDialog.show();
	}

	final void showLogoutConfirm() {
		if (!logoutPending) {
			logoutPending = true;
		}
		closeFloatWindow();
		ConfirmDialog confirmDialog = new ConfirmDialog(appContext);
		confirmDialog.showMessages("您确定注销当前账号吗?", "注销后会退出游戏");
		confirmDialog.setListener(new LogoutConfirmHandler(this));
		confirmDialog.show();
	}

	public static void log(String message) {
	}

	/**
	 * A context is stored only while none is held, so later arguments are ignored until release
	 * clears it.
	 */
	public static FloatWindowManager getInstance(Context context)
	{
		if (appContext == null) {
			appContext = context;
		}
		return ManagerHolder.instance;
	}

	/**
	 * Description:判断当前是否活跃
	 */
	final boolean isForeground() {
		if (appContext == null) {
			return false;
		}
		ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is read; the app counts as foreground when that task's top activity
		// belongs to this app's own package.
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		if (runningTaskInfos.isEmpty()) {
			return false;
		}
		String packageName = runningTaskInfos.get(0).topActivity.getPackageName();
		if (packageName.equals(getOwnPackageName())) {
			return true;
		}
		return false;
	}

	/**
	 * Description: 获取sdk映射的app包名
	 */
	private static String getOwnPackageName() {
		String packageName = null;
		if (appContext != null) {
			PackageManager pm = appContext.getPackageManager();
			PackageInfo info = null;
			try {
				info = pm.getPackageInfo(appContext.getPackageName(),
						0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			packageName = info.packageName;
		}
		return packageName;
	}

	/**
	 * Description: 开始管理悬浮框
	 */
	public void startFloat() {
		if (floatView == null) {
			floatView = new FloatIconView(appContext.getApplicationContext(), floatEventListener);
		}
		if (floatView != null && !floatShowing) {
			floatView.show();
			floatShowing = true;
		}
		handler.removeCallbacks(showHintRunnable);
		handler.postDelayed(showHintRunnable, 4000L);
		startTopActivityCheck();
	}

	/**
	 * Description:关闭悬浮框
	 */
	public void closeFloatWindow() {
		log("-destory closeFloatWindow-");
		// Cancelling the timer stops polling, so the icon stays hidden under a dialog until
		// message 1 calls startFloat.
		if (checkTimer != null) {
			checkTimer.cancel();
			checkTimer = null;
		}
		if (floatView != null) {
			floatView.hide();
		}
		floatShowing = false;
		handler.removeCallbacks(showHintRunnable);
	}

	/**
	 * Description: 消毁悬浮框
	 */
	public void destroyView() {
		log("-destory settingsView-");
		floatShowing = false;
		// Unlike closeFloatWindow, this leaves the timer running. With floatView null, the check
		// task posts message 1 once the app is in the foreground again.
		if (floatView != null) {
			floatView.hide();
			floatView = null;
		}
		handler.removeCallbacks(showHintRunnable);
	}

	/**
	 * Description: 管理器资源释放
	 */
	public void release() {
		closeFloatWindow();
		floatShowing = false;
		appContext = null;
	}

	/**
	 * Description: 开启定时或判断显示悬浮框
	 */
	public void startTopActivityCheck() {
		if (checkTimer == null) {
			checkTimer = new Timer();
			// The first check runs at once, then every 500 ms on the timer's own thread; the null
			// check above keeps it to one timer.
			checkTimer.scheduleAtFixedRate(new TopActivityCheckTask(this), 0, 500);
		}
	}
}
