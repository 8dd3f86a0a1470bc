/*
 * Builds and shows the SDK login chooser: a dialog with FB, Google and fast login buttons, a
 * consent checkbox, and links to the terms and privacy pages. create() runs initDialog in the
 * constructor. initDialog measures the screen of Constants.SDKActivity, scales a 1920×1080 design
 * grid to it, inflates the layout for the chosen orientation and attaches the click listeners.
 * showDialog then displays the dialog at the computed pixel size. A login click first checks the
 * consent flag that the checkbox toggles, then records the login type through ISGame.setType and
 * starts a binding activity by class name. Google login first passes a GET_ACCOUNTS permission
 * check, and fast login first passes a confirmation alert.
 */
package com.zallavio.ISGameSDK;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

@SuppressLint("NewApi")
class DialogLogin extends AlertDialog {
	/**
	 * Also passed as the first argument to ISGame.setType whenever a login option is chosen.
	 */
	private static final String TAG = "DialogLogin";

	private ImageButton btn_fb_login;
	private ImageButton btn_fast_login;
	private ImageButton btn_google_login;

	private ImageButton btn_box_privacy;
	private TextView btn_privacy;
	private TextView btn_terms;
	private TextView txt_privacy;
	private TextView txt_description;
	private TextView txt_fast;

	/**
	 * Pixel size applied to the dialog window in showDialog; it holds 1 only until initDialog runs
	 * in the constructor.
	 */
	private int i_Dialog_Width = 1;
	private int i_Dialog_Height = 1;
	private float f_WidthMultiple = 1;
	private float f_HeightMultiple = 1;
	/**
	 * The smaller of the width and height ratios, so every design size scales uniformly and the
	 * 1400×900 (or 900×1400) dialog fits on both screen axes.
	 */
	private float f_Item_Multiple;

	/**
	 * Static, so each new DialogLogin overwrites the layout and metrics held by the previous one;
	 * showDialog reads lay_MainDialog after initDialog has set it.
	 */
	protected static LinearLayout lay_MainDialog;
	protected static DisplayMetrics mMetrics;
	private LinearLayout lay_Title;
	private LinearLayout lay_Content;
	private LinearLayout lay_Privacy;
	private LinearLayout lay_FB;
	private LinearLayout lay_Fast;

	/**
	 * Screen size in pixels, swapped if needed so it matches the configured orientation.
	 */
	private int i_Width;
	private int i_Height;

	/**
	 * Resource ids are looked up by name at runtime through ResourceIDHelper; the click listeners
	 * compare v.getId() against these values.
	 */
	private int id_lay_MainDialog;
	private int id_btn_FB;
	private int id_btn_Google;
	private int id_btn_Fast;
	private int id_btn_Term;
	private int id_btn_Privacy;
	private int id_box_Privacy;
	private int id_picture_Agree;
	private int id_picture_UnAgree;
	private int id_txt_Privacy;
	private int id_lay_Title;
	private int id_lay_Content;
	private int id_lay_Privacy;
	private int id_lay_FB;
	private int id_lay_Fast;
	private int id_txt_Description;
	private int id_txt_FastDescription;

	/**
	 * Consent state: it starts true and do_boxClicked flips it; while it is false, every login
	 * button shows the privacy notice instead of logging in.
	 */
	private boolean isBoxChecked = true;

	/**
	 * Request code sent with the GET_ACCOUNTS permission request.
	 */
	private static final int GET_ACCOUNTS = 1;

	private Intent mIntent;

	/**
	 * Private so that instances come from create(); all view setup happens here, so the dialog is
	 * ready before showDialog is called.
	 */
	private DialogLogin(Activity activity) {
		super(activity);
		ISLog.i(TAG, "DialogLogin");
		initDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ISLog.i(TAG, "onCreate");
		ISLog.i(TAG, "Type = " + Constants.Type);
		ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
	}

	public static DialogLogin create(Activity activity) {
		ISLog.i(TAG, "create");
		return new DialogLogin(activity);
	}

	// Scales the layout to the screen and wires up the buttons
	private void initDialog() {
		ISLog.i(TAG, "initDialog");

		// Metrics come from the default display of Constants.SDKActivity, not from this dialog, so
		// that activity must be set before create() is called.
		mMetrics = new DisplayMetrics();
		Constants.SDKActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		i_Width = mMetrics.widthPixels;
		i_Height = mMetrics.heightPixels;

		// Puts the long side in width for landscape and in height otherwise, so the ratios below
		// match the layout orientation. For example, a reported 1080×2340 with landscape
		// configured becomes 2340×1080.
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			if (i_Width < i_Height) {
				ISLog.i(TAG, "Change Width and Height");
				int s = i_Width;
				i_Width = i_Height;
				i_Height = s;
			}
		} else {
			if (i_Height < i_Width) {
				ISLog.i(TAG, "Change Width and Height");
				int s = i_Width;
				i_Width = i_Height;
				i_Height = s;
			}
		}

		// Example for landscape on 2340×1080: width ratio 2340/1920 = 1.21875 and height ratio
		// 1080/1080 = 1.0, so the item multiple is 1.0 and the dialog is 1400×900 px. In portrait
		// the grid becomes 1080×1920 and the dialog 900×1400.
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			f_WidthMultiple = i_Width / 1920f;
			f_HeightMultiple = i_Height / 1080f;

			if (f_WidthMultiple <= f_HeightMultiple) {
				f_Item_Multiple = f_WidthMultiple;
			} else {
				f_Item_Multiple = f_HeightMultiple;
			}

			i_Dialog_Width = (int) (1400 * f_Item_Multiple);
			i_Dialog_Height = (int) (900 * f_Item_Multiple);
		} else {
			f_WidthMultiple = i_Width / 1080f;
			f_HeightMultiple = i_Height / 1920f;

			if (f_WidthMultiple <= f_HeightMultiple) {
				f_Item_Multiple = f_WidthMultiple;
			} else {
				f_Item_Multiple = f_HeightMultiple;
			}

			i_Dialog_Width = (int) (900 * f_Item_Multiple);
			i_Dialog_Height = (int) (1400 * f_Item_Multiple);
		}
		ISLog.i(TAG, "f_Item_Multiple = " + f_Item_Multiple);
		ISLog.i(TAG, "Width = " + i_Width + " Height = " + i_Height);
		ISLog.i(TAG, "f_WidthMultiple = " + f_WidthMultiple + " f_HeightMultiple = " + f_HeightMultiple);
		ISLog.i(TAG, "Dialog Width = " + i_Dialog_Width + " Dialog Height  = " + i_Dialog_Height);

		// setTextSize(float) takes sp, which the system multiplies by scaledDensity, so the item
		// multiple ×3 is divided by scaledDensity rounded up. For example, a multiple of 1.0 with
		// scaledDensity 2.625 gives 3/3 = 1.0, so size 12 stays 12 sp.
		float text_change = f_Item_Multiple;
		ISLog.i(TAG, "手機螢幕縮小倍率為 " + mMetrics.scaledDensity);
		float f_Metrics = (float) Math.ceil(mMetrics.scaledDensity);

		text_change = (text_change * 3 / f_Metrics);
		ISLog.i(TAG, "text_change = " + text_change);

		// Locks the activity to the configured orientation and picks the matching layout; any
		// other ORIENTATION value leaves the activity alone and lets ResourceIDHelper.getLayout
		// choose between the two layouts.
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_login", "layout",
					Constants.SDKActivity.getPackageName());
		} else if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_login_landscape", "layout",
					Constants.SDKActivity.getPackageName());
		} else {
			ISLog.i(TAG, "Orientation Not Sensor");
			id_lay_MainDialog = ResourceIDHelper.getLayout("dialog_login_landscape", "dialog_login");
		}

		// Each of these ids must exist in the inflated layout; findViewById returns null for a
		// missing view, and the sizing code below would then throw.
		id_btn_FB = ResourceIDHelper.getResidById("Btn_FB");
		id_btn_Google = ResourceIDHelper.getResidById("Btn_Google");
		id_btn_Fast = ResourceIDHelper.getResidById("Btn_Fast");
		id_btn_Term = ResourceIDHelper.getResidById("Btn_Terms");
		id_btn_Privacy = ResourceIDHelper.getResidById("Btn_Privacy");
		id_box_Privacy = ResourceIDHelper.getResidById("Box_Privacy");
		id_picture_Agree = ResourceIDHelper.getResidByDrawable("agree");
		id_picture_UnAgree = ResourceIDHelper.getResidByDrawable("box");
		id_txt_Privacy = ResourceIDHelper.getResidById("Text_Privacy");
		id_lay_Title = ResourceIDHelper.getResidById("Layout_Title");
		id_lay_Content = ResourceIDHelper.getResidById("Layout_Content");
		id_lay_Privacy = ResourceIDHelper.getResidById("Layout_Privacy");
		id_lay_FB = ResourceIDHelper.getResidById("Layout_FB");
		id_lay_Fast = ResourceIDHelper.getResidById("Layout_Fast");
		id_txt_Description = ResourceIDHelper.getResidById("Text_Description");
		id_txt_FastDescription = ResourceIDHelper.getResidById("Text_FastDescription");

		LayoutInflater inflater = getLayoutInflater();
		// Inflated with a null parent; the view is attached to the window only when showDialog
		// calls setContentView.
		lay_MainDialog = (LinearLayout) inflater.inflate(id_lay_MainDialog, null);
		btn_fb_login = (ImageButton) lay_MainDialog.findViewById(id_btn_FB);
		btn_google_login = (ImageButton) lay_MainDialog.findViewById(id_btn_Google);
		btn_fast_login = (ImageButton) lay_MainDialog.findViewById(id_btn_Fast);
		btn_box_privacy = (ImageButton) lay_MainDialog.findViewById(id_box_Privacy);
		btn_privacy = (TextView) lay_MainDialog.findViewById(id_btn_Privacy);
		btn_terms = (TextView) lay_MainDialog.findViewById(id_btn_Term);
		txt_privacy = (TextView) lay_MainDialog.findViewById(id_txt_Privacy);
		lay_Title = (LinearLayout) lay_MainDialog.findViewById(id_lay_Title);
		lay_Content = (LinearLayout) lay_MainDialog.findViewById(id_lay_Content);
		lay_Privacy = (LinearLayout) lay_MainDialog.findViewById(id_lay_Privacy);
		lay_FB = (LinearLayout) lay_MainDialog.findViewById(id_lay_FB);
		lay_Fast = (LinearLayout) lay_MainDialog.findViewById(id_lay_Fast);
		txt_description = (TextView) lay_MainDialog.findViewById(id_txt_Description);
		txt_fast = (TextView) lay_MainDialog.findViewById(id_txt_FastDescription);

		// Button FB
		btn_fb_login.getLayoutParams().height = (int) (240 * f_Item_Multiple);
		// The layout params are edited in place; none of these views has been laid out yet, so the
		// new sizes and margins apply at the first layout. Login buttons are 240 design units
		// square.
		btn_fb_login.getLayoutParams().width = (int) (240 * f_Item_Multiple);
		LayoutParams params_fb = (LayoutParams) lay_FB.getLayoutParams();
		// The FB and fast columns are each pushed 30 units away from their neighbour.
		params_fb.rightMargin = (int) (30 * f_Item_Multiple);

		// Button Fast
		LayoutParams params_fast = (LayoutParams) lay_Fast.getLayoutParams();
		params_fast.leftMargin = (int) (30 * f_Item_Multiple);

		// Button Google
		btn_google_login.getLayoutParams().height = (int) (240 * f_Item_Multiple);
		btn_google_login.getLayoutParams().width = (int) (240 * f_Item_Multiple);

		btn_fast_login.getLayoutParams().height = (int) (240 * f_Item_Multiple);
		btn_fast_login.getLayoutParams().width = (int) (240 * f_Item_Multiple);

		// Button Privacy
		btn_box_privacy.getLayoutParams().height = (int) (60 * f_Item_Multiple);
		// The consent box is 60 units square, with 10 units of space on its right.
		btn_box_privacy.getLayoutParams().width = (int) (60 * f_Item_Multiple);
		LayoutParams params_box = (LayoutParams) btn_box_privacy.getLayoutParams();
		params_box.rightMargin = (int) (10 * f_Item_Multiple);

		// Title, content and privacy layouts
		LayoutParams params_title = (LayoutParams) lay_Title.getLayoutParams();
		LayoutParams params_content = (LayoutParams) lay_Content.getLayoutParams();
		LayoutParams params_privacy_row = (LayoutParams) lay_Privacy.getLayoutParams();

		// Portrait gets a larger title offset and extra space above the privacy row; in landscape,
		// the privacy row keeps the margin from the layout file.
		params_content.topMargin = (int) (80 * f_Item_Multiple);
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			params_title.topMargin = (int) (400 * f_Item_Multiple);
			params_privacy_row.topMargin = (int) (100 * f_Item_Multiple);

		} else {
			params_title.topMargin = (int) (320 * f_Item_Multiple);
		}

		lay_Title.setLayoutParams(params_title);
		lay_Content.setLayoutParams(params_content);

		// Policy TextViews
		LayoutParams params_terms = (LayoutParams) btn_terms.getLayoutParams();
		// The terms link gets 50 units of space on its right; both links sit 4 units off the
		// bottom.
		params_terms.bottomMargin = (int) (4 * f_Item_Multiple);
		params_terms.rightMargin = (int) (50 * f_Item_Multiple);
		LayoutParams params_privacy = (LayoutParams) btn_privacy.getLayoutParams();
		params_privacy.bottomMargin = (int) (4 * f_Item_Multiple);

		// Orientation makes no difference to any text size here; only txt_privacy differs by
		// locale, 10 for "en" and 12 otherwise, both multiplied by text_change.
		if ("en".equals(Constants.LOCALE)) {
			if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				btn_privacy.setTextSize(10 * text_change);
				btn_terms.setTextSize(10 * text_change);
				txt_privacy.setTextSize(10 * text_change);
				txt_description.setTextSize(12 * text_change);
				txt_fast.setTextSize(10 * text_change);
			} else {
				btn_privacy.setTextSize(10 * text_change);
				btn_terms.setTextSize(10 * text_change);
				txt_privacy.setTextSize(10 * text_change);
				txt_description.setTextSize(12 * text_change);
				txt_fast.setTextSize(10 * text_change);
			}
		} else {
			if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				btn_privacy.setTextSize(10 * text_change);
				btn_terms.setTextSize(10 * text_change);
				txt_privacy.setTextSize(12 * text_change);
				txt_description.setTextSize(12 * text_change);
				txt_fast.setTextSize(10 * text_change);
			} else {
				btn_privacy.setTextSize(10 * text_change);
				btn_terms.setTextSize(10 * text_change);
				txt_privacy.setTextSize(12 * text_change);
				txt_description.setTextSize(12 * text_change);
				txt_fast.setTextSize(10 * text_change);
			}
		}
		
		// Shared by the three login buttons; consent is checked before the id is matched, so with
		// the box unchecked no login type is recorded.
		View.OnClickListener LoginClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	int id = v.getId();
            	mIntent = new Intent();
            	if (isBoxChecked == true) {
            		if (id == id_btn_FB) {
                		ISGame.setType(TAG, "fb_login");
                		startFBLoginFlow();
                	} else if (id == id_btn_Google) {
                		ISGame.setType(TAG, "google_login");
                		// checkPermission either starts BindingMethodGoogle at once or first asks
                		// for GET_ACCOUNTS.
                		checkPermission();
                	} else if (id == id_btn_Fast) {
            			ISGame.setType(TAG, "fast_login");
            			// Fast login only opens a confirmation here; the binding activity starts
            			// from the alert's positive button.
            			showGuestAlert();
            		}
            	} else {
            		showPrivacyDialog();
            	}
            }
        };
        
        // Shared by the consent box and both links; terms and privacy open in ISWebView using the
        // path from Constants, with an English locale query added only when LOCALE is "en".
        View.OnClickListener BoxClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	int id = v.getId();
            	mIntent = new Intent();
            	if (id == id_btn_Term) {
            		ISLog.i(TAG, "====開啟iSGame平台 服務條款====");
            		if ("en".equals(Constants.LOCALE)) {
                		ISWebView.getIntance(Constants.SDKActivity).showProvisionPage("https://oauth.gamesdk.example/" + Constants.WV_TERMS + "?locale=en");
                	} else {
                		ISWebView.getIntance(Constants.SDKActivity).showProvisionPage("https://oauth.gamesdk.example/" + Constants.WV_TERMS);
                	}
            	} else if (id == id_btn_Privacy) {
            		ISLog.i(TAG, "====開啟iSGame平台 隱私政策====");
            		if ("en".equals(Constants.LOCALE)) {
                		ISWebView.getIntance(Constants.SDKActivity).showProvisionPage("https://oauth.gamesdk.example/" + Constants.WV_PRIVACY + "?locale=en");
                	} else {
                		ISWebView.getIntance(Constants.SDKActivity).showProvisionPage("https://oauth.gamesdk.example/" + Constants.WV_PRIVACY);
                	}
            	} else if (id == id_box_Privacy) {
            		do_boxClicked();
            	}
            }
        };
		btn_fb_login.setOnClickListener(LoginClickListener);
		btn_fast_login.setOnClickListener(LoginClickListener);
		btn_google_login.setOnClickListener(LoginClickListener);

		btn_box_privacy.setOnClickListener(BoxClickListener);
		btn_privacy.setOnClickListener(BoxClickListener);
		btn_terms.setOnClickListener(BoxClickListener);
	}

	/**
	 * Toggles consent and swaps the box background between the agree and box drawables; the first
	 * image shown comes from the layout file, since nothing here sets it at start.
	 */
	private void do_boxClicked() {
		if (isBoxChecked == true) {
			isBoxChecked = false;
			btn_box_privacy.setBackgroundResource(id_picture_UnAgree);
		} else {
			isBoxChecked = true;
			btn_box_privacy.setBackgroundResource(id_picture_Agree);
		}
	}
	
	/**
	 * Starts the FB binding activity on Constants.SDKActivity; this method does not dismiss the
	 * dialog.
	 */
	private void startFBLoginFlow() {
		ISLog.i(TAG, "startFBLoginFlow");
		mIntent = new Intent();
		mIntent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodFB");
		Constants.SDKActivity.startActivity(mIntent);
	}

	/**
	 * Same launch pattern as startFBLoginFlow, for BindingMethodGoogle; checkPermission and
	 * getPermission reach it once GET_ACCOUNTS is granted or not required.
	 */
	public void startGoogleLoginFlow() {
		ISLog.i(TAG, "startGoogleLoginFlow");
		mIntent = new Intent();
		mIntent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodGoogle");
		Constants.SDKActivity.startActivity(mIntent);
	}

	private void showGuestAlert() {
		ISLog.i(TAG, "showGuestAlert");
		ISLog.i(TAG, "Local = " + Constants.LOCALE);

		// Zone is given the current locale before the alert strings are read with
		// getStringFormContext.
		Zone z = new Zone(Constants.SDKActivity);
		z.setLocale(Constants.LOCALE);

		ISLog.i(TAG, "Title = " + ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_title"));
		// The builder is kept in the static ISGameLaunchActivity.builder. Its positive button
		// records fast_login again and starts BindingMethodISGame; its negative button only closes
		// the alert.
		ISGameLaunchActivity.builder = new AlertDialog.Builder(Constants.SDKActivity)
				.setTitle(ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_title"))
				.setMessage(ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_msg"))
				.setPositiveButton(ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_postitivebtn"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ISLog.i(TAG, "startFastLoginFlow");
								ISGame.setType(TAG, "fast_login");
								mIntent = new Intent();
								mIntent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodISGame");
								Constants.SDKActivity.startActivity(mIntent);
								dialog.cancel();
							}

						}).setNegativeButton(
								ResourceIDHelper.getStringFormContext(Constants.SDKActivity, "fl_nagitivebtn"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});
		ISGameLaunchActivity.builder.show();
	}

	/**
	 * Shown when a login button is pressed without consent; it is built on this dialog's context
	 * and has one confirm button, which closes it.
	 */
	private void showPrivacyDialog() {
		ISLog.i(TAG, "showPrivacyDialog");
		ISLog.i(TAG, "Local = " + Constants.LOCALE);
		String msg = ResourceIDHelper.getString("privacy_msg");
		String ok = ResourceIDHelper.getString("isg_dialog_confirm");
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setMessage(msg).setPositiveButton(ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Call after create(). show() runs onCreate, where AlertDialog installs its own layout, so the
	 * window size and content view are applied afterwards to replace it. setCancelable(false)
	 * stops back presses and outside touches from closing the chooser.
	 */
	public void showDialog() {
		ISLog.i(TAG, "showDialog");
		show();

		WindowManager.LayoutParams params = getWindow().getAttributes();
		ISLog.i(TAG, "dpi = " + mMetrics.densityDpi);
		// Uses the pixel size from initDialog, for example 1400×900 on a 2340×1080 landscape
		// screen.
		params.width = i_Dialog_Width;
		params.height = i_Dialog_Height;

		ISLog.i(TAG, "Dialog Width = " + params.width + " Dialog Height = " + params.height);

		getWindow().setAttributes(params);
		setContentView(lay_MainDialog);

		setCancelable(false);
	}

	/**
	 * Below Android M, or when GET_ACCOUNTS is already granted, Google login starts at once.
	 * Otherwise getPermission asks for it, and the result goes to the permission callback of
	 * Constants.SDKActivity with request code GET_ACCOUNTS.
	 */
	public void checkPermission() {
		ISLog.i(TAG, "checkPermission");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(Constants.SDKActivity,
					Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				getPermission();
			} else {
				ISLog.i(TAG, "Start Google Init");
				startGoogleLoginFlow();
			}
		} else {
			ISLog.i(TAG, "Start Google Init");
			startGoogleLoginFlow();
		}
	}

	/**
	 * Repeats the version and grant check so it works when called on its own; it only sends the
	 * request while the permission is still missing.
	 */
	public void getPermission() {
		ISLog.i(TAG, "getPermission");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(Constants.SDKActivity,
					Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(Constants.SDKActivity,
						new String[] { Manifest.permission.GET_ACCOUNTS }, GET_ACCOUNTS);
			} else {
				ISLog.i(TAG, "Start Google Init");
				startGoogleLoginFlow();
			}
		} else {
			ISLog.i(TAG, "Start Google Init");
			startGoogleLoginFlow();
		}
	}

	@Override
	public void onStart() {
		ISLog.i(TAG, "onStart");
	}

	@Override
	public void dismiss() {
		// Logs, then dismisses through AlertDialog.
		ISLog.i(TAG, "dismiss");
		super.dismiss();
	}

}
