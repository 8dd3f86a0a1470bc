/*
 * Builds an OAuth 1.0 HMAC-SHA1 Authorization header for a POST. The five oauth parameters and the
 * URL's query parameters are sorted by key and encoded into the signature base string. That string
 * is signed with the encoded consumer secret followed by "&", with no token secret. Only the oauth
 * parameters and the signature go into the header.
 */
package jp.co.jalmevik.android.plugin.common;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.jalmevik.android.plugin.AppValues;

/**
 * OAuth 1.0 (HMAC-SHA1, 2-legged) の Authorization ヘッダ
 */
public final class OAuth {
	/**
	 * @param url POST先 (クエリも署名に含む)
	 * @return Authorization ヘッダの値
	 */
	public static String oAuthorizationHeader(String url) throws Exception {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("oauth_consumer_key", AppValues.OAUTH_CONSUMER_KEY);
		params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
		params.put("oauth_signature_method", "HMAC-SHA1");
		params.put("oauth_timestamp", String.valueOf(TimeUtil.getClientTime()));
		params.put("oauth_version", "1.0");

		// Query pairs go into a separate sorted copy, so they are signed but never written into
		// the header. A repeated query key keeps its last value.
		TreeMap<String, String> signed = new TreeMap<String, String>(params);
		String[] urlParts = url.split("\\?", 2);
		if (urlParts.length > 1) {
			for (String pair : urlParts[1].split("&")) {
				String[] kv = pair.split("=", 2);
				// A pair without "=", such as "flag", is signed as flag with an empty value.
				signed.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}

		StringBuilder query = new StringBuilder();
		for (String key : signed.keySet()) {
			query.append(query.length() > 0 ? "&" : "").append(encode(key)).append("=").append(encode(signed.get(key)));
		}
		String base = "POST&" + encode(urlParts[0]) + "&" + encode(query.toString());

		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(AppValues.OAUTH_CONSUMER_SECRET) + "&").getBytes("UTF-8"), "HmacSHA1"));
		params.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));

		StringBuilder header = new StringBuilder("OAuth ");
		for (String key : params.keySet()) {
			// The header is exactly 6 characters long right after "OAuth ", so only the first
			// parameter gets no leading comma.
			header.append(header.length() > 6 ? ", " : "").append(key).append("=\"").append(encode(params.get(key))).append("\"");
		}
		return header.toString();
	}

	// RFC 3986 のパーセントエンコード
	private static String encode(String value) throws Exception {
		// URLEncoder does form encoding, so "+" becomes %20, "*" becomes %2A and "%7E" goes back
		// to "~" to match RFC 3986.
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}
}
