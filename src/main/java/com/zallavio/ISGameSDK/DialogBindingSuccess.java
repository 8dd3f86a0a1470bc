/*
 * Builds and shows a dialog reporting a successful guest-account binding, with the username and
 * sizes scaled to the device screen. The static create method runs the private constructor, which
 * stores the activity in Constants.SDKActivity and then calls initDialog. initDialog reads the
 * shared Constants values (orientation, locale, activity), works out a scale factor from the
 * screen size, inflates the layout, and resizes margins and text. Callers then call showDialog,
 * which shows the window and applies the computed dialog size. The back button cancels the dialog,
 * which ends the SDK, and reports the stored username and info through Constants.mISGameCallback.
 */
package com.zallavio.ISGameSDK;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

class DialogBindingSuccess extends Dialog{

	private static final String TAG = "DialogBindingSuccess";
	// Binding Result
	private static Boolean b_Binding = false;	
	/**
	 * Set at the end of initDialog and only read by the back button's click handler, which passes
	 * them to the binding callback.
	 */
	private String UserName;
	private String Info;
	
	// Dialog ID 
	private int id_lay_MainDialog;
	
	// Get Resource ID
	private int id_btn_Back;
	private int id_txt_Username;
	private int id_txt_Info;
	private int id_txt_Title;
	private int id_txt_UsernameTitle;
	private int id_txt_Congratulations;
	private int id_lay_Title;
	private int id_lay_Picture;
	private int id_lay_Content;
	private int id_lay_Username;
	private int id_lay_Congratulations;

	/**
	 * Each dialog keeps the view it inflated, so a second dialog does not replace the first one's.
	 */
	protected LinearLayout lay_MainDialog;
	private LinearLayout lay_Title;
	private LinearLayout lay_Picture;
	private LinearLayout lay_Content;
	private LinearLayout lay_Username;
	private LinearLayout lay_Congratulations;
	
	// Device Screen Metrics
	protected DisplayMetrics mMetrics; 
	private int i_Width;
	private int i_Height;
	
	// Dialog Size
	private int i_Dialog_Width = 1;
	/**
	 * Stay at 1 only until initDialog replaces them; showDialog copies them into the window size.
	 */
	private int i_Dialog_Height = 1;
	
	// Device Screen multiple
	private float f_WidthMultiple = (float) 1.0;
	private float f_HeightMultiple = (float) 1.0;
	/**
	 * The smaller of the two axis ratios, so every scaled size fits both the width and the height
	 * of the screen.
	 */
	private float f_Item_Multiple;
	
	/**
	 * Constants.SDKActivity must be set before initDialog runs, because initDialog reads the
	 * activity only through that field.
	 */
	private DialogBindingSuccess(Activity activity, Boolean isBinding, String username, String info){
		
		super(activity);
		
		Constants.SDKActivity = activity;
		initDialog(isBinding,username,info);
	}
	
	/**
	 * Only logs state; all views are built earlier in initDialog.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		ISLog.i(TAG, "onCreate");
		ISLog.i(TAG, "Type = " + Constants.Type);
		ISLog.i(TAG, "LoginStatus = " + Constants.LoginStatus);
	}
	
	/**
	 * Entry point for callers; the dialog is not visible until showDialog is called on the result.
	 */
	public static DialogBindingSuccess create(Activity activity, Boolean isBinding, String username, String info){
		ISLog.i(TAG, "create");
		Constants.SDKActivity = activity;
		return new DialogBindingSuccess(activity, isBinding,username,info);
	}
	
	private void initDialog(Boolean isBinding, String username, String info){
		ISLog.i(TAG, "initDialog");
		Zone zone = new Zone(Constants.SDKActivity);
		zone.setLocale(Constants.LOCALE);
		
		mMetrics = new DisplayMetrics();
		Constants.SDKActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
		
		i_Width = mMetrics.widthPixels;
	    i_Height = mMetrics.heightPixels;
	    
		// Sensor landscape and the landscape constant that picks the landscape layout further down
		// get landscape sizing. Every other value gets portrait sizing.
		if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){	//Landscape
			// The metrics can report the physical portrait shape even when landscape is requested,
			// so the values are swapped to match the intended orientation.
			if(i_Width < i_Height){ //寬小於高表示要交換
				ISLog.i(TAG, "Change Width and Height");
				int s = i_Width;
				i_Width = i_Height;
				i_Height = s;
			}
		}else{	//Portrait
			if(i_Height < i_Width){ //高小於寬表示要交換
				ISLog.i(TAG, "Change Width and Height");
				int s = i_Width;
				i_Width = i_Height;
				i_Height = s;
			}
		}
	    //Get Dialog Size
		if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE || Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			// Landscape sizes are designed against 1920x1080. For example, a 1280x720 screen gives
			// 0.6667 on both axes, so the dialog is 933x600.
			f_WidthMultiple = (float) i_Width / 1920;
			f_HeightMultiple = (float) i_Height / 1080;

			if(f_WidthMultiple <= f_HeightMultiple){
				f_Item_Multiple = f_WidthMultiple;
			}else{
				f_Item_Multiple = f_HeightMultiple;
			}

			i_Dialog_Width = (int)(1400 * f_Item_Multiple);
			i_Dialog_Height = (int)(900 * f_Item_Multiple);
		}else{
			// Portrait sizes are designed against 1080x1920. For example, a 1080x2340 screen gives
			// 1.0 and 1.21875, the smaller is 1.0, and the dialog is 900x1400.
			f_WidthMultiple = (float) i_Width / 1080;
		    f_HeightMultiple = (float) i_Height / 1920;
		    
		    if(f_WidthMultiple <= f_HeightMultiple){
		    	f_Item_Multiple = f_WidthMultiple;
		    }else{
		    	f_Item_Multiple = f_HeightMultiple;
		    }
		    i_Dialog_Width = (int)(900 * f_Item_Multiple);
		    i_Dialog_Height = (int)(1400 * f_Item_Multiple);
		    
		}
		
		ISLog.i(TAG, "f_Item_Multiple = " + f_Item_Multiple);
		ISLog.i(TAG, "Width = " + i_Width + " Height = " + i_Height);
		ISLog.i(TAG, "f_WidthMultiple = " + f_WidthMultiple + " f_HeightMultiple = " + f_HeightMultiple);
		ISLog.i(TAG, "Dialog Width = " + i_Dialog_Width + " Dialog Height  = " + i_Dialog_Height);

	    //Change TextSize
	    
	    float text_change = f_Item_Multiple;
	    
	    ISLog.i(TAG,"手機螢幕縮小倍率為 "+ mMetrics.scaledDensity);
	    // setTextSize takes sp, which the system multiplies by scaledDensity, so dividing by the
	    // rounded-up density offsets that. For example, a scale of 1.0 and a scaledDensity of
	    // 2.625 (rounded up to 3) give text_change 1.0, so a 12 entry becomes 12sp.
	    float f_Metrics = (float)Math.ceil(mMetrics.scaledDensity);
	    text_change = 3 * text_change / f_Metrics;
	    
	    ISLog.i(TAG, "text_change = " + text_change);
	    
		
		// Only the plain portrait and landscape values fix the activity's orientation. Any other
		// value, including sensor landscape, lets ResourceIDHelper pick between the two layout
		// names.
		if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) { //直向

			ISLog.i(TAG, "Orientation Portrait");
			Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_binding_guest_success", "layout",Constants.SDKActivity.getPackageName());
		
		} else if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) { //橫向
			
			ISLog.i(TAG, "Orientation Landscape");
		    Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_binding_guest_success_landscape", "layout",Constants.SDKActivity.getPackageName());
		
		} else { //沒改變
			
			ISLog.i(TAG, "Orientation Not Sensor");
			id_lay_MainDialog = ResourceIDHelper.getLayout("dialog_binding_guest_success_landscape","dialog_binding_guest_success");
		}
		
		LayoutInflater inflater = getLayoutInflater();
		// Inflated with no parent, so the window size comes only from the values showDialog sets.
		lay_MainDialog = (LinearLayout) inflater.inflate(id_lay_MainDialog, null );
		
		//Get Resource ID
		id_btn_Back = ResourceIDHelper.getResidById("Btn_Back");
		id_txt_Username = ResourceIDHelper.getResidById("Text_Username");
		id_txt_Title = ResourceIDHelper.getResidById("Text_Title");
		id_txt_UsernameTitle = ResourceIDHelper.getResidById("Text_Username_Title");
		id_txt_Congratulations = ResourceIDHelper.getResidById("Text_Congratulations");
		id_txt_Info = ResourceIDHelper.getResidById("Text_Info");
		
		id_lay_Title = ResourceIDHelper.getResidById("Layout_Title");
		id_lay_Picture = ResourceIDHelper.getResidById("Layout_Picture");
		id_lay_Content = ResourceIDHelper.getResidById("Layout_Main");
		id_lay_Username = ResourceIDHelper.getResidById("Layout_Username");
		id_lay_Congratulations = ResourceIDHelper.getResidById("Layout_Congratulations");
		
		// IDs are resolved by name, so each named view must exist in whichever layout was
		// inflated. If one is missing, the null result fails at the getLayoutParams or setTextSize
		// calls below.
		Button btn_Back = (Button) lay_MainDialog.findViewById(id_btn_Back);
		TextView txt_Username = (TextView) lay_MainDialog.findViewById(id_txt_Username);
		TextView txt_Title = (TextView) lay_MainDialog.findViewById(id_txt_Title);
		TextView txt_Info = (TextView) lay_MainDialog.findViewById(id_txt_Info);
		
		TextView txt_UsernameTitle = (TextView) lay_MainDialog.findViewById(id_txt_UsernameTitle);
		TextView txt_Congratulations = (TextView) lay_MainDialog.findViewById(id_txt_Congratulations);
		
		//Set Dialog UI
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//get LayoutParams
		lay_Title = (LinearLayout)lay_MainDialog.findViewById(id_lay_Title);
		lay_Picture = (LinearLayout)lay_MainDialog.findViewById(id_lay_Picture);
		lay_Content = (LinearLayout)lay_MainDialog.findViewById(id_lay_Content);
		lay_Username = (LinearLayout)lay_MainDialog.findViewById(id_lay_Username);
		lay_Congratulations = (LinearLayout)lay_MainDialog.findViewById(id_lay_Congratulations);
		
		// The casts require each view's parent to be a LinearLayout. The fields are changed in
		// place and take effect when the dialog is laid out.
		LinearLayout.LayoutParams par_Title = (LayoutParams) lay_Title.getLayoutParams();
		LinearLayout.LayoutParams par_Picture = (LayoutParams) lay_Picture.getLayoutParams();
		LinearLayout.LayoutParams par_Main = (LayoutParams) lay_Content.getLayoutParams();
		LinearLayout.LayoutParams par_Username = (LayoutParams) lay_Username.getLayoutParams();
		LinearLayout.LayoutParams par_Congratulations = (LayoutParams) lay_Congratulations.getLayoutParams();
		
		

		// Every orientation other than plain portrait, sensor landscape included, uses the
		// landscape margins below.
		if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){ //直向

			par_Title.topMargin= (int)(200 * f_Item_Multiple);
			par_Title.leftMargin= (int)(60 * f_Item_Multiple);
			par_Title.height= (int)(120 * f_Item_Multiple);

			par_Picture.height= (int)(80 * f_Item_Multiple);
			par_Picture.width= (int)(80 * f_Item_Multiple);
			par_Picture.rightMargin= (int)(10 * f_Item_Multiple);

			par_Main.topMargin= (int)(100 * f_Item_Multiple);
			par_Main.height= (int)(80 * f_Item_Multiple);

			par_Username.topMargin= (int)(50 * f_Item_Multiple);
			par_Username.height= (int)(200 * f_Item_Multiple);
			par_Username.bottomMargin= (int)(100 * f_Item_Multiple);

			par_Congratulations.bottomMargin= (int)(40 * f_Item_Multiple);

			
		} else { //橫向
			
		
			
			par_Title.topMargin= (int)(80 * f_Item_Multiple);
			par_Title.leftMargin= (int)(800 * f_Item_Multiple);
			par_Title.height= (int)(100 * f_Item_Multiple);

			par_Picture.height= (int)(80 * f_Item_Multiple);
			par_Picture.width= (int)(80 * f_Item_Multiple);
			par_Picture.rightMargin= (int)(10 * f_Item_Multiple);

			par_Main.topMargin= (int)(40 * f_Item_Multiple);
			par_Main.height= (int)(80 * f_Item_Multiple);
			par_Main.bottomMargin= (int)(40* f_Item_Multiple);

			par_Username.topMargin= (int)(60 * f_Item_Multiple);
			par_Username.height= (int)(120 * f_Item_Multiple);
			par_Username.bottomMargin= (int)(80 * f_Item_Multiple);

			par_Congratulations.bottomMargin= (int)(20 * f_Item_Multiple);
			
			// Only the landscape branch resizes the back button; in portrait it keeps the size
			// from its layout.
			btn_Back.getLayoutParams().width= (int)(500 * f_Item_Multiple);
			btn_Back.getLayoutParams().height= (int)(80 * f_Item_Multiple);

		}
		
		

		
		//OnClick
		btn_Back.setOnClickListener(new View.OnClickListener() {
	         // cancel runs first, which also calls ISGame.FinishSDK. The callback then always
	         // receives true, whatever value was passed as isBinding.
	         public void onClick(View v) {
	        	 ISLog.i(TAG, "onClick");
	        	 cancel();
	        	 Constants.mISGameCallback.ISBindingCallback(true, UserName, Info);
	         }
	    });
		
		//TextSize
		if("en".equals(Constants.LOCALE)){

			if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){ //直向

				btn_Back.setTextSize(12*text_change);
				txt_Username.setTextSize(12*text_change);
				txt_Info.setTextSize(10*text_change);
				txt_UsernameTitle.setTextSize(12*text_change);
				txt_Congratulations.setTextSize(12*text_change);

				
			} else { //橫向
				
				btn_Back.setTextSize(12*text_change);
				txt_Username.setTextSize(12*text_change);
				txt_Title.setTextSize(20*text_change);
				txt_Info.setTextSize(10*text_change);
				txt_UsernameTitle.setTextSize(12*text_change);
				txt_Congratulations.setTextSize(12*text_change);
					
			}

		}else{

			if(Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){ //直向

				btn_Back.setTextSize(12*text_change);
				txt_Username.setTextSize(12*text_change);
				txt_Info.setTextSize(12*text_change);
				txt_UsernameTitle.setTextSize(12*text_change);
				txt_Congratulations.setTextSize(12*text_change);

				
			} else { //橫向
				
				btn_Back.setTextSize(12*text_change);
				txt_Username.setTextSize(12*text_change);
				txt_Title.setTextSize(25*text_change);
				txt_Info.setTextSize(12*text_change);
				txt_UsernameTitle.setTextSize(12*text_change);
				txt_Congratulations.setTextSize(12*text_change);
					
			}

			
		}
		
		//被顯示在 dialog 上

		txt_Username.setText(username);
		
		// Stored only after every view is set up, so the click handler reads these values from the
		// finished dialog.
		b_Binding = isBinding;
		UserName = username;
		Info = info;
		
		
		ISLog.i(TAG, "b_Binding =" + b_Binding);
	}
	
	/**
	 * show runs before the window attributes are changed, and the computed pixel size then
	 * replaces the window's size. The content view is attached last.
	 */
	public void showDialog(){
		ISLog.i(TAG, "showDialog");
		show();
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		
		ISLog.i(TAG, "dpi = " + mMetrics.densityDpi);
		
		params.width = i_Dialog_Width;
		params.height = i_Dialog_Height;
		
		ISLog.i(TAG, "Dialog Width = " + params.width + " Dialog Height = " + params.height);
		
		getWindow().setAttributes(params);
		
		setContentView(lay_MainDialog);
	}
	
	/**
	 * Unlike dismiss, cancelling also ends the SDK through ISGame.FinishSDK, and the back button
	 * relies on this.
	 */
	public void cancel(){
		super.cancel();
		ISLog.i(TAG, "cancel");
		ISGame.FinishSDK();
	}
	
	/**
	 * Closes the dialog only, without calling ISGame.FinishSDK.
	 */
	public void dismiss(){
		ISLog.i(TAG, "dismiss");
		super.dismiss();
		
	}
	
}
