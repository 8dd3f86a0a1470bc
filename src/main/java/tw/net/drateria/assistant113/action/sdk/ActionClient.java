/*
 * Runs a parameterised HTTP GET or POST and reports the outcome to a ResultListener; start2 hands
 * the client to a FetchTask on a new thread. execute builds the query, performs the request and
 * calls dispatch with a numeric type: 1 at start, 2 with the body on HTTP 200, 3 with an error
 * code, and 4 at the end. On type 3, dispatch restarts the request while retries remain. Otherwise
 * it wraps the event in a Message that ResponseHandler delivers on the main looper, and deliver
 * acts only on types 2 and 3. Static helpers build signed request parameters and a digest of an
 * app's signing certificate.
 */
package tw.net.drateria.assistant113.action.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActionClient {

	private HashMap params;
	private String url;
	private ResultListener listener;
	
	/**
	 * When false, dispatch calls deliver directly on the current thread instead of posting to the
	 * main looper.
	 */
	private boolean useHandler = true;
	private String method = "get";
	/**
	 * Extra attempts allowed after an error: with the default of 1, the first type-3 result
	 * restarts the request once, and only the second error reaches the listener.
	 */
	private int retries = 1;
	private boolean finished = false;
	
	/**
	 * Bound to the main looper, so listener callbacks posted through it run on the UI thread.
	 */
	private Handler handler = new ResponseHandler(this, Looper.getMainLooper());
	
	public ActionClient(String url, HashMap params, ResultListener listener) {
		this.url = url;
		this.listener = listener;
		this.params = params;
	}	
	
	/*
	 * 取得APP的數位簽名
	 * @return Base64算法處理數位簽名的字串
	 */
	public static String getAppSignature(Context context, String appID) {
		Signature[] signatures;
		try {
			signatures = context.getPackageManager().getPackageInfo(appID, PackageManager.GET_SIGNATURES).signatures;
			
			if (signatures.length > 0) {
				// 只取第一個簽名
				Signature sign = signatures[0];

				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(sign.toByteArray());
				return Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}
	
	/**
	 * Adds the timestamp, SDK identifiers and device fields to the caller's map in place, and
	 * returns that same map with a "sign" entry.
	 */
	public static HashMap signParams(HashMap params) {
		
		params.put("time", Integer.toString(currentTimeSeconds()));
		params.put("serial", SdkConstants.serial);
		params.put("package", SdkConstants.packageName);
		params.put("version", "1.4");
		
		params.put("androidSDK", String.valueOf(android.os.Build.VERSION.SDK_INT));
		params.put("deviceModel", android.os.Build.MODEL);
		params.put("deviceBoard", android.os.Build.BOARD);
		params.put("deviceProduct", android.os.Build.PRODUCT);
		params.put("deviceID", android.os.Build.ID);
		params.put("deviceSerial", android.os.Build.SERIAL);
		
		// Only these seven keys feed the signature, in sorted order, so the device fields above
		// are sent but not signed, and null or empty values are skipped. For example, act=x,
		// androidSDK=19, package=p, serial=s, time=100, version=1.4 with no identity sign
		// md5("x19ps1001.4" + signKey).
		String[] keys = new String[] {"act", "androidSDK", "identity", "package", "serial", "time", "version" };
		StringBuffer sb = new StringBuffer();
		Arrays.sort(keys);
		for (int i=0; i<keys.length; i++) {
			String key = keys[i];
			String param = (String)params.get(key);
			if (isEmpty(param)) {
				continue;
			}
			sb.append(param);
		}
		
		sb.append(SdkConstants.signKey);
		String sign = md5(sb.toString());
		params.put("sign", sign);
		
		return params;
	}
	
	/**
	 * A type-3 event while retries remain starts a fresh request on a new thread instead of
	 * reporting the error; execute still continues afterwards and dispatches type 4, which deliver
	 * ignores.
	 */
	private void dispatch(int type, Object payload) {
		if ((type == 3) && (this.retries > 0)) {
			this.retries -= 1;
			start2();
		} 
		else
		{
			if (useHandler) {
				Message msg = handler.obtainMessage();
				msg.what = type;
				msg.obj = payload;
				msg.sendToTarget();
			} else {
				Message msg = new Message();
				msg.what = type;
				msg.obj = payload;
				this.deliver(msg);
			}
		}
	}
	
	/**
	 * Only types 2 and 3 reach the listener; the casts expect type 2 to carry a String and type 3
	 * an Integer, as every dispatch call in execute does.
	 */
	void deliver(Message msg) {
		if (listener != null) {
			switch (msg.what) {
				case 2 :
					String s = (String)msg.obj;
					listener.onResponse(s);					
					break;
				case 3 :
					int errCode = (Integer)msg.obj;
					listener.onError(errCode);
					break;
				default:
					break;
			}
		}
	}
	
	public static boolean isEmpty(String s) {
		return (s == null) || (s.length() == 0);
	}
	
	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, or "" if MD5 is unavailable.
	 */
	public static String md5(String value) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
            e.printStackTrace();
			return "";
		}
		
		try {
			md.update(value.getBytes("UTF-8"));
		} catch (Exception e) {
			md.update(value.getBytes());
		}
		
		byte[] digest = md.digest();
		StringBuffer sb = new StringBuffer();
		
		for (int i=0; i<digest.length; i++) {
			int v = digest[i] & 0xFF;
			// Pads single-digit values so each byte gives two hex characters, e.g. 0x0A becomes
			// "0a" rather than "a".
			if (v < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(v));
		}
		
		md.reset();
		
		return sb.toString();
	}
	
	public static int currentTimeSeconds() {
		int time = 0;
		try {
			// Milliseconds divided by 1000 give Unix seconds, narrowed to int.
			time = (int) (new Date().getTime() / 1000);
		} catch (Exception e) {
		}
		return time;
	}
	
	/**
	 * Reads the whole identity file in the onlineAppTool folder at the root of external storage,
	 * and returns "" when storage is not mounted, the file is missing or is a directory, or
	 * reading fails.
	 */
	public static String readIdentity() {
		
		// read identity from external storage
		String storageState = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			return "";
		}
		
		String workingDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		workingDir = workingDir + File.separator + "onlineAppTool";
		
        File data = new File(workingDir + File.separator + "identity");
        if (data.exists() && !data.isDirectory()) {
            try {
                FileInputStream in = new FileInputStream(data);

                byte[] buffer = new byte[in.available()];
                in.read(buffer);
                String value = new String(buffer,"utf-8");
                in.close();

                if (!isEmpty(value)) {
                    return value;
                }
            } catch (Exception e) {
            }
        }
		
		return "";
	}
	
	/**
	 * Returns the response body, or null when the status is not 200 or the request failed; the
	 * body joins lines without their line breaks.
	 */
	final String execute() {

		InputStream input = null;
		HttpURLConnection http = null;

		String body = null;
		String aURL = null;
		
		String query = "";
		// For example, {a=1, b=x y} becomes "a=1&b=x+y", with the order following HashMap
		// iteration rather than insertion.
		if (params != null) {
			Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();

			
			while (iter.hasNext()) {
				
				Map.Entry<String,String> e = iter.next();
				String k = e.getKey();
				String v = e.getValue();
				if (query.length() > 0) {
					query += "&";
				}
				try {
					query += URLEncoder.encode(k, "utf-8") + "=" + URLEncoder.encode(String.valueOf(v), "utf-8");
				} catch (UnsupportedEncodingException ex) {
				}
			}
		}
		
		try {
			dispatch(1, "");
			aURL = this.url;
			
			if ("get".equalsIgnoreCase(method) && (query.length() > 0)) {
				
				// For GET the query is appended to the URL, joined with "&" when the URL already
				// has a "?", so an existing query is kept.
				String nextChar = url.indexOf("?") >= 0 ? "&" : "?";
				aURL = url + nextChar + query;
			}

            URL url = new URL(aURL);
            http = (HttpURLConnection) url.openConnection();
			
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            http.setDoInput(true);
            // Redirects are not followed, so a 3xx response is reported through dispatch(3) with
            // that status code.
            http.setInstanceFollowRedirects(false);
			
            http.setRequestProperty("Content-Type", "text/html");
            http.setRequestProperty("Accept-Charset", "utf-8");
            http.setRequestProperty("contentType", "utf-8");
            // setRequestProperty replaces an earlier value for the same header, so Content-Type is
            // sent as form-urlencoded.
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("User-Agent", "OnlineActionSDK");           
			
            if ("post".equalsIgnoreCase(method)) {
                http.setDoOutput(true);
                http.setRequestMethod("POST");
                // 連線
                http.connect();
                // POST
                DataOutputStream os = new DataOutputStream(http.getOutputStream());
                // 將字串寫入到Stream中
                os.writeBytes(query);
                // For POST the same query string is sent as the request body instead of in the
                // URL.
                os.flush();
                os.close();
            } else {
                http.setRequestMethod("GET");
                //GET
                http.connect();
            }

            if(http.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
            	
                input = http.getInputStream();
                // 處理帶入的字串
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                body = "";
                String line;
                while((line = reader.readLine()) != null)
                {
                    body += line;
                }
				
                input.close();
                reader.close();
				
                dispatch(2, body);
            }
            else
            {
                dispatch(3, http.getResponseCode());
            }
        } catch (MalformedURLException e) {
			// A malformed URL maps to error code 2 and any I/O failure, including timeouts, to 3,
			// while non-200 HTTP statuses are passed on as they are.
			dispatch(3, 2);
        } catch (IOException e1) {
			dispatch(3, 3);
        } finally {
            // The connection is disconnected whether the request succeeded or threw.
            if (http != null) {
                http.disconnect();
            }
        }

        
        // 結束取得
        dispatch(4, "");
        return body;
	}
	
	public void start2() {
	    new Thread (new FetchTask(this)).start();
	}
	
	/**
	 * Sets how many errors trigger a restart before one is reported; it affects only later errors.
	 */
	public void resetRetries(int times) {
		retries = times;
	}
	/**
	 * Switches to POST and starts the request at once, so calling it also starts the request.
	 */
	public void usePost() {
		method = "post";
		start2();
	}
}
