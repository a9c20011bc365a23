package cn.m4399.recharge.support;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with one fixed key, so the same text always encodes to the same hex string and decodes back.
 */
public class DesCipher {
    /**
     * DES takes an 8-byte key, so the text must stay 8 single-byte characters.
     */
    private static final byte[] KEY = "rechargE".getBytes();

    /**
     * Returns null when the text cannot be encoded.
     */
    public static String encode(String text) {
        try {
            // PKCS5 pads to a multiple of 8 bytes and hex doubles the length: 5 bytes of text
            // become 8 bytes, 16 characters.
            byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : data) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the text is not something encode produced.
     */
    public static String decode(String text) {
        try {
            // A trailing odd character is ignored; a non-hex pair throws, which gives null.
            byte[] data = new byte[text.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "DES"));
        return cipher;
    }
}
