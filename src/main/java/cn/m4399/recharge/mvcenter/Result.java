/*
 * Describes how a payment ended, as the Parcelable carried in the pay-over broadcast and turned
 * into the listener's text. A static table maps result codes to string resource keys, and
 * getDisplayMessage consults it only when the stored message is empty. Fields are written and read
 * in one fixed order: code, message, channelId, extra, excessFlag. Changing that order on one side
 * only shifts every later field.
 */
package cn.m4399.recharge.mvcenter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import cn.m4399.recharge.support.ResourceHelper;

/**
 * 描述支付结束结果的数据类
 */
public class Result implements Parcelable {
	/**
	 * Values are resource names passed to ResourceHelper.getString, not display text.
	 */
	public static final SparseArray<String> messageTable = new SparseArray<String>();

	static {
		messageTable.put(3001, "get_config_success");
		messageTable.put(3002, "no_network");
		messageTable.put(3003, "faile_fetch_online_date");
		messageTable.put(3004, "sdcard_unavailable");
		messageTable.put(3005, "url_unavailable");
		messageTable.put(3006, "faile_in_download_process");
		messageTable.put(9000, "result_success");
		messageTable.put(9001, "result_on_process");
		messageTable.put(9002, "result_order_submitted_tips");
		messageTable.put(4009, "result_order_error");
		messageTable.put(4000, "result_system_abnormal");
		messageTable.put(4001, "result_error_data");
		messageTable.put(4003, "result_account_unavailable");
		messageTable.put(4004, "result_without_bound");
		messageTable.put(4005, "result_failed_bound");
		messageTable.put(4006, "result_failed_pay");
		messageTable.put(4007, "result_failed_request");
		messageTable.put(4010, "result_rebind");
		messageTable.put(6000, "result_on_update");
		messageTable.put(6001, "result_user_canclled");
		messageTable.put(7001, "result_failed_pay_online");
		messageTable.put(7002, "result_failed_exchange_youbi");
		messageTable.put(7003, "result_miss_result");
		messageTable.put(7004, "result_send_sms_failed");
		messageTable.put(7020, "result_failed_unknown");
	}

	/**
	 * Looks up the resource key for code, and an unknown code yields a null key. Any exception
	 * thrown by getString falls back to the text for result_failed_unknown.
	 */
	public static String messageForCode(Context context, int code) {
		String message = "";
		try{
			message = ResourceHelper.getString(messageTable.get(code));
		}catch(Exception e){
			message = ResourceHelper.getString("result_failed_unknown");
		}
		return message;
	}

	private int code;
	private String message;
	private String channelId;
	private String extra;
	private int excessFlag;

	public Result(int code, String message, String channelId, String extra, int excessFlag) {
		this.code = code;
		this.message = message;
		this.channelId = channelId;
		setExtra(extra);
		setExcessFlag(excessFlag);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them.
	 */
	public Result(Parcel parcel) {
		this.code = parcel.readInt();
		this.message = parcel.readString();
		this.channelId = parcel.readString();
		setExtra(parcel.readString());
		setExcessFlag(parcel.readInt());
	}

	public int getCode() {
		return code;
	}

	public String getDisplayMessage(Context mContext) {
		// Only an exact empty string triggers the table lookup, so a null message is returned as
		// null.
		return "".equals(message) ? messageForCode(mContext, code) : message;
	}

	public String getChannelId() {
		return channelId;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public int getExcessFlag() {
		return excessFlag;
	}

	public void setExcessFlag(int excessFlag) {
		this.excessFlag = excessFlag;
	}

	@Override
	public String toString() {
		return "Result: [" + code + ", " + message + ", " + channelId + ", " + extra + ", " + excessFlag + "]";
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeString(message);
		dest.writeString(channelId);
		dest.writeString(extra);
		dest.writeInt(excessFlag);
	}

	/**
	 * Android uses this to rebuild a Result from the broadcast extra, and createFromParcel goes
	 * through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		@Override
		public Result createFromParcel(Parcel source) {
			return readResult(source);
		}

		@Override
		public Result[] newArray(int size) {
			return newResultArray(size);
		}

		public Result readResult(Parcel source) {
			return new Result(source);
		}

		public Result[] newResultArray(int size) {
			return new Result[size];
		}

	};
}
