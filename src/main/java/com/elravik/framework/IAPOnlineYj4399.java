/*
 * Runs an in-app purchase through the 4399 payment SDK and reports every outcome through
 * IAPWrapper.onPayResult. payForProduct checks init, network and product data on the main thread,
 * and logs the user in through Yj4399Wrapper first if needed. addPayment then asks the backend for
 * an order id with getPayOrderId, and payOnline charges the amount through YjPaymentApi with that
 * id as the mark. mOrderId is shared state: the order-id response writes it before payOnline reads
 * it, and getOrderId returns the latest value. SDK init is started from the constructor.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;
import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.model.Order;
import com.sj4399.pay.wigdet.OnYjPayResultListener;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPOnlineYj4399 implements InterfaceIAP {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String LOG_TAG = "IAPOnlineYj4399";
	/**
	 * Sent as order_type in every order-id request built by addPayment.
	 */
	private static final String ORDER_TYPE = "112";

	private static final int PAY_RESULT = 1000;

	// ===========================================================
	// Fields
	// ===========================================================

	private static InterfaceIAP mIAPOnline = null;
	/**
	 * Static, so setDebugMode on any instance switches debug logging for all instances of this
	 * class.
	 */
	private static boolean mDebug = false;
	private Activity mActivity = null;
	/**
	 * Empty until the first ok order-id response; each later ok response overwrites it.
	 */
	private String mOrderId = "";

	// ===========================================================
	// Constructors
	// ===========================================================

	public IAPOnlineYj4399(Context ctx) {
		// The context must be an Activity, otherwise this cast throws ClassCastException.
		mActivity = (Activity) ctx;
		// payResult reports through this static reference, so results are attributed to the most
		// recently constructed instance.
		mIAPOnline = this;
		configDeveloperInfo(Wrapper.getDeveloperInfo());
	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void configDeveloperInfo(Hashtable<String, String> cpInfo) {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// initSDK returns true at once if the SDK was already initialised, for example by
				// UserYj4399, so a second plugin gets result 5 without the keys being read again.
				if (Yj4399Wrapper.initSDK(mActivity, cpInfo)) {
					payResult(5, "");
				} else {
					payResult(6, "initSDK failed!");
					LogD("initSDK failed!");
				}
			}
		});
	}

	@Override
	public void payForProduct(final Hashtable<String, String> productInfo) {
		if (mDebug) {
			LogD("payForProductParams: " + productInfo.toString());
		}

		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// The checks run in this order, and the first one that fails reports result 1 and
				// stops, so no order id is requested.
				if (!Yj4399Wrapper.isInited()) {
					LogD("inited failed!");
					payResult(1, "inited failed!");
					return;
				}
				if (!Yj4399Wrapper.networkReachable(mActivity)) {
					payResult(1, "Network not available!");
					return;
				}
				if (productInfo == null) {
					LogD("ProductInfo error!");
					payResult(1, "ProductInfo error!");
					return;
				}
				// With a confirmed login the order request starts at once; otherwise it waits for
				// the login and token round trip, and any login failure is reported as result 1
				// whatever its code.
				if (Yj4399Wrapper.isLogined()) {
					addPayment(productInfo);
				} else {
					// log in first, then continue with the payment
					Yj4399Wrapper.userLogin(mActivity, new ILoginCallback() {	
						// The payment resumes only after the server has accepted the token.
						@Override
						public void onSuccessed(int code, String msg) {
							addPayment(productInfo);
						}
						
						@Override
						public void onFailed(int code, String msg) {
							payResult(1, "Login failed");
						}
					});
					return;
				}
			}

		});
	}

	/**
	 * Validates the product fields, derives a whole-number amount, requests an order id from the
	 * backend and, on an ok response, hands the amount to payOnline. Any exception thrown here,
	 * such as NumberFormatException from a non-numeric price or count, ends in result 1.
	 */
	private void addPayment(Hashtable<String, String> productInfo) {
		try {
			final String productId = productInfo.get("Product_Id");
			final String productPrice = productInfo.get("Product_Price");
			final String productName = productInfo.get("Product_Name");
			final String productCount = productInfo.get("Product_Count");
			final String roleId = productInfo.get("Role_Id");
			final String roleName = productInfo.get("Role_Name");
			final String serverId = productInfo.get("Server_Id");
			String ext = productInfo.get("EXT");

			// Every field except EXT is required, and Hashtable would also throw on a null value
			// when these are put below.
			if (productId == null || productPrice == null
					|| productName == null || productCount == null
					|| roleId == null || roleName == null || serverId == null) {
				payResult(4, "something is null");
				return;
			}

			float price = Float.parseFloat(productPrice);
			int count = Integer.parseInt(productCount);

			float money = price * count;
			// Example: price 0.5 and count 3 give 1.5, formatted as 1.50 and cut to 1; price 6.99
			// and count 2 give 13.98, which becomes 13, because intValue truncates rather than
			// rounds.
			String strMoney = String.format(Locale.US, "%1$03.2f", money);
			int ynbMoney = Float.valueOf(strMoney).intValue();
			// the charged amount is a whole number, at least 1
			if (ynbMoney < 1) {
				// Price 0.3 with count 1 formats to 0.30, truncates to 0 and is raised to 1 here.
				ynbMoney = 1;
			}
			final String amount = "" + ynbMoney;
			Hashtable<String, String> codeInfo = new Hashtable<String, String>();
			codeInfo.put("uapi_key", Yj4399Wrapper.getUApiKey());
			codeInfo.put("uapi_secret", Yj4399Wrapper.getUApiSecret());
			codeInfo.put("order_type", ORDER_TYPE);
			codeInfo.put("money", amount);
			// user_id is sent only once the token server has confirmed a login.
			if (Yj4399Wrapper.isLogined()) {
				codeInfo.put("user_id", Yj4399Wrapper.getUserID());
			}
			codeInfo.put("game_user_id", roleId);
			codeInfo.put("game_server_id", serverId);
			codeInfo.put("product_id", productId);
			codeInfo.put("product_name", productName);
			codeInfo.put("coin_num", productCount);
			if (ext != null && ext.length() > 0) {
				codeInfo.put("private_data", ext);
			}
			if (mDebug) {
				// The debug copy drops uapi_secret so the secret stays out of the log; the request
				// itself still carries it.
				Hashtable<String, String> logInfo = new Hashtable<String, String>(codeInfo);
				logInfo.remove("uapi_secret");
				LogD("getOrderIdParams:" + logInfo.toString());
			}
			IAPWrapper.getPayOrderId(mActivity, codeInfo, new SdkHttpListener() {

				@Override
				public void onResponse(String value) {
					LogD("getOrderIdResponse:" + value);
					try {
						JSONObject json = new JSONObject(value);
						// A missing status, data or order_id field throws JSONException and is
						// reported as result 1, as is any status other than ok.
						if (json.getString("status").equals("ok")) {
							JSONObject jsonData = json.getJSONObject("data");
							// Written before payOnline is scheduled, so the charge below sees this
							// order's id.
							mOrderId = jsonData.getString("order_id");
							final HashMap<String, String> payOnlineInfo = new HashMap<String, String>();
							// amount is the truncated whole number from above, passed as text and
							// parsed back to an int in payOnline.
							payOnlineInfo.put("amount", amount);
							payOnlineInfo.put("productName", productName);
							payOnlineInfo.put("productDesc", productName);
							PluginWrapper.runOnMainThread(new Runnable() {

								@Override
								public void run() {
									payOnline(payOnlineInfo);
								}

							});
						} else {
							payResult(1,
									"getPayOrderId faild");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						payResult(1,
								"getPayOrderId faild" + e.toString());
					}

				}

				@Override
				public void onError() {
					payResult(1,
							"getPayOrderId->onError");
				}
			});
		} catch (Exception e) {
			LogE("Error during payment", e);
			payResult(1,
					"getPayOrderId faild " + e.toString());
		}
	}

	/**
	 * Posts itself to the main thread, so it can be called from the HTTP callback; the SDK charge
	 * reports 2 on cancel and 0 with the SDK's result text on completion.
	 */
	private void payOnline(final HashMap<String, String> payOnlineInfo) {
		PluginWrapper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					Order order = new Order();
					order.setAmount(Integer.parseInt(payOnlineInfo
							.get("amount")));
					// The backend order id travels with the charge as its mark.
					order.setMark(mOrderId);
					LogD("will yj4399pay charge.");
					YjPaymentApi.getInstance().charge(order,
							new OnYjPayResultListener() {

								@Override
								public void onCancel() {
									payResult(2,
											"pay cancel.");
								}

								@Override
								public void onComplete(String result) {
									LogD("yj4399 pay complete.argo:"
											+ result);
									payResult(0,
											"pay complete:" + result);
								}
							});
				} catch (Exception e) {
					// Any exception while building or starting the charge becomes result 1.
					payResult(1, "Unkonw Error");
					LogE("Unknown Error!", e);
				}
			}

		});
	}

	@Override
	public void setDebugMode(boolean debug) {
		mDebug = debug;
	}

	@Override
	public String getSDKVersion() {
		return Yj4399Wrapper.getSDKVersion();
	}

	@Override
	public String getPluginVersion() {
		return Yj4399Wrapper.getPluginVersion();
	}

	@Override
	public String getPluginId() {
		return Yj4399Wrapper.getPluginId();
	}

	@Override
	public String getOrderId() {
		// Returns the id of the latest order requested, even if its charge failed or was
		// cancelled, and an empty string before any order.
		return mOrderId;
	}



	/**
	 * Logs at error level whatever the debug setting.
	 */
	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	private void LogD(String msg) {
		if (mDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

	/**
	 * Every outcome of this class goes through here, including the init results 5 and 6 triggered
	 * by the constructor.
	 */
	private void payResult(int ret, String msg) {
		IAPWrapper.onPayResult(mIAPOnline, ret, msg);
		LogD("payResult: " + ret + " msg : " + msg);
	}

}
