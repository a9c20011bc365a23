/*
 * Starts a payment for a host app. It loads or fetches the pay configuration, checks the order
 * amount, and opens the activity that matches the player's last used channel, falling back to the
 * full recharge center page. Two asynchronous paths come back through mHandler: a config fetch is
 * given mHandler and its message 98 branch carries a flag, while PayOverReceiver posts message 116
 * with a Result that becomes an OnPayFinishedListener callback. setGameInfo should run before pay,
 * because pay copies gameName and gameUnion into the Order. The receiver is registered on the
 * application context at construction and removed in finalize.
 */
package cn.m4399.recharge.mvcenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.widget.Toast;

import cn.m4399.recharge.pay.CodeSets;
import cn.m4399.recharge.pay.HistoryStore;
import cn.m4399.recharge.pay.PayCurrency;
import cn.m4399.recharge.pay.RechargeManager;
import cn.m4399.recharge.activities.BankTabActivity;
import cn.m4399.recharge.activities.CardFixedActivity;
import cn.m4399.recharge.activities.MultiCardActivity;
import cn.m4399.recharge.activities.PayFixedSumActivity;
import cn.m4399.recharge.activities.PayUnfixedSumActivity;
import cn.m4399.recharge.activities.RechargeCenterActivity;
import cn.m4399.recharge.activities.SingleCardActivity;
import cn.m4399.recharge.handler.CoinPayHandler;
import cn.m4399.recharge.paytype.PayType;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.support.ResourceHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {
	public static final String TAG = "RechargeCenter";

	private Context mContext;
	public static final int SUPPORT_EXCESS = 1;
	public static final int NOT_SUPPORT_EXCESS = 0;

	private PayOverReceiver payOverReceiver;
	private OnPayFinishedListener payFinishedListener;
	private String gameName;
	private String gameUnion;

	private RechargeManager rechargeManager;
	private Order order;

	public interface OnPayFinishedListener {
		void onPayFinished(boolean isSuccess, int code, String desc);
	}

	public void setOnPayFinishedListener(OnPayFinishedListener listener) {
		this.payFinishedListener = listener;
	}

	/**
	 * Built without a Looper argument, so it runs on the Looper of the constructing thread. For
	 * message 98, a flag of 1 rechecks and launches the pending order, so it expects pay to have
	 * set order first; any other flag reports 3003. For 116, codes 9000, 9001 and 9002 count as
	 * success, and 9002's text is replaced by the submitted-order tip. A null Result sends no
	 * callback. Returning false lets the Handler's own handleMessage run as well.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 98:
				int flag = (Integer) msg.obj;
				if (flag == 1) {
					if (checkAmount(Long.parseLong(order.getAmount()))) {
						launchPayPage();
					}
				} else if (payFinishedListener != null) {
					payFinishedListener.onPayFinished(false, 3003,
							ResourceHelper.getString("faile_fetch_online_date"));
				}
				break;
			case 116:
				if (payFinishedListener != null) {
					Result payRes = (Result) msg.obj;
					if (payRes != null) {
						int code = payRes.getCode();
						String message = payRes.getDisplayMessage(mContext);
						boolean isSuccess = false;

						if (code == 9000 || code == 9001 || code == 9002) {
							isSuccess = true;
						}

						if (code == 9002) {
							message = ResourceHelper.getString("result_order_submitted_tips");
						}
						payFinishedListener.onPayFinished(isSuccess, code, message);
					}
				}
				break;
			}
			return false;
		}
	});

	public RechargeCenter(Context mContext) {
		this.mContext = mContext;
		// ResourceHelper must be ready before any getString call made by checkAmount, the handler
		// or Result.
		ResourceHelper.init(this.mContext);
		registerPayReceiver(this.mContext);
		rechargeManager = new RechargeManager(this.mContext);
	}

	/**
	 * 给sdk充值中心设置初始化相关信息
	 */
	public void initRecConfig(boolean firstInit, String gameUnion) {
		// Once a config is loaded, no network fetch is made.
		if (!rechargeManager.isConfigLoaded()) {
			rechargeManager.fetchPayConfig(mHandler, firstInit, gameUnion);
		}
	}

	/**
	 * 给sdk充值中心设置game相关信息
	 */
	public void setGameInfo(String gameName, String gameUnion) {
		this.gameName = gameName;
		this.gameUnion = gameUnion;
		// Starts the first-init config fetch with the new gameUnion, and later pay calls reuse
		// both fields.
		initRecConfig(true, this.gameUnion);
	}

	@Override
	public void finalize() {
		unregisterPayReceiver(mContext);
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据接入方传入的订单信息，启动游戏的充值页
	 */
	public void pay(String token, String username, String uid, String server, String mark, long amount,
			String subject) {
		order = new Order(token, username, uid, server, gameName, gameUnion, mark, amount, subject);
		// A copy is kept on RechargeManager for other pages, and startRechargeCenterActivity reads
		// it back. This instance keeps its own order, which launchPayPage later stamps with the
		// channel id.
		RechargeManager.setOrder(order.copy());
		RechargeManager.setAmount(-3.0);// 默认值为-3.0

		// When the config is not ready, checkRechargeConfig starts a fetch and returns false. The
		// launch then waits for the handler's message 98 branch.
		if (checkRechargeConfig() && checkAmount(amount)) {
			launchPayPage();
		}
	}

	/**
	 * 根据接入方传入的订单信息，启动游戏的充值页
	 */
	public void pay(HashMap<String, String> arguments) {
		// Changes the caller's map, overwriting any game_union or game_name keys with the values
		// from setGameInfo.
		arguments.put("game_union", gameUnion);
		arguments.put("game_name", gameName);
		order = new Order(arguments);
		RechargeManager.setOrder(order.copy());
		RechargeManager.setAmount(-3.0);// 默认值为-3.0

		// The amount is held as a string here, so a non-numeric value makes parseLong throw
		// NumberFormatException.
		if (checkRechargeConfig() && checkAmount(Long.parseLong(order.getAmount()))) {
			launchPayPage();
		}
	}

	/**
	 * Returns true when a config is already loaded, or when the cached JSON applies with status 1.
	 * A missing cache or any other status starts a non-first-init fetch and returns false.
	 */
	private boolean checkRechargeConfig() {
		if (!rechargeManager.isConfigLoaded()) {
			JSONObject configCache = HistoryStore.getRecConfig(mContext);
			if (configCache != null) {
				if (rechargeManager.applyPayConfig(configCache).intValue() != 1) {
					// 重新读取配置
					rechargeManager.fetchPayConfig(mHandler, false, gameUnion);
					return false;
				}
			} else {
				// 重新读取配置
				rechargeManager.fetchPayConfig(mHandler, false, gameUnion);
				return false;
			}
		}
		return true;
	}

	/**
	 * 启动对应的支付页面
	 */
	private void launchPayPage() {
		// The order report starts first, whichever page ends up opened.
		reportOrderInfo();
		Class<?> cls = null;
		String orderAmount = order.getAmount();
		boolean supportExcess = HistoryStore.isSupportExcess(mContext);
		// Methods and channels are refreshed for this amount and excess setting before getChannel
		// is called below.
		RechargeManager.updatePayMethod(orderAmount, supportExcess);
		// 更新渠道信息
		RechargeManager.updateChannel(orderAmount, supportExcess);
		int recTimes = HistoryStore.getTimes(mContext);
		// With no recorded recharges there is no remembered channel, so the full center is shown.
		boolean firstRec = recTimes == 0 ? true : false;
		if (firstRec) {
			startRechargeCenterActivity(mContext);
		} else {
			int dId = HistoryStore.getType(mContext);
			// dId starts as the last used type. 71 may become 77 when AmountUtil prefers the
			// alternate channel, and SMS channels fall back to the center when getDeviceType
			// returns -1.
			if (dId == 71) {
				if (AmountUtil.preferAlternateChannel(mContext)) {
					dId = 77;
				}
			} else if (CodeSets.smsChannels.contains(dId)) {
				boolean avail = RechargeManager.getDeviceType() == -1 ? false : true;
				if (!avail) {
					startRechargeCenterActivity(mContext);
					return;
				}
			}
			PayType channel = RechargeManager.getChannel(dId);
			// Compares the order amount with the channel's allowed amounts; only the card and
			// 79/80/82 cases use it.
			boolean fixedSum = AmountUtil.isFixedSum(order.getAmount(), channel.payPage.allowMoney);
			// Each case either picks a class or opens the center. A dId with no case leaves cls
			// null, so nothing more starts.
			switch (dId) {
			case 0:
			case 76:
				if (!channel.isShutDown()) {
					if (supportExcess) {
						cls = PayUnfixedSumActivity.class;
					} else {
						cls = PayFixedSumActivity.class;
					}
				} else {
					startRechargeCenterActivity(mContext);
					return;
				}
				break;
			case 71:
			case 77:
				if (supportExcess) {
					cls = PayUnfixedSumActivity.class;
				} else {
					cls = PayFixedSumActivity.class;
				}
				break;
			case 72:
			case 222:
				if (!channel.isShutDown()) {
					if (fixedSum) {
						cls = CardFixedActivity.class;
					} else if (supportExcess && channel.visible) {
						cls = SingleCardActivity.class;
					} else {
						// cls stays null here, so only the center opens and the launch block is
						// skipped.
						startRechargeCenterActivity(mContext);
					}
				} else {
					startRechargeCenterActivity(mContext);
					return;
				}
				break;
			case 73:
			case 74:
			case 75:
				if (!channel.isShutDown()) {
					if (fixedSum) {
						cls = CardFixedActivity.class;
						// 这三类卡统一以169作为页面类型
						dId = 169;
					} else if (supportExcess && channel.visible) {
						cls = MultiCardActivity.class;
						// Both pages for 73-75 are launched as 169, and that value is also written
						// into the order's channel id.
						dId = 169;
					} else {
						startRechargeCenterActivity(mContext);
					}
				} else {
					// No return is needed, since cls is still null and the launch block is
					// skipped.
					startRechargeCenterActivity(mContext);
				}
				break;
			case 79:
			case 80:
			case 82:
				if (!channel.isShutDown()) {
					if (fixedSum) {
						cls = PayFixedSumActivity.class;
					} else if (supportExcess && channel.visible) {
						cls = SingleCardActivity.class;
					} else {
						startRechargeCenterActivity(mContext);
					}
				} else {
					startRechargeCenterActivity(mContext);
					return;
				}
				break;
			case 710:
				if (!channel.isShutDown()) {
					if (supportExcess) {
						cls = PayUnfixedSumActivity.class;
					} else {
						// Without excess support, 710 uses the bank tab page instead of a
						// fixed-sum page.
						cls = BankTabActivity.class;
					}
				} else {
					startRechargeCenterActivity(mContext);
					return;
				}
				break;
			}

			// The intent carries this order and the final dId, which may have been remapped to 77
			// or 169 above.
			if (cls != null) {
				Intent intent = new Intent(mContext, cls);
				intent.putExtra("order", order);
				order.setChannelId(String.valueOf(dId));
				intent.putExtra("dId", dId);
				mContext.startActivity(intent);
			}
		}
	}

	/**
	 * 设置是否支持超额支付
	 */
	public void setSupportExcess(boolean isSupportExcess) {
		// Persisted, so launchPayPage reads it back from HistoryStore on every pay.
		HistoryStore.saveSupportExcess(mContext, isSupportExcess);
	}

	/**
	 * 设置游戏货币信息
	 */
	public void setGameCurrency(String unit, int rate) {
		PayCurrency currency = new PayCurrency(unit, rate);
		// Set through a static call on RechargeManager, so it is not tied to this instance.
		RechargeManager.setCurrency(currency);
	}

	/**
	 * Returns true when amount is at most getMaxMoney(). Above a positive limit it shows a toast;
	 * for example, 5000 against a max of 3000 formats 3000 into the text. A max of 0 or less is
	 * reported to the listener as 3003. Both of these paths return false.
	 */
	private boolean checkAmount(long amount) {
		long maxFee = RechargeManager.getMaxMoney();
		if (amount > maxFee) {
			if (maxFee > 0) {
				String desc = String.format(ResourceHelper.getString("pay_failed_illegal_je"), maxFee);
				Toast.makeText(mContext, desc, Toast.LENGTH_SHORT).show();
			} else if (payFinishedListener != null) {
				payFinishedListener.onPayFinished(false, 3003,
						ResourceHelper.getString("faile_fetch_online_date"));
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 启动充值中心
	 */
	private void startRechargeCenterActivity(Context mContext) {
		Intent intent = new Intent(mContext, RechargeCenterActivity.class);
		// Passes the copy stored by pay rather than this instance's order.
		intent.putExtra("order", RechargeManager.getOrder());
		mContext.startActivity(intent);
	}

	private void reportOrderInfo() {
		new CoinPayHandler.YoubiAmountTask().execute(order.getUid(), order.getToken(), order.getGameUnion());
	}

	/**
	 * 注册支付结束action的接收器
	 */
	private void registerPayReceiver(Context mContext) {
		// The guard keeps a second call from registering a second receiver.
		if (payOverReceiver == null) {
			payOverReceiver = new PayOverReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ftnn.mvcenter.PAY_OVER_ACTION");
			// From API 33 runtime receivers need an export flag, and RECEIVER_NOT_EXPORTED limits
			// delivery to this app's broadcasts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.getApplicationContext().registerReceiver(payOverReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.getApplicationContext().registerReceiver(payOverReceiver, filter);
			}
		}
	}

	/**
	 * 撤销注册的action接收器
	 */
	private void unregisterPayReceiver(Context mContext) {
		// Nulling the field lets registerPayReceiver register again and keeps a repeat call from
		// unregistering twice, which throws IllegalArgumentException.
		if (payOverReceiver != null) {
			mContext.getApplicationContext().unregisterReceiver(payOverReceiver);
			payOverReceiver = null;
		}
	}

	/**
	 * 充值结束广播接收器
	 */
	class PayOverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// endsWith also accepts actions with extra text before this name.
			if (action.endsWith("com.ftnn.mvcenter.PAY_OVER_ACTION")) {
				// Hands the Result to mHandler's thread as message 116. A missing extra arrives as
				// null, which the handler skips.
				Message msg = mHandler.obtainMessage(116);
				Parcelable payRes = intent.getParcelableExtra("result");
				msg.obj = payRes;
				msg.sendToTarget();
			}
		}
	}
}
