/*
 * Shows a fixed-size, non-cancelable dialog that lets the user start a Facebook or Google
 * account-binding activity. Construction stores the activity in Constants.SDKActivity, which every
 * later method reads. It then scales a 1920×1080 (or 1080×1920) design to the real screen,
 * inflates an orientation-specific layout, sizes its views and wires one click listener per
 * button. showDialog must be called afterwards to display the window, size it and attach the
 * layout. Google clicks pass through a GET_ACCOUNTS permission check on API 23 and up. Back calls
 * cancel, which ends with ISGame.FinishSDK.
 */
package com.zallavio.ISGameSDK;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
class DialogBindingGuest extends AlertDialog {
    private static final String TAG = "DialogBindingGuest";
    private Intent mIntent;
    /**
     * Request code passed to requestPermissions; Android returns it with the permission result to
     * the activity's onRequestPermissionsResult.
     */
    private static final int GET_ACCOUNTS = 1;
    /**
     * Dialog size in pixels; it stays 1 until initDialog computes it, and showDialog writes it
     * into the window attributes.
     */
    private int i_Dialog_Width = 1;
    private int i_Dialog_Height = 1;
    /**
     * Static, so each newly created dialog overwrites the layout that earlier instances pointed
     * to.
     */
    protected static LinearLayout lay_MainDialog;
    private int id_lay_MainDialog;
    private int id_btn_FB;
    private int id_btn_Google;
    private int id_btn_Back;
    private int id_txt_Title;
    private int id_txt_SaveDescription;
    private int id_txt_BindingDescription;
    private int id_lay_Back;
    private TextView txt_BindingDescription;
    protected DisplayMetrics mMetrics;

    private int i_Height;
    private int i_Width;
    /**
     * Smaller of the two axis ratios, so scaled design sizes fit on both axes.
     */
    private float f_Item_Multiple;
    private float f_WidthMultiple = 1;
    private float f_HeightMultiple = 1;

    private DialogBindingGuest(Activity activity) {
        super(activity);
        // Must be assigned before initDialog, which reads Constants.SDKActivity throughout.
        Constants.SDKActivity = activity;
        initDialog();
    }

    public static DialogBindingGuest create(Activity activity) {
        ISLog.i(TAG, "create");
        return new DialogBindingGuest(activity);
    }

    private void initDialog() {
        ISLog.i(TAG, "initDialog");
        // Called before any layout is inflated, so resources loaded below are resolved after
        // setLocale has run.
        Zone mZone = new Zone(Constants.SDKActivity);
        mZone.setLocale(Constants.LOCALE);

        mMetrics = new DisplayMetrics();
        Constants.SDKActivity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        this.i_Width = mMetrics.widthPixels;
        this.i_Height = mMetrics.heightPixels;
        // getMetrics reports the display in its current rotation, which may not yet match
        // Constants.ORIENTATION, so the sides are swapped until width is the long side in
        // landscape and the short side otherwise.
        if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            if (i_Width < i_Height) {
                ISLog.i(TAG, "Change Width and Height");
                //Use XOR to change value
                int s = (i_Width ^ i_Height);
                // XOR swap: with width 1080 and height 1920, s = 1080^1920, width becomes 1080^s =
                // 1920 and height becomes 1920^s = 1080.
                i_Width = (i_Width ^ s);
                i_Height = (i_Height ^ s);
            }
        } else {
            if (i_Height < i_Width) {
                ISLog.i(TAG, "Change Width and Height");
                //Use XOR to change value
                int s = (i_Width ^ i_Height);
                i_Width = (i_Width ^ s);
                i_Height = (i_Height ^ s);
            }
        }

        if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            // Example: a 2340×1080 landscape screen gives ratios 1.21875 and 1.0, so
            // f_Item_Multiple is 1.0 and the dialog is 1400×900 px.
            this.f_WidthMultiple = i_Width / 1920.0F;
            this.f_HeightMultiple = i_Height / 1080.0F;

            if (f_WidthMultiple <= f_HeightMultiple)
                this.f_Item_Multiple = f_WidthMultiple;
            else
                this.f_Item_Multiple = f_HeightMultiple;

            i_Dialog_Width = (int) (1400 * f_Item_Multiple);
            i_Dialog_Height = (int) (900 * f_Item_Multiple);

        } else {
            // Portrait uses the transposed reference: 1080×1920 screen, 900×1400 dialog.
            this.f_WidthMultiple = i_Width / 1080.0F;
            this.f_HeightMultiple = i_Height / 1920.0F;

            if (f_WidthMultiple <= f_HeightMultiple)
                this.f_Item_Multiple = f_WidthMultiple;
            else
                this.f_Item_Multiple = f_HeightMultiple;

            i_Dialog_Width = (int) (900 * f_Item_Multiple);
            i_Dialog_Height = (int) (1400 * f_Item_Multiple);

        }

        ISLog.i(TAG, "f_Item_Multiple = " + f_Item_Multiple);
        ISLog.i(TAG, "Width = " + i_Width + " Height = " + i_Height);
        ISLog.i(TAG, "f_WidthMultiple = " + f_WidthMultiple + " f_HeightMultiple = " + f_HeightMultiple);
        ISLog.i(TAG, "Dialog Width = " + i_Dialog_Width + " Dialog Height  = " + i_Dialog_Height);

        float text_change = f_Item_Multiple;
        ISLog.i(TAG, "手機螢幕縮小倍率為 " + mMetrics.scaledDensity);
        // Sizes below are set in sp, which Android multiplies by scaledDensity, so dividing by the
        // rounded-up density offsets that. Example: f_Item_Multiple 1.0 and scaledDensity 2.625
        // give ceil 3, so text_change is 1.0 and the title gets 20 sp.
        float f_Metrics = (float) Math.ceil(mMetrics.scaledDensity);
        text_change = (3 * f_Item_Multiple) / f_Metrics;
        ISLog.i(TAG, "text_change = " + text_change);

        // One Intent serves both flows; setClassName replaces its target on each click.
        mIntent = new Intent();

        //Setting layout

        if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            ISLog.i(TAG, "Orientation Portrait");
            Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_binding_guest", "layout", Constants.SDKActivity.getPackageName());
        } else if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
            ISLog.i(TAG, "Orientation Landscape");
            Constants.SDKActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            id_lay_MainDialog = Constants.SDKActivity.getResources().getIdentifier("dialog_binding_guest_landscape", "layout", Constants.SDKActivity.getPackageName());
        } else {
            ISLog.i(TAG, "Orientation Not Sensor");
            id_lay_MainDialog = ResourceIDHelper.getLayout("dialog_binding_guest_landscape", "dialog_binding_guest");
        }
        // IDs are looked up by name. Layout_Back and Text_BindingDescription are looked up only in
        // the non-portrait branch further down.
        id_btn_FB = ResourceIDHelper.getResidById("Btn_FB");
        id_btn_Google = ResourceIDHelper.getResidById("Btn_Google");
        id_btn_Back = ResourceIDHelper.getResidById("Btn_Back");
        id_txt_Title = ResourceIDHelper.getResidById("Text_Title");
        id_txt_SaveDescription = ResourceIDHelper.getResidById("Text_SaveDescription");


        LayoutInflater inflater = getLayoutInflater();

        lay_MainDialog = (LinearLayout) inflater.inflate(id_lay_MainDialog, null);

        // The sizing below dereferences all five views directly, so the chosen layout must define
        // every one of these ids.
        ImageButton btn_FB = (ImageButton) lay_MainDialog.findViewById(id_btn_FB);
        ImageButton btn_Google = (ImageButton) lay_MainDialog.findViewById(id_btn_Google);
        Button btn_Back = (Button) lay_MainDialog.findViewById(id_btn_Back);
        TextView txt_Title = (TextView) lay_MainDialog.findViewById(id_txt_Title);
        TextView txt_SaveDescription = (TextView) lay_MainDialog.findViewById(id_txt_SaveDescription);


        //setSizes
        btn_FB.getLayoutParams().height = (int) (300 * f_Item_Multiple);
        // Each size is a design-pixel value times f_Item_Multiple, e.g. 300 × 1.0 = 300 px.
        btn_FB.getLayoutParams().width = (int) (300 * f_Item_Multiple);
        btn_Google.getLayoutParams().height = (int) (300 * f_Item_Multiple);
        btn_Google.getLayoutParams().width = (int) (300 * f_Item_Multiple);

        // These casts require each view's parent to be a LinearLayout.
        LinearLayout.LayoutParams par_Back = (LinearLayout.LayoutParams) btn_Back.getLayoutParams();
        LinearLayout.LayoutParams par_Title = (LinearLayout.LayoutParams) txt_Title.getLayoutParams();
        LinearLayout.LayoutParams par_SaveDescription = (LinearLayout.LayoutParams) txt_SaveDescription.getLayoutParams();
        LinearLayout.LayoutParams params_google = (LinearLayout.LayoutParams) btn_Google.getLayoutParams();

        params_google.leftMargin = (int) (60 * f_Item_Multiple);

        // txt_BindingDescription is assigned only in the else branch, so it stays null in
        // portrait. The text sizing below touches it only in non-portrait branches.
        if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            par_Title.topMargin = (int) (400 * f_Item_Multiple);
            par_SaveDescription.topMargin = (int) (50 * f_Item_Multiple);
            par_SaveDescription.bottomMargin = (int) (50 * f_Item_Multiple);
            par_Back.topMargin = (int) (200 * f_Item_Multiple);

            btn_Back.getLayoutParams().width = (int) (500 * f_Item_Multiple);
            btn_Back.getLayoutParams().height = (int) (80 * f_Item_Multiple);
        } else {
            id_lay_Back = ResourceIDHelper.getResidById("Layout_Back");
            id_txt_BindingDescription = ResourceIDHelper.getResidById("Text_BindingDescription");
            LinearLayout lay_BackLayout = (LinearLayout) lay_MainDialog.findViewById(id_lay_Back);
            txt_BindingDescription = (TextView) lay_MainDialog.findViewById(id_txt_BindingDescription);

            LinearLayout.LayoutParams par_BindingDescription = (LinearLayout.LayoutParams) txt_BindingDescription.getLayoutParams();

            lay_BackLayout.getLayoutParams().width = (int) (650 * f_Item_Multiple);

            btn_Back.getLayoutParams().width = (int) (530 * f_Item_Multiple);
            btn_Back.getLayoutParams().height = (int) (80 * f_Item_Multiple);

            par_Back.topMargin = (int) (650 * f_Item_Multiple);
            par_Back.leftMargin = (int) (60 * f_Item_Multiple);

            par_Title.topMargin = (int) (150 * f_Item_Multiple);

            par_SaveDescription.topMargin = (int) (40 * f_Item_Multiple);

            par_BindingDescription.topMargin = (int) (40 * f_Item_Multiple);
            par_BindingDescription.bottomMargin = (int) (40 * f_Item_Multiple);

        }


        // This must be requested before any content is set, and setContentView only runs later,
        // in showDialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Combined with the width and height applied in showDialog, this keeps the fixed-size
        // window centered on screen.
        getWindow().setGravity(Gravity.CENTER);

        // A separate listener instance serves each button; onClick tells them apart by view id.
        btn_FB.setOnClickListener(new BindClickListener());

        btn_Google.setOnClickListener(new BindClickListener());

        btn_Back.setOnClickListener(new BindClickListener());

        // Both locale branches apply the same sizes: the title gets 20 × text_change and the other
        // texts get 12 × text_change.
        if ("en".equals(Constants.LOCALE)) {
            if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                txt_Title.setTextSize(20 * (text_change));
                txt_SaveDescription.setTextSize(12 * (text_change));
                btn_Back.setTextSize(12 * (text_change));

            } else {
                txt_Title.setTextSize(20 * (text_change));
                txt_SaveDescription.setTextSize(12 * (text_change));
                txt_BindingDescription.setTextSize(12 * (text_change));
                btn_Back.setTextSize(12 * (text_change));
            }
        } else {
            if (Constants.ORIENTATION == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                txt_Title.setTextSize(20 * (text_change));
                txt_SaveDescription.setTextSize(12 * (text_change));
                btn_Back.setTextSize(12 * (text_change));
            } else {
                txt_Title.setTextSize(20 * (text_change));
                txt_SaveDescription.setTextSize(12 * (text_change));
                txt_BindingDescription.setTextSize(12 * (text_change));
                btn_Back.setTextSize(12 * (text_change));
            }

        }

    }

    /**
     * show() runs first so the window exists when its attributes are changed. setContentView comes
     * after the FEATURE_NO_TITLE request made in initDialog. setCancelable(false) stops the back
     * key and outside touches from closing the dialog, so the Back button's cancel is the way out.
     */
    public void showDialog() {
        ISLog.i(TAG, "showDialog");
        show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        ISLog.i(TAG, "dpi = " + mMetrics.densityDpi);
        params.width = i_Dialog_Width;
        params.height = i_Dialog_Height;

        ISLog.i(TAG, "Dialog Width = " + params.width + " Dialog Height = " + params.height);
        getWindow().setAttributes(params);
        setContentView(lay_MainDialog);
        setCancelable(false);
    }

    /**
     * After the dialog is cancelled, this also calls ISGame.FinishSDK, so pressing Back ends the
     * SDK, not just the dialog.
     */
    public void cancel() {
        super.cancel();
        ISLog.i(TAG, "cancel");
        ISGame.FinishSDK();
    }

    private class BindClickListener implements View.OnClickListener {
        public void onClick(View v) {
            int id = v.getId();

            // Back is checked first. When CheckValue.checkValue(Constants.UID) passes, binding
            // starts at once. Otherwise, the chosen provider's logout on ISGame runs before the
            // same type and flow are set.
            if (id == id_btn_Back) {
                cancel();
            } else if (CheckValue.checkValue(Constants.UID)) {
                ISLog.i(TAG, "Start Binding");
                if (id == id_btn_FB) {
                    ISGame.setType(TAG, "fb_binding");
                    startFBFlow();
                } else if (id == id_btn_Google) {
                    ISGame.setType(TAG, "google_binding");
                    checkPermission();
                }
            } else {
                if (id == id_btn_FB) {
                    ISGame.getInstance(Constants.SDKActivity).FB_Logout();
                    ISLog.i(TAG, "Start FB Login");

                    ISGame.setType(TAG, "fb_binding");
                    startFBFlow();
                } else if (id == id_btn_Google) {
                    ISGame.getInstance(Constants.SDKActivity).GoogleP_Logout();
                    ISLog.i(TAG, "Start Google Login");
                    ISGame.setType(TAG, "google_binding");
                    checkPermission();
                }
            }
        }
    }

    /**
     * Below API 23, GET_ACCOUNTS is granted at install, so the Google flow starts at once. On
     * newer versions, a missing grant leads to a request, and nothing else happens here. The flow
     * starts only when a later call finds the permission granted or calls startGoogleFlow
     * directly.
     */
    public void checkPermission() {
        ISLog.i(TAG, "check Permission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Constants.SDKActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                getPermission();
            } else {
                ISLog.i(TAG, "Start Google Init");
                startGoogleFlow();
            }
        } else {
            ISLog.i(TAG, "Start Google Init");
            startGoogleFlow();
        }
    }

    /**
     * Repeats the grant check, so a direct call when GET_ACCOUNTS is already granted goes straight
     * to the Google flow instead of requesting again.
     */
    public void getPermission() {
        ISLog.i(TAG, "getPermission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(Constants.SDKActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(Constants.SDKActivity, new String[]{Manifest.permission.GET_ACCOUNTS}, GET_ACCOUNTS);
            else {
                ISLog.i(TAG, "Start Google Init");
                startGoogleFlow();
            }
        } else {
            ISLog.i(TAG, "Start Google Init");
            startGoogleFlow();
        }
    }

    /**
     * Starts the activity on top of Constants.SDKActivity; the dialog stays showing, since neither
     * dismiss nor cancel is called here.
     */
    private void startFBFlow() {
        ISLog.i(TAG, "startFBFlow");
        mIntent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodFB");
        Constants.SDKActivity.startActivity(mIntent);
    }

    public void startGoogleFlow() {
        ISLog.i(TAG, "startGoogleFlow");
        mIntent.setClassName(Constants.SDKActivity, "com.zallavio.ISGameSDK.BindingMethodGoogle");
        Constants.SDKActivity.startActivity(mIntent);
    }

    /**
     * Unlike cancel, dismissing does not call ISGame.FinishSDK.
     */
    public void dismiss() {
        ISLog.i(TAG, "dismiss");
        super.dismiss();
    }

}
