/*
 * Builds and shows a maintenance notice dialog over Constants.SDKActivity, sized from a 1920×1080
 * design scaled to the current screen. create() stores the notice URL in a static field and runs
 * the constructor. Through initDialog, the constructor measures the display, picks a layout,
 * scales margins, button size and text, and wires the notices button. showDialog() then shows the
 * window, applies the computed size and sets the inflated view as content. The button opens the
 * stored URL through ISGame, and any dismissal also calls ISGame.FinishSDK().
 */
package com.zallavio.ISGameSDK;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

class DialogMaintain extends Dialog {
	private static final String TAG = "DialogMaintain";

	// ----- Layout -----

	private LinearLayout lay_Title;

	private LinearLayout lay_Content;

	private LinearLayout lay_Btn;

	private TextView tv_title;

	private TextView tv_context;

	private Button btn_game_notices;

	protected LinearLayout lay_MainDialog;

	private int id_txt_Title;

	private int id_txt_Maintain_Description;

	private int id_lay_MainDialog;

	private int id_lay_Title;

	private int id_lay_Content;

	private int id_lay_Btn;

	private int id_btn_Notices;

	// ----- Dialog -----

	private int i_Dialog_Width = 1;

	private int i_Dialog_Height = 1;

	protected DisplayMetrics mMetrics;

	// ----- Width / Height -----
	private float f_WidthMultiple = 1;

	private float f_HeightMultiple = 1;

	/**
	 * Smaller of the two screen-to-design ratios, so the design fits the screen on both axes;
	 * every scaled margin, button size and text size uses it.
	 */
	private float f_Item_Multiple;

	private int i_Width;

	private int i_Height;

	// ----- Private -----

	private static String mUrl;

	private class mOnClickListener implements android.view.View.OnClickListener {
		public void onClick(final View btn) {
			int id = btn.getId();

			// 開啟公告頁
			if (id == id_btn_Notices) {
				ISLog.i(TAG, "====開啟iSGame平台 公告頁====");
				ISGame.getInstance(Constants.SDKActivity).openNewsPage(mUrl);
			}
		}
	}

	private DialogMaintain(String msg) {
		super(Constants.SDKActivity);
		ISLog.i(TAG, "DialogMaintain");
		initDialog(msg);

	}

	/**
	 * Sets mUrl before constructing, so the listener created in initDialog reads the URL passed
	 * here; msg goes to the description text.
	 */
	public static DialogMaintain create(String msg, String url) {
		ISLog.i(TAG, "create");
		mUrl = url;
		return new DialogMaintain(msg);
	}

	private void initDialog(String msg) {
		ISLog.i(TAG, "initDialog");

		// 取得螢幕資訊
		mMetrics = new DisplayMetrics();
		// The reported size may be in either orientation, which is why the sides are swapped
		// below.
		Constants.SDKActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		i_Width = mMetrics.widthPixels;
		i_Height = mMetrics.heightPixels;

		// 兩者間對調 ➟ 有時會抓到反向的長寬
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// After the swap, i_Width is the longer side in the two landscape modes and the shorter
			// side in any other mode. The ratio code below relies on this.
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

		// 設定 各別 Layer Dialog 傾向 長/寬 ➟ dialog_maintain    vs   dialog_maintain_landscape
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// 依照實際螢幕的寬 / xml 定義的寬 ， 獲得倍數
			f_WidthMultiple = (float) i_Width / (float) 1920;
			f_HeightMultiple = (float) i_Height / (float) 1080;

			// Example on a 2340×1080 landscape screen: width ratio 2340/1920 = 1.21875, height
			// ratio 1080/1080 = 1.0, so f_Item_Multiple is 1.0 and the dialog is 1400×900.
			if (f_WidthMultiple <= f_HeightMultiple) {
				f_Item_Multiple = f_WidthMultiple;
			} else {
				f_Item_Multiple = f_HeightMultiple;
			}

			i_Dialog_Width = (int) (f_Item_Multiple * 1400);
			i_Dialog_Height = (int) (f_Item_Multiple * 900);
		} else {
			// 依照實際螢幕的寬 / xml 定義的寬 ， 獲得倍數
			f_WidthMultiple = (float) i_Width / (float) 1080;
			f_HeightMultiple = (float) i_Height / (float) 1920;

			if (f_WidthMultiple <= f_HeightMultiple) {
				f_Item_Multiple = f_WidthMultiple;
			} else {
				f_Item_Multiple = f_HeightMultiple;
			}

			// Mirrors the landscape math with a 1080×1920 design: a 1080×2340 screen gives ratios
			// 1.0 and 1.21875, so the dialog is 900×1400.
			i_Dialog_Width = (int) (f_Item_Multiple * 900);
			i_Dialog_Height = (int) (f_Item_Multiple * 1400);
		}

		ISLog.i(TAG, "f_Item_Multiple = " + f_Item_Multiple);
		ISLog.i(TAG, "Width = " + i_Width + " Height = " + i_Height);
		ISLog.i(TAG, "f_WidthMultiple = " + f_WidthMultiple + " f_HeightMultiple = " + f_HeightMultiple);
		ISLog.i(TAG, "Dialog Width = " + i_Dialog_Width + " Dialog Height  = " + i_Dialog_Height);

		// 設定內部字型大小 ➟ 前提需設定更改後的 Dialog 大小
		float text_change = f_Item_Multiple;

		ISLog.i(TAG, "手機螢幕縮小倍率為 " + mMetrics.scaledDensity);
		// Density is rounded up to a whole number, e.g. 2.625 becomes 3, so with f_Item_Multiple
		// 1.0 text_change is 3 × 1.0 / 3 = 1.0 and each text size below becomes 12 sp.
		float f_Metrics = (float) Math.ceil(mMetrics.scaledDensity);

		text_change = 3 * text_change / f_Metrics;
		ISLog.i(TAG, "text_change = " + text_change);

		// Plain SCREEN_ORIENTATION_PORTRAIT and LANDSCAPE fall to the last branch, which leaves
		// the requested orientation as it is and lets ResourceIDHelper pick the layout.
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			// 設定直式畫面
			Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

			id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_maintain", "layout", Constants.SDKActivity.getPackageName());
		} else if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			// 設定橫式畫面
			Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

			id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_maintain_landscape", "layout", Constants.SDKActivity.getPackageName());
		} else {
			ISLog.i(TAG, "Orientation Not Sensor");
			id_lay_MainDialog = ResourceIDHelper.getLayout("dialog_maintain_landscape", "dialog_maintain_guest");
		}

		// Looked up in the inflated layout below, so every layout chosen above must contain views
		// with these names, or findViewById returns null.
		id_txt_Title = ResourceIDHelper.getResidById("Text_Title");
		id_txt_Maintain_Description = ResourceIDHelper.getResidById("Text_Maintain_Description");
		id_btn_Notices = ResourceIDHelper.getResidById("Btn_Notices");

		LayoutInflater inflater = this.getLayoutInflater();

		// Each dialog keeps the view it inflated here for its own showDialog().
		lay_MainDialog = (LinearLayout) inflater.inflate(id_lay_MainDialog, null);

		id_lay_Title = ResourceIDHelper.getResidById("Layout_Title");
		id_lay_Content = ResourceIDHelper.getResidById("Layout_Content");
		id_lay_Btn = ResourceIDHelper.getResidById("Layout_Btn");

		lay_Title = (LinearLayout) lay_MainDialog.findViewById(id_lay_Title);
		lay_Content = (LinearLayout) lay_MainDialog.findViewById(id_lay_Content);
		lay_Btn = (LinearLayout) lay_MainDialog.findViewById(id_lay_Btn);

		btn_game_notices = (Button) lay_MainDialog.findViewById(id_btn_Notices);
		tv_context = (TextView) lay_MainDialog.findViewById(id_txt_Maintain_Description);
		tv_title = (TextView) lay_MainDialog.findViewById(id_txt_Title);

		// The casts require the three sections to sit directly in a LinearLayout; the params are
		// edited in place and set back below.
		LinearLayout.LayoutParams par_Title = (LinearLayout.LayoutParams) lay_Title.getLayoutParams();
		LinearLayout.LayoutParams par_Content = (LinearLayout.LayoutParams) lay_Content.getLayoutParams();
		LinearLayout.LayoutParams par_Btn = (LinearLayout.LayoutParams) lay_Btn.getLayoutParams();

		// 設定的長寬，皆為 xml 標準長寬，在套入手機畫面
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
			par_Title.topMargin = (int) (500 * f_Item_Multiple);
			par_Title.height = (int) (300 * f_Item_Multiple);

			par_Content.topMargin = (int) (100 * f_Item_Multiple);
			par_Btn.topMargin = (int) (100 * f_Item_Multiple);

			btn_game_notices.getLayoutParams().width = (int) (500 * f_Item_Multiple);
			btn_game_notices.getLayoutParams().height = (int) (80 * f_Item_Multiple);
		}else {
			par_Title.topMargin = (int) (320 * f_Item_Multiple);
			par_Title.height = (int) (100 * f_Item_Multiple);

			par_Content.topMargin = (int) (50 * f_Item_Multiple);
			par_Btn.topMargin = (int) (50 * f_Item_Multiple);

			btn_game_notices.getLayoutParams().width = (int) (500 * f_Item_Multiple);
			btn_game_notices.getLayoutParams().height = (int) (80 * f_Item_Multiple);
		}

		lay_Title.setLayoutParams(par_Title);
		lay_Content.setLayoutParams(par_Content);
		lay_Btn.setLayoutParams(par_Btn);

		// 不顯示系統預設標題列
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// An empty msg leaves the description text from the layout XML.
		if (!"".equals(msg)) {
			tv_context.setText(msg);
		}

		// 設定依照語系，所有的字大小，皆乘 倍率 text_change
		if ("en".equals(Constants.LOCALE)) {
			if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				tv_context.setTextSize(12 * text_change);
				btn_game_notices.setTextSize(12 * text_change);
				tv_title.setTextSize(12 * text_change);
			} else {
				tv_context.setTextSize(12 * text_change);
				btn_game_notices.setTextSize(12 * text_change);
				tv_title.setTextSize(12 * text_change);
			}
		} else {
			if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
				tv_context.setTextSize(12 * text_change);
				btn_game_notices.setTextSize(12 * text_change);
				tv_title.setTextSize(12 * text_change);
			} else {
				tv_context.setTextSize(12 * text_change);
				btn_game_notices.setTextSize(12 * text_change);
				tv_title.setTextSize(12 * text_change);
			}
		}

		// 公告Button 監聽
		btn_game_notices.setOnClickListener(new mOnClickListener());
	}

	/**
	 * 顯示 Dialog 對話框
	 */
	public void showDialog() {
		ISLog.i(TAG, "Activity = " + Constants.SDKActivity + " Info =");

		// The window size comes from i_Dialog_Width and i_Dialog_Height computed in initDialog;
		// the inflated view is attached only after the window is shown and resized.
		show();

		WindowManager.LayoutParams params = getWindow().getAttributes();

		ISLog.i(TAG, "dpi = " + mMetrics.densityDpi);

		params.width = i_Dialog_Width;
		params.height = i_Dialog_Height;
		ISLog.i(TAG, "Dialog Width = " + params.width + " Dialog Height = " + params.height);

		getWindow().setAttributes(params);

		setContentView(lay_MainDialog);
	}

	@Override
	public void onStop() {
		ISLog.i(TAG, "onStop");
		super.onStop();
	}

	@Override
	public void dismiss() {
		ISLog.i(TAG, "dismiss");
		// Dialog.cancel() also ends here, so closing the dialog in any way runs ISGame.FinishSDK()
		// before the window is removed.
		ISGame.FinishSDK();
		super.dismiss();
	}
}
