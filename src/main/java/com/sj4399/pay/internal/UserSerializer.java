/*
 * Turns objects into Base64 text through Java serialization and back, using the JDK's standard
 * Base64 codec for whole strings. It also keeps its own standard-alphabet tables and block
 * routines that encode three bytes into four characters and decode four characters into up to
 * three bytes.
 */
package com.sj4399.pay.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 text for stored objects, and the standard Base64 tables that Base64OutputStream uses.
 */
public class UserSerializer {

	private static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.getBytes(StandardCharsets.US_ASCII);

	// character -> 6-bit value; -1 the padding '=', -5 whitespace, -9 invalid
	private static final byte[] DECODABET = new byte[128];

	static {
		Arrays.fill(DECODABET, (byte) -9);
		for (int i = 0; i < ALPHABET.length; i++) {
			// Each alphabet character is an ASCII byte below 128, so it indexes the table
			// directly, giving for example 'A' to 0 and '/' to 63.
			DECODABET[ALPHABET[i]] = (byte) i;
		}
		DECODABET['='] = -1;
		DECODABET[' '] = DECODABET['\t'] = DECODABET['\n'] = DECODABET['\r'] = -5;
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getDecoder().decode(text);
	}

	public static String serialize(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.close();
		return encode(bos.toByteArray());
	}

	public static Object deserialize(String text) throws IOException, ClassNotFoundException {
		// Classes in the stream are resolved through this class's own class loader.
		ObjectInputStream ois = new ClassLoaderObjectInputStream(new ByteArrayInputStream(decode(text)),
				UserSerializer.class.getClassLoader());
		return ois.readObject();
	}

	static byte[] getDecodabet(int options) {
		// The same table is returned whatever options is.
		return DECODABET;
	}

	/**
	 * Encodes the first numSigBytes (1 to 3) bytes of threeBytes into b4, padding with '='.
	 */
	static byte[] encode3to4(byte[] b4, byte[] threeBytes, int numSigBytes, int options) {
		int bits = 0;
		for (int i = 0; i < numSigBytes; i++) {
			bits |= (threeBytes[i] & 0xff) << (16 - 8 * i);
		}
		for (int i = 0; i < 4; i++) {
			// One significant byte fills two characters and the rest is padding: 'M' (0x4d) gives
			// bits 0x4d0000, whose first two six-bit groups are 19 and 16, so the block is "TQ==".
			b4[i] = i <= numSigBytes ? ALPHABET[(bits >>> (18 - 6 * i)) & 0x3f] : (byte) '=';
		}
		return b4;
	}

	/**
	 * Decodes four Base64 characters into destination and returns how many bytes were written.
	 */
	static int decode4to3(byte[] source, int srcOffset, byte[] destination, int destOffset, int options) {
		int bits = 0;
		int count = 3;
		for (int i = 3; i >= 0; i--) {
			byte c = source[srcOffset + i];
			if (c == '=') {
				// Scanning from the back, each '=' lowers the byte count: "TQ==" sets it to 2 then
				// 1, so one byte is written, and "abc=" leaves two.
				count = i - 1;
			} else {
				bits |= DECODABET[c & 0x7f] << (18 - 6 * i);
			}
		}
		for (int i = 0; i < count; i++) {
			destination[destOffset + i] = (byte) (bits >>> (16 - 8 * i));
		}
		return count;
	}

}
