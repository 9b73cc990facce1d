/*
 * Lets the user create a new customer record or edit an existing one, together with that
 * customer's vehicles, photos and optional phone-book contact. onCreate reads the configuration,
 * binds the input fields, takes the record id from the intent and wires the listeners; an id equal
 * to unknownId means a new, unsaved customer. Each onStart fills in hints and a default group for
 * a new customer, then calls loadUser, which copies stored values into still-empty fields and
 * rebuilds the vehicle and photo lists. handleButtonClick saves through insert or update, keeps
 * the linked contact in step, moves placeholder-owned vehicles and photos to a newly inserted id,
 * and returns the id to the caller. The shared state is userId, groupId and phoneBookId, and the
 * dialogs report back through the Handler callbacks.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.vehicles.ActVehicle;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import app.data.ActionPopup;
import app.data.AdBannerHelper;
import app.data.ConfigDbSetup;
import app.data.DeleteConfirmDialog;
import app.data.ContactsHelper;
import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.CustomerGroupDao;
import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.GroupDialogHelper;
import app.data.LicenseChecker;
import app.data.PermissionHelper;
import app.data.PhoneIntents;
import app.data.PhotoDatabase;
import app.data.PhotoFileManager;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;
import app.data.WhatsAppSupport;
import app.util.AppDialogs;
import app.ui.DialogBuilder;
import widgets.IdTableLayout;
import backup.BackupShare;

public class CreateUserActivity extends Activity {
	final Handler handler = new Handler();
	private AdView adView;
	/**
	 * Owner id given to vehicles added before the customer has a row; on the first save,
	 * handleButtonClick moves them to the new id.
	 */
	private final long noUserId = -2; // no vehicle owner
	private FooterAnimator dbLoader;
	private String userTableName;
	ConfigDbSetup appConfig; // screen configuration DB
	DbHelper dbHelper;
	/**
	 * Filled in onCreate; the useGsm entry is read here with trim().equals("Y"), so it must be
	 * present before any contact or delete action runs.
	 */
	private ContentValues settingsValues = null; // visible screen settings
	ProgressDialog waitDialog;

	private EditText firstNameField = null;
	private EditText nameField = null;
	private EditText telField = null;
	private String nameHint;
	private String telNoHint;
	/**
	 * Cleared by the enter-number option so that focusing the phone field does not reopen the
	 * number popup; the focus listener sets it back to true when the field loses focus.
	 */
	private boolean focusDialogEnabled = true; // open/close popup menu automatically
	/**
	 * Holds unknownId until the first successful save, which replaces it with the row id returned
	 * by the insert.
	 */
	private long userId;
	/**
	 * Taken from the "servant_id" extra and handed back unchanged as "servant_db_id" in the
	 * result.
	 */
	private long servantId;
	/**
	 * Loaded from R.integer.UNKNOWN_ID in onCreate before any comparison uses it.
	 */
	private static long unknownId;
	private EditText emailField = null;
	private EditText noteField = null;
	private Button groupButton = null;
	/**
	 * -1 means no group has been chosen yet; loadUser and onStart fill it only while it is -1, so
	 * a group the user picked survives later reloads.
	 */
	private long groupId = -1;
	/**
	 * A positive value is the id of the linked contact; zero or less means no contact is linked.
	 */
	private int phoneBookId = -1; // not (yet) saved to the phone book

	/**
	 * Path of the file the camera is asked to write; set by the take-photo button and cleared once
	 * the camera result is handled.
	 */
	String pendingPhotoPath;
	/** photo just taken in camera */
	Uri pendingPhotoUri;

	/*
	 * screen populating and updating
	 */
	private void showCustomerGroup(long cugrpId) {
		// When the group row cannot be found, the method returns before touching the button, so
		// groupId keeps its previous value.
		ContentValues cugrpValues = CustomGroupDao.getGroupValuesById(cugrpId, activity, dbHelper);
		if (null == cugrpValues)
			return;

		Button group = (Button) activity.findViewById(R.id.customer_group_sel_btn);
		// The button background comes from the group's constant id, passed through
		// CustomGroupDao.getServantIconRes.
		group.setBackgroundResource(CustomGroupDao.getServantIconRes(activity, cugrpValues.getAsInteger(activity.getString(R.string.tc_cugrp_const_id))));
		((Button) activity.findViewById(R.id.customer_group_sel_btn)).setTextColor(Color.WHITE);
		((Button) activity.findViewById(R.id.customer_group_sel_btn)).setText(cugrpValues.getAsString(activity.getString(R.string.tc_cugrp_name)));
		// groupId changes only after a successful lookup, so the id that is saved always matches
		// what the button shows.
		this.groupId = cugrpId;
	}

	/**
	 * Resolves an explicit service component named in string resources and asks the package
	 * manager for matching services. It returns true when at least one is found, meaning the
	 * call-log companion package is installed.
	 */
	public static boolean isCallLogServiceAvailable(Context ctx) {
		Intent serviceIntent = new Intent();
		serviceIntent.setClassName(ctx.getString(R.string.libcalllog_pkg),ctx.getString(R.string.libcalllog_clist_srvc));
		
		int services =ctx.getPackageManager().queryIntentServices(serviceIntent, 0).size(); 
		if ( 0 < services)
			return true;
		return false;
	}
	
	/**
	 * Rebuilds the vehicle area. Each vehicle becomes a line holding its type icon, followed by a
	 * clickable table of registration number, production year, make and model, and description.
	 */
	private void populateVehicles() {

		LinearLayout.LayoutParams index_lp =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		index_lp.gravity=Gravity.LEFT|Gravity.BOTTOM; 
		index_lp.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding);
		index_lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		
		
		LinearLayout indexLayout = (LinearLayout) findViewById(R.id.altcn_list_llayout);
		// loadUser runs on every onStart, so this method is called again after each return from
		// another screen; clearing first keeps vehicles from being listed twice.
		indexLayout.removeAllViews();
		
		ViewGroup.MarginLayoutParams layout_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layout_params.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
								 getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
								 getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
								 getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

		
		// Vehicles added while the customer is unsaved are stored under noUserId, so that owner id
		// has to be queried to show them.
		long vehOwnerId = userId;
		// vehicles of a not yet saved user are kept under a placeholder owner
		if (userId == unknownId) {
			vehOwnerId = noUserId;
		}
		// A null list adds nothing, and the area is left empty.
		ArrayList<ContentRow> vehicles = VehicleDao.listByOwner(activity, dbHelper, vehOwnerId);
		if (vehicles != null) {
				

			int idx = 0;
			for (final ContentRow vehicle : vehicles) {
				String registrationNo = vehicle.getValues().getAsString(getResources().getString(R.string.tc_veh_registration_no));
				int prod_year = vehicle.getValues().getAsInteger(getResources().getString(R.string.tc_veh_prod_year));
				String makeModel = vehicle.getValues().getAsString(getResources().getString(R.string.tc_veh_brand_type));
				String note = vehicle.getValues().getAsString(getResources().getString(R.string.tc_veh_note));


				TableLayout.LayoutParams vle_params = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				vle_params.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
										getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
										getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
										getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

				final IdTableLayout vehicleList = new IdTableLayout(activity, vehicle.getId());
				vehicleList.setColumnShrinkable(1, true);
				vehicleList.setPadding(
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), // left
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),  // top
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),  // right
						getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)); // bottom
				vehicleList.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.bg_ui_fragment_clickable));
				vehicleList.setOrientation(TableLayout.VERTICAL);
				// Each block gets a positional description, for example "fli_2" for the third
				// vehicle in the list.
				vehicleList.setContentDescription("fli_"+ idx);
				vehicleList.setClickable(true);
				vehicleList.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(activity, ActVehicle.class);
						intent.putExtra("oid", new Long(userId));
						intent.putExtra("id", new Long(vehicle.getId()));
						// Request code 12093 has no branch of its own in onActivityResult and
						// falls through to the group refresh there; the list itself is rebuilt by
						// the onStart that follows.
						startActivityForResult(intent, 12093);
					}
				});

				
				TextView registrationNoLabelEl = new TextView(activity);
				TextView registrationNoValueEl = new TextView(activity);
				registrationNoLabelEl.setTextAppearance(activity, R.style.add_user_label_style);
				registrationNoLabelEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textOrangeColor));

				registrationNoValueEl.setTextAppearance(activity, R.style.add_user_label_style);
				registrationNoValueEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));

				registrationNoLabelEl.setText(getResources().getString(R.string.text_RegistrationNumberC) + " ");

				registrationNoValueEl.setTypeface(null, Typeface.BOLD);
				registrationNoValueEl.setText(registrationNo);
				TableRow registrationRow = new TableRow(activity);
				registrationRow.addView(registrationNoLabelEl);
				registrationNoValueEl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				registrationRow.addView(registrationNoValueEl);
				vehicleList.addView(registrationRow, vle_params);

				TextView prodYearLabelEl = new TextView(activity);
				TextView prodYearValueEl = new TextView(activity);
				prodYearLabelEl.setTextAppearance(activity, R.style.add_user_label_style);
				prodYearLabelEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textBlueColor));

				prodYearValueEl.setTextAppearance(activity, R.style.add_user_label_style);
				prodYearValueEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));

				prodYearLabelEl.setText(getResources().getString(R.string.text_ProductionYearC)+" ");

				// A year of zero or less leaves the value cell blank, and only the label is shown.
				if (prod_year > 0) {
					prodYearValueEl.setText("" + prod_year);
				}


				TableRow prodYearRow = new TableRow(activity);
				prodYearRow.addView(prodYearLabelEl);
				prodYearValueEl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				prodYearRow.addView(prodYearValueEl);
				vehicleList.addView(prodYearRow, vle_params);

				TextView makeModelLabelEl = new TextView(activity);
				TextView makeModelValueEl = new TextView(activity);
				makeModelLabelEl.setTextAppearance(activity, R.style.add_user_label_style);
				makeModelLabelEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textBlueColor));

				makeModelValueEl.setTextAppearance(activity, R.style.add_user_label_style);
				makeModelValueEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));

				makeModelLabelEl.setText(getResources().getString(R.string.text_MakeAndModelC) + " ");
				makeModelValueEl.setText(makeModel);

				TableRow makeModelRow = new TableRow(activity);
				makeModelRow.addView(makeModelLabelEl);
				makeModelValueEl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				makeModelRow.addView(makeModelValueEl);
				vehicleList.addView(makeModelRow, vle_params);
				

				TextView descriptionLabelEl = new TextView(activity);
				TextView descriptionValueEl = new TextView(activity);
				descriptionLabelEl.setTextAppearance(activity, R.style.add_user_label_style);
				descriptionLabelEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textBlueColor));

				descriptionValueEl.setTextAppearance(activity, R.style.add_user_label_style);
				descriptionValueEl.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));

				descriptionLabelEl.setText(getResources().getString(R.string.text_Description) + " ");
				descriptionValueEl.setText(note);

				TableRow reservationNoteRow = new TableRow(activity);
				reservationNoteRow.addView(descriptionLabelEl);
				descriptionValueEl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				reservationNoteRow.addView(descriptionValueEl);
				vehicleList.addView(reservationNoteRow, vle_params);

				ImageView vehicleIconEl = new ImageView(activity);
				// The icon is picked by comparing the type column with VehicleDao.rowCount and
				// VehicleDao.version; any other type gets an ImageView with no image.
				if (vehicle.getValues().getAsInteger(getString(R.string.tc_veh_type)) == VehicleDao.rowCount) {
					vehicleIconEl.setImageResource(UiUtils.getThemeResourceId(activity, R.attr.ic_car_bw));
				} else 	if (vehicle.getValues().getAsInteger(getString(R.string.tc_veh_type)) == VehicleDao.version) {
					vehicleIconEl.setImageResource(UiUtils.getThemeResourceId(activity, R.attr.ic_motorbike_bw));
				}
				vehicleIconEl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
				LinearLayout indexLine = new LinearLayout(activity);
				LinearLayout.LayoutParams indexLineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				indexLine.setLayoutParams(indexLineParams);
				indexLine.setOrientation(LinearLayout.HORIZONTAL);
				indexLine.setGravity(Gravity.LEFT|Gravity.BOTTOM);
				// The icon line is added before the table, so every vehicle takes two children of
				// indexLayout.
				indexLine.addView(vehicleIconEl, index_lp);
				indexLayout.addView(indexLine, index_lp);

				indexLayout.addView(vehicleList, layout_params);

				idx++;
			}
		}
		indexLayout.invalidate();
	}

	/**
	 * Uses its own DbHelper, closed before the lists are rebuilt. Each stored value goes only into
	 * a field that is still blank after trimming, so text typed by the user or set from intent
	 * hints survives repeated onStart calls, for example after coming back from the camera.
	 */
	private void loadUser(long userId) {
		DbHelper daoHelper = new DbHelper(getApplicationContext());
		String[] columns = {
				BaseColumns._ID, 
				getResources().getString(R.string.tc_user_group_id),
				getResources().getString(R.string.tc_user_phonebook_id),
				getResources().getString(R.string.tc_user_name),
				getResources().getString(R.string.tc_user_surname),
				getResources().getString(R.string.tc_user_tel_no),
				getResources().getString(R.string.tc_user_email),
				getResources().getString(R.string.tc_user_address),
				getResources().getString(R.string.tc_user_note)
				};
		String[] selectionArgs = {"" + userId};
		Cursor userCursor = daoHelper.getReadableDatabase().query(userTableName, columns, // The columns to select
				BaseColumns._ID + " = ?", // The columns for the WHERE clause
				selectionArgs, // The values for the WHERE clause
				null, // don't group the rows
				null, // don't filter by row groups
				null, // The sort order
				null // limit
		);

		// For a new customer there is no matching row, so the fields and group stay as they are
		// and only the vehicle and photo lists are built.
		if (userCursor != null && userCursor.moveToFirst()) {
			if (firstNameField.getText().toString().trim().length() == 0 ) {
				// The surname column fills firstNameField and the name column fills nameField;
				// handleButtonClick writes them back with the same pairing.
				firstNameField.setText(userCursor.getString(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_surname))));
			}
			if (nameField.getText().toString().trim().length() == 0 ) {
				nameField.setText(userCursor.getString(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_name))));
			}

			if (telField.getText().toString().trim().length() == 0) {
				telField.setText(userCursor.getString(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_tel_no))));
			}
			if (emailField.getText().toString().trim().length() == 0) {
				emailField.setText(userCursor.getString(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_email))));
			}
			if (((EditText) findViewById(R.id.address)).getText().toString().trim().length() == 0) {
				((EditText) findViewById(R.id.address)).setText(userCursor.getString(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_address))));
			}
			if (noteField.getText().toString().trim().length() == 0) {
				noteField.setText(userCursor.getString(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_note))));
			}
			// The checkbox is first cleared and is then checked only for a positive phone-book id;
			// the id is also cached for the later save and delete.
			Integer phBookId = userCursor.getInt(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_phonebook_id)));
			((CheckBox) this.findViewById(R.id.chk_cp_to_phone)).setChecked(false);
			if (null != phBookId ) {
				phoneBookId = phBookId;
				if (phBookId > 0) {
					((CheckBox) this.findViewById(R.id.chk_cp_to_phone)).setChecked(true);
				}
			}
			// A group already chosen on screen takes priority over the stored one.
			if (groupId == -1) { // keep always choices made by user
				groupId = userCursor.getLong(userCursor.getColumnIndex(getResources().getString(R.string.tc_user_group_id)));
			}
			showCustomerGroup(groupId);   
		}

		if (userCursor != null) {
			userCursor.close();
		}
		daoHelper.close();
		// show vehicles
		populateVehicles();
		// The photo list is titled with the two name fields joined by a space.
		new PhotoFileManager(activity, dbHelper).showPhotoList(userId, firstNameField.getText() + " " + nameField.getText());
	}

	
	/**
	 * Receives the choice from the delete confirmation dialog. arg1 holds the id of the pressed
	 * button, and any button other than OK cancels. Photos are removed first, then the contact
	 * when allowed, then the row. The result carries unknownId as "user_db_id" so the caller can
	 * tell the record is gone.
	 */
	Handler.Callback deleteCallback =
			new Handler.Callback() {
		public boolean handleMessage(android.os.Message msg) {
			if (msg.arg1 != R.id.ok_btn) { // canceled
				return false;
			}
			if (userId != unknownId) {
				PhotoDatabase.deletePhotosForEmployee(userId, activity, dbHelper);
			    DbHelper daoHelper = new DbHelper(getApplicationContext());
				String[] selectionArgs = {"" + userId};
				// The contact is removed only on an SMS-capable device with useGsm set to "Y", a
				// positive phoneBookId and arg2 equal to 1.
				if (PhoneIntents.isSmsCapable(activity.getApplicationContext())
						&& (settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"))) {
					if (phoneBookId > 0 )
					if (msg.arg2 ==1) {
					ContactsHelper.deleteContact(
							activity, 
							phoneBookId);												
				}
				}
				daoHelper.getWritableDatabase().delete(
								userTableName, 
								BaseColumns._ID + " = ?", 
								selectionArgs);
				daoHelper.close();

				Intent result2 = new Intent();
				result2.putExtra("user_db_id", unknownId);
				setResult(RESULT_OK, result2);
				finish();
			}
			return false;
		}
	};

	/**
	 * Dispatches on the id of the clicked view and always returns true. OK validates, saves and
	 * finishes; cancel finishes; delete opens the confirmation dialog, whose answer arrives in
	 * deleteCallback.
	 */
	public boolean handleButtonClick(View view) {
		Intent result = new Intent();

		if (view.getId() == R.id.ok_btn) {
			// The record is saved only if at least one of the two name fields has two or more
			// characters after trimming. For example "Jo" with an empty surname saves, while "A"
			// with an empty surname returns without doing anything.
			if ((this.firstNameField.getText().toString().trim().length() < 2) && (this.nameField.getText().toString().trim().length() < 2)) {
				return true;
			}
			DbHelper daoHelper = new DbHelper(getApplicationContext());

			ContentValues values = new ContentValues();
			values.clear();
			values.put(getResources().getString(R.string.tc_user_group_id), this.groupId);
			values.put(getResources().getString(R.string.tc_user_surname), this.firstNameField.getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_name), this.nameField.getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_tel_no), this.telField.getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_email), this.emailField.getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_address), ((EditText) this.findViewById(R.id.address)).getText().toString().trim());
			values.put(getResources().getString(R.string.tc_user_note), this.noteField.getText().toString().trim());
			
			
			// With the checkbox set, a contact is created for a new customer, or for a saved one
			// when the condition on phoneBookId holds.
			if (((CheckBox) findViewById(R.id.chk_cp_to_phone)).isChecked()) {
				if ((userId != unknownId && phoneBookId == unknownId) || (userId == unknownId)) {
					// A true result means a permission request is still pending, so the method
					// returns without saving, and the user has to press OK again once access is
					// granted.
					boolean permissionRequired = PermissionHelper.requestPermissionGroup(CreateUserActivity.this, new Handler(), 1);				    	
					if(true == permissionRequired) { // wait for req.result
						return true;
					}					
					phoneBookId = ContactsHelper.insertContact(
							activity, 
							this.firstNameField.getText().toString().trim(), 
							this.nameField.getText().toString().trim(), 
							this.telField.getText().toString().trim(), 
							this.emailField.getText().toString().trim(), 
							((EditText) this.findViewById(R.id.address)).getText().toString().trim());
				}
			} else {
				// With the checkbox cleared and a contact linked, the contact is removed and the
				// id reset to -1, so the save below stores -1.
				if (PhoneIntents.isSmsCapable(activity.getApplicationContext())
						&& (settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y"))) {
					if (phoneBookId > 0) { // exists & deselected store for this user
						boolean permissionRequired = PermissionHelper.requestPermissionGroup(CreateUserActivity.this, new Handler(), 1);
						if (true == permissionRequired) { // wait for req.result
							return true;
						}
						ContactsHelper.deleteContact(activity, phoneBookId);
						phoneBookId =-1;
					}
				}
			}
			// For a saved customer the phone-book id is written with the other columns, and a
			// linked contact receives the same trimmed field values.
			if (userId != unknownId) {
				String[] selectionArgs = {"" + userId};							
				values.put(getResources().getString(R.string.tc_user_phonebook_id), this.phoneBookId);
				if (phoneBookId > 0) {
					ContactsHelper.updateContact(
						activity, 
						phoneBookId, 
						this.firstNameField.getText().toString().trim(), 
						this.nameField.getText().toString().trim(), 
						this.telField.getText().toString().trim(), 
						this.emailField.getText().toString().trim(), 
						((EditText) this.findViewById(R.id.address)).getText().toString().trim());
				}
				daoHelper.getWritableDatabase().update(
						userTableName, 
						values, 
                        BaseColumns._ID + " = ?", 
                        selectionArgs);
			} else {
				// insertOrThrow throws on failure instead of returning -1. The new row id becomes
				// userId, so later calls in this activity treat the customer as saved.
				userId = 
						daoHelper.getWritableDatabase().insertOrThrow(
						userTableName, 
						null,
						values);

				String[] selectionArgs = {"" + userId};
				// The insert did not include the phone-book id, so it is written by a second
				// update against the new row.
				values.clear();
				values.put(getResources().getString(R.string.tc_user_phonebook_id), this.phoneBookId);
				daoHelper.getWritableDatabase().update(
						userTableName, 
						values, 
                        BaseColumns._ID + " = ?", 
                        selectionArgs);
			// move eventual vehicle photo 
				PhotoDatabase.claimOrphanPhotos(this.userId, activity, daoHelper);
				// move eventual vehicles
				VehicleDao.changeOwner(noUserId, userId, activity, daoHelper);
			}
				// This runs on both branches. For a new customer the placeholder vehicles were
				// just moved to the new id; any still owned by noUserId are removed.
				VehicleDao.deleteByOwner(noUserId, activity, daoHelper);
			

			daoHelper.close();

			// The caller receives the row id, both name fields and the servant id passed in.
			result.putExtra("user_db_id", userId);
			result.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), this.firstNameField.getText().toString());
			result.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), this.nameField.getText().toString());
			result.putExtra(

				"servant_db_id", this.servantId);
			setResult(RESULT_OK, result);
			finish();
		}
		// For a saved customer, cancel still reports RESULT_OK with the current field text,
		// including edits that were not saved; for a new customer it reports RESULT_CANCELED.
		if (view.getId() == R.id.cancel_btn) {
			if (userId != unknownId) {
				result.putExtra("user_db_id", userId);
				result.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_surname), this.firstNameField.getText().toString());
				result.putExtra(getApplicationContext().getResources().getString(R.string.tc_user_name), this.nameField.getText().toString());
				setResult(RESULT_OK, result);
			} else {
				setResult(Activity.RESULT_CANCELED, result);
			}
			result.putExtra("servant_db_id", this.servantId);
			finish();
		}
		// Delete only acts for a saved customer. The two calls differ only in the last flag, which
		// is true when a phone-book contact is linked.
		if ((view.getId() == R.id.delete_btn) && (userId != unknownId)) {
			if (phoneBookId > 0) {
				DeleteConfirmDialog.showDeleteDialog(
					view, 
					"?", 
					"",
					deleteCallback, true);
			} else {
				DeleteConfirmDialog.showDeleteDialog(
					view, 
					"?",
					"",
					deleteCallback, false);
			}
		}

		return true;

	}

	@Override
	protected void onDestroy() {
		// Hides the wait dialog, releases the ad view, then closes the shared DbHelper before the
		// superclass teardown.
		if(waitDialog != null) {
			waitDialog.hide();
		}
		if (adView != null) {						
			adView.destroy();	
		}
		if(dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {						
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(waitDialog != null)
			waitDialog.hide();
		if (adView != null) {						
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs every time the activity becomes visible, so the hint and group defaults
		// below are applied only to blank fields or to an unset group.
		if (userId == unknownId) {
			((ImageButton) this.findViewById(R.id.delete_btn)).setEnabled(false);

			try {
				if (telField.getText().toString().trim().length() == 0 ) {
					// The phone-number hint comes from an intent extra keyed by the phone column
					// name; any error while reading it is ignored.
					String h = getIntent().getStringExtra((getApplicationContext().getResources().getString(R.string.tc_user_tel_no)));
					telNoHint = h;
					telField.setText(telNoHint);
				}
			} catch (Exception x) {
				;
			}
			
			try {
				if (firstNameField.getText().toString().trim().length() == 0 
				&&  nameField.getText().toString().trim().length() == 0 ) {
					// The same name hint is put into both name fields.
					String h = getIntent().getStringExtra((getApplicationContext().getResources().getString(R.string.tc_user_name)));
					nameHint = h;
					firstNameField.setText( nameHint);
					nameField.setText(nameHint);
				}
			} catch (Exception x) {
				;
			}
			
			if (groupId == -1) {
				groupId =CustomerGroupDao.getDefaultId(getApplicationContext());
				// With no default group available the activity closes. No result has been set, so
				// the caller sees RESULT_CANCELED.
				if (groupId == -1) {
					finish();
					return;
				}
				showCustomerGroup(groupId);
			}
		}
		// Runs for new and saved customers alike; for a new one it only builds the vehicle and
		// photo lists.
		loadUser(userId);
	}


	/**
	 * Dismisses the popup first, then reloads the stored customer values, so the action uses saved
	 * data and not unsaved edits on screen. It does nothing when the row cannot be loaded.
	 */
	private void handleContactAction(View v, PopupWindow popup) {
		popup.dismiss();
		switch (v.getId()) {
			case R.id.whatsapp_btn:
			case R.id.whatsapp_ll:{
			ContentValues userValues = UserDao.getUserValues(this.userId, activity, dbHelper);
			if (null == userValues)
				break;
	
			String to = userValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
			// Prefixing with "" keeps name non-null, and the second name part is appended only
			// when the first part is not empty.
			String name = "" +userValues.getAsString(getString(R.string.tc_user_surname));
			
			if (!name.isEmpty()) {
				name += " " + userValues.getAsString(getString(R.string.tc_user_name));
			}
			WhatsAppSupport.showWhatsAppDialog(activity, to, name);
			} 
			 break;
			 
		case R.id.call_btn:
		case R.id.sms_btn: {
			ContentValues userValues = UserDao.getUserValues(this.userId, activity, dbHelper);
			if (null == userValues)
				break;

			String to = userValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
			
			// The message body starts from the configured template. Its first-name, name and
			// signature placeholders are replaced with UserDao.formatUserName results in modes 0
			// and 1 and with the configured signature.
			String body = 
					appConfig.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate));
				body = body.replace(
						activity.getString(R.string.smsPattern_fname), 
						UserDao.formatUserName(activity, dbHelper, userId, 0));
				body = body.replace(
						activity.getString(R.string.smsPattern_name),
						UserDao.formatUserName(activity, dbHelper, userId, 1));
			body = body.replace(
					activity.getString(R.string.smsPattern_signature), 
						appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));
			
			if (v.getId() == R.id.email_btn) { // ignore 'to'
				String destMail  = userValues.getAsString(activity.getString(R.string.tc_user_email)).trim();
				if (destMail.length() < 4)
					break;
				
				Intent mIntent = new Intent(android.content.Intent.ACTION_SEND);
				String to1[] = { destMail };
				mIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to1);
				mIntent.putExtra(android.content.Intent.EXTRA_SUBJECT," ... ?");
				mIntent.putExtra(android.content.Intent.EXTRA_TEXT,body);
				mIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(mIntent, getResources().getString(R.string.text_email)));      
			} else if (v.getId() == R.id.sms_btn){				
				// Numbers shorter than four characters are ignored, and nothing is sent or dialed.
				if (to.length() < 4)
					break;
				
			  PhoneIntents.sendSms(this,to,body);
			}
			else {
				if (to.length() < 4)
					break;
				
			  PhoneIntents.dialNumber(this,to);
			}
		} break;
		}
	}
	/**
	 * Builds the contact popup. Edit, search, e-mail and timeline rows are hidden, and call and
	 * SMS rows stay only when useGsm is "Y" and the device can make voice calls or send SMS.
	 * Buttons are then wired according to the contact flags of the stored customer.
	 */
	public void showContactOptions(View v, String header) {
		DialogBuilder builder = new DialogBuilder();
		builder.create(activity, R.layout.cu_list_item_dialog);
		final View layout = builder.getContentView();
		final PopupWindow popup = builder.getPopupWindow();
		builder.setTitle(header);

		layout.findViewById(R.id.edit_btn_ll).setVisibility(View.GONE);
		layout.findViewById(R.id.search_btn_ll).setVisibility(View.GONE);
		layout.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		layout.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
		
		boolean useGsm =	ConfigDbSetup.queryConfigValue(activity,
				activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
		if( ! (useGsm && PhoneIntents.isVoiceCapable(activity)) ) {
			layout.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		if( ! (useGsm && PhoneIntents.isSmsCapable(activity)) ) {
			layout.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		}
		// bit 2: e-mail known, bit 1: phone number known
		int contactValues = UserDao.getContactFlags(this.userId, activity, dbHelper);
		if((contactValues & 2) != 0) {
			((Button) layout.findViewById(R.id.email_btn)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					handleContactAction(v, popup);
					return;
				}
			});	
		} else {
			layout.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		}
		// SMS and call are wired only when the configuration allows phone use and a phone number
		// is stored; otherwise both rows are hidden.
		if (settingsValues.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") &&
				((contactValues & 1) != 0)) {
			((Button) layout.findViewById(R.id.sms_btn)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					handleContactAction(v, popup);
					return;
				}
			});	
			((Button) layout.findViewById(R.id.call_btn)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					handleContactAction(v, popup);
					return;
				}
			});	
		} else {
			layout.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			layout.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		// The messaging-app row appears only when that app is installed and a phone number is
		// stored.
		if( WhatsAppSupport.isWhatsAppInstalled(activity) && ((contactValues & 1) != 0)) {
			layout.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.whatsapp_btn).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					handleContactAction(v, popup);
					return;
				}
			});	
		}
		else {
			layout.findViewById(R.id.whatsapp_ll) .setVisibility(View.GONE);
		}
		
		// When none of the call, SMS or messaging rows is visible the popup is never shown, for
		// example on a device without telephony and without the messaging app.
		if ( layout.findViewById(R.id.sms_btn_ll).getVisibility() != View.VISIBLE
				&& layout.findViewById(R.id.call_btn_ll).getVisibility() != View.VISIBLE
				&& layout.findViewById(R.id.whatsapp_ll).getVisibility() != View.VISIBLE) {
			return;
		}

		builder.show(activity, v, UiUtils.getSavedTheme(activity));
	}

	/**
	 * Shows a dialog explaining that the call-log library is needed, with a link to get it.
	 */
	public static void showCallLogRequired(Activity act) {
		AppDialogs.showLinkDialog (act, "!",
				act.getString(R.string.text_CallLogLibRequired),
				"http://www.apps.example/apps/CallLogLib");
		return;
	}
	/**
	 * Refers to this instance, which anonymous listeners and static helpers use as their Context.
	 */
	private final Activity activity = this;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Check which request we're responding to
		if (requestCode == 21092) { // call log picker
			// The call-log picker returns the chosen number in "cn"; a missing intent or extra
			// means the user cancelled, and the field stays unchanged.
			if (data == null) {
				return;	
			}
			if (! data.hasExtra("cn")) { // cancelled
				return;	
			}
			telField.setText(data.getStringExtra("cn"));
         	return;
		}
		// After a successful capture, the file at pendingPhotoPath is imported for the current
		// userId, the photo list is refreshed and the temporary URI grants are revoked; any
		// exception is ignored. The pending path and URI are cleared whatever the result.
		if (requestCode == getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID)) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					PhotoFileManager imgManager = new PhotoFileManager(activity, dbHelper);
					imgManager.importPhoto(activity,this.userId,this.pendingPhotoPath);
					imgManager.showPhotoList(userId, firstNameField.getText() + " " + nameField.getText());
					getApplicationContext().revokeUriPermission(this.pendingPhotoUri,Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    } catch (Exception e) { 
                     ;
				    }
			 }
			this.pendingPhotoPath =null;
			this.pendingPhotoUri =null;
			return;
		}
		if (requestCode == 21091) {
			return;
		}
		// The note editor returns the target column in "dcn" and the text in "t"; only the note
		// column is handled. Posting the update delays it until the current lifecycle callbacks
		// have finished.
		if (requestCode == getResources().getInteger(R.integer.EDIT_TEXT_ACTIVITY_ID) && resultCode == Activity.RESULT_OK ) {
				if (data.getStringExtra("dcn").equals(activity.getString(R.string.tc_user_note))) {
					new Handler().post(new Runnable() {
							public void run() {
								((EditText) findViewById(R.id.note)).setText(data.getStringExtra("t"));
	                        }
						});
				}
		}
		else {
			// Any other result, such as from the vehicle or group editors, re-shows the group,
			// falling back to the default group when none is set.
			if (groupId == -1) {
				groupId = CustomerGroupDao.getDefaultId(getApplicationContext());
			}
			showCustomerGroup(groupId);
	       }
	}
    

    
    /**
     * Handles the two options of the phone-number popup, identified by the button id in arg1.
     */
    Handler.Callback phoneDialogCallback = new Handler.Callback() {
    	 public boolean handleMessage(Message msg) {
    		int mode = msg.arg1;
    		
    		if (mode == R.id.from_calllog_btn) {
    			// Without the call-log service only the explanatory dialog is shown; otherwise the
    			// library's list activity is started with the saved theme in "thi", and its answer
    			// returns under request code 21092.
    			if (false == isCallLogServiceAvailable(CreateUserActivity.this.activity)) {
    				showCallLogRequired(activity);
    				return false;
    			}
    			Intent intent = new Intent("android.intent.action.MAIN");
    			intent.setClassName(
    					getString(R.string.libcalllog_pkg),
    					getString(R.string.libcalllog_clist_act));
    			intent.putExtra("thi", UiUtils.getSavedTheme(activity));
    			startActivityForResult (intent, 21092);
    		} else if (mode == R.id.enter_number_btn) {
    			// suppress dialog after keyb closes
    	    	Handler handler = new Handler();
    			// After a 30 ms delay, focusDialogEnabled is cleared before focus moves to the
    			// phone field, so the focus listener does not reopen this popup; the soft keyboard
    			// is then shown for typing.
    			handler.postDelayed(new Runnable(){
    				public void run() {    					
    					try {
    						focusDialogEnabled = false;
    						EditText source = (EditText)findViewById(R.id.tel_no);
    						source.requestFocus();
    						InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
						} catch (Exception e) {
							;
						}
    				}}, 30);
    		}
 			return false;
    	 }
   	};
    	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated views use it.
		UiUtils.applyActivityTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_user);
		// The banner container is shown and filled only when no active license is found.
		if (LicenseChecker.hasActiveLicense(activity) == false) {
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			LinearLayout adBannerContainer = (LinearLayout) findViewById(R.id.adViewContainer);
			AdBannerHelper adBannerHelper = new AdBannerHelper();
			adBannerHelper.showNonPersonalizedAdBanner(activity, adBannerContainer);
		} else {
			findViewById(R.id.adViewContainer).setVisibility(View.GONE);
		}
		pendingPhotoPath =null;
		pendingPhotoUri =null;
		
		
		appConfig = new ConfigDbSetup(getApplicationContext());
		settingsValues = ConfigDbSetup.loadConfigValues(getApplicationContext());
		dbHelper = new DbHelper(activity);
		 
       waitDialog = new ProgressDialog(activity);
	   waitDialog.setMessage(activity.getString(R.string.text_Wait));
	   waitDialog.setCancelable(false);
		
		
	   	
		firstNameField = (EditText) findViewById(R.id.first_name);
		nameField = (EditText) findViewById(R.id.name);
		telField = (EditText) findViewById(R.id.tel_no);
		emailField = (EditText) findViewById(R.id.email);
		noteField = (EditText) findViewById(R.id.note);
		groupButton = (Button)  findViewById(R.id.customer_group_sel_btn);

		userTableName = getApplicationContext().getResources().getString(R.string.db_tbl_user);
		// unknownId has to be loaded before the intent extras are read, because it is the default
		// for both ids.
		unknownId = (long) getApplicationContext().getResources().getInteger(R.integer.UNKNOWN_ID);

		// A missing "user_db_id" extra leaves userId at unknownId, which puts the screen into
		// new-customer mode.
		userId = this.getIntent().getLongExtra("user_db_id", unknownId);
		telNoHint ="";
		servantId = this.getIntent().getLongExtra("servant_id", unknownId);

		findViewById(R.id.callsms_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showContactOptions(v, "?");
			}
		});
		((ImageButton) this.findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handleButtonClick(v);
			}
		});
		// The delete button is hidden for a new user, so its listener is attached only otherwise.
		if (userId == unknownId) {
			((ImageButton) this.findViewById(R.id.delete_btn)).setVisibility(View.GONE);
		} else {
			((ImageButton) this.findViewById(R.id.delete_btn)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					handleButtonClick(v);
				}
			});
		}
		((ImageButton) this.findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				handleButtonClick(v);
			}
		});
		groupButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				GroupDialogHelper.showGroupSelectDialog(activity, v, dbHelper, groupPickCallback);
			}
		});
		((ImageButton) this.findViewById(R.id.edit_cu_group_btn)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the group editor for the group currently selected; its result ends up in
				// the group refresh in onActivityResult.
				Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
				intent.putExtra("servant_id", groupId);
				startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
			}
		});
		((ImageButton) this.findViewById(R.id.email_now)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Mail is sent only for a saved customer whose e-mail field has at least two
				// characters after trimming; the body is filled from the same template as in
				// handleContactAction.
				if (userId == unknownId) {
					return;
				}
				if (((EditText) findViewById(R.id.email)).getText().toString().trim().length() < 2) {
					return;
				}
			    /*
			     *  send mail notification to user
			     * template taken from settings
			     */
						String destMail = ((EditText) findViewById(R.id.email)).getText().toString().trim(); 
					String body = 
								appConfig.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate));
							body =  body.replace(
									activity.getString(R.string.smsPattern_fname), 
									UserDao.formatUserName(activity, dbHelper, userId, 0));
							body = body.replace( activity.getString(R.string.smsPattern_name),
											UserDao.formatUserName(activity, dbHelper, userId, 1));
					body = body.replace(activity.getString(R.string.smsPattern_signature), 
									appConfig.getConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));

							Intent mIntent = new Intent(android.content.Intent.ACTION_SEND);
						String to[] = { destMail };
						mIntent.putExtra(android.content.Intent.EXTRA_EMAIL, 	to);
						mIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "... ?");
						mIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
						mIntent.setType("message/rfc822");
						startActivity(Intent.createChooser(mIntent, getResources()
								.getString(R.string.text_email)));
						
								}
	    });
		((ImageView) this.findViewById(R.id.ico_search_text)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SearchTextAct.class);
				intent.putExtra("tx", ((EditText) findViewById(R.id.note)).getText().toString().trim());
				startActivity(intent);
			}
		});
		
		((ImageView) this.findViewById(R.id.ico_hrsep)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				((EditText) findViewById(R.id.note)).append("\n------\n");
			}
		});

		((ImageView) this.findViewById(R.id.ico_dt)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Appends the current date and time in the device's formats, framed as " * <date>
				// <time> *  ".
				java.text.DateFormat oldDateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat oldTimeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.note)).append(" * " + oldDateFormat.format(new Date())                                                                                                   
						+ "  " + oldTimeFormat.format(new Date()) + " *  ");
			}
		});

		telField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(final View v, boolean hasFocus) {
				   		// When the phone field gains focus while empty, the keyboard is hidden and
				   		// the popup offers picking from the call log or typing a number. When it
				   		// loses focus, the popup is allowed again.
				   		if (hasFocus && focusDialogEnabled) {
				   			EditText tv = (EditText) v;
					   		if (tv.getText().toString() == null || tv.getText().toString().isEmpty() ) {   
					   			UiUtils.hideKeyboard(CreateUserActivity.this.activity,v);	
					   			ActionPopup.showPopupMenu (
					   					CreateUserActivity.this.activity, 
					   					phoneDialogCallback, 
										R.layout.phone_number_dlg, // layout
										new int[] {
										R.id.from_calllog_btn,
										R.id.enter_number_btn
                                     }, // buttons
										getString(R.string.text_tel_no),  // header
										telField);																	
				   		}
					}
				else {
					focusDialogEnabled =true;
				}				
			}												
		});
		
		findViewById(R.id.add_car_btn).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) { 
				Intent intent = new Intent(CreateUserActivity.this.activity, ActVehicle.class);
				// An unsaved customer passes noUserId as owner, so the new vehicle can be moved to
				// the real id on the first save.
				intent.putExtra("oid", (userId == unknownId ? new Long(noUserId) : new Long( userId)));						
				startActivityForResult(intent, 21100);
			}
            } );
		findViewById(R.id.take_photo_btn).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A true result means a permission request is pending, and no photo is taken.
				if (PermissionHelper.requestPermissionGroup(activity, new Handler(), 3)) return; // wait for req.result
				// The camera writes into a file of the app's storage; the result imports it.
				File photo = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
				pendingPhotoPath = photo.getAbsolutePath();
				pendingPhotoUri = new BackupShare().getShareUri(activity, photo.getParent(), photo.getName());
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
				// Read and write grants let the camera app write through the shared URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(intent, getResources().getInteger(R.integer.CAMERA_REQUEST_ACTIVITY_ID));
			}
		});
	 	
		dbLoader = new FooterAnimator();
		dbLoader.setupFooterMenu(activity);
	
	}
	/**
	 * a customer group was picked
	 */
	Handler.Callback groupPickCallback =
			 new Handler.Callback() {
			  // msg.obj carries the picked group id as a Long; showCustomerGroup stores it in
			  // groupId only if the group can be loaded.
			  public boolean handleMessage(Message msg) {
				  long pickedGroupId = (Long)msg.obj;
				  showCustomerGroup( pickedGroupId);
				  return true;
	        }
	    };				
					  					   
}
