/*
 * Holds the server nonce in a shared static field and runs RSA with PKCS#1 padding over data,
 * using the public key stored as "public.der" in the Unity activity's private files. The mode
 * selects encryption or decryption with that same key. Any failure, including a missing file, is
 * logged and gives null.
 */
package jp.co.jalmevik.android.plugin.login;

import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import jp.co.jalmevik.android.plugin.common.LogUtil;
import jp.co.jalmevik.android.plugin.common.NativeUtil;

/**
 * ログイン情報 (サーバーのノンスと公開鍵)
 */
public class LoginManager {
	// ネットワーク情報で受け取ったノンス
	public static String mNonce;

	/**
	 * HttpRequestが保存した公開鍵ファイル(public.der)でRSA処理する
	 * @param mode Cipher.ENCRYPT_MODE / Cipher.DECRYPT_MODE
	 * @return 結果 (失敗時はnull)
	 */
	public static byte[] encryptWithPublicKey(int mode, byte[] data) {
		try {
			FileInputStream in = NativeUtil.GetUnityActivity().openFileInput("public.der");
			byte[] der = new byte[in.available()];
			in.read(der);
			in.close();
			// X509EncodedKeySpec expects the DER SubjectPublicKeyInfo form, so a PEM text file
			// fails here and gives null.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(mode, key);
			// doFinal handles a single block. When encrypting with a 2048-bit key, data longer
			// than 245 bytes throws and gives null.
			return cipher.doFinal(data);
		} catch (Exception e) {
			LogUtil.e(LoginManager.class, "encryptWithPublicKey Exception : " + e);
			return null;
		}
	}
}
