/*
 * Encrypts strings in a single AES pass to Base64 and back, logging every failure and returning
 * null. With fromString true, the raw UTF-8 key bytes drive ECB mode; with false, the given key
 * drives CBC with the fixed IV. decryptString must therefore use the same mode and key as
 * encryptString. getKey builds the CBC key by PBE from the first install time and the app package,
 * with no device ID.
 */
package jp.co.jalmevik.android.plugin.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	/**
	 * ソルト
	 */
	private static final byte[] SALT = new byte[] {
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00
	};

	/**
	 * 初期ベクタ
	 */
	private static final byte[] IV = new byte[] {
		0x10, 0x49, 0x47, (byte)0xe2, 0x20, 0x65, (byte)0xd1,
		0x48, 0x6b, (byte)0xf2, 0x00, (byte)0xe3, 0x46, 0x37,
		(byte)0xf4, 0x4a
	};

	public static String encryptString(String data, String keyData, Key secretKey, Boolean fromString, Boolean No_Wrap_flag){
		String sBASE64String = null;
		byte[] bytSymmetry = null;
		try{
			Cipher sEncrypter = null;
			if(fromString){
				sEncrypter = Cipher.getInstance("AES/ECB/PKCS7Padding");
				final SecretKeySpec sKey = new SecretKeySpec(keyData.getBytes("UTF-8"), "AES");

				sEncrypter.init(Cipher.ENCRYPT_MODE, sKey);
			}else{
				sEncrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");
				sEncrypter.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV));
			}
			bytSymmetry = sEncrypter.doFinal(data.getBytes("UTF-8"));

			// NO_WRAP yields one line, while DEFAULT adds line breaks and a trailing newline;
			// decryptString decodes with DEFAULT in both cases.
			if(No_Wrap_flag){
				sBASE64String = android.util.Base64.encodeToString(bytSymmetry, android.util.Base64.NO_WRAP);
			}else{
				sBASE64String = android.util.Base64.encodeToString(bytSymmetry, android.util.Base64.DEFAULT);
			}
			LogUtil.d("Common", "BASE64 ENCODED :" + sBASE64String);

		}catch(Exception ex){
			LogUtil.d("Common", ex.getMessage());
		}
		return sBASE64String;
	}

	public static String encryptString(String data, String keyData, Key secretKey, Boolean fromString){
		// Defaults to wrapped Base64 output.
		return Encryption.encryptString(data, keyData, secretKey, fromString, false);
	}

	public static String decryptString(String data, String keyData, Key secretKey, Boolean fromString){
		String symmetryString = null;
		byte[] bytSymmetry = null;
		try{
			// The same transformation as encryptString: ECB with a raw key, or CBC with the fixed IV.
			Cipher sAESEncrypter = Cipher.getInstance(fromString ? "AES/ECB/PKCS7Padding" : "AES/CBC/PKCS5Padding");
			if(fromString){
				final SecretKeySpec sKey = new SecretKeySpec(keyData.getBytes("UTF-8"), "AES");
				sAESEncrypter.init(Cipher.DECRYPT_MODE, sKey);
			}else{
				sAESEncrypter.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV));
			}

			bytSymmetry = android.util.Base64.decode(data, android.util.Base64.DEFAULT);

			bytSymmetry = sAESEncrypter.doFinal(bytSymmetry);

			// Bytes are read as UTF-8, matching the encoding encryptString applies before
			// encrypting.
			symmetryString = new String(bytSymmetry, "UTF-8");
			LogUtil.d("Encryption", "BASE64 DECODED :" + symmetryString);
		}catch(Exception ex){
			LogUtil.d("Encryption", ex.getMessage());
		}
		return symmetryString;
	}

	public static Key getKey(Context context){
		Key key = null;
		try {

			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName,PackageManager.GET_META_DATA);
			final long iInstallTime = pi.firstInstallTime;
			final String sPackageName = context.getPackageName();
			// For install time 1400000000000 and package com.example.app the password is
			// "1400000000000com.example.app", so a reinstall, which resets the install time,
			// changes the key.
			final String sKey = String.valueOf(iInstallTime) + sPackageName;

			final char[] password = sKey.toCharArray();
			// Salt, 1024 iterations and 256-bit length match CommonIDUtils.getKeyByCommonID; only
			// the password differs.
			final KeySpec keySpec = new PBEKeySpec(password, SALT, 1024, 256);
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			key = factory.generateSecret(keySpec);
		} catch (Exception e) {
			LogUtil.d("Encryption", e.getMessage());
		}
		return key;
	}

}
