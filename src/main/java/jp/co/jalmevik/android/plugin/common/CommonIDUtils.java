/*
 * Protects data that is tied to this install. getKeyByCommonID derives an AES key from the first
 * install time, a device ID and a package name. encryptByteByCommonID and decryptByteByCommonID
 * run two AES passes with that key when fromString is false. The decrypt method applies its two
 * ciphers in the reverse order, so both methods must keep the same IV pairing. getFileName
 * supplies the install time as text for naming stored files, and two helpers format bytes as hex
 * or Base64.
 */
package jp.co.jalmevik.android.plugin.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.Key;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CommonIDUtils {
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
	 * 暗号化(1) 初期ベクタ
	 * 暗号化(2) 初期ベクタ
	 * 復号化(1) 初期ベクタ
	 * 復号化(2) 初期ベクタ
	 */
	private static final byte[] IV = new byte[] {
		0x5B, 0x48, 0x44, (byte)0xF4, 0x37, 0x6B,
		(byte)0xB6, 0x1A, 0x65, (byte)0xEB, 0x22, (byte)0xCD, 0x2C, 0x1B,
		(byte)0xA8, 0x0A
	};
	/**
	 * IV feeds the first CBC pass and IV_2 the second; decryptByteByCommonID undoes the IV_2 pass
	 * first, so swapping or editing either breaks existing ciphertext.
	 */
	private static final byte[] IV_2 = new byte[]{
		0x1F, 0x2E, 0x48, (byte)0xDE, 0x55, 0x66, (byte)0xD1, 0x29, 0x6D,
		(byte)0xD4, 0x38, (byte)0xA5, 0x2D, 0x0C, (byte)0xAC, 0x2A
	};

	/**
	 * バイト配列を16進数表記に変換して文字列で返します。
	 *
	 * @param b バイト配列
	 * @return 16進数表記のString
	 */
	public static String byte2String(byte[] b) {
		StringBuffer sb = new StringBuffer();
		int cnt = b.length;
		for (int i = 0; i < cnt; i++) {
			// The shift sign-extends negative bytes, so the mask keeps only the high nibble:
			// (byte)0xF4 is -12, -12 >> 4 is -1, masked to 15 gives "f", then -12 & 0x0f gives
			// "4", so "f4"; each byte yields two lowercase digits and an empty array gives "".
			sb.append(Integer.toHexString((b[i] >> 4) & 0x0f));
			sb.append(Integer.toHexString(b[i] & 0x0f));
		}
		return sb.toString();
	}

	/**
	 * Base64に変換して返します。
	 *
	 * @param data Byte配列
	 * @return Base64に変換された文字列
	 */
	public static String encodeBase64(byte[] data){
		// Base64.DEFAULT inserts line breaks and ends with a newline, unlike the NO_WRAP option in
		// Encryption.
		return android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT);
	}

	/**
	 * 1.fromStringがtrueの場合はキーデータを渡して暗号化(AES,ECB,PKCS7Padding)<br>
	 * 2.fromStringがfalseの場合はSecretKeyを渡して暗号化(AES,CBC,PKCS5Padding)<br>
	 * はbyte配列の暗号化を行う関数<br>
	 *
	 * @param data 変換対象<br>
	 * @param keyData キー SecretKeyを使う場合は空文字("")<br>
	 * @param secretKey SecretKey<br>
	 * @param fromString keyがString形式かSecretKey形式か「true:String」「false:SecretKey」<br>
	 * @return 暗号済みbyte[]【失敗】null<br>
	 */
	public static byte[] encryptByteByCommonID(byte[] data, String keyData, Key secretKey, Boolean fromString){
		byte[] byteResult = null;
		try{
			Cipher sEncrypter = null;
			Cipher sEncrypter_2 = null;
			// fromString is unboxed here, so a null Boolean throws inside the try and the method
			// returns null; in this branch both passes use the same raw UTF-8 key bytes, and a key
			// not 16, 24 or 32 bytes long makes init throw, also giving null.
			if(fromString == true){
				sEncrypter = Cipher.getInstance("AES/ECB/PKCS7Padding");
				final SecretKeySpec sKey = new SecretKeySpec(keyData.getBytes("UTF-8"), "AES");
				sEncrypter.init(Cipher.ENCRYPT_MODE, sKey);

				sEncrypter_2 = Cipher.getInstance("AES/ECB/PKCS7Padding");
				final SecretKeySpec sKey_2 = new SecretKeySpec(keyData.getBytes("UTF-8"), "AES");
				sEncrypter_2.init(Cipher.ENCRYPT_MODE, sKey_2);
			}else{
				sEncrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");
				sEncrypter.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV));

				sEncrypter_2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
				sEncrypter_2.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV_2));
			}

			// Each pass pads to whole 16-byte blocks, so the output grows twice: a 1200-byte input
			// becomes 1216 bytes after the first pass and 1232 after the second.
			final byte[] encrypted = sEncrypter.doFinal(data);
			byteResult = sEncrypter_2.doFinal(encrypted);

		}catch(Exception ex){
			LogUtil.e(CommonIDUtils.class, "encryptByteByCommonID Exception" + ex);
		}
		return byteResult;
	}

	/**
	 * 1.fromStringがtrueの場合はキーデータを渡して復号化を行う(AES,ECB,PKCS7Padding)<br>
	 * 2.fromStringがfalseの場合はSecretKeyを渡して復号化を行う(AES,CBC,PKCS5Padding)<br>
	 * はbyte配列の復号化を行う関数<br>
	 *
	 * @param data 変換対象
	 * @param keyData キー SecretKeyを使う場合は空文字("")
	 * @param secretKey SecretKey
	 * @param fromString keyがString形式(true)かSecretKey形式(false)か
	 * @return 復号化済みbyte[]【失敗】null

	 */
	public static byte[] decryptByteByCommonID(byte[] data, String keyData, Key secretKey, Boolean fromString){
		byte[] byteResult = null;
		try {

			Cipher sBESEncrypter = Cipher.getInstance(fromString == true ? "AES/ECB/PKCS7Padding" : "AES/CBC/PKCS5Padding");
			Cipher sBESEncrypter_2 = Cipher.getInstance(fromString == true ? "AES/ECB/PKCS7Padding" : "AES/CBC/PKCS5Padding");

			if(fromString == true){
				SecretKeySpec sKey = new SecretKeySpec(keyData.getBytes("UTF-8"), "AES");
				sBESEncrypter.init(Cipher.DECRYPT_MODE, sKey);

				SecretKeySpec sKey_2 = new SecretKeySpec(keyData.getBytes("UTF-8"), "AES");
				sBESEncrypter_2.init(Cipher.DECRYPT_MODE, sKey_2);
			}else{
				sBESEncrypter.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV));
				sBESEncrypter_2.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV_2));
			}

			// The IV_2 cipher must run first because it was applied last when encrypting; a wrong
			// key usually fails the padding check and ends in the catch, returning null.
			final byte[] decrypted = sBESEncrypter_2.doFinal(data);
			byteResult = sBESEncrypter.doFinal(decrypted);

		}catch(Exception ex){
			LogUtil.e(CommonIDUtils.class, "decryptByteByCommonID Exception" + ex);
		}
		return byteResult;
	}

	/**
	 * 公開鍵、秘密鍵(共通ID)を保存するファイル名をリターンします。<br>
	 * 現在はアプリの初回インストール時間(ミリ秒)を返します。
	 *
	 * @return 公開鍵、秘密鍵(共通ID)を保存するファイル名
	 */
	public static String getFileName(Context context) {

		// The 0 fallback means a failed package lookup yields the name "0" rather than an
		// exception.
		Long fileName = new Long(0);
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_META_DATA);
			fileName = pi.firstInstallTime;
		} catch (Exception e) {
			LogUtil.e(CommonIDUtils.class, "getFileName Exception" + e);
		}
		return fileName.toString();
	}

	/**
	 * Key生成
	 * @param context
	 * @return Key
	 */
	public static Key getKeyByCommonID(Context context){
		Key key = null;

		try {
			CommonIDConsts objConst = new CommonIDConsts();

			String sOSVersion = new String();
			String sAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			//アンドロIDがNULL又は空文字列の場合はMACアドレスを使う
			if (TextUtils.isEmpty(sAndroidID) || sAndroidID.equals("unknown")){
				WifiManager wmr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

				WifiInfo wifiInfo = wmr.getConnectionInfo();
				// The key follows whatever string this returns; a null becomes the text "null"
				// when concatenated below.
				sAndroidID = wifiInfo.getMacAddress();
			}

			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, PackageManager.GET_META_DATA);
			final long iInstallTime = pi.firstInstallTime;
			// This is the package of CommonIDConsts, not the context package used by
			// Encryption.getKey, so the two classes derive different keys for the same install.
			final String sPackageName = objConst.getMyPackageName();

			// The password is install time + device ID + package, e.g. "1400000000000" + id +
			// "jp.co.jalmevik.android.plugin.common". A change in any part derives a different
			// key, and data encrypted with the old key no longer decrypts.
			final String sKey = String.valueOf(iInstallTime) + sAndroidID + sPackageName;

			final char[] password = sKey.toCharArray();
			// If the factory algorithm is unavailable or anything else fails, the catch returns
			// null, and the encrypt and decrypt methods then return null as well.
			final KeySpec keySpec = new PBEKeySpec(password, SALT, 1024, 256);
			final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
			key = factory.generateSecret(keySpec);
		} catch (Exception e) {
			LogUtil.e(CommonIDUtils.class, "getKeyByCommonID Exception" + e);
		}
		return key;
	}

}
