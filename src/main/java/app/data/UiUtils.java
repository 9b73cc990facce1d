/*
 * Helpers for styling views, applying one of seven saved UI themes, and showing small dialogs. The
 * theme choice is an index from 0 to 6 stored under key ati in the athp SharedPreferences file.
 * applyActivityTheme and applyDialogTheme map that index to matching activity or dialog styles,
 * setThemeButtonText shows its name, and switchThemeAndRestart advances it and relaunches the
 * activity. Because setTheme affects only views inflated afterwards, the apply methods need to run
 * before the activity builds its views.
 */
package app.data;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;
import app.ui.StyledDialog;

public class UiUtils {
	/**
	 * ctx is unused; setTextAppearance(int) without a context requires API 23 or later.
	 */
	public static void applyButtonStyle(Context ctx, Button btn, int resourceId) {
		btn.setTextAppearance(resourceId);
	}

	/**
	 * Restyles the platform title view only when the dialog has one; dialogs without it are left
	 * untouched.
	 */
	public static void applyDialogTitleStyle(Dialog ww) {
		if (ww.findViewById(android.R.id.title)==null)
			return;
		((TextView) ww.findViewById(android.R.id.title)).setTextAppearance(R.style.dialog_menu_item_style);
	}
		
	public static void applyTextStyle(Context ctx, TextView btn, int resourceId) {
		btn.setTextAppearance(resourceId);
	}
	
	/**
	 * Returns the saved theme index, 0 when none was saved, or -1 if reading the preferences
	 * throws.
	 */
	public static int getSavedTheme(Context ww) {
		int ret = -1;
		try {
    		SharedPreferences sp = ww.getSharedPreferences("athp",Context.MODE_PRIVATE);
    		ret = sp.getInt ("ati", 0);
		}catch(Exception e) {}
		return ret;
	}

	/**
	 * Resolves attr against the context's current theme and returns the resource id it references,
	 * or 0 when the attribute is absent or the lookup fails.
	 */
	public static int getThemeResourceId(Context ww, int attr) {
		int ret = 0;
		try {
			SharedPreferences sp = ww.getSharedPreferences("athp",Context.MODE_PRIVATE);
			sp.getInt ("ati", 0);
			TypedArray ta = ww.getTheme().obtainStyledAttributes(new int[] {attr});
			ret = ta.getResourceId(0,0);
			ta.recycle();
		}catch(Exception e) {}
		return ret;
	}

	/**
	 * Like getThemeResourceId but returns a color, or 0 if the attribute is not a color or the
	 * lookup fails. The inner catch still lets the TypedArray be recycled.
	 */
	public static int getThemeColor(Context ww, int attr) {
		int ret = 0;
		try {
			SharedPreferences sp = ww.getSharedPreferences("athp",Context.MODE_PRIVATE);
			sp.getInt ("ati", 0);
			TypedArray ta = ww.getTheme().obtainStyledAttributes(new int[] {attr});
			try {
				ret = ta.getColor(0,0);
			}catch(Exception e) {}
			ta.recycle();
		}catch(Exception e) {}
		return ret;
	}

	/**
	 * ctx is cast to Activity, so it must be one. The keyboard is hidden and v loses focus only
	 * when the focused view is a text field; v supplies the window token.
	 */
	public static void hideKeyboard(Context ctx, View v) {
	    if (((Activity)ctx).getCurrentFocus()!=null && (((Activity)ctx).getCurrentFocus() instanceof EditText || 
	            ((Activity)ctx).getCurrentFocus() instanceof AutoCompleteTextView))
		{
	    	InputMethodManager imm = (InputMethodManager)ctx.getApplicationContext().getSystemService(
	    			Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	    	v.clearFocus();
		}
	
	}

	/**
	 * Dialog counterpart of applyActivityTheme. A missing index reads as 0, the black dialog
	 * style, and an index outside 0 to 6 leaves the theme unchanged.
	 */
	public static void applyDialogTheme(Activity ww) {
		try {
			int res = 0;
			SharedPreferences sp = ww.getSharedPreferences("athp",Context.MODE_PRIVATE);
			int resId = sp.getInt ("ati", 0);
			switch(resId) {
				case	0: res=R.style.Local_CUSTOM_BLACK_DLG; break;
				case	1: res=R.style.Local_CUSTOM_DARK_BLUE_DLG; break;
				case	2: res=R.style.Local_CUSTOM_GRAPHITE_DLG; break;
				case	3: res=R.style.Local_CUSTOM_DARK_PURPLE_DLG; break;
				case	4: res=R.style.Local_CUSTOM_LIGHT_BLUE_DLG; break;
				case	5: res=R.style.Local_CUSTOM_LIGHT_BLUE2_DLG; break;
				case	6: res=R.style.Local_CUSTOM_LIGHT_BLUE3_DLG; break;
			}
			if (res!=0)	ww.setTheme(res);
		} catch(Exception e) {
			
		}
	}
	
	public static void applyActivityTheme(Activity ww) {
		try {
			int res = 0;
			SharedPreferences sp = ww.getSharedPreferences("athp",Context.MODE_PRIVATE);
			// A default of -1 marks a first run. Index 4, light blue, is then saved so that later
			// reads, including applyDialogTheme with its default of 0, see the same choice.
			int resId = sp.getInt ("ati", -1);
			if (resId==-1) {
				resId = 4;
				SharedPreferences.Editor sped = sp.edit();
				sped.putInt("ati", 4);
				sped.commit();
			}
			switch(resId) {
				case	0: res=R.style.Local_CUSTOM_BLACK; break;
				case	1: res=R.style.Local_CUSTOM_DARK_BLUE; break;
				case	2: res=R.style.Local_CUSTOM_GRAPHITE; break;
				case	3: res=R.style.Local_CUSTOM_DARK_PURPLE; break;
				case	4: res=R.style.Local_CUSTOM_LIGHT_BLUE; break;
				case	5: res=R.style.Local_CUSTOM_LIGHT_BLUE2; break;
				case	6: res=R.style.Local_CUSTOM_LIGHT_BLUE3; break;
			}
			if (res!=0)	ww.setTheme(res);
		} catch(Exception e) {
			
		}
	}

	/**
	 * Shows the name of the saved theme; an out-of-range index leaves the button text unchanged.
	 */
	public static void setThemeButtonText(Activity ww, Button tv) {
		try {
			String res = null;
			SharedPreferences sp = ww.getSharedPreferences("athp",Context.MODE_PRIVATE);
			int resId = sp.getInt ("ati", 0);
			switch(resId) {
				case	0: res=ww.getString(R.string.text_uiTheme0_name); break;
				case	1: res=ww.getString(R.string.text_uiTheme1_name); break;
				case	2: res=ww.getString(R.string.text_uiTheme2_name); break;
				case	3: res=ww.getString(R.string.text_uiTheme3_name); break;
				case	4: res=ww.getString(R.string.text_uiTheme4_name); break;
				case	5: res=ww.getString(R.string.text_uiTheme5_name); break;
				case	6: res=ww.getString(R.string.text_uiTheme6_name); break;
			}
			if (res!=null)	tv.setText(res);
		} catch(Exception e) {
			
		}		
	}
	
	/**
	 * Shows a hint dialog in which a null or empty title or body hides its text view, and the
	 * dnsa_rl area is always hidden. Tapping OK sends cb a message with arg1 set to 1 through a
	 * new Handler on the calling thread's looper, then dismisses the dialog.
	 */
	public static void showUsageHint(Context ctx, String title, String body, final Handler.Callback cb) {
		final Dialog ww = new StyledDialog(ctx,R.style.notitle_dialog_style);
		ww.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ww.setContentView(R.layout.usage_hint_dlg);
		ww.findViewById(R.id.dnsa_rl).setVisibility(View.GONE);
		ww.setCancelable(true);
		
		if (title == null || title.isEmpty())		ww.findViewById(R.id.hint_tv_white).setVisibility(View.GONE);
		else	((TextView)ww.findViewById(R.id.hint_tv_white)).setText(title);
		if (body == null || body.isEmpty())		ww.findViewById(R.id.hint_tv_blue).setVisibility(View.GONE);
		else	{
			 ((TextView)ww.findViewById(R.id.hint_tv_blue)).setText(body);    		
			 ww.findViewById(R.id.hint_tv_blue).setVisibility(View.VISIBLE);
		}
		ww.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cb!=null) {
					Handler h = new Handler(cb);
					Message m = new Message();
					m.arg1 = 1;
					h.sendMessage(m);
				}
				ww.dismiss();
			}
		});
		ww.show();
	}
	
    /**
     * Shows msg in a non-cancelable dialog that closes itself after 1200 ms. The dialog is
     * returned so callers can close it sooner, and the delayed task checks isShowing so a dialog
     * that is already closed is not cancelled again.
     */
    public static Dialog showTimedMessage(Context ctx, String msg) {
    	final Dialog dialog = new Dialog(ctx);
    	dialog.setContentView(R.layout.tmessage);
    	// Hides the platform title if there is one; a missing title throws, and that exception is
    	// ignored.
    	try {((TextView)dialog.findViewById(android.R.id.title)).setVisibility(View.GONE);}catch(Exception e) {}
    	UiUtils.applyDialogTitleStyle(dialog);
    	dialog.setCancelable(false);
    	((TextView)dialog.findViewById(R.id.alert_text1)).setText(msg);
    	
    	dialog.show();
    	final Handler handler = new Handler();
    	handler.postDelayed(new Runnable() {
    		public void run() {
    			if (dialog != null && dialog.isShowing()) {
        			try {
        				dialog.cancel();
        			}catch(Exception e) {}
    			}
    		}
    	}, 1200);
    	return dialog;
    }	
    
	/**
	 * Advances the theme index, shows the activity's progress overlay, and 300 ms later finishes
	 * and relaunches the same activity class so the new theme takes effect. The activity's layout
	 * must contain both progress views.
	 */
	public static void switchThemeAndRestart(final Activity ww) {
    	try {
    		SharedPreferences sp = ww.getSharedPreferences("athp",Context.MODE_PRIVATE);
    		SharedPreferences.Editor ed = sp.edit();
    		// Example: a saved 6 becomes 7 and wraps to 0, while a missing value reads as 0 and
    		// becomes 1.
    		int newTheme = sp.getInt ("ati", 0)+1;
    		if (newTheme>6)	newTheme = 0;
    		ed.putInt("ati", newTheme);
    		ed.commit();
    	}catch(Exception e){}
		ww.findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		ww.findViewById(R.id.progress_spinner_tv).setVisibility(View.GONE);
    	new Handler().postDelayed(new Runnable(){
    		public void run() {
    			ww.setResult(Activity.RESULT_OK);
    			ww.finish();
    			ww.startActivity(new Intent(ww,ww.getClass()));
    			ww.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    		}
    	} , 300);
	}
	
}
