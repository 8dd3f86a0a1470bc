package com.zallavio.ISGameSDK;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Registers the device for push. mTryTime counts RegDevice calls over the singleton's lifetime.
 */
public class ISGCM {

	private static final String TAG = "ISGCM";
	protected static ISGCM instance = null;
	private int mTryTime = 0;

	public static ISGCM getInstance() {
		if (instance == null) {
			instance = new ISGCM();
		}
		return instance;
	}

	/**
	 * init GCM: log device info and reg device
	 */
	protected void InitialGCM() {
		ISLog.i(TAG, "InitialGCM");
		getMac();
		getIMEI();
		RegDevice();
	}

	/**
	 * log Constants.MAC
	 */
	private void getMac() {
		ISLog.i(TAG, "getMac");
		ISLog.i(TAG, "MAC: " + Constants.MAC);
	}

	/**
	 * set Constants.IMEI to an empty string
	 */
	private void getIMEI() {
		ISLog.i(TAG, "getIMEI");
		// IMEI is always set to an empty string. No device identifier is read.
		Constants.IMEI = "";
		ISLog.i(TAG, "IMEI: " + Constants.IMEI);
	}

	/**
	 * reg GCM with count; the first two calls also get AdvertisingID through
	 * regInBack, later calls reg GCM directly
	 */
	protected void RegDevice() {
		ISLog.i(TAG, " RegDevice");
		mTryTime++;
		Thread _reg = null;
		// The first two calls go through regInBack, which also fetches the advertising ID. From
		// the third call on, only regGCM runs.
		if (mTryTime < 3) {
			_reg = new regInBack();
			_reg.start();
		} else {
			ISLog.i(TAG, "try " + String.valueOf(mTryTime) + " times");
			try {
				regGCM();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * reg GCM
	 * 
	 * @throws java.lang.InterruptedException
	 * @throws java.util.concurrent.ExecutionException
	 * @throws java.util.concurrent.TimeoutException
	 */
	private void regGCM() throws InterruptedException, ExecutionException,
			TimeoutException {
		ISLog.i(TAG, "regGCM");
		ISGCMRegistration register = new ISGCMRegistration();
		Constants.Google_Push_ID = register.getRegistrationId();
		// Registration starts only when the stored ID is null or empty. Otherwise the stored ID is
		// kept. The "".equals order avoids a null dereference in the first test.
		if ("".equals(Constants.Google_Push_ID)
				|| Constants.Google_Push_ID == null) {
			ISLog.i(TAG, "Start Registar GCM");
			register.Registar();
		} else {
			ISLog.i(TAG, "GCM is Registared");
		}
	}

	// Start get AdvertrusingID
	// get AdvertrusingID , execute a rpc in background
	class regAdvertisingId extends Thread {
		@Override
		public void run() {
			ISLog.i(TAG, "regAdvertisingId Thread" + Constants.ADVERTISING_ID);
			super.run();
			try {
				getAdvertisingId();
				ISLog.i(TAG, "getAdvertisingId : ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * get advertrsing ID and keep it to Constants.ADVERTISING_ID
		 */
		private void getAdvertisingId() {
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient
						.getAdvertisingIdInfo(Constants.SDKApplication);

			} catch (IOException e) {
				ISLog.i(TAG, "Unrecoverable error connecting to Google Play services");
				ISLog.i(TAG, "e.g. the old version of the service doesn't support getting AdvertisingId");

			} catch (GooglePlayServicesNotAvailableException e) {
				ISLog.i(TAG, "Google Play services is not available entirely.");

			} catch (IllegalStateException e) {
				ISLog.i(TAG, "IllegalStateException.");

			} catch (GooglePlayServicesRepairableException e) {
				ISLog.i(TAG, "GooglePlayServicesRepairableException.");

			}
			// Without Play services adInfo stays null and the advertising ID keeps its value.
			if (adInfo != null) {
				Constants.ADVERTISING_ID = adInfo.getId();
			}

		}
	}

	// get AdvertrusingID and reg GCM
	class regInBack extends Thread {
		@Override
		public void run() {
			ISLog.i(TAG, "regInBack Thread");
			super.run();
			try {
				ISLog.i(TAG, "Reg Start");
				regAdvertisingId _th = new regAdvertisingId();
				_th.start();
				_th.join();
				regGCM();
			} catch (Exception e) {
				ISLog.i(TAG, "Reg Error");
				e.printStackTrace();
			}
		}

	}
	// End get AdvertrusingID
}
