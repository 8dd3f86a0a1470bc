/*
 * Callback handed to Http_Platform: done receives the response JSON, and the other two methods
 * show or hide a progress dialog.
 */
package com.zallavio.ISGameSDK;

import org.json.JSONObject;

interface BindingMethod {
	void done(JSONObject json);
	void showProgressDialog();
	void dismissProgressDialog();
}
