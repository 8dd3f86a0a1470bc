/*
 * Both directions go through run with one doFinal call over the whole array, so only the mode
 * differs and the same key string restores the data.
 */
package com.zallavio.ISGameSDK;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 儲值暫存檔加解密：AES，金鑰取自金鑰字串的 SHA-256 前 16 bytes，加解密須使用同一字串。
 */
class Encryption {

	public static byte[] Encrypt(byte[] data, String key) throws Exception {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] Decrypt(byte[] data, String key) throws Exception {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] run(int mode, byte[] data, String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// PKCS5 padding rounds up to 16-byte blocks: 20 bytes of data encrypt to 32, and exactly
		// 16 bytes also give 32.
		cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
		return cipher.doFinal(data);
	}
}
