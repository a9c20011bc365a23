/*
 * Holds the fields of one recharge order and carries them between pay screens as a Parcelable. An
 * order is built either from explicit values or from a map of recharge parameters; the channel,
 * subject, amount and three extra values can be set afterwards. copy makes a detached duplicate by
 * writing the order to a Parcel and reading it back through the private Parcel constructor, so the
 * write order and the read order must stay identical. sign derives the request signature from
 * seven of the fields.
 */
package cn.m4399.recharge.mvcenter;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * 描述一笔充值订单的数据类，在各支付页面之间传递
 */
public class Order implements Parcelable {
	private String token;
	private String username;
	private String uid;
	private String server;
	private String gameName;
	private String gameUnion;
	private String mark;
	private String amount;
	// the pay channel id, set once a channel is chosen
	private String channelId;
	private String subject;
	// sent as jelock
	private int type;
	private String extraInfo1;
	private String extraInfo2;
	private String extraInfo3;

	public Order(String token, String username, String uid, String server, String gameName, String gameUnion,
			String mark, long amount, String subject) {
		this.token = token;
		this.username = username;
		this.uid = uid;
		this.server = server;
		this.gameName = gameName;
		this.gameUnion = gameUnion;
		this.mark = mark;
		this.amount = String.valueOf(amount);
		this.subject = subject;
	}

	/**
	 * Reads the keys of the recharge parameters: token, uname, uid, server, game_name, game_union,
	 * mark, je (the amount) and subject.
	 */
	public Order(HashMap<String, String> arguments) {
		// A key absent from the map leaves its field null, and every field not read here keeps its
		// default, null or 0.
		token = arguments.get("token");
		username = arguments.get("uname");
		uid = arguments.get("uid");
		server = arguments.get("server");
		gameName = arguments.get("game_name");
		gameUnion = arguments.get("game_union");
		mark = arguments.get("mark");
		amount = arguments.get("je");
		subject = arguments.get("subject");
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with type as the one int
	 * between subject and extraInfo1; adding or moving a field means changing both methods the
	 * same way, or every later field is read shifted.
	 */
	private Order(Parcel parcel) {
		token = parcel.readString();
		username = parcel.readString();
		uid = parcel.readString();
		server = parcel.readString();
		gameName = parcel.readString();
		gameUnion = parcel.readString();
		mark = parcel.readString();
		amount = parcel.readString();
		channelId = parcel.readString();
		subject = parcel.readString();
		type = parcel.readInt();
		extraInfo1 = parcel.readString();
		extraInfo2 = parcel.readString();
		extraInfo3 = parcel.readString();
	}

	public Order copy() {
		// Rewinding the data position to 0 before reading is required, because writing leaves the
		// position at the end and the reads would then find no data.
		Parcel parcel = Parcel.obtain();
		writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Order order = new Order(parcel);
		parcel.recycle();
		return order;
	}

	/**
	 * The sdk_sign of a pay request: the MD5 hex of uid, token, username, server, gameUnion, mark and
	 * amount joined by "|", a missing value counting as "".
	 */
	public String sign() {
		// Only these seven fields are signed, in this order; gameName, channelId, subject, type
		// and the extras do not change the signature. With uid1, token1, player, 1, 2103, mark1
		// and 10 the signed text is "uid1|token1|player|1|2103|mark1|10", and with all seven null
		// it is six bars.
		String[] fields = { uid, token, username, server, gameUnion, mark, amount };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				text.append('|');
			}
			text.append(fields[i] == null ? "" : fields[i]);
		}
		StringBuilder sign = new StringBuilder();
		try {
			// The digest is finished before any hex is appended, so the result is either the full
			// 32-character hex of the 16 MD5 bytes or, if MD5 or UTF-8 are unavailable, an empty
			// string.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"));
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte into its unsigned value, so the byte -1
				// is written as "ff" and every byte gives exactly two digits.
				sign.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sign.toString();
	}

	public String getToken() {
		return token;
	}

	public String getUsername() {
		return username;
	}

	public String getUid() {
		return uid;
	}

	public String getServer() {
		return server;
	}

	public String getGameName() {
		return gameName;
	}

	public String getGameUnion() {
		return gameUnion;
	}

	public String getMark() {
		return mark;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getType() {
		return type;
	}

	public String getExtraInfo1() {
		return extraInfo1;
	}

	public void setExtraInfo1(String extraInfo1) {
		this.extraInfo1 = extraInfo1;
	}

	public String getExtraInfo2() {
		return extraInfo2;
	}

	public void setExtraInfo2(String extraInfo2) {
		this.extraInfo2 = extraInfo2;
	}

	public String getExtraInfo3() {
		return extraInfo3;
	}

	public void setExtraInfo3(String extraInfo3) {
		this.extraInfo3 = extraInfo3;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(token);
		dest.writeString(username);
		dest.writeString(uid);
		dest.writeString(server);
		dest.writeString(gameName);
		dest.writeString(gameUnion);
		dest.writeString(mark);
		dest.writeString(amount);
		dest.writeString(channelId);
		dest.writeString(subject);
		dest.writeInt(type);
		dest.writeString(extraInfo1);
		dest.writeString(extraInfo2);
		dest.writeString(extraInfo3);
	}

	/**
	 * Android looks up this public static field by name to rebuild an Order from a parcel, for
	 * example when an Intent extra holding an Order is read.
	 */
	public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
		@Override
		public Order createFromParcel(Parcel source) {
			return new Order(source);
		}

		@Override
		public Order[] newArray(int size) {
			return new Order[size];
		}
	};
}
