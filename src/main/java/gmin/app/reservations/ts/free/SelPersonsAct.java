/*
 * Shows every stored person as a checkbox row, lets the user narrow the rows with a name filter
 * and tick people, and returns the chosen people's phone numbers or e-mail addresses as one
 * comma-separated string. onCreate reads the contact type, a pass-through value and the
 * preselected ids from the starting intent. onStart loads the persons and calls populateRows,
 * which rebuilds all rows and runs again on each filter edit. selectedIds is the shared state:
 * checkbox listeners add and remove ids, populateRows reads it to restore ticks after a rebuild,
 * and the OK handler turns it into the result.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.data.ConfigDbSetup;
import app.data.ContentRow;
import app.data.DbHelper;
import app.data.ReservationDb;
import app.data.UiUtils;
import app.data.UserDao;
import widget.PersonCheckBox;

public class SelPersonsAct extends Activity {

	Activity activity = this;
	ConfigDbSetup settings = null;
	DbHelper dbHelper = null;
	ContentValues configValues = null;
	/**
	 * Static, so one list is shared by every instance of this activity; onStart replaces it with a
	 * fresh load each time the screen starts.
	 */
	private static ArrayList<ContentRow> personList = new ArrayList<ContentRow>();
	/**
	 * Ids of ticked persons, with new ticks appended at the end. The contains checks in the row
	 * listeners keep it free of duplicates, and it outlives row rebuilds, so ticks survive
	 * filtering.
	 */
	ArrayList<Long> selectedIds = new ArrayList<Long>();
	LayoutParams checkBoxParams;
	LayoutParams textParams;
	/**
	 * 1 asks for phone numbers and 2 for e-mail addresses. With any other value no row is dropped
	 * for missing contact data, and the OK handler appends no values.
	 */
	int contactType = 0;
	/**
	 * Read from the intent extra "svi" and only handed back in the result; nothing else here uses
	 * it.
	 */
	int selectedValueId = -1;


	/**
	 * Handles both buttons. For OK the result extras are "iss" (the joined contact values), "svi"
	 * when one was passed in, and "ct" unless it is -1.
	 */
	private void onButtonClick(View view) {
		Intent i = new Intent();

		if (view.getId() == R.id.cancel_btn) {
			setResult(RESULT_CANCELED, i);
			finish();
		}
		if (view.getId() == R.id.ok_btn) {
			String names = "";
			// Joins the contact value of each selected id in selectedIds order, looking each id up
			// in personList; e.g. ids [3, 7] with contactType 2 give "<email of 3>,<email of 7>".
			for (long id : selectedIds) {
				// search in the person list
				if (names.length()>0) names+=",";
				for (ContentRow contentRow : personList) {
					if (contentRow.getId()==id) {
						if (contactType == 1) names+=contentRow.getValues().getAsString(getString(R.string.tc_user_tel_no));
						else if (contactType==2) names+=contentRow.getValues().getAsString(getString(R.string.tc_user_email));
						else continue;
					}
				}
			}
			i.putExtra("iss", names);
			if (selectedValueId != -1) i.putExtra("svi", selectedValueId);
			if (contactType != -1) i.putExtra("ct", contactType);
			setResult(RESULT_OK, i);
			finish();
		}
	}


	/**
	 * Single entry point for rebuilding the rows; onStart calls it after loading personList.
	 */
	private void reload() {
		populateRows();
	}



	/**
	 * Discards every row and builds them anew from personList, the filter text and selectedIds, so
	 * it can be rerun after any of these change. The result is a header row followed by one
	 * horizontal LinearLayout per shown person, holding a PersonCheckBox and a name label.
	 */
	private void populateRows() {
		LinearLayout.LayoutParams dataRowParams = null;
		((LinearLayout) findViewById(R.id.data_rows_ll)).removeAllViews();
		dataRowParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		dataRowParams.topMargin = dataRowParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

		//-- HEADER
		// add a select all checkbox
		int cb_custom = UiUtils.getThemeResourceId(activity, R.attr.cb_custom);
		// Person rows pass the person's id as the second argument; the header passes -1.
		PersonCheckBox cb_header = new PersonCheckBox(SelPersonsAct.this, -1);
		// Used for the header and for every person row, so each row spans the full width.
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.topMargin = dataRowParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		cb_header = new PersonCheckBox(SelPersonsAct.this, -1);
		cb_header.setButtonDrawable(cb_custom);
		cb_header.setChecked(false);
		cb_header.setSingleLine();
		cb_header.setText("");	// create an empty string
		cb_header.setPadding(0, 0, 0, 0);
		// Select-all reaches only the boxes currently in data_rows_ll, so persons hidden by the
		// filter or by the contact-type check keep their selection state. Setting each row box
		// fires that row's own listener, which updates selectedIds; the header box is visited too,
		// but setting it to its current state fires nothing.
		cb_header.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			//= Compound button listener ===========================
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// set all the data rows to the header's state
				for (int i=0; i<((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount(); i++) {
					if (((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
						LinearLayout ll = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildAt(i);
						for (int j=0; j<ll.getChildCount(); j++) {
							if (ll.getChildAt(j) instanceof PersonCheckBox) {
								((PersonCheckBox)ll.getChildAt(j)).setChecked((isChecked));
							}
						}
					}
				}

			}
		});

		TextView tv_header = new TextView (activity);
		tv_header.setTextAppearance(activity, R.style.dataForm_labelStyle);
		tv_header.setSingleLine();
		tv_header.setText("");
		tv_header.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
		tv_header.setPadding(
				getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
		);

		LinearLayout ll_header = new LinearLayout(activity);
		ll_header.setOrientation(LinearLayout.HORIZONTAL);
		ll_header.addView(cb_header, checkBoxParams);
		ll_header.addView(tv_header);
		((LinearLayout) findViewById(R.id.data_rows_ll)).addView(ll_header, headerParams);
		//----


		for (final ContentRow list_elem : personList) {

			// add a linear layout, into which add the checkbox and the text view
			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setPadding(0, 0, 0, 0);

			// apply filter
			if (! ((EditText) findViewById(R.id.filter_edit)).getText().toString().trim().isEmpty()) {
				// Case-insensitive substring test: the trimmed text is lower-cased and quoted, so
				// characters like '.' or '*' match literally; e.g. "an" keeps a person named
				// "Anna".
				String regex = ".*"+Pattern.quote(((EditText) findViewById(R.id.filter_edit)).getText().toString().trim().toLowerCase())+".*";
				// A row stays when the surname (if present) or the first name contains the filter
				// text; otherwise the loop moves to the next person before anything is added to
				// the layout.
				if (! (
						// if neither the first nor the last name is matching the regex
						(list_elem.getValues().getAsString(activity.getString(R.string.tc_user_surname)) != null && list_elem.getValues().getAsString(activity.getString(R.string.tc_user_surname)).toLowerCase().matches(regex)) ||
								list_elem.getValues().getAsString(activity.getString(R.string.tc_user_name)).toLowerCase().matches(regex)
				)) {
					continue;
				}
			}

			//-- checkbox
			PersonCheckBox cb_box = new PersonCheckBox(SelPersonsAct.this, list_elem.getId());
			cb_box.setButtonDrawable(cb_custom);
			// Final copy of the id so the listener below can use it.
			final long rowId = list_elem.getId();
			cb_box.setChecked(false);
			cb_box.setSingleLine();
			cb_box.setText("");	// create an empty string
			cb_box.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
			cb_box.setPadding(0, 0, 0, 0);
			cb_box.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
				//= Compound button listener ===========================
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// if it has been checked add the id to a arraylist, so at the end
					// of the person selection I can retrieve it
					if (! isChecked) {
						if (selectedIds.contains(rowId)) selectedIds.remove(Long.valueOf(rowId));
					}
					else {
						if (! selectedIds.contains(rowId)) selectedIds.add(rowId);
					}
				}

			});
			// Restores a tick kept in selectedIds, e.g. after the filter text changes. setChecked
			// fires the listener above, and its contains check stops a duplicate add.
			if (selectedIds.size()>0 && selectedIds.contains(list_elem.getId())) cb_box.setChecked(true);
			ll.addView(cb_box, checkBoxParams);
			//-------

			// NAME
			String name = "";

			String surname = list_elem.getValues().getAsString(getString(R.string.tc_user_surname));
			if (surname != null && !surname.isEmpty()) {
				name += surname;
				name += " " + list_elem.getValues().getAsString(getString(R.string.tc_user_name));
			}


			// skip persons without the requested contact data
			if (contactType == 1 && (list_elem.getValues().getAsString(getString(R.string.tc_user_tel_no)) == null || list_elem.getValues().getAsString(getString(R.string.tc_user_tel_no)).isEmpty())) {
					// With contactType 1 or 2, persons lacking that value get no row, so they
					// cannot be ticked from this screen.
					continue;
			}
			if (contactType == 2 && (list_elem.getValues().getAsString(getString(R.string.tc_user_email)) == null || list_elem.getValues().getAsString(getString(R.string.tc_user_email)).isEmpty())) {
				continue;
			}

			//-- name
			TextView cb_text = new TextView(activity);
			cb_text.setTextAppearance(activity, R.style.dataForm_labelStyle);
			cb_text.setSingleLine();
			cb_text.setGravity(Gravity.CENTER_VERTICAL);
			cb_text.setText(UserDao.formatUserName(activity, dbHelper, list_elem.getId(), 2));
			cb_text.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
			ll.addView(cb_text, textParams);

			// the row click does nothing
			ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			((LinearLayout) findViewById(R.id.data_rows_ll)).addView(ll, headerParams);
		}
	}



	@Override
	protected void onDestroy() {
		// Closes the database helper opened in onCreate before the activity is torn down.
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}




	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}



	/**
	 * Sets up the window, layout, intent values, row layout params and listeners. The data itself
	 * is loaded in onStart, and the progress circle shown at the end stays visible until onStart
	 * has built the rows.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        UiUtils.applyActivityTheme(this);
        setContentView(R.layout.sel_persons_act);
		
        if (getIntent() != null) {
        	contactType = getIntent().getIntExtra("ct", 0);
			selectedValueId = getIntent().getIntExtra("svi", -1);
		}
        

		
		//-- 0) initialize =============================================================

		settings = new ConfigDbSetup(getApplicationContext());
		configValues = ConfigDbSetup.loadConfigValues(getApplicationContext());
		dbHelper = new DbHelper(getApplicationContext());
		
		// Preselected persons come from the "idss" string extra and replace the empty list created
		// with the field.
		selectedIds = ReservationDb.parseIds(getIntent().getStringExtra("idss"));

		// normal
		checkBoxParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1.f));
		checkBoxParams.setMargins(
				getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
				0,
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				0
		);
		checkBoxParams.gravity = (Gravity.CENTER_VERTICAL);
		// big
		textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.setMargins(
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0,
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				0
				);
		textParams.gravity = (Gravity.CENTER_VERTICAL);
		

		//=== GUI ==========================

        ((EditText) findViewById(R.id.filter_edit)).setText("");
        ((EditText) findViewById(R.id.filter_edit)).setHint(getApplicationContext().getResources().getString(R.string.text_enter_name_prompt));
        
		((EditText) findViewById(R.id.filter_edit)).addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				// Each text change rebuilds all rows. Ticks are kept because they live in
				// selectedIds, not in the views.
				populateRows();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});


		// One listener serves both buttons; onButtonClick tells them apart by view id.
		OnClickListener buttonListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick(v);
			}
		};
		findViewById(R.id.ok_btn).setOnClickListener(buttonListener);
		findViewById(R.id.cancel_btn).setOnClickListener(buttonListener);


		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

    }
 
    
    @Override
	protected void onPause() {
		super.onPause();
		
	}



	@Override
	protected void onResume() {
		super.onResume();

	}

    /**
     * Runs each time the screen starts: clears the rows, reloads the persons and rebuilds.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
    	//-- data rows
    	((LinearLayout) findViewById(R.id.data_rows_ll)).removeAllViews();
    	
		// Reloaded on every start, so changes made elsewhere show up when the user returns. The
		// full rows carry the e-mail address; an empty table gives an empty list.
		personList = UserDao.getAllUsers(-9999, activity, dbHelper);
		// Guards the loop in populateRows against a null result.
		if (personList == null) personList = new ArrayList<ContentRow>();
    	reload();
    	//---------

		// hide progress circle
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
    }
    
    

}
