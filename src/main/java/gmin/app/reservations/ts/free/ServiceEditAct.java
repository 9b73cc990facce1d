/*
 * Edits one service record (name, note, default duration, price and enabled flag) and creates,
 * updates or deletes it through ServiceTable. The "id" intent extra picks the mode: -1 means a new
 * service and hides the delete button, and any other value loads that record on the first onStart.
 * The duration is not typed; it is picked from a popup whose reply reaches durationCallback, which
 * stores minutes in durationMins and relabels the duration button. OK validates and saves, while
 * delete goes through a confirmation dialog whose reply reaches saveCallback; each successful path
 * finishes with RESULT_OK.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.data.ConfigDbSetup;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.FooterAnimator;
import app.data.PopupHelper;
import app.data.ServiceTable;
import app.data.UiUtils;

public class ServiceEditAct extends Activity {

	Activity activity = this;
	private FooterAnimator footerAnimator;
	private DbHelper dbHelper;
	/**
	 * -1 unless an id arrives with the intent; decides between insert and update on save.
	 */
	private long serviceId = -1;
	/**
	 * Chosen duration in minutes; -1 means none has been chosen yet, which blocks saving.
	 */
	private int durationMins = -1;
	private boolean fieldsLoaded = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * msg.arg1 carries the id of the option picked in the popup; e.g. btn_rsvDur_1h5 stores 90 and
	 * btn_rsvDur_4h5 stores (int)(4.5*60) = 270. Unknown ids return early and leave durationMins
	 * unchanged. Returning true marks the message as handled.
	 */
	Handler.Callback durationCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage (Message msg){
			switch (msg.arg1) {
				case R.id.btn_rsvDur_5min: durationMins = 5; break;
				case R.id.btn_rsvDur_10min: durationMins = 10; break;
				case R.id.btn_rsvDur_15min: durationMins = 15; break;
				case R.id.btn_rsvDur_20min: durationMins = 20; break;
				case R.id.btn_rsvDur_30min: durationMins = 30; break;
				case R.id.btn_rsvDur_45min: durationMins = 45; break;
				case R.id.btn_rsvDur_1h: durationMins = 60; break;
				case R.id.btn_rsvDur_1h5: durationMins = 90; break;
				case R.id.btn_rsvDur_2h: durationMins = 120; break;
				case R.id.btn_rsvDur_2h5: durationMins = 150; break;
				case R.id.btn_rsvDur_3h: durationMins = 180; break;
				case R.id.btn_rsvDur_3h5: durationMins = 210; break;
				case R.id.btn_rsvDur_4h: durationMins = 4*60; break;
				case R.id.btn_rsvDur_4h5: durationMins = (int) (4.5*60); break;
				case R.id.btn_rsvDur_5h: durationMins = 5*60; break;
				case R.id.btn_rsvDur_6h: durationMins = 6*60; break;
				case R.id.btn_rsvDur_7h: durationMins = 7*60; break;
				case R.id.btn_rsvDur_8h: durationMins = 8*60; break;
				case R.id.btn_rsvDur_10h: durationMins = 10*60; break;
				case R.id.btn_rsvDur_12h: durationMins = 12*60; break;
				default:
					// do nothing
					return true;
			}
			updateDurationButton();
			return true;
		}
	};

	/**
	 * Inverse of durationCallback: maps minutes back to the matching label. Values outside the
	 * listed set return without touching the button, so a stored duration of 25 leaves the
	 * button's previous text.
	 */
	private void updateDurationButton() {
		int text_id;
		switch (durationMins) {
			case 5: text_id = R.string.text_rsvDur_5min; break;
			case 10: text_id = R.string.text_rsvDur_10min; break;
			case 15: text_id = R.string.text_rsvDur_15min; break;
			case 20: text_id = R.string.text_rsvDur_20min; break;
			case 30: text_id = R.string.text_rsvDur_30min; break;
			case 45: text_id = R.string.text_rsvDur_45min; break;
			case 60: text_id = R.string.text_rsvDur_1h; break;
			case 90: text_id = R.string.text_rsvDur_1h5; break;
			case 120: text_id = R.string.text_rsvDur_2h; break;
			case 150: text_id = R.string.text_rsvDur_2h5; break;
			case 180: text_id = R.string.text_rsvDur_3h; break;
			case 210: text_id = R.string.text_rsvDur_3h5; break;
			case 4*60: text_id = R.string.text_rsvDur_4h; break;
			case 270: text_id = R.string.text_rsvDur_4h5; break;
			case 5*60: text_id = R.string.text_rsvDur_5h; break;
			case 6*60: text_id = R.string.text_rsvDur_6h; break;
			case 7*60: text_id = R.string.text_rsvDur_7h; break;
			case 8*60: text_id = R.string.text_rsvDur_8h; break;
			case 10*60: text_id = R.string.text_rsvDur_10h; break;
			case 12*60: text_id = R.string.text_rsvDur_12h; break;
			default: return;
		}
		Button btn_duration = (Button) activity.findViewById(R.id.duration_btn);
		btn_duration.setText(activity.getString(text_id));
	}


	/**
	 * Called by the OK button's listener with the clicked view's id. A failed check shows a timed
	 * message and returns while the screen stays open; otherwise the activity finishes with
	 * RESULT_OK.
	 */
	private void onButtonClick(int id) {
		ContentValues values = new ContentValues();
		switch(id) {
			case R.id.delete_btn:
				ServiceTable.deleteService(serviceId, activity, dbHelper);
				break;
			case R.id.ok_btn:
				// check compulsory fields
				if (((EditText) findViewById(R.id.item_name)).getText().toString() == null || ((EditText) findViewById(R.id.item_name)).getText().toString().isEmpty()) {
						// The message reuses the field's label with its colon stripped, followed
						// by " !".
						UiUtils.showTimedMessage(activity, getString(R.string.text_itemName).replace(":","")+" !");
						return;
				}
				if (durationMins == -1) {
					UiUtils.showTimedMessage(activity, getString(R.string.text_reserv_duration).replace(":","")+" !");
					return;
				}
				values.put(getResources().getString(R.string.tc_srvc_name), ((EditText) findViewById(R.id.item_name)).getText().toString().trim());
				values.put(getResources().getString(R.string.tc_srvc_note), ((EditText) findViewById(R.id.item_descr)).getText().toString().trim());
				values.put(getResources().getString(R.string.tc_srvc_def_dur_mins), durationMins);
				// Price defaults to 0 when blank or unparseable. A comma is read as the decimal
				// mark, so "12,50" is stored as 12.5.
				double price = 0;
				if (((EditText) findViewById(R.id.price_et)).getText().toString() != null && !((EditText) findViewById(R.id.price_et)).getText().toString().isEmpty()) {
					try {
						price = Double.parseDouble(((EditText) findViewById(R.id.price_et)).getText().toString().replace(",","."));
					} catch (Exception e) {}
				}
				values.put(getResources().getString(R.string.tc_srvc_price), price);
				// Stored as 1 or 0 rather than as a boolean.
				values.put(getResources().getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.isEnabled_cb)).isChecked() ? 1 : 0);

				// New services are inserted; existing ones are updated under serviceId.
				if (serviceId == -1) {
					ServiceTable.insertService(values, activity, dbHelper);
				}
				else {
					ServiceTable.updateService(serviceId, values ,activity, dbHelper);
				}
				break;
		}
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Reply from the delete confirmation dialog. Only a message whose arg1 is the ok button id
	 * deletes, and only for a saved service; the activity then finishes with RESULT_OK. Other
	 * replies leave the screen open.
	 */
	Handler.Callback saveCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage (Message msg){
			if (msg.arg1 == R.id.ok_btn) {
				if (serviceId != -1) {
					// delete the service
					ServiceTable.deleteService(serviceId, activity, dbHelper);
					setResult(RESULT_OK);
					finish();
				}
			}
			return false;
		}
	};


	/**
	 * Fills the form from the stored record when editing. A missing or empty record leaves the
	 * fields as the layout set them and also skips the unit label. For a new service the price
	 * shows 0.
	 */
	private void populateFields() {
		// if id is set in intent populate the fields
		ContentValues values = null;
		if (serviceId != -1) {
			values = ServiceTable.getServiceValues(serviceId, activity, dbHelper);
			if (values == null || values.size() == 0) return;
			((EditText) findViewById(R.id.item_name)).setText(values.getAsString(activity.getString(R.string.tc_srvc_name)));
			((EditText) findViewById(R.id.item_descr)).setText(values.getAsString(activity.getString(R.string.tc_srvc_note)));
			// Whole prices show without decimals and others with two; e.g. 25.0 gives "25" and
			// 12.5 gives "12.50". String.format uses the default locale, so the separator may be a
			// comma, which the save path reads back as a dot.
			double price = values.getAsDouble(activity.getString(R.string.tc_srvc_price));
			String format = "%.0f";
			if (price % 1.0 != 0) format = "%.2f";
			((EditText) findViewById(R.id.price_et)).setText(String.format(format, price));
			// Any stored value other than 0 counts as enabled.
			if (values.getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0) ((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(false);
			else ((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(true);
			// populateFields runs on the first onStart. Loading the stored duration only while it is
			// unset keeps a choice the user already made.
			if (durationMins == -1) durationMins = values.getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins));
			updateDurationButton();

		} else {
			((EditText) findViewById(R.id.price_et)).setText("0");
		}
		// add the payment unit to the label
		// keep only the first unit, before any comma or space
		String units=" "+ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
		if (units != null && !units.isEmpty()) ((TextView) findViewById(R.id.price_unit_tv)).setText(units);
	}




	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		UiUtils.applyActivityTheme(activity);
		// requestWindowFeature must run before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.service_edit_act);

		
		//-- 0) initialize =============================================================
		
		dbHelper = new DbHelper(getApplicationContext());

		// -1 when the extra is absent, which means a new service.
		serviceId = getIntent().getLongExtra("id", -1);

		//-- duration btn
		Button btn_duration = (Button) findViewById(R.id.duration_btn);
		btn_duration.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the duration options popup; the choice comes back through
				// durationCallback.
				PopupHelper.showOptionsDialog(activity, v, activity.getString(R.string.text_reserv_duration), PopupHelper.MODE_DUR_AUTO, durationCallback);
			}
		});


		//-- OK/Cancel Buttons =================================================
		
		ImageButton btn_ok = (ImageButton) findViewById(R.id.ok_btn);
		btn_ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onButtonClick(v.getId());
			}
		});


		// Deleting is offered only for an existing service and goes through a confirmation dialog
		// whose answer reaches saveCallback.
		if (serviceId != -1) {
			ImageButton btn_delete = (ImageButton) findViewById(R.id.delete_btn);
			btn_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					DeleteConfirmDialog.showDeleteDialog(v, "?", "", saveCallback, false);
				}
			});
		}
		else findViewById(R.id.delete_btn).setVisibility(View.GONE);
		
		ImageButton cancel_btn = (ImageButton) findViewById(R.id.cancel_btn);
		cancel_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Leaves without saving any edits.
				setResult(RESULT_CANCELED);
				finish();
			}
		});


		// C) finalize =======================================================

		footerAnimator = new FooterAnimator();
		// Sets up the footer menu once the layout is in place.
		footerAnimator.setupFooterMenu(activity);
    }


    @Override
    protected void onStart() {
        super.onStart();
		// Runs on the first start only, so edits made before the screen was hidden are kept when it
		// becomes visible again.
		if (!fieldsLoaded) {
			populateFields();
			fieldsLoaded = true;
		}
	}


	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate before the activity is destroyed.
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
