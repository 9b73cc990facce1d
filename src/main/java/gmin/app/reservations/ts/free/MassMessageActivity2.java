/*
 * Lets the user choose SMS recipients in one of four ways and sends one message to all of them.
 * The four ways are user groups, reservation groups within a date range, single reservations in
 * that range, and employees whose reservations fall in that range. Each show method clears and
 * rebuilds two parallel columns: checkbox cells in cb_rows_ll and label rows in text_rows_ll. Each
 * row checkbox triggers a recount that rebuilds selectedUserIds and the count label, keeping only
 * people with a phone number of at least four characters. The send button joins those numbers with
 * commas and passes them, with the edited text, to PhoneIntents.sendSms. The from/to bounds come
 * from ReservationListUtils and change through a DatePickerAct result, which rebuilds any
 * date-dependent list.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.data.ConfigDbSetup;
import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.MassMessageTargets;
import app.data.PhoneIntents;
import app.data.ReservationDb;
import app.data.TimeFormatter;
import app.data.UiUtils;
import app.data.UserDao;

/** Wysyłka wiadomości sms do grupy osób z bazy usłóbiorców. */
public class MassMessageActivity2  extends Activity {

	/**
	 * Reference to the activity, used inside anonymous listeners and runnables, where this would
	 * mean the inner object.
	 */
	Activity activity = this;
	ConfigDbSetup appConfig = null;
	DbHelper dbHelper = null;
	ContentValues appSettings = null;
	Handler handler = null;

	/**
	 * Values stored in mode; modeCuGroup and modeRsvGroup share the numbers 1 and 2 with
	 * modeRsvGroupAlt and modeEmployeeAlt below. The four values used by the switches in this
	 * class (1 to 4) are therefore distinct.
	 */
	final int modeCuGroup = 1;
	final int modeRsvGroup = 2;
	/**
	 * Only type 1 is acted on by sendToSelected and sendSms: all numbers go out in one
	 * comma-joined send.
	 */
	int sendType = 1;	//rodzaj wysyłki

	/**
	 * Of these, only modeRsvDateAlt (3) and modeEmployee (4) are assigned to mode or compared with
	 * it in this class.
	 */
	final int modeRsvGroupAlt  = 1;
	final int modeEmployeeAlt  = 2;
	final int modeRsvDateAlt   = 3;
	final int modeEmployee = 4;
	/**
	 * Stays -1 until onCreate calls showCuGroupList. It selects the icon and label in
	 * updateModeButton and decides which list onActivityResult rebuilds after a date change.
	 */
	int mode = -1; //1 - wybór z grona usługobiorcow

	final String smsSentAction = "SMS_SENT";

	/**
	 * Reset to null by sendSms and set to 0 after a type-1 send; sendSms returns 1 while it is
	 * still null.
	 */
	Integer lastResult = null;	//czy wysłano OK.


	/**
	 * Static, so every instance shares these colors, and each onCreate overwrites them from the
	 * current theme. textOrangeColor2 reads the same attribute as textOrangeColor.
	 */
	static int textOrangeColor;
	static int textLightPurpleColor;
	static int textWhiteColor;
	static int textOrangeColor2;
	static int textColor1;
    static int textColor2;
    static int textColor3;
    static int textColor4;
    static int textColor5;
	static int textColor6;
	static int textTrdColor;

    /**
     * Built once in onCreate and reused by every row built in the list methods. They must exist
     * before the first showCuGroupList call, which is why that call comes last in onCreate.
     */
    private LinearLayout.LayoutParams rsvCellParams = null;
    private LinearLayout.LayoutParams fullWidthParams = null;
    private LinearLayout.LayoutParams rowParams = null;
	private LinearLayout.LayoutParams textRowParams = null;
    private LinearLayout.LayoutParams checkBoxParams = null;
    private LinearLayout.LayoutParams colorBoxParams = null;
    private LinearLayout.LayoutParams checkCellParams = null;

	/**
	 * Database ids of the current recipients, without duplicates. Each recount clears and refills
	 * it, and the send button and sendToSelected read it.
	 */
	ArrayList<Long> selectedUserIds = new ArrayList<>();
	/**
	 * Range bounds in epoch milliseconds; -1 only until onCreate loads the saved values.
	 */
	long fromTime = -1;
	long toTime = -1;
	/**
	 * Id of the date button that opened the picker. onActivityResult treats from_btn as the lower
	 * bound and any other value as the upper one.
	 */
	int pendingDateButtonId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before any theme colors are read and before the content view is
		// inflated, so both resolve against it.
		UiUtils.applyActivityTheme(activity);
		textOrangeColor = UiUtils.getThemeColor(activity, R.attr.textOrangeColor);
		textLightPurpleColor = UiUtils.getThemeColor(activity, R.attr.textLightPurpleColor);
		textWhiteColor = UiUtils.getThemeColor(activity, R.attr.textWhiteColor);
		textOrangeColor2 = UiUtils.getThemeColor(activity, R.attr.textOrangeColor);
		textColor1 = UiUtils.getThemeColor(activity, R.attr.textColor_r1);
		textColor2 = UiUtils.getThemeColor(activity, R.attr.textColor_r2);
		textColor3 = UiUtils.getThemeColor(activity, R.attr.textColor_r3);
        textColor4 = UiUtils.getThemeColor(activity, R.attr.textColor_r4);
        textColor5 = UiUtils.getThemeColor(activity, R.attr.textColor_r5);
        textColor6 = UiUtils.getThemeColor(activity, R.attr.textColor_r6);
		textTrdColor = UiUtils.getThemeColor(activity, R.attr.textColor_trd);

		// Android requires window features to be requested before setContentView, so this order
		// cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mass_msg_act);

		// appConfig serves single values by key; appSettings is a loaded snapshot; dbHelper is
		// shared by every query here and closed in onDestroy.
		appConfig = new ConfigDbSetup(getApplicationContext());
		appSettings = ConfigDbSetup.loadConfigValues(getApplicationContext());
		dbHelper = new DbHelper(getApplicationContext());
		// Created on the main thread in onCreate, so every Runnable posted to it later runs on
		// that thread's looper, after the method that posted it returns.
		handler = new Handler();



		String bcpPath = appSettings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path));

		//treść wiadomości
		String msgText = appConfig.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate));
		// The configured signature replaces its placeholder in the simple template.
		msgText = msgText.replace(
				activity.getString(R.string.smsPattern_signature),
				appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign))
		);
		// First-name and name placeholders become empty strings, because one text goes to every
		// recipient and cannot carry a personal name.
		msgText = msgText.replace(
					activity.getString(R.string.smsPattern_fname),
					""
		);
		msgText = msgText.replace(
					activity.getString(R.string.smsPattern_name),
					""
		);

		((EditText)findViewById(R.id.msg_text)).setText(msgText);

		//okres dat
		Calendar cal0 = Calendar.getInstance();
		// The range bounds are restored through ReservationListUtils: true is the from value, false the
		// to value, matching saveTimeMillis.
		fromTime = ReservationListUtils.getSavedTimeMillis(getApplicationContext(),true);
		// Shows the saved lower bound on the from button before its listener is attached.
		cal0.setTimeInMillis(fromTime);
		((Button)findViewById(R.id.from_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal0, cal0, cal0));
		((Button)findViewById(R.id.from_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(fromTime);
				// Remembered so onActivityResult knows which bound the picked date sets.
				pendingDateButtonId = v.getId();
				Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
				// The picker gets the button id plus the current year, zero-based Calendar month
				// and day, so it opens on the current bound.
				i.putExtra("svi", R.id.from_btn);
				i.putExtra("y", cal.get(Calendar.YEAR));
				i.putExtra("m", cal.get(Calendar.MONTH));
				i.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(i,
						getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
			}
		});
		// toTime is assigned inside the call, so the field and the button text are set from the
		// same saved value.
		cal0.setTimeInMillis(toTime = ReservationListUtils.getSavedTimeMillis(getApplicationContext(),false));
		((Button)findViewById(R.id.to_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal0, cal0, cal0));
		((Button)findViewById(R.id.to_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(toTime);
				pendingDateButtonId = v.getId();
				Intent i = new Intent(getApplicationContext(), DatePickerAct.class);
				i.putExtra("svi", R.id.to_btn);
				i.putExtra("y", cal.get(Calendar.YEAR));
				i.putExtra("m", cal.get(Calendar.MONTH));
				i.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(i,
						getApplicationContext().getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
			}
		});
		((Button)findViewById(R.id.to_mode_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target dialog reports the chosen option back through menuCallback, with the
				// pressed button's id in arg1.
				MassMessageTargets.showTargetDialog(activity,v,activity.getString(R.string.app_options_label_text),menuCallback	);
			}
		});
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Devices that cannot send SMS get a timed warning, and nothing else happens.
				if(!PhoneIntents.isSmsCapable(activity)){
					UiUtils.showTimedMessage(activity, activity.getString(R.string.text_noGsm_warn));
					return;
				}
				//--- wstępna walidacja wysyłki--------------
				if(selectedUserIds==null || selectedUserIds.size()==0){
					UiUtils.showTimedMessage(activity, activity.getString(R.string.text_setMsgAndTargets));
					return;
				}
				// sendToSelected checks the count label and the message text again, and silently
				// does nothing if either is zero or blank.
				sendToSelected();
			}
		});
		//----- zakończenie ---------------------------------------
		((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns RESULT_CANCELED with an empty Intent and closes the screen.
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});

		// Fills the rest of a text row; used for the single name label in group and employee rows.
		fullWidthParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		fullWidthParams.setMargins(0, 0, 0, 0);
		fullWidthParams.gravity = Gravity.CENTER_VERTICAL;

		// Wrap-content width, so reservation cells sit side by side at their natural widths.
		rsvCellParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT
		);
		rsvCellParams.setMargins(0, 0, 0, 0);
		rsvCellParams.gravity = Gravity.CENTER_VERTICAL;


		//wiersz tabeli z checkboxem
		rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1)
		);
		// Checkbox rows are edit_text_height tall with a right margin, so they line up with the
		// text rows of the same height.
		rowParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
		rowParams.gravity = Gravity.CENTER_VERTICAL;



		//wiersz wew tabeli
		textRowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (getResources().getDimensionPixelSize(R.dimen.edit_text_height) * 1)
		);
		// Same height as rowParams, so row i of text_rows_ll stays level with checkbox row i of
		// cb_rows_ll.
		textRowParams.setMargins(0, 0, 0, 0);
		textRowParams.gravity = Gravity.CENTER_VERTICAL;


		// One pixel wide: the checkbox it wraps is a placeholder inside the text row, not a
		// control the user sees.
		checkBoxParams = new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
		checkBoxParams.setMargins(0, 0, 0, 0);
		checkBoxParams.gravity = Gravity.CENTER_VERTICAL;

	/*--- kolorowa etykieta grup----------*/
		colorBoxParams = new LinearLayout.LayoutParams(
				(int)getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
				(int)getResources().getDimensionPixelSize(R.dimen.grpColorBox_h)
		);
		// Gap before and after the group color box in reservation rows; the right margin is twice
		// formInputLabel_paddingV.
		colorBoxParams.setMargins(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0,
				getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 2, 0
		);
		colorBoxParams.gravity = Gravity.CENTER_VERTICAL;


  /*------ guzik [v] do parametrów filtra--------*/
		checkCellParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		checkCellParams.gravity = Gravity.CENTER_VERTICAL;
		// Left margin is 0.73 of dialog_layout_padding, so the checkbox sits indented in its cell.
		checkCellParams.setMargins((int)(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 0.73f),0,0,0);


		//zaznaczenie wszystkich
		((CheckBox)activity.findViewById(R.id.all_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// suppressCheckListener false means the change came from code, so the select-all
				// logic does not run again.
				if(!suppressCheckListener)
					return;
				suppressCheckListener = false;
				// Every row checkbox is set while listeners are muted, so the recount is not
				// repeated once per row.
				int rowsCount = ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount();
				for(int i=0; i < rowsCount; i++){
					LinearLayout rowLayout = (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
					for(int j=0; j < rowLayout.getChildCount(); j++){
						if(rowLayout.getChildAt(j) instanceof CheckableRowView) {
							// On the last row the box is first flipped to the opposite state while
							// muted, then listeners are re-enabled, so the following setChecked is
							// a real change and fires that row's listener once. That single call
							// recounts all rows. Example: three rows, select-all checked: rows 0
							// and 1 go on silently, row 2 goes off and then on, and one recount
							// covers all three.
							if(i==rowsCount-1) {
								((CheckableRowView)rowLayout.getChildAt(j)).setChecked(!isChecked);
								suppressCheckListener = true;
							}
							((CheckableRowView) rowLayout.getChildAt(j)).setChecked(isChecked);
						}
					}
				}

			}
		});

		// Opens in user-group mode; this must follow the layout-params setup above.
		showCuGroupList();



	}

	/**
	 * Mode choice from the target dialog. Each case sets mode and rebuilds the list, and the show
	 * methods set mode again themselves.
	 */
	Handler.Callback menuCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.arg1) {
				case R.id.btn_grpmsg_mode_cugrp:
					mode = modeCuGroup;
					showCuGroupList();
					return true;
				case R.id.btn_grpmsg_mode_rsvgrp:
					mode = modeRsvGroup;
					showRsvGroupList();
					return true;
				case R.id.btn_grpmsg_mode_rsvdate:
					mode = modeRsvDateAlt;
					showRsvDateList();
					return true;
				case R.id.btn_grpmsg_mode_employee:
					mode = modeEmployee;
					showEmployeeList();
					return true;
				// Unknown ids are still reported as handled, and the current list is left as it
				// is.
				default:
					return true;
			}
		}
	};

	/**
	 * User-group mode: one row per available group. Checking rows counts users whose group id is
	 * checked, and the date range is hidden because it plays no part here.
	 */
	private void showCuGroupList(){
		mode = modeCuGroup;
		updateModeButton();
		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		// The list is cleared before the query, so a null result leaves an empty list with the
		// select-all row hidden and the select-all reset below skipped.
		ArrayList<ContentRow> list = CustomGroupDao.getAllGroupsOrdered(activity, dbHelper);
		if(list==null) return;
		// Row checkboxes and placeholder boxes use the theme's custom checkbox drawable.
		int checkboxStyle = UiUtils.getThemeResourceId(activity,R.attr.cb_custom);
		int servantIconId;	//wskazuje na kolekcję grafik
		for(final ContentRow row : list){
			// Groups whose available column is 0 get no row.
			if(row.getValues().getAsInteger(getString(R.string.tc_cugrp_available))==0)
				continue;
			int grpConstId = row.getValues().getAsInteger(activity.getString(R.string.tc_cugrp_const_id));
			String grpName = row.getValues().getAsString(activity.getString(R.string.tc_cugrp_name));
			TextView lblTv = new TextView(activity);
			UiUtils.applyTextStyle(activity, lblTv, R.style.dataForm_labelStyle);
			lblTv.setTextColor(Color.WHITE);
			lblTv.setText(grpName);
			lblTv.setMaxLines(1);
			lblTv.setEllipsize(TextUtils.TruncateAt.END);
			lblTv.setGravity(Gravity.CENTER);
			// The group's const id picks the background image of its label.
			servantIconId = CustomGroupDao.getServantIconRes(activity, grpConstId);
			lblTv.setBackgroundResource(servantIconId);
			lblTv.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));


			// The row view carries the group's row id; selectCuGroupRecipients collects these ids
			// from the checked rows.
			CheckableRowView cView = new CheckableRowView(activity,  row.getId());
			cView.setButtonDrawable(checkboxStyle);
			cView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Skips changes made by code, such as the silent select-all loop and the
					// resets at the end of the list methods.
					if(!suppressCheckListener)
						return;
					//tu liczyć zaznaczonych --
					selectCuGroupRecipients();
					//----- zdjąć zaznaczenie z "zaznacz wszystko" jeśli tu odznaczono --------------
					if(!isChecked){
						// Unchecking one row also unchecks select-all, but muted. Otherwise the
						// select-all listener would uncheck every row.
						suppressCheckListener = false;
						((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
						suppressCheckListener = true;
					}
				}
			});

			// Placeholder at the start of the text row. It has no listener and is never read, and
			// its color literal has no alpha byte, so it draws nothing.
			final CheckBox cBox = new CheckBox(activity);
			cBox.setButtonDrawable(checkboxStyle);
			cBox.setWidth(1);
			cBox.setBackgroundColor(0x112233);

			//na wiersz, tak aby niezaznaczone nie wyróżniały się
			final LinearLayout checkLayout = new LinearLayout(activity);
			checkLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			checkLayout.setOrientation(LinearLayout.HORIZONTAL);
			checkLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0);

			// Each checkbox row holds exactly one CheckableRowView, which is what the recount
			// loops look for.
			checkLayout.addView(cView, checkCellParams);

			// Both columns are filled through posts queued in the same order, so checkbox row i
			// and text row i describe the same item once the queue runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).addView(checkLayout,rowParams);
				}
			});

			// The text row holds the placeholder box followed by the group label.
			final LinearLayout tl = new LinearLayout(activity);
			tl.setOrientation(LinearLayout.HORIZONTAL);
			tl.addView(cBox, 	checkBoxParams);
			tl.addView(lblTv, fullWidthParams);
			tl.setPadding(0, 0, 0, 0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(tl,textRowParams );
				}
			});
		}
		// The size test counts every returned group, including ones skipped above as unavailable.
		if(list.size()>0){
			handler.post(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
				}
			});

		}
		// Resets select-all while muted so no recount runs. The posted rows are not yet attached
		// at this point anyway.
		suppressCheckListener = false;
		((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);	//zdejm. Ck z "zazn. wsz."
		suppressCheckListener = true;
	}

	/**
	 * Employee mode: one row per employee. Checking rows counts the people in that employee's
	 * reservations within the date range, so the range controls are shown.
	 */
	private void showEmployeeList(){
		mode = modeEmployee;
		updateModeButton();
		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		ArrayList<ContentRow> list = EmployeeRepository.getEmployees(activity, dbHelper);
		if(list==null) return;
		int checkboxStyle = UiUtils.getThemeResourceId(activity,R.attr.cb_custom);

		for(final ContentRow row : list){
			String empName = row.getValues().getAsString(activity.getString(R.string.tc_emp_name));
			TextView lblTv = new TextView(activity);
			UiUtils.applyTextStyle(activity, lblTv, R.style.dataForm_labelStyle);
			int savedTheme = UiUtils.getSavedTheme(activity);
			// Saved themes numbered below 4 get white label text; all others get black.
			int clr = savedTheme < 4 ? Color.WHITE : Color.BLACK;
			lblTv.setTextColor(clr);
			lblTv.setText(empName);
			lblTv.setMaxLines(1);
			lblTv.setEllipsize(TextUtils.TruncateAt.END);
			lblTv.setGravity(Gravity.CENTER);
			lblTv.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));


			// The row view carries the employee's row id, which selectEmployeeRecipients matches
			// against each reservation's employee id.
			CheckableRowView cView = new CheckableRowView(activity,  row.getId());
			cView.setButtonDrawable(checkboxStyle);
			cView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!suppressCheckListener)
						return;
					//tu liczyć zaznaczonych --
					selectEmployeeRecipients();
					//----- zdjąć zaznaczenie z "zaznacz wszystko" jeśli tu odznaczono --------------
					if(!isChecked){
						suppressCheckListener = false;
						((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
						suppressCheckListener = true;
					}
				}
			});

			final CheckBox cBox = new CheckBox(activity);
			cBox.setButtonDrawable(checkboxStyle);
			cBox.setWidth(1);
			cBox.setBackgroundColor(0x112233);

			//na wiersz, tak aby niezaznaczone nie wyróżniały się
			final LinearLayout checkLayout = new LinearLayout(activity);
			checkLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			checkLayout.setOrientation(LinearLayout.HORIZONTAL);
			checkLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0);

			checkLayout.addView(cView, checkCellParams);

			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).addView(checkLayout,rowParams);
				}
			});

			final LinearLayout tl = new LinearLayout(activity);
			tl.setOrientation(LinearLayout.HORIZONTAL);
			tl.addView(cBox, 	checkBoxParams);
			tl.addView(lblTv, fullWidthParams);
			tl.setPadding(0, 0, 0, 0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(tl,textRowParams );
				}
			});
		}
		if(list.size()>0){
			handler.post(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
				}
			});
		}
		suppressCheckListener = false;
		((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);	//zdejm. CK z "zazn. wsz."
		suppressCheckListener = true;
	}

	/**
	 * Reservation-group mode lists the same available groups as user-group mode. Its recount
	 * instead takes people from reservations of the checked groups within the date range, so the
	 * range controls are shown.
	 */
	private void showRsvGroupList(){
		mode = modeRsvGroup;
		updateModeButton();
		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");


		// Each row id is the group id that selectRsvGroupRecipients compares with each
		// reservation's group id.
		ArrayList<ContentRow> list = CustomGroupDao.getAllGroupsOrdered(activity, dbHelper);
		if(list==null) return;
		int checkboxStyle = UiUtils.getThemeResourceId(activity,R.attr.cb_custom);
		int servantIconId;	//wskazuje na kolekcję grafik
		for(final ContentRow row : list){
			if(row.getValues().getAsInteger(getString(R.string.tc_cugrp_available))==0)
				continue;
			int grpConstId = row.getValues().getAsInteger(activity.getString(R.string.tc_cugrp_const_id));
			String grpName = row.getValues().getAsString(activity.getString(R.string.tc_cugrp_name));
			TextView lblTv = new TextView(activity);
			UiUtils.applyTextStyle(activity, lblTv, R.style.dataForm_labelStyle);
			lblTv.setTextColor(Color.WHITE);
			lblTv.setText(grpName);
			lblTv.setMaxLines(1);
			lblTv.setEllipsize(TextUtils.TruncateAt.END);
			lblTv.setGravity(Gravity.CENTER);
			servantIconId = CustomGroupDao.getServantIconRes(activity, grpConstId);
			lblTv.setBackgroundResource(servantIconId);
			lblTv.setPadding(
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));


			CheckableRowView cView = new CheckableRowView(activity,  row.getId());
			cView.setButtonDrawable(checkboxStyle);
			cView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!suppressCheckListener)
						return;
					//tu liczyć zaznaczonych --
					selectRsvGroupRecipients();
					//----- zdjąć zaznaczenie z "zaznacz wszystko" jeśli tu odznaczono --------------
					if(!isChecked){
						suppressCheckListener = false;
						((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
						suppressCheckListener = true;
					}
				}
			});

			final CheckBox cBox = new CheckBox(activity);
			cBox.setButtonDrawable(checkboxStyle);
			cBox.setWidth(1);
			cBox.setBackgroundColor(0x112233);

			//na wiersz, tak aby niezaznaczone nie wyróżniały się
			final LinearLayout checkLayout = new LinearLayout(activity);
			checkLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			checkLayout.setOrientation(LinearLayout.HORIZONTAL);
			checkLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0);

			checkLayout.addView(cView, checkCellParams);

			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).addView(checkLayout,rowParams);
				}
			});

			final LinearLayout tl = new LinearLayout(activity);
			tl.setOrientation(LinearLayout.HORIZONTAL);
			tl.addView(cBox, 	checkBoxParams);
			tl.addView(lblTv, fullWidthParams);
			tl.setPadding(0, 0, 0, 0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(tl,textRowParams );
				}
			});
		}
		if(list.size()>0){
			handler.post(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
				}
			});
		}
		suppressCheckListener = false;
		((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);	//zdejm. CK z "zazn. wsz."
		suppressCheckListener = true;
	}

	/*rezerwacje*/
	private void showRsvDateList(){
		// Reservation mode: one row per reservation in the date range whose state is
		// APPOINTMENT_STATE_OK. Checking rows adds that reservation's listed people to the
		// recipients.
		mode = modeRsvDateAlt;
		updateModeButton();
		((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.cb_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.text_rows_ll)).removeAllViews();
		((LinearLayout)findViewById(R.id.set_dates_ll)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.msgsnum_tv)).setText("0");

		// The query gets the raw bounds; the loop below then applies its own per-day test to each
		// row.
		ArrayList<ContentRow> list = ReservationDb.getReservationsInRange(activity, dbHelper,
				fromTime,
				toTime
		);
		if(list==null) return;

		// The lower day limit is one second after midnight of the from day. The upper limit is
		// 23:58:01 of the to day, despite its name.
		Calendar rsvDateCal = Calendar.getInstance();
		long currTimeMillis;
		rsvDateCal.setTimeInMillis(fromTime);
		rsvDateCal.set(Calendar.HOUR_OF_DAY, 0);	//początek min. dnia
		rsvDateCal.set(Calendar.MINUTE, 0);
		rsvDateCal.set(Calendar.SECOND, 1);
		long fromTimeDayBegin = rsvDateCal.getTimeInMillis();
		rsvDateCal.setTimeInMillis(toTime);
		rsvDateCal.set(Calendar.HOUR_OF_DAY, 23);	//koniec max dnia
		rsvDateCal.set(Calendar.MINUTE, 58);
		rsvDateCal.set(Calendar.SECOND, 1);
		long toTimeDayBegin = rsvDateCal.getTimeInMillis();

		int checkboxStyle = UiUtils.getThemeResourceId(activity,R.attr.cb_custom);
		HashMap<Long, Integer> drawIds = CustomGroupDao.getConstIdToIconMap(activity, dbHelper);

		for(final ContentRow row : list){

			// Only reservations in the OK state get a row.
			if(row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_state))
					!= activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK))
				continue;

			//----- pozycja zakresu wyszukiwania -----------------
			rsvDateCal.set(Calendar.YEAR, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_year)));
			rsvDateCal.set(Calendar.MONTH, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_month)));
			rsvDateCal.set(Calendar.DAY_OF_MONTH, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_day)));
			rsvDateCal.set(Calendar.HOUR_OF_DAY, 0);
			rsvDateCal.set(Calendar.MINUTE, 0);
			rsvDateCal.set(Calendar.SECOND, 1);
			// currTimeMillis is the reservation day at 00:00:01; the reservation's start hour and
			// minute are not applied.
			currTimeMillis = rsvDateCal.getTimeInMillis();
			//długosc wizyty
			rsvDateCal.add(Calendar.MINUTE, TimeFormatter.minutesBetween(
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_minute)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_minute)))
			);

			// Example: with the from day as the lower bound, a 60-minute reservation the day
			// before ends at 01:00:01 that day. That is earlier than the from day's 00:00:01, so
			// it is skipped. The same reservation on the from day passes.
			if(rsvDateCal.getTimeInMillis() < fromTimeDayBegin || currTimeMillis > toTimeDayBegin) //z, do dnia
				continue;
			//------ dane wiersza -------------------------
			final long rsvId = row.getId();
			long employeeId = row.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id));
			int year = row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_year));
			int month = row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_month));
			int day = row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_day));
			int hr = row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_hour));
			int mn = row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_minute));
			// The group id is read as Integer and widened to long, so it can be looked up in the
			// Long-keyed icon map.
			long grpId = row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_grp_id));
			String listOfPersons = row.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list));
			//----- aktualizacja daty wiersza ----------------
			rsvDateCal.set(year, month, day);
			String dateStr = String.format(Locale.getDefault(), "%te %tb %tY", rsvDateCal, rsvDateCal, rsvDateCal);
			String timeStr = TimeFormatter.formatClock(getApplicationContext(), hr, mn);
			//--------- data -------------------------------
			final TextView rsvDateTv = new TextView(getApplicationContext());
			// The date text is the formatted day, two spaces and the start time from
			// TimeFormatter, aligned right in its cell.
			rsvDateTv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
			UiUtils.applyTextStyle(activity, rsvDateTv, R.style.dataForm_labelStyle);
			rsvDateTv.setText(dateStr + "  " + timeStr);
			rsvDateTv.setTextColor(textColor2);
			rsvDateTv.setSingleLine(true);
			rsvDateTv.setEllipsize(TextUtils.TruncateAt.END);
			rsvDateTv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			//---------pracownik------------------------------
			final TextView employeeTv = new TextView(getApplicationContext());
			employeeTv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, 0, 0);
			UiUtils.applyTextStyle(activity, employeeTv, R.style.dataForm_labelStyle);
			employeeTv.setTextColor(textColor4);
			employeeTv.setSingleLine(true);
			employeeTv.setEllipsize(TextUtils.TruncateAt.END);
			employeeTv.setGravity(Gravity.CENTER_VERTICAL);
			// One employee lookup per row, by the reservation's employee id.
			employeeTv.setText(EmployeeRepository.getEmployeeName(employeeId, activity, dbHelper));
			//---------czas trwania---------------------------
			int minutesLen = TimeFormatter.minutesBetween(

					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_minute)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_minute))
			);
			// Duration text comes from the same start-to-end minute count used in the range test.
			String durationStr = TimeFormatter.formatDuration(activity,minutesLen);
			final TextView durationTv = new TextView(getApplicationContext());
			durationTv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,0,0);
			UiUtils.applyTextStyle(activity, durationTv, R.style.dataForm_labelStyle);
			durationTv.setText(durationStr);
			durationTv.setTextColor(textColor3);
			durationTv.setSingleLine(true);
			durationTv.setEllipsize(TextUtils.TruncateAt.END);
			durationTv.setGravity(Gravity.CENTER_VERTICAL);

			//+++ kolor grupy ---++++++++++++++++++++
			final View colorBoxView = new View(activity);
			colorBoxView.setClickable(false);
			// A group missing from drawIds leaves the box without a background.
			Integer grpDrawId = drawIds.get(grpId);
			if(grpDrawId!=null)
				colorBoxView.setBackgroundResource(grpDrawId);

			//---------osoby------------------------------
			String personsStr = "";
			// A null or empty persons list leaves personsStr empty, and then no persons cell is
			// added to the row.
			if(listOfPersons!=null && !listOfPersons.isEmpty()) {
				List<Long> personsList = ReservationDb.parseIds(listOfPersons);
				for (long personId : personsList) {
					ContentValues rowValues = UserDao.getUserValues(personId,activity, dbHelper);
					if (rowValues != null) {
						String userSur = rowValues.getAsString(activity.getString(R.string.tc_user_surname));
						// The surname gets a trailing space only when it is not empty, so a
						// missing surname gives just the name.
						if (!userSur.isEmpty())
							userSur += " ";
						userSur += rowValues.getAsString(activity.getString(R.string.tc_user_name));
						// Names are joined as "( A, B" and closed below, so two people show as "(
						// A, B )".
						personsStr += personsStr.isEmpty() ? "( " : ", ";
						personsStr += userSur;
						// Once the text passes 100 characters it is cut to 100, "..." is added and
						// no more names are read. The closing " )" still follows.
						if (personsStr.length() > 100) {
							personsStr = personsStr.substring(0, 100) + "...";
							break;
						}
					}
				}
				// People who no longer load are skipped, so if none load the string stays empty
				// and no bracket is added.
				if (!personsStr.isEmpty())
					personsStr += " )";
			}
			final TextView personsTv = new TextView(activity.getApplicationContext());
			if(!personsStr.isEmpty()) {
				personsTv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
				personsTv.setGravity(Gravity.CENTER_VERTICAL);
				UiUtils.applyTextStyle(activity, personsTv, R.style.dataForm_labelStyle);
				personsTv.setText(personsStr);
				personsTv.setTextColor(textColor6);
				personsTv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				personsTv.setSingleLine(true);
				personsTv.setEllipsize(TextUtils.TruncateAt.END);
			}
			//--note ---
			String note = row.getValues().getAsString(activity.getString(R.string.tc_rsv_note));
			// A missing note becomes empty. Line breaks become spaces so it fits the single-line
			// cell, and more than 100 characters are cut with "...".
			if(note==null)
				note = "";
			note = note.replace("\n", " ");
			if(note.length()>100)
				note = note.substring(0,100) + "...";
			final TextView noteTv = new TextView(activity.getApplicationContext());
			noteTv.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH),0,activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0);
			noteTv.setGravity(Gravity.CENTER_VERTICAL);
			UiUtils.applyTextStyle(activity, noteTv, R.style.dataForm_labelStyle);
			noteTv.setText(note);
			noteTv.setTextColor(textTrdColor);
			noteTv.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			noteTv.setSingleLine(true);
			noteTv.setEllipsize(TextUtils.TruncateAt.END);
//-----end note ----
			CheckableRowView cView = new CheckableRowView(activity,  rsvId);
			cView.setButtonDrawable(checkboxStyle);
			// This recount is inline rather than a select method. It walks every checked row
			// again, so the result depends only on which rows are checked now.
			cView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!suppressCheckListener)
						return;
					// Rebuilt from scratch on each change, so unchecking a row drops its people
					// unless another checked reservation still lists them.
					selectedUserIds.clear();
					int msgsNum = 0;
					//tu liczyć zaznaczonych --
					int rowsCount = ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount();
					for(int i=0; i < rowsCount; i++){
						LinearLayout rowLayout = (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
						for(int j=0; j < rowLayout.getChildCount(); j++){
							if(rowLayout.getChildAt(j) instanceof CheckableRowView){
								if(((CheckableRowView)rowLayout.getChildAt(j)).isChecked()){
									long aRsvId = ((CheckableRowView)rowLayout.getChildAt(j)).getRowId();
									//znajdź wiersz
									ContentValues rsv = ReservationDb.getById(aRsvId,activity, dbHelper);
									// A reservation that no longer loads adds nobody.
									if(rsv!=null){
										String  aListOfPersons = rsv.getAsString(activity.getString(R.string.tc_rsv_persons_list));
										List<Long> theList = ReservationDb.parseIds(aListOfPersons);
										for(long aUserId : theList ){
											ContentValues uValues = UserDao.getUserValues(aUserId,activity, dbHelper);
											if(uValues==null)
												continue;
											// Phone numbers are trimmed; anything shorter than
											// four characters does not count as a number, and that
											// person is left out.
											String tel =  uValues.getAsString(activity.getString(R.string.tc_user_tel_no)).trim();
											if(tel.length()>=4) {
												// A person listed in several checked reservations is
												// counted and messaged once.
												if(!selectedUserIds.contains(aUserId)){
													selectedUserIds.add(aUserId);
													msgsNum++;
												}
											}
										}
									}
								}
							}
						}
					}
					((TextView)findViewById(R.id.msgsnum_tv)).setText("" + msgsNum);
					//----- /tu liczyć zaznaczonych -----------------------
					//----- zdjąć zaznaczenie z "zaznacz wszystko" jeśli tu odznaczono --------------
					if(!isChecked){
						// Keeps select-all consistent after a manual uncheck, muted so the rows
						// are not cleared.
						suppressCheckListener = false;
						((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);
						suppressCheckListener = true;
					}
				}
			});




			// Same invisible one-pixel placeholder as in the other lists, kept first so the
			// columns line up.
			final CheckBox cBox = new CheckBox(activity);
			cBox.setButtonDrawable(checkboxStyle);
			cBox.setWidth(1);
			cBox.setBackgroundColor(0x112233);

			//na wiersz, tak aby niezaznaczone nie wyróżniały się
			final LinearLayout checkLayout = new LinearLayout(activity);
			checkLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			checkLayout.setOrientation(LinearLayout.HORIZONTAL);
			checkLayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0,getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin),0);

			//dodaj pole wyboru
			checkLayout.addView(cView, checkCellParams);


			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.cb_rows_ll)).addView(checkLayout,rowParams);
				}
			});

			final LinearLayout tl = new LinearLayout(activity);
			tl.setOrientation(LinearLayout.HORIZONTAL);

			// Cell order is placeholder, group color, date and time, duration, employee, optional
			// persons, note.
			tl.addView(cBox, 	checkBoxParams);	//dummy
			tl.addView(colorBoxView, colorBoxParams);
			tl.addView(rsvDateTv, rsvCellParams);
			tl.addView(durationTv, rsvCellParams);
			tl.addView(employeeTv,rsvCellParams);
			if(!personsStr.isEmpty())
				tl.addView(personsTv, rsvCellParams);
			tl.addView(noteTv, rsvCellParams);

			tl.setPadding(0, 0, 0, 0);
			handler.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)activity.findViewById(R.id.text_rows_ll)).addView(tl,textRowParams );
				}
			});

		}
		// The size test counts every reservation the query returned, including ones filtered out
		// above.
		if(list.size()>0){
			handler.post(new Runnable() {
				@Override
				public void run() {
					((RelativeLayout)findViewById(R.id.allCboxRow_ll)).setVisibility(View.VISIBLE);
				}
			});
		}
		// Resets select-all muted before the posted rows are attached.
		suppressCheckListener = false;
		((CheckBox)activity.findViewById(R.id.all_cb)).setChecked(false);	//zdejm. CK z "zazn. wsz."
		suppressCheckListener = true;
	}

	/**
	 * True while listeners should react. Code that changes check states itself sets it false first
	 * and true again afterwards.
	 */
	boolean suppressCheckListener = true; //aby wymusić rzeczywista selekcję

	/**
	 * Sums up the user-group choice: collects the checked group ids, then keeps users in those
	 * groups with a usable phone number.
	 */
	private void selectCuGroupRecipients(){
		if(!suppressCheckListener)
			return;
		// The count shows 0 until the end, so with no checked group it stays 0 and selectedUserIds
		// stays empty.
		selectedUserIds.clear();
		((TextView)findViewById(R.id.msgsnum_tv)).setText("" + 0);
		ArrayList<Long> checkedGroups = new ArrayList<Long>();
		int rowsCount = ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount();
		for(int i=0; i < rowsCount; i++){
			LinearLayout rowLayout = (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
			for(int j=0; j < rowLayout.getChildCount(); j++) {
				if (rowLayout.getChildAt(j) instanceof CheckableRowView) {
					if (!((CheckableRowView) rowLayout.getChildAt(j)).isChecked())
						continue;
					// Each group id is added once, even if it appears on more than one checked
					// row.
					if (!checkedGroups.contains(((CheckableRowView) rowLayout.getChildAt(j)).getRowId())) {
						checkedGroups.add(((CheckableRowView) rowLayout.getChildAt(j)).getRowId());
					}
				}
			}
		}
		if(checkedGroups.size()==0)
			return;

		//-------- szukaj użytkowników w ewentualnie grupach zaznaczonych --
		int msgsNum = 0;
		// Every user row is loaded and filtered here by group id, not by a group query.
		ArrayList<ContentRow> list = UserDao.getAllUsers(-9999, activity,dbHelper	);
		if(list==null) return;
		TableRow tr;
		for(final ContentRow row : list) {
			tr = new TableRow(getApplicationContext());
			tr.setPadding(0, 0, 0, 0);
			// Users with no group id never match a checked group.
			Long clientsGrpId = row.getValues().getAsLong(activity.getString(R.string.tc_user_group_id));
			if (!checkedGroups.contains(clientsGrpId))
				continue;
			// Only a trimmed number of at least four characters counts; shorter ones leave the
			// user out.
			String tel = row.getValues().getAsString(activity.getString(R.string.tc_user_tel_no)).trim();
			if (tel.length() >= 4) {
				//jeżeli NIE PUSTY nr. tel  -----
				if (!selectedUserIds.contains(row.getId())) {
					// Each user id is added once; msgsNum grows with it, so the label equals the
					// list size.
					selectedUserIds.add(row.getId());
					msgsNum++;
				}
			}
		}
		((TextView)findViewById(R.id.msgsnum_tv)).setText("" + msgsNum);
	}

	//osoby z rezerwacji zaznaczonych pracowników w okresie
	private void selectEmployeeRecipients(){
		// Unlike the other two select methods it has no muting check here; its only caller, the
		// row listener, checks the flag already.
		selectedUserIds.clear();
		((TextView)findViewById(R.id.msgsnum_tv)).setText("" + 0);
		ArrayList<Long> checkedEmployers = new ArrayList<Long>();
		int rowsCount = ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount();
		for(int i=0; i < rowsCount; i++){
			LinearLayout rowLayout = (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
			for(int j=0; j < rowLayout.getChildCount(); j++) {
				if (rowLayout.getChildAt(j) instanceof CheckableRowView) {
					if (!((CheckableRowView) rowLayout.getChildAt(j)).isChecked())
						continue;
					if (!checkedEmployers.contains(((CheckableRowView) rowLayout.getChildAt(j)).getRowId())) {
						checkedEmployers.add(((CheckableRowView) rowLayout.getChildAt(j)).getRowId());
					}
				}
			}
		}
		// With no checked employee the count stays 0 and no reservation is read.
		if(checkedEmployers.size()==0)
			return;

		//-------- szukaj użytkowników z rezerwacji w okresie w ramach pracownika  --
		int msgsNum = 0;
		// Reservations from the query are filtered again below against the employee set and the
		// day test.
		ArrayList<ContentRow> list = ReservationDb.getReservationsInRange(activity, dbHelper,
				fromTime,
				toTime
		);
		if(list==null) return;

		Calendar rsvCal = Calendar.getInstance();
		TableRow rsv;
		for(final ContentRow row : list) {
			rsv = new TableRow(getApplicationContext());
			rsv.setPadding(0, 0, 0, 0);
			Long employerId = row.getValues().getAsLong(activity.getString(R.string.tc_rsv_emp_id));
			if (!checkedEmployers.contains(employerId))
				continue;
			//----- data ----
			rsvCal.set(Calendar.YEAR, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_year)));
			// The calendar is reset to the reservation day at 00:00:01 each time, so values from
			// the previous row do not carry over.
			rsvCal.set(Calendar.MONTH, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_month)));
			rsvCal.set(Calendar.DAY_OF_MONTH, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_day)));
			rsvCal.set(Calendar.HOUR_OF_DAY, 0);
			rsvCal.set(Calendar.MINUTE, 0);
			rsvCal.set(Calendar.SECOND, 1);
			long rsvDayBegin = rsvCal.getTimeInMillis();
			int minutesLen = TimeFormatter.minutesBetween(
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_minute)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_minute))
			);
			// Day start plus length is compared with the raw fromTime, and day start with the raw
			// toTime. A reservation on the to day starts at 00:00:01, which is before 23:56, so it
			// stays.
			rsvCal.add(Calendar.MINUTE, minutesLen);
			// Reservations outside the range add nobody.
			if(rsvCal.getTimeInMillis() < fromTime || rsvDayBegin > toTime) //z, do dnia
				continue;
			//----- id-s osób w liście (z  nr. tel. ) !!!
			List<Long> peopleIds = ReservationDb.parseIds(row.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list)));
			// Each listed person is loaded. Missing users and numbers shorter than four characters
			// after trimming are skipped, and repeats across reservations are added once.
			for(long personId : peopleIds){
                ContentValues personVal = UserDao.getUserValues(personId, activity, dbHelper);
                if (personVal == null)
                    continue;
                String tel = personVal.getAsString(activity.getString(R.string.tc_user_tel_no)).trim();
                if (tel.length() < 4)
                    continue;
                //jeżeli NIE PUSTY nr. tel  -----
                if (!selectedUserIds.contains(personId)) {
                    selectedUserIds.add(personId);
                    msgsNum++;
                }
            }
		}
		((TextView)findViewById(R.id.msgsnum_tv)).setText("" + msgsNum);
	}

	//użytkownicy występujący w zaznaczonych grupach rsv w okresie
	private void selectRsvGroupRecipients(){
		// Muted while code changes check states, so those changes do not trigger a recount.
		if(!suppressCheckListener)
			return;
		selectedUserIds.clear();
		((TextView)findViewById(R.id.msgsnum_tv)).setText("" + 0);
		ArrayList<Long> checkedGroups = new ArrayList<Long>();
		int rowsCount = ((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildCount();
		for(int i=0; i < rowsCount; i++){
			LinearLayout rowLayout = (LinearLayout)((LinearLayout)findViewById(R.id.cb_rows_ll)).getChildAt(i);
			for(int j=0; j < rowLayout.getChildCount(); j++) {
				if (rowLayout.getChildAt(j) instanceof CheckableRowView) {
					if (!((CheckableRowView) rowLayout.getChildAt(j)).isChecked())
						continue;
					if (!checkedGroups.contains(((CheckableRowView) rowLayout.getChildAt(j)).getRowId())) {
						checkedGroups.add(((CheckableRowView) rowLayout.getChildAt(j)).getRowId());
					}
				}
			}
		}
		if(checkedGroups.size()==0)
			return;

		//-------- szukaj użytkowników w ramach  --
		int msgsNum = 0;
		// The query gets -1 for both bounds, and the loop then applies the range using fromTime
		// and toTime.
		ArrayList<ContentRow> list = ReservationDb.getReservationsInRange(activity, dbHelper,
				-1,
				-1
		);
		if(list==null) return;

		Calendar rsvCal = Calendar.getInstance();
		TableRow rsv;
		for(final ContentRow row : list) {
			rsv = new TableRow(getApplicationContext());
			rsv.setPadding(0, 0, 0, 0);
			Long groupId = row.getValues().getAsLong(activity.getString(R.string.tc_rsv_grp_id));
			if (!checkedGroups.contains(groupId))
				continue;
			//----- data ----
			rsvCal.set(Calendar.YEAR, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_year)));
			rsvCal.set(Calendar.MONTH, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_month)));
			rsvCal.set(Calendar.DAY_OF_MONTH, row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_day)));
			rsvCal.set(Calendar.HOUR_OF_DAY, 0);
			rsvCal.set(Calendar.MINUTE, 0);
			rsvCal.set(Calendar.SECOND, 1);
			long rsvDayBegin = rsvCal.getTimeInMillis();
			int minutesLen = TimeFormatter.minutesBetween(
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_minute)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_hour)),
					row.getValues().getAsInteger(activity.getString(R.string.tc_rsv_end_minute))
			);
			rsvCal.add(Calendar.MINUTE, minutesLen);
			// Same day test as in selectEmployeeRecipients: day start plus length must not be
			// before fromTime, and day start must not be after toTime.
			if(rsvCal.getTimeInMillis() < fromTime || rsvDayBegin > toTime) //z, do dnia
				continue;
			//----- id-s osób w liście (z  nr. tel. ) !!!
			List<Long> peopleIds = ReservationDb.parseIds(row.getValues().getAsString(activity.getString(R.string.tc_rsv_persons_list)));
			for(long personId : peopleIds){
				ContentValues personVal = UserDao.getUserValues(personId, activity, dbHelper);
				if (personVal == null)
					continue;
				String tel = personVal.getAsString(activity.getString(R.string.tc_user_tel_no)).trim();
				if (tel.length() < 4)
					continue;
				//jeżeli NIE PUSTY nr. tel  -----
				if (!selectedUserIds.contains(personId)) {
					selectedUserIds.add(personId);
					msgsNum++;
				}
			}
		}
		((TextView)findViewById(R.id.msgsnum_tv)).setText("" + msgsNum);
	}

	/**
	 * Checked inside the number loop, which stops early if it turns false; sendToSelected sets it
	 * to true before the loop.
	 */
	boolean sending = true;
	//--------------  wysyłka do listy ---------------------------------------------------------------
    private int sendToSelected(){
		// Returns 1 without sending when the shown count is 0 or the text is blank; parseInt works
		// because the code only ever writes numbers there.
		if(Integer.parseInt(((TextView)findViewById(R.id.msgsnum_tv)).getText().toString())==0 ||
				((EditText)activity.findViewById(R.id.msg_text)).getText().toString().trim().length()==0)
			return 1;
		sending = true;
		String phones = "";
		// Users that no longer load are skipped.
		for(long userId : selectedUserIds) {
			ContentValues rowValues = UserDao.getUserValues(userId, activity, dbHelper);
			if(rowValues==null) continue;
			if(sending==false) break;
			// A comma goes in only once the list already holds a number. Example: two users give
			// "N1,N2" with no leading comma.
			if(sendType==1)
				phones += ( phones.trim().length()==0 ? "" :  "," ) + rowValues.getAsString(activity.getString(R.string.tc_user_tel_no));
		}
		// Joined numbers of five characters or fewer are not sent, yet the method still returns 0.
		if(phones.trim().length()>5)
			sendSms(phones, null);
		return 0;
	}
	/*--- wysyłka ---*/
	private synchronized int sendSms(String to, String body){
		// Cleared first so a send type other than 1 makes the method return 1.
		lastResult = null;
		if(sendType==1){
			sendSmsTo(to);
			lastResult = 0;
		}
		return lastResult==null ? 1 : lastResult;
	}
	/**
	 * Reads the message field again and gives up on null or empty text. The trimmed text goes out
	 * in one PhoneIntents.sendSms call with the comma-joined numbers.
	 */
	private void sendSmsTo(String to){
		if(((EditText)activity.findViewById(R.id.msg_text)).getText()==null)
			return;
		if(((EditText)activity.findViewById(R.id.msg_text)).getText().toString().isEmpty())
			return;
		PhoneIntents.sendSms(activity, to, ((EditText)activity.findViewById(R.id.msg_text)).getText().toString().trim());
	}

	//tytuł i ikona buttona trybu
	private void updateModeButton() {
		// Any mode outside the four cases leaves the label empty and the icon id -1.
		String currParamStr = "";
		int iconResourceId = -1;
		switch(mode){
			case modeCuGroup:
				currParamStr = activity.getString(R.string.text_smsCuGroup);
					// Saved themes numbered above 4 use the alternative icon set; this rule holds
					// for every mode except reservation groups, which always use ic_group2.
					iconResourceId = (UiUtils.getSavedTheme(activity) >4 ? R.drawable.ic_group_thl3 :   R.drawable.ic_group);
				break;
			case modeRsvGroup:
				currParamStr = activity.getString(R.string.text_smsRsvGroup);
				iconResourceId = R.drawable.ic_group2;
				break;
			case modeRsvDateAlt:
				currParamStr = activity.getString(R.string.text_smsRsvDate);
				iconResourceId = (UiUtils.getSavedTheme(activity) >4 ? R.drawable.ic_go2cal_thl :   R.drawable.ic_go2cal);
				break;
			case modeEmployee:
				currParamStr = activity.getString(R.string.text_smsEmployee);
				iconResourceId = (UiUtils.getSavedTheme(activity) >4 ? R.drawable.ic_employees_thl :   R.drawable.ic_employees);
				break;
		}
		((Button)findViewById(R.id.to_mode_btn)).setText(currParamStr );
		((Button)findViewById(R.id.to_mode_btn)).setCompoundDrawablesWithIntrinsicBounds(iconResourceId,0,0,0);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The helper created in onCreate is closed when the activity is destroyed.
		if(dbHelper!=null)
			dbHelper.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancelled picker, leaves the range unchanged;
		// request codes are not checked.
		if(resultCode!=RESULT_OK)
			return;

		// A date is taken only when year, month and day extras are all present.
		if(data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")){
			Calendar cal = Calendar.getInstance();
			// Seconds are zeroed here, while the hour and minute are set in each branch.
			cal.set(Calendar.SECOND, 0);
			// The from bound starts at 00:00 of the picked day and is saved under true, matching
			// what onCreate restores.
			if(pendingDateButtonId==R.id.from_btn) {
				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				fromTime = cal.getTimeInMillis();
				ReservationListUtils.saveTimeMillis(getApplicationContext(),true, fromTime);
				((Button) findViewById(R.id.from_btn))
						.setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));
			}else {
				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				// The to bound is set to 23:56 of the picked day and saved under false.
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 56);
				toTime = cal.getTimeInMillis();
				ReservationListUtils.saveTimeMillis(getApplicationContext(),false, toTime);
				((Button) findViewById(R.id.to_btn))
						.setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));
			}
			// Only the three modes that use the range are rebuilt; user-group mode ignores dates
			// and keeps its list.
			if(mode==modeRsvGroup)
				showRsvGroupList();
			else if(mode==modeRsvDateAlt)
				showRsvDateList();
			else if(mode==modeEmployee)
				showEmployeeList();
		}
	}

}
