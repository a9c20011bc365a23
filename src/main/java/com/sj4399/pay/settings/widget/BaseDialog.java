/*
 * Base for full-screen translucent dialogs that host a WebView, wired to a JsBridge that page
 * script reaches as settingsObj. onCreate builds the views, a non-cancelable loading dialog and an
 * optional title bar. The close button stays invisible until DialogWebViewClient reports a
 * finished page. A 20-second Timer armed when a page starts can post message 1 to
 * DialogMessageHandler, which stops the load and shows a single network-error alert. Closing by
 * button, back key or that alert reports -300005 to the DialogResultListener, which callers set
 * through setListener.
 */
package com.sj4399.pay.settings.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sj4399.pay.internal.ResourceUtil;
import com.sj4399.pay.internal.SdkUtils;
import com.sj4399.pay.settings.DialogResultListener;
import com.sj4399.pay.wigdet.ConfigLoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Description:对话框的基础类
 * 
 */
public class BaseDialog extends Dialog {
	protected ImageView closeButton;
	protected ConfigLoadingDialog loadingDialog;
	protected Context context;
	protected WebView webView;
	protected DialogResultListener listener;
	/**
	 * DialogWebViewClient loads this over a failed page to replace its content.
	 */
	String blankHtml = "<html><body></body></html>";
	/**
	 * Guards showNetworkError so only one alert is up at a time; ReturnClickListener resets it.
	 */
	protected boolean networkErrorShown = false;
	private FrameLayout rootLayout;
	private LinearLayout contentLayout;
	private boolean showTitleBar = false;
	private RelativeLayout closeBar;
	protected String action = "changePwd";

	private Timer timeoutTimer;
	private TimerTask timeoutTask;
	private long timeoutMillis = 20000L;//定时时间
	/**
	 * Created with the dialog, so it runs messages on the Looper of the thread that constructed
	 * the dialog.
	 */
	Handler handler = new DialogMessageHandler(this);

	public BaseDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
	}

	/**
	 * Description:构造是否带标题的界面
	 * 
	 * @param context
	 * @param showTitleBar
	 */
	public BaseDialog(Context context, boolean showTitleBar) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.showTitleBar = showTitleBar;
	}

	/**
	 * Converts dp to pixels, truncating: at density 1.5, dp(42) is 63 and dp(14) is 21.
	 */
	private int dp(int value) {
		return (int) (value * SdkUtils.getScreenDensity(this.context));
	}
	
	void startTimeout(String url) {
		// The null check keeps one timer per load even if onPageStarted fires repeatedly;
		// cancelTimeout nulls the timer so the next load can arm a new one.
		if (timeoutTimer == null) {
			timeoutTimer = new Timer();
			timeoutTask = new UrlTimeoutTask(this, url);
			// The first run comes after timeoutMillis, then every 1 ms until cancelTimeout;
			// UrlTimeoutTask cancels the timer after posting.
			timeoutTimer.schedule(timeoutTask, timeoutMillis, 1L);
		}
	}
	


	/**
	 * Description:创建内容
	 * <p/>
	 * init content
	 */
	@SuppressLint("NewApi")
	private void buildContent() {
		this.contentLayout = new LinearLayout(this.context);
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(params);
		// Must run before buildTitleBar and the closeBar overlay below, since both add closeBar to
		// a parent.
		buildCloseButton();
		if (showTitleBar) {
			buildTitleBar();
		}
		this.webView = new WebView(this.context);
		this.webView.setLayoutParams(params);
		this.contentLayout.addView(this.webView);
		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		JsBridge bridge = new JsBridge(this);
		// Page script can call JsBridge's annotated methods through the global name settingsObj.
		this.webView.addJavascriptInterface(bridge, "settingsObj");
		if (!showTitleBar) {
			// Without a title bar, the close bar is laid over the page inside the WebView.
			webView.addView(closeBar);
		}
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setSavePassword(false);
		this.rootLayout.addView(this.contentLayout);
	}

	/**
	 * Description:创建标题栏
	 */
	private void buildTitleBar() {
		RelativeLayout titleLayout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, dp(42));
		titleLayout.setLayoutParams(titleLayoutParams);
		titleLayout.setBackgroundColor(Color.parseColor("#499DE6"));
		TextView titleText = new TextView(getContext());
		titleText.setText("Acme游戏论坛");
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		titleTextParams.gravity = Gravity.CENTER;
		titleText.setPadding(dp(14), 0, 0, 0);
		titleText.setLayoutParams(titleTextParams);
		titleLayout.addView(titleText);
		titleLayout.addView(this.closeBar);
		this.contentLayout.addView(titleLayout);
	}

	/**
	 * Description:创建关闭按钮栏
	 */
	private void buildCloseButton() {
		closeBar = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams closeBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		closeBar.setLayoutParams(closeBarParams);
		closeButton = new ImageView(getContext());
		closeButton.setImageResource(ResourceUtil
				.getDrawableId("yj_dlg_close_normal"));
		// Hidden until DialogWebViewClient.onPageFinished makes it visible, so the button cannot
		// close the dialog mid-load.
		closeButton.setVisibility(View.INVISIBLE);
		closeButton.setOnClickListener(closeClickListener);
		int width = (int) (48 * SdkUtils.getScreenDensity(context));
		int height = (int) (42 * SdkUtils.getScreenDensity(context));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,
				height);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeBar.addView(closeButton, params);
	}
	
	private void initLoadingDialog() {
		loadingDialog = new LoadingDialog(this, getContext());
		loadingDialog.setMessage("正在处理...");
		loadingDialog.setCancelable(false);
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	protected void cancelTimeout() {
		// Purging and nulling both fields lets startTimeout create a fresh timer for the next
		// load.
		if (this.timeoutTimer != null) {
			this.timeoutTimer.cancel();
			this.timeoutTimer.purge();
			this.timeoutTask = null;
			this.timeoutTimer = null;
		}

	}

	/**
	 * Description:网络异常提示框
	 * 
	 * @param dialog
	 */
	public void showNetworkError(Dialog dialog) {
		// Later calls return without a new alert until ReturnClickListener clears the flag.
		if (!networkErrorShown) {
			networkErrorShown = true;
			// The alert cannot be cancelled, so its one button is the only way out; the given
			// dialog is passed on to be dismissed there.
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getContext()).setMessage("网络异常,请检查网络!")
					.setCancelable(false)
					.setPositiveButton("返回游戏",
							new ReturnClickListener(this, dialog));
			builder.create();
			builder.show();
		}
	}

	/**
	 * Description:设置回调事件
	 * 
	 * @param resultListener 回调监听器
	 * 
	 */
	public void setListener(DialogResultListener resultListener) {
		this.listener = resultListener;
	}

	public void dismiss() {
		// loadingDialog is created in onCreate, so dismiss expects onCreate to have run.
		if (this.loadingDialog.isShowing()) {
			this.loadingDialog.dismiss();
		}
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		// Back walks the WebView history first; only at its start does it stop loading, dismiss
		// and report -300005.
		if (!webView.canGoBack()) {
			webView.stopLoading();
			this.dismiss();
			this.listener.onResult(-300005);
		} else {
			webView.goBack();
		}
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉信息栏
		rootLayout = new FrameLayout(getContext());
		initLoadingDialog();
		buildContent();
		addContentView(rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the search key so it never reaches the default handling.
		if (KeyEvent.KEYCODE_SEARCH == keyCode) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener closeClickListener = new CloseClickListener(this);

}
