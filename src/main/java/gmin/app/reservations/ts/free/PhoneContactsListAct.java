/*
 * Shows a checkbox list of phone contacts that are not yet linked to users, and inserts the
 * checked ones as users. onCreate wires OK and cancel and requests permissions, and each onStart
 * runs LoadContactsTask. That task fetches entries in the background, then rebuilds the
 * data_rows_ll rows: one ColumnState checkbox plus a name per entry, under a select-all row. OK
 * runs SaveContactsTask, which walks the same row views through saveSelectedContacts, inserts a
 * user for each checked box's phonebook id, and then finishes. The contactEntries array and the
 * row views are the state that loading and saving share.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.ContactsHelper;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.PermissionHelper;
import app.data.UiUtils;
import app.data.UserDao;

public class PhoneContactsListAct extends Activity {
	/**
	 * Written by LoadContactsTask in the background and read in its onPostExecute; while null, no
	 * rows are built.
	 */
	private String[] contactEntries;
	DbHelper dbHelper = null;
	Activity activity = this;
	Handler handler = new Handler();

	/**
	 * A checkbox that carries its row's phonebook id, so saving can map a checked box to a contact
	 * without parsing the label; the select-all box uses -1.
	 */
	class ColumnState extends CheckBox{
		private int phonebook_id;
		public ColumnState(Context context, int phonebook_id) {
			super(context);
			this.phonebook_id = phonebook_id;
		}

		int getPhonebookId() {
			return phonebook_id;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.applyActivityTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sel_persons_act);
		((View)findViewById(R.id.filter_row_rl)).setVisibility(View.GONE);
		// If the layout has no add_btn, findViewById returns null, the call throws, and the catch
		// lets onCreate continue.
		try {
		((View)findViewById(R.id.add_btn)).setVisibility(View.GONE);} catch (Exception e) {}
		dbHelper = new DbHelper(getApplicationContext());

		((View)findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveContactsTask task = new SaveContactsTask();
				task.execute();
			}
		});
		((View)findViewById(R.id.cancel_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Request code 1; the outcome arrives in onRequestPermissionsResult.
		PermissionHelper.requestPermissionGroup(this, handler, 1);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) dbHelper.close();
		// Hides the progress circle in case a load or save task was still showing it.
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int check = PermissionHelper.onPermissionsResult(this, handler, requestCode, permissions, grantResults);
		// When the helper reports 0, the activity waits 400 ms, returns RESULT_OK, finishes, and
		// starts a fresh instance of itself in a new task with a fade, so the list is loaded again
		// from scratch.
		if (check == 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
					activity.startActivity(new Intent(activity,activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			}, 400);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so coming back to the screen rebuilds the whole list.
		loadContacts();
	}

	private void loadContacts() {
	      LoadContactsTask task = new LoadContactsTask();
	      task.execute();
	}

	/**
	 * Builds the select-all row and inserts it at index 0, so it sits above the contact rows. Its
	 * listener copies the new state to every ColumnState in every LinearLayout child of
	 * data_rows_ll, and the walk also reaches the select-all box itself.
	 */
	private void addSelectAllRow(LinearLayout.LayoutParams btnParams){
		LinearLayout rowList = (LinearLayout) findViewById(R.id.data_rows_ll);
		LinearLayout lineLayout = new LinearLayout(activity);
		lineLayout.setOrientation(LinearLayout.HORIZONTAL);
		lineLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// This row is added without rowParams, so it has no left margin; its padding therefore
		// adds margin and padding to line its box up with contact rows, which get
		// dialog_btn_margin from rowParams plus dialog_btn_padding from their own padding.
		int dialogSidePaddings = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)+
				activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		lineLayout.setPadding(dialogSidePaddings,0,0,0);
		ColumnState checkb = new ColumnState(getApplicationContext(), -1);
		checkb.setPadding(0, 0, 0, 0);
		int checkBoxDrawable = UiUtils.getThemeResourceId(activity, R.attr.cb_custom);
		checkb.setButtonDrawable(checkBoxDrawable);
		lineLayout.addView(checkb, btnParams);
		Button btn = new Button(getApplicationContext());
		// As an ARGB int, 0xCCCCCC has alpha 0, so this color is fully transparent.
		btn.setBackgroundColor(0xCCCCCC);
		lineLayout.addView(btn, btnParams);
		rowList.addView(lineLayout, 0);
		checkb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int i = 0; i < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount(); ++i) {
					if (((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
						ViewGroup vg = (LinearLayout) ((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(i);
						for (int i1 = 0; i1 < vg.getChildCount(); ++i1)
							if (vg.getChildAt(i1) instanceof ColumnState) {
								try {
									((ColumnState) vg.getChildAt(i1)).setChecked(isChecked);
								} catch (Exception e) {}
							}
					}
				}
			}
		});
	}

	/**
	 * Fetches unlinked contacts off the UI thread and then turns them into checkbox rows.
	 */
	private class LoadContactsTask extends AsyncTask<Void, Integer, Void> {
		@Override
	    protected void onPreExecute() {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
		         // wait() needs the task's monitor, hence synchronized (this); five waits of 150
		         // ms (i = 0..4) delay the query by about 750 ms.
		         synchronized (this) {
		        	 for(int i = 0; i <= 4; i++) 
		        		 wait(150);

		         	 // If this throws, the catch leaves contactEntries as it was (null on the
		         	 // first load).
		         	 contactEntries = ContactsHelper.getUnlinkedContacts(activity, dbHelper);
		         }
			} catch (Exception e) {e.printStackTrace();}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... Progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			int checkBoxDrawable = UiUtils.getThemeResourceId(activity, R.attr.cb_custom);
			int textColor = UiUtils.getThemeColor(activity, R.attr.textWhiteColor);
			LinearLayout rowList = (LinearLayout) findViewById(R.id.data_rows_ll);
			// Clears every old row, including the previous select-all row, so reloads do not stack
			// duplicates.
			rowList.removeAllViews();
			// Each row is the height of an edit text and as wide as its content.
			int n1 = (int)((getResources().getDimensionPixelSize(R.dimen.edit_text_height)*1));
		    int fw = android.view.ViewGroup.LayoutParams.WRAP_CONTENT, fh = n1;
		    int paddingTop = 0, paddingBottom = 0;
			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(fw,fh);
			rowParams.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), paddingTop, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), paddingBottom);
			rowParams.gravity = Gravity.CENTER_VERTICAL;
			LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(fw,fh);
			btnParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
			btnParams.gravity = Gravity.CENTER_VERTICAL;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fw,fh);
			params.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 0);
			params.gravity = Gravity.CENTER_VERTICAL;
			// No entries: hides the spinner and leaves the list empty, without even a select-all
			// row.
			if (contactEntries == null) { 
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
				return;
			}
			addSelectAllRow(btnParams);
			for (int i=0; i < contactEntries.length; i++) {
			    ColumnState checkb;
				TextView txtVi;
				Integer phonebook_id = 0;
				String full_name = "";
				// entry format: "<name> cxn:<phonebook id>"
				int idx = contactEntries[i].indexOf("cxn:"); 
				// idx > 0 requires a name before the marker; entries without "cxn:", or starting
				// with it, are skipped. For "Ann Lee cxn:42" the marker is at 8, the id is parsed
				// from index 12 as 42, and the name is "Ann Lee". Text after the marker must be an
				// integer, or parseInt throws.
				if (idx > 0) {
					phonebook_id = Integer.parseInt(contactEntries[i].substring(contactEntries[i].indexOf("cxn:")+4, contactEntries[i].length()));
					full_name = contactEntries[i].substring(0, contactEntries[i].indexOf("cxn:")).trim();
					LinearLayout lineLayout = new LinearLayout(activity);
					lineLayout.setOrientation(LinearLayout.HORIZONTAL);
					lineLayout.setPadding(0+1*activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
					checkb = new ColumnState(getApplicationContext(), phonebook_id);
					checkb.setPadding(0, 0, 0, 0);
        			checkb.setButtonDrawable(checkBoxDrawable);
					lineLayout.addView(checkb, btnParams);
					txtVi = new TextView(getApplicationContext());
					// Tagged with the index into contactEntries, so skipped entries leave gaps in
					// the numbering.
					txtVi.setContentDescription("cn_"+i);
					txtVi.setText(full_name);
					UiUtils.applyTextStyle(activity, txtVi, R.style.dataForm_labelStyle);
					txtVi.setTextColor(textColor);
					// Transparent, like the select-all button: 0xCCCCCC has alpha 0.
					txtVi.setBackgroundColor(0xCCCCCC);
					txtVi.setPadding(0+2*activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0, 0, 0);
					txtVi.setGravity(Gravity.CENTER_VERTICAL);
					lineLayout.addView(txtVi, params);
					rowList.addView(lineLayout, rowParams);
				}
			}
			rowList.invalidate();
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}

	}
	
	/**
	 * For each checked contact box, reads the contact's fields keyed "fn", "nm", "tn", "em" and
	 * "ad", trims them into the user columns, adds the default group's id when a group exists, and
	 * inserts one user. values is cleared for each contact, so no field carries over.
	 */
	private void saveSelectedContacts() {
		ContentValues values = new ContentValues();
		ContentValues vp;
		for (int i = 0; i < ((LinearLayout) findViewById(R.id.data_rows_ll)).getChildCount(); ++i) {
			if (((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(i) instanceof LinearLayout) {
				ViewGroup vg = (LinearLayout) ((LinearLayout)findViewById(R.id.data_rows_ll)).getChildAt(i);
				for (int i1 = 0; i1 < vg.getChildCount(); ++i1) {
					if (vg.getChildAt(i1) instanceof ColumnState) {
						// The select-all box (id -1) is no contact.
						if (((ColumnState) vg.getChildAt(i1)).isChecked() && ((ColumnState) vg.getChildAt(i1)).getPhonebookId() >= 0) {
							vp = ContactsHelper.getContactValues(activity, ((ColumnState) vg.getChildAt(i1)).getPhonebookId());
							values.clear();
							values.put(getResources().getString(R.string.tc_user_phonebook_id),((ColumnState)vg.getChildAt(i1)).getPhonebookId());
							// A null field would throw here; SaveContactsTask's catch then ends
							// the whole walk, so later checked contacts are not saved.
							String fn = vp.getAsString("fn").trim();
							values.put(getResources().getString(R.string.tc_user_surname), fn);
							values.put(getResources().getString(R.string.tc_user_name), vp.getAsString("nm").trim());
							values.put(getResources().getString(R.string.tc_user_tel_no), vp.getAsString("tn").trim());
							values.put(getResources().getString(R.string.tc_user_email), vp.getAsString("em").trim());
							values.put(getResources().getString(R.string.tc_user_address), vp.getAsString("ad").trim());
							// Looked up again for each contact; vp is reused for the group row.
							vp = CustomGroupDao.getDefaultGroupValues(activity, dbHelper);
							if (vp != null && vp.size() > 0)
								values.put(getResources().getString(R.string.tc_user_group_id), vp.getAsLong(getString(R.string.tc_id)));
							UserDao.insertUser(values, activity, dbHelper);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the spinner, waits 1100 ms, saves the checked contacts, and then always finishes the
	 * activity.
	 */
	private class SaveContactsTask extends AsyncTask<Void, Integer, Void> {
		@Override
	    protected void onPreExecute() {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		    }
		 
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// An interrupted sleep is ignored, and the save still runs.
				Thread.sleep(1100);
			} catch (Exception e) {}
			try {
		         synchronized (this) {
		        	 saveSelectedContacts();
		         	}
			} catch (Exception e) {e.printStackTrace();}
			return null;
		}
		 
		@Override
		protected void onProgressUpdate(Integer... Progress) {
		}
		 
		@Override
		protected void onPostExecute(Void result) {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
			// Runs even when saving threw, so the list closes either way.
			activity.finish();
		}
	}
}
