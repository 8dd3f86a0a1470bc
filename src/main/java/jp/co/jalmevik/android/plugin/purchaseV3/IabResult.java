/*
 * Pairs a billing response code with a message that has the code's description appended when it is
 * built, for example "Setup finished. (response: 0:OK)". Success means exactly code 0, so canceled
 * (1) and already owned (7) count as failures.
 */
package jp.co.jalmevik.android.plugin.purchaseV3;

/**
 * In-app billing の処理結果 (レスポンスコードとメッセージ)
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
