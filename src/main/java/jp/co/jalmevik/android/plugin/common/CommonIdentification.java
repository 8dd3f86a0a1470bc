/*
 * Registers a device identity and later proves it with RSA signatures. regist creates a 2048-bit
 * key pair in myKeyPair and stores the private key, encrypted with CommonIDUtils' device-derived
 * key, in an app-private file named by the first install time. It then signs the nonce. login
 * reads and decrypts that file and signs a new nonce, returning a Base64 SHA1withRSA signature.
 * getBase64PublicKey reads myKeyPair, which only regist fills, so it must follow regist on the
 * same instance.
 */
package jp.co.jalmevik.android.plugin.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * <pre>
 * クライアントサイドでの<br>
 * 本人確認、端末認証を行う。<br>
 * <ul>
 * <li>ログイン認証<br></li>
 * <li>共通ID端末認証<br></li>
 * </ul>
 * 認証データはUTF-8で暗号化される。<br>
 * </pre>
 *
 */
public class CommonIdentification{
	private Context mContext;

	/**
	 * キーペア
	 */
	private KeyPair myKeyPair;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public CommonIdentification(Context context) {
		mContext = context;
	}

	/**
	 * <pre>
	 * リクエストデータをBase64にエンコードする<br>
	 * 初回認証用<br>
	 * <ol>
	 * <li>鍵生成<br></li>
	 * <li>秘密鍵ファイルを保存<br></li>
	 * <li>リクエストデータの読み込み<br></li>
	 * <li>リクエストデータの暗号化<br></li>
	 * <li>Base64でエンコード<br></li>
	 * </ol>
	 * </pre>
	 * @param nonce リクエストデータ
	 * @return 暗号化したリクエストデータ
	 * @throws JalmevikIdentificationException
	 */
	public String regist(String nonce) throws JalmevikIdentificationException{
		boolean rControl;
		String rCryptData;
		// makeKey replaces myKeyPair and deletes any existing key file before writing, so calling
		// regist again discards the previously registered private key.
		rControl = this.makeKey();
		if(rControl == false){
			throw new JalmevikIdentificationException("At regist 鍵生成に失敗しました");
		}
		rCryptData = this.signSendData(nonce, this.getPrivateKey());
		if(rCryptData.isEmpty()){
			throw new JalmevikIdentificationException("At regist 署名に失敗しました");
		}

		return rCryptData;
	}

	/**
	 * <pre>
	 * リクエストデータをBase64にエンコードする<br>
	 * ログイン時用
	 * <ol>
	 * <li>秘密鍵のセットアップ<br></li>
	 * <li>リクエストデータの読み込み<br></li>
	 * <li>リクエストデータの暗号化<br></li>
	 * <li>Base64でエンコード<br></li>
	 * </ol>
	 * </pre>
	 * @param nonce リクエストデータ
	 * @return 暗号化したリクエストデータ 鍵ファイルがない場合はnull
	 * @throws JalmevikIdentificationException
	 */
	public String login(String nonce) throws JalmevikIdentificationException{
		String rCryptData = null;
		PrivateKey rKey;
		// Without a key file login returns null instead of throwing; the file name is recomputed
		// from the install time on each call.
		if(this.checkKeyFileExists(CommonIDUtils.getFileName(mContext)) == true){
			rKey = this.getPrivateKeyFromLocal(CommonIDUtils.getFileName(mContext));
			rCryptData = this.signSendData(nonce, rKey);
			if(rCryptData.isEmpty()){
				throw new JalmevikIdentificationException("At login 署名に失敗しました");
			}
		}

		return rCryptData;
	}

	/**
	 * <pre>
	 * BASE64エンコードされた公開鍵<br>
	 * サーバーに送信するため。<br>
	 * </pre>
	 * @return base64publickey
	 */
	public String getBase64PublicKey(){
		// Throws NullPointerException when regist has not run on this instance, because myKeyPair
		// is still null.
		PublicKey uKey = this.getPublicKey();
		return CommonIDUtils.encodeBase64(uKey.getEncoded());
	}


	/**
	 * <pre>
	 * 鍵生成を行う<br>
	 * 生成した秘密鍵をファイルに保存する
	 * </pre>
	 * @return boolean 保存結果
	 */
	private boolean makeKey() throws JalmevikIdentificationException{
		boolean rKeyResult;

		final CommonIdentificationLibrary objLib = new CommonIdentificationLibrary();
		// getKeyPair assigns the outer myKeyPair, which getPrivateKey reads next; being a
		// non-static inner class is what lets it reach that field.
		rKeyResult = objLib.getKeyPair();
		if(rKeyResult == false){
			throw new JalmevikIdentificationException("At makeKey 認証処理に失敗しました");
		}
		PrivateKey rKey = this.getPrivateKey();
		// setPrivateKeyToLocal returns true or throws, so any failure here reaches the caller as
		// an exception.
		rKeyResult = this.setPrivateKeyToLocal(rKey, CommonIDUtils.getFileName(mContext));

		return rKeyResult;
	}

	/**
	 * <pre>
	 * 秘密鍵を暗号化してファイルに保存する<br>
	 * 同名のファイルがある場合は削除してから保存する<br>
	 * </pre>
	 * @param rKey 秘密鍵
	 * @param fileName 保存するファイル名
	 * @return results
	 * @throws JalmevikIdentificationException
	 */
	private boolean setPrivateKeyToLocal(PrivateKey rKey, String fileName) throws JalmevikIdentificationException{
		boolean rResult = false;

		try{
			if(this.checkKeyFileExists(fileName) == true){
				// ファイルがある場合は一度削除する
				mContext.deleteFile(fileName);
			}

			final byte[] bytrKey = rKey.getEncoded();
			// A null key from getKeyByCommonID makes encryption fail, so cryptByte is null and the
			// exception below is thrown after the old file has already been deleted.
			final byte[] cryptByte = CommonIDUtils.encryptByteByCommonID(bytrKey, "", CommonIDUtils.getKeyByCommonID(mContext), false);
			if(cryptByte == null){
				throw new JalmevikIdentificationException("At setPrivateKeyToLocal 暗号化に失敗しました");
			}
			// Wrapping in PKCS8EncodedKeySpec does not transform the bytes: the file holds the
			// ciphertext as returned, which getPrivateKeyFromLocal reads back unchanged.
			final PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(cryptByte);
			try(final FileOutputStream out = mContext.openFileOutput(fileName, Context.MODE_PRIVATE)){
				out.write(pkcs8EncodedKeySpec.getEncoded());
			}
			rResult = true;
		}catch(IOException e){
			throw new JalmevikIdentificationException("IOException:" + e.getMessage());
		}
		return rResult;
	}

	/**
	 * <pre>
	 * ファイルにある秘密鍵を読み込む<br>
	 * 復号化してPrivateKeyを返す<br>
	 * </pre>
	 * @param String fileName
	 * @return PrivateKey
	 * @throws JalmevikIdentificationException
	 *
	 */
	private PrivateKey getPrivateKeyFromLocal(String fileName) throws JalmevikIdentificationException{
		PrivateKey privateKey = null;
		try {
			final CommonIdentificationLibrary objLib = new CommonIdentificationLibrary();
			final FileInputStream in = mContext.openFileInput(fileName);
			final byte[] PKCS8EncodedKey = new byte[in.available()];
			in.read(PKCS8EncodedKey);
			in.close();

			// The key is derived again on every call from the install time and device ID; if
			// either changed since the file was written, decryption fails and this method throws.
			final byte[] decreptedRKey = CommonIDUtils.decryptByteByCommonID(PKCS8EncodedKey, "", CommonIDUtils.getKeyByCommonID(mContext), false);
			if(decreptedRKey == null){
				throw new JalmevikIdentificationException("At getPrivateKeyFromLocal 復号化に失敗しました");
			}

			// The decrypted bytes are the PKCS#8 encoding from PrivateKey.getEncoded, rebuilt with
			// the same RSA algorithm that generated the pair.
			final EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(decreptedRKey);
			final KeyFactory keyFactory = KeyFactory.getInstance(objLib.getCryptAlgorithm());
			privateKey = keyFactory.generatePrivate(priKeySpec);

		} catch (IOException e) {
			throw new JalmevikIdentificationException("IOException:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new JalmevikIdentificationException("NoSuchAlgorithmException:" + e.getMessage());
		} catch (InvalidKeySpecException e) {
			throw new JalmevikIdentificationException("InvalidKeySpecException:" + e.getMessage());
		}

		return privateKey;
	}

	/**
	 * <pre>
	 * (key) rKey 暗号鍵インスタンス<br>
	 * データを暗号化する<br>
	 * Base64に変換する<br>
	 * </pre>
	 * @param datas
	 * @param rKey
	 * @return String
	 **/
	private String signSendData(String datas, PrivateKey rKey){
		final CommonIdentificationLibrary objLib = new CommonIdentificationLibrary();
		// String.getBytes without a charset uses the platform default, UTF-8 on Android, so the
		// verifier must hash the same encoding of the nonce.
		return CommonIDUtils.encodeBase64(objLib.sign(rKey, datas.getBytes()));
	}

	/**
	 * キーファイルが存在するかどうかを返す。
	 * @param String
	 * @return boolean
	 */
	private boolean checkKeyFileExists(String pathName){
		// openFileOutput and openFileInput work in getFilesDir, so this checks the same file they
		// write and read.
		File file = new File(mContext.getFilesDir().getPath() + "/" + pathName);
		return file.exists();
	}

	/**
	 * 秘密鍵を取得する
	 * @return PrivateKey 秘密鍵
	 */
	private PrivateKey getPrivateKey(){
		// Both key getters need myKeyPair set by getKeyPair; login signs with the decrypted file
		// key and never touches them.
		return this.myKeyPair.getPrivate();
	}
	/**
	 * 公開鍵を取得する
	 * @return PublicKey 公開鍵
	 */
	private PublicKey getPublicKey(){
		return this.myKeyPair.getPublic();
	}

	/**
	 * 共通IDライブラリ用内部クラス
	 */
	private class CommonIdentificationLibrary {
		private final String CRYPT_ALGORITHM = "RSA";

		/**
		 * <pre>
		 * 鍵ペアを取得する<br>
		 * </pre>
		 * @return boolean
		 */
		private boolean getKeyPair(){
			boolean output = false;
			try {
				final KeyPairGenerator kpg = KeyPairGenerator.getInstance(this.getCryptAlgorithm());
				final SecureRandom r = SecureRandom.getInstance("SHA1PRNG");
				// Keys are 2048-bit RSA seeded from a SHA1PRNG instance; only
				// NoSuchAlgorithmException is caught, turning into a false result.
				kpg.initialize(2048, r);
				myKeyPair = kpg.generateKeyPair();
				output = true;
			} catch (NoSuchAlgorithmException e) {
				LogUtil.e(this, "NoSuchAlgorithmException");
			}
			return output;
		}

		/**
		 * <pre>
		 * 送信データを暗号化する<br>
		 * 形式<br>
		 * 暗号化に失敗した場合はbyte[]でnullが返却されてくるので、呼び出し元で判断すること！<br>
		 * </pre>
		 * @param datas
		 * @return byte[]
		 */
		private byte[] sign(PrivateKey rKey, byte[] text){
			Signature sig;
			byte[] signatureBytes = null;
			try {
				// Any exception, such as an unusable key, leaves signatureBytes null for the
				// caller to handle.
				sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(rKey);
				sig.update(text);
				signatureBytes = sig.sign();
			} catch (Exception e) {

			}
			return signatureBytes;
		}

		/**
		 * 暗号アルゴリズムを返す
		 * @return String algo
		 */
		private String getCryptAlgorithm(){
			return this.CRYPT_ALGORITHM;
		}
	}
}
