/*
 * Lists reservations for one service, group or employee over a date range in a RecyclerView, with
 * the filter chosen by the "m" extra (0 service, 1 group, 2 employee). The header button opens a
 * group or employee picker that posts the chosen id to selectCallback, which redraws the header
 * and reruns the search. The date buttons open DatePickerAct; the result moves fromDate or toDate,
 * saves it and searches again. Each search runs in a SearchTask that reads selectedId and the
 * dates under the activity lock and posts a new adapter to the main thread. The options popup
 * either exports an HTML report or switches the list into selection mode so deleteCallback can
 * remove the chosen reservations.
 */
package gmin.app.reservations.ts.free.srch2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backup.BackupShare;

import com.google.android.gms.ads.AdView;

import app.data.AdBannerHelper;
import app.data.ConfigDbSetup;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.EmployeeDialogHelper;
import app.data.EmployeeRepository;
import app.data.FilterType;
import app.data.GroupDialogHelper;
import app.data.KeyedMap;
import app.data.LicenseChecker;
import app.data.ReservationDb;
import app.data.SearchOptionsPopup;
import app.data.TimeFormatter;
import app.data.UiUtils;

import app.details.AppointmentRow;
import app.details.SearchResultAdapter;
import app.details.SearchResultHelper;

import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.ReservationListUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.report.ReportExporter;

public class SearchResourceRsv_v2 extends Activity {

	/**
	 * Request code for both date pickers; onActivityResult tells them apart by the "svi" extra,
	 * not by code.
	 */
	private final int menuId = 9300;
	/**
	 * Filter kind from the "m" extra: 0 service, 1 group, 2 employee.
	 */
	int mode;
	/**
	 * From the "cid" extra; in mode 2 a value other than -1 preselects that employee and searches
	 * at once.
	 */
	long clientId;
	Activity activity = this;
	/**
	 * Shared with every SearchTask so that UI updates are posted back to the thread that built the
	 * activity.
	 */
	Handler handler = new Handler();
	SearchTask searchTask = null;
	private AdView adView;
	ConfigDbSetup settingsStore = null;
	DbHelper database = null;
	/**
	 * Loaded once in onCreate; passed to each search and read for the export folder path.
	 */
	ContentValues settings = null;
	private KeyedMap<Long, String> labelMap = new KeyedMap<Long, String>();
	/**
	 * Receives the picked id as a Long in message.obj; null or -1 means nothing was chosen and
	 * leaves the state unchanged.
	 */
	Callback selectCallback = new Callback() {
		@Override
		public boolean handleMessage (Message message) {
			if (message.obj == null)
				return false;
			if ((long) message.obj == (long) -1)
				return false;
			selectedId = (long) message.obj;
			// Header first, so the new name shows before the search that reads selectedId starts.
			refreshHeader();
			runSearch((ImageView) findViewById(R.id.search_btn));
			return true;
		}
	};
	/**
	 * -1 means no group or employee chosen yet.
	 */
	private long selectedId = -1;
	/**
	 * arg1 carries the chosen option id: srch_opt_save exports a report, srch_opt_del toggles
	 * delete selection.
	 */
	final Callback menuCallback = new Callback() {
		@Override
		public boolean handleMessage (Message message) {
			switch (message.arg1) {
			case R.id.srch_opt_save:
				BackupShare bcp_share = new BackupShare();
				// Without folder access the grant is requested first; onActivityResult, on an OK
				// result with code 17032, re-sends srch_opt_save so the export then proceeds.
				if (!bcp_share.hasFolderAccess(activity)) {
					bcp_share.requestFolderAccess(activity);
				} else {
					if (mode == 2) {

						if (selectedId == -1)
							return false;
						// The employee name is taken from the header button text with spaces
						// turned into underscores, so "Ann Lee" becomes "Ann_Lee".
						String representative_value = ((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).getText()
								.toString().replace(" ", "_").trim();

						if (representative_value == null)
							return false;
						representative_value = representative_value.replace(" ", "_");
						// %tY%tm%td gives a four-digit year and zero-padded month and day, the
						// Calendar passed once per conversion, so month 3 day 5 ends in "0305" and
						// the file name reads name-fromDay-toDay.html.
						String fromDate_s = String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate);
						String toDate_s = String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate);

						String export_file_name = representative_value + "-" + fromDate_s + "-" + toDate_s + ".html";

						ReportExporter.exportEmployeeReport(activity, database, selectedId, fromDate, toDate,
								settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), export_file_name);

					} else if (mode == 1) {

						// In group mode the name comes from the stored group record instead of the
						// button text.
						ContentValues employee = CustomGroupDao.getGroupValuesById(selectedId, activity, database);
						if (employee == null)
							return false;
						String representative_value = employee.getAsString(activity.getString(R.string.tc_cugrp_name))
								.replace(" ", "_");

						String fromDate_s = String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate);
						String toDate_s = String.format(Locale.getDefault(), "%tY%tm%td", toDate, toDate, toDate);

						String export_file_name = representative_value + "-" + fromDate_s + "-" + toDate_s + ".html";

						ReportExporter.exportGroupReport(activity, database, selectedId, fromDate, toDate,
								settings.getAsString(getResources().getString(R.string.app_cfg_param_bcp_path)), export_file_name);

					}
				}
				break;
			case R.id.srch_opt_del:
				// No search has finished yet, so there is nothing to select.
				if (adapter == null)
					return true;
				((SearchResultAdapter) adapter).toggleSelectionMode();
				// Only one of OK and delete is visible at a time, matching the adapter's mode.
				if (((SearchResultAdapter) adapter).isSelectionMode()) {
					findViewById(R.id.ok_btn).setVisibility(View.GONE);
					findViewById(R.id.delBtn_btn).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
					findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
				}
				break;
			}
			return true;
		}
	};
	long pendingId = -1;
	private RecyclerView rowsRecyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;

	/**
	 * Returns with nothing changed when the record is missing or empty; otherwise it styles the
	 * header button, shows the name and sets selectedId.
	 */
	private void loadEmployee (long employeeId) {
		ContentValues employee = EmployeeRepository.getEmployeeValues(employeeId, activity, database);
		if (employee == null || employee.size() == 0)
			return;
		String employee_name = employee.getAsString(activity.getString(R.string.tc_emp_name));

		Button lab = (Button) findViewById(R.id.srchPerSrvc_service_spinner_btn);
		lab.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.employee_btn_bg));

		// Saved themes below 4 get white text, the rest black.
		lab.setTextColor(UiUtils.getSavedTheme(activity) < 4 ? Color.WHITE : Color.BLACK);
		lab.setText(employee_name);
		selectedId = employeeId;

	}

	/**
	 * Mode 2 delegates to loadEmployee; mode 1 needs a chosen group; mode 0 leaves the header
	 * untouched.
	 */
	private void refreshHeader () {
		if (mode == 2) {
			loadEmployee(selectedId);
		} else if (mode == 1) {
			if (selectedId == -1)
				return;
			ContentValues employee = CustomGroupDao.getGroupValuesById(selectedId, activity, database);
			if (employee == null)
				return;
			final String employee_name = employee.getAsString(activity.getString(R.string.tc_cugrp_name));

			int res_id = CustomGroupDao.getServantIconRes(activity,
					employee.getAsInteger(activity.getString(R.string.tc_cugrp_const_id)));
			((TextView) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setTextColor(Color.WHITE);
			// -1 means no icon, so the current background is kept.
			if (res_id != -1)
				((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setBackgroundResource(res_id);
			((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setText(employee_name);
		}

	}

	/**
	 * Returns RESULT_OK with y, m and d at -1 and an empty to_time, then closes; onDestroy sets
	 * the same result again.
	 */
	public boolean onOkClick (View view) {

		if (view.getId() == R.id.ok_btn) {
			Intent data = new Intent();
			data.putExtra("y", -1);
			data.putExtra("m", -1);
			data.putExtra("d", -1);
			data.putExtra("to_time", "");
			setResult(Activity.RESULT_OK, data);
			finish();
		}

		return true;
	}

	/**
	 * Reacts only to the search button. The earlier task is cancelled first, so if it has not yet
	 * entered its locked search it returns without replacing the list.
	 */
	public boolean runSearch (View view) {
		if (view.getId() == R.id.search_btn) {

			if (searchTask != null && !searchTask.isCancelled()) {
				searchTask.cancel(true);

			}
			if (mode == 0) {
				searchTask = new SearchTask(handler, this.selectedId, FilterType.BY_SERVICE);
			} else if (mode == 1) {
				searchTask = new SearchTask(handler, this.selectedId, FilterType.BY_GROUP);
			} else if (mode == 2) {
				searchTask = new SearchTask(handler, this.selectedId, FilterType.BY_EMPLOYEE);
			}
			searchTask.execute();
		}
		return true;
	}

	@Override
	protected void onActivityResult (final int requestCode, final int resultCode, final Intent data) {

		// Cancelled pickers and choosers change nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// result of the backup folder chooser
		if (requestCode == 17032) {
			BackupShare bcp_share = new BackupShare();
			bcp_share.saveFolderAccess(activity, data);
			if (bcp_share.hasFolderAccess(getApplicationContext())) {
				ConfigDbSetup.migrateBcpPath(this.getApplicationContext());
				Message menuMsg = new Message();
				menuMsg.arg1 = R.id.srch_opt_save;
				menuCallback.handleMessage(menuMsg);
			}
		} else if (requestCode == menuId) {
			// All four extras are required; "svi" names the button that opened the picker, and any
			// value other than the from button updates toDate.
			if (data.hasExtra("svi") && data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {
				if (data.getIntExtra("svi", 0) == R.id.hdr_from_date_btn) {
					fromDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
					fromDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
					fromDate.set(Calendar.DATE, data.getExtras().getInt("d"));
					// The start day begins at 00:00:00, while the end day below stops at 23:56:00.
					fromDate.set(Calendar.HOUR_OF_DAY, 0);
					fromDate.set(Calendar.MINUTE, 0);
					fromDate.set(Calendar.SECOND, 0);
					// Saved so onCreate restores the same range on the next launch.
					ReservationListUtils.saveTimeMillis(this.getApplicationContext(), true, fromDate.getTimeInMillis());
				} else {
					toDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
					toDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
					toDate.set(Calendar.DATE, data.getExtras().getInt("d"));
					toDate.set(Calendar.HOUR_OF_DAY, 23);
					toDate.set(Calendar.MINUTE, 56);
					toDate.set(Calendar.SECOND, 0);
					ReservationListUtils.saveTimeMillis(this.getApplicationContext(), false, toDate.getTimeInMillis());
				}

				((TextView) findViewById(R.id.hdr_from_date_btn)).setText(TimeFormatter.formatDayMonthYear(activity, fromDate));
				((TextView) findViewById(R.id.hdr_to_date_btn)).setText(TimeFormatter.formatDayMonthYear(activity, toDate));
				// Search again so the list matches the new range.
				runSearch(findViewById(R.id.search_btn));
			}
		}
		// A separate check, not part of the chain above: any OK result with code 8940 also reruns
		// the search.
		if (requestCode == 8940) {

			runSearch(findViewById(R.id.search_btn));
		}

	}

	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The click goes through the search button's listener, which calls runSearch.
		findViewById(R.id.search_btn).performClick();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.applyActivityTheme(activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_resource_rsv_v2);

		// Ads appear only when no active license is found.
		if (!LicenseChecker.hasActiveLicense(activity)) {
			findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
			AdBannerHelper helper = new AdBannerHelper();
			helper.showAdBanner(activity, (LinearLayout) findViewById(R.id.adViewContainer));
		} else
			findViewById(R.id.adViewContainer).setVisibility(View.GONE);

		// Without "m" the activity stops here, leaving the database, dates and most listeners
		// unset.
		if (!getIntent().hasExtra("m"))
			return;
		mode = getIntent().getIntExtra("m", -1);
		this.clientId = getIntent().getLongExtra("cid", -1);
		settingsStore = new ConfigDbSetup(this.getApplicationContext());
		settings = ConfigDbSetup.loadConfigValues(this.getApplicationContext());
		database = new DbHelper(this.getApplicationContext());
		layoutManager = new LinearLayoutManager(this);
		rowsRecyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
		rowsRecyclerView.setLayoutManager(layoutManager);

		selectedId = -1;

		pendingId = -1;

		// The picker starts at the current from date; "svi" tells onActivityResult which date to
		// update.
		findViewById(R.id.hdr_from_date_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {

				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.hdr_from_date_btn);
				intent.putExtra("y", fromDate.get(Calendar.YEAR));
				intent.putExtra("m", fromDate.get(Calendar.MONTH));
				intent.putExtra("d", fromDate.get(Calendar.DATE));

				startActivityForResult(intent, menuId);

			}
		});
		findViewById(R.id.hdr_to_date_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {

				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.hdr_to_date_btn);
				intent.putExtra("y", toDate.get(Calendar.YEAR));
				intent.putExtra("m", toDate.get(Calendar.MONTH));
				intent.putExtra("d", toDate.get(Calendar.DATE));
				startActivityForResult(intent, menuId);

			}
		});

		((Button) findViewById(R.id.srchPerSrvc_service_spinner_btn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {

				// Mode 0 has no picker; both dialogs report the chosen id through selectCallback.
				if (mode == 1) {

					GroupDialogHelper.showGroupSelectDialog(activity, v, database, selectCallback);
				} else if (mode == 2) {

					EmployeeDialogHelper.showEmployeeSelectDialog(activity, database, v, activity.getString(R.string.text_Employees), false, selectCallback);
				}
			}
		});

		((ImageView) findViewById(R.id.search_btn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {
				runSearch(v);

			}
		});
		((ImageButton) findViewById(R.id.delBtn_btn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {
				// Deleting needs results and at least one selected row; the confirmation answers
				// through deleteCallback.
				if (adapter == null)
					return;
				if (((SearchResultAdapter) adapter).getSelectedIds() == null || ((SearchResultAdapter) adapter).getSelectedIds().isEmpty())
					return;
				DeleteConfirmDialog.showDeleteDialog(v, "?", "", deleteCallback, false);

			}
		});
		// Start in normal mode: OK shown, delete hidden.
		findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
		findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View v) {
				onOkClick(v);

			}
		});

		// Range restored from the millis saved by onActivityResult.
		if (fromDate == null) {
			fromDate = Calendar.getInstance();
			fromDate.setTimeInMillis(ReservationListUtils.getSavedTimeMillis(this.getApplicationContext(), true));
		}
		if (toDate == null) {
			toDate = Calendar.getInstance();
			toDate.setTimeInMillis(ReservationListUtils.getSavedTimeMillis(this.getApplicationContext(), false));
		}

		((TextView) findViewById(R.id.hdr_from_date_btn)).setText(TimeFormatter.formatDayMonthYear(activity, fromDate));
		((TextView) findViewById(R.id.hdr_to_date_btn)).setText(TimeFormatter.formatDayMonthYear(activity, toDate));


		findViewById(R.id.menu_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick (View view) {

				SearchOptionsPopup opt = new SearchOptionsPopup();
				opt.showSearchOptions(activity, menuCallback, fromDate, toDate, false);
			}
		});
		refreshHeader();

		String profiles[] = new String[labelMap.size()];
		labelMap.values().toArray(profiles);

		// With a "cid" employee, the list fills without waiting for a pick.
		if (mode == 2) {
			if (this.clientId != -1) {
				selectedId = this.clientId;
				loadEmployee(this.clientId);
				runSearch(findViewById(R.id.search_btn));

			}

		}
	}

	/**
	 * Shows the options popup instead of a system menu; returning false keeps the system menu from
	 * appearing.
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		SearchOptionsPopup o2 = new SearchOptionsPopup();
		o2.showSearchOptions(activity, menuCallback, fromDate, toDate, false);
		return false;
	}

	/**
	 * The task is cancelled before the database is closed, and closing takes the same activity
	 * lock a running search holds, so a query in progress finishes first.
	 */
	@Override
	protected void onDestroy () {
		super.onDestroy();
		if (adView != null)
			adView.destroy();
		if (searchTask != null && !searchTask.isCancelled()) {
			searchTask.cancel(true);

		}
		searchTask = null;
		synchronized (this) {
			if (database != null)
				database.close();
		}
		Intent data = new Intent();
		data.putExtra("y", -1);
		data.putExtra("m", -1);
		data.putExtra("d", -1);
		data.putExtra("to_time", "");
		setResult(Activity.RESULT_OK, data);
	}

	/**
	 * Back first leaves delete selection mode and consumes the key; only a second press finishes
	 * with RESULT_OK.
	 */
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (adapter != null && ((SearchResultAdapter) adapter).isSelectionMode()) {
				((SearchResultAdapter) adapter).toggleSelectionMode();
				findViewById(R.id.delBtn_btn).setVisibility(View.GONE);
				findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
				return true;

			} else {
				setResult(RESULT_OK);
				finish();
			}

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause () {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume () {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	protected void onStart () {
		super.onStart();

	}

	/**
	 * Set in onCreate and read by SearchTask on its worker thread.
	 */
	Calendar fromDate = null;
	Calendar toDate = null;
	/**
	 * Acts only on confirmation (arg1 is ok_btn): deletes each selected reservation, then a new
	 * search replaces the adapter.
	 */
	final Callback deleteCallback = new Callback() {
		@Override
		public boolean handleMessage (Message message) {

			if (message.arg1 != R.id.ok_btn)
				return false;
			for (long reservationId : ((SearchResultAdapter) adapter).getSelectedIds()) {

				ReservationDb.deleteById(reservationId, activity, database);
			}
			runSearch((ImageView) findViewById(R.id.search_btn));
			return true;
		}
	};

	/**
	 * One search run: buttons are disabled before it, the rows are loaded off the main thread, and
	 * the adapter and button state are posted back through handler.
	 */
	class SearchTask extends AsyncTask<Void, Void, Integer> {
		private long resourceId;
		private Handler handler = null;

		FilterType searchMode;

		public SearchTask( Handler _handler, long _resourceId,
				FilterType _searchMode) {
			resourceId = _resourceId;
			handler = _handler;
			searchMode = _searchMode;
		}

		@Override
		protected Integer doInBackground (Void... arg0) {

			if (handler == null)
				return 0;
			try {
				// A short pause before searching; cancel(true) interrupts the sleep, the exception
				// is swallowed, and the isCancelled check below then skips the search.
				Thread.sleep(200);
			} catch (Exception e) {
			}
			// Reads the activity's current selectedId and date range when it runs; the resourceId
			// given to the constructor is not used here. A task cancelled by onDestroy skips the
			// search, which holds the activity lock that onDestroy takes to close the database.
			ArrayList<AppointmentRow> values;
			synchronized (SearchResourceRsv_v2.this) {
				if (isCancelled()) return 0;
				values = (new SearchResultHelper()).searchAppointments(selectedId, searchMode,
					handler, activity, database, settings, fromDate.getTimeInMillis(), toDate.getTimeInMillis(), "");
			}

			// The adapter is built and attached through handler, which was created with the
			// activity on the main thread's looper.
			handler.post(new Runnable() {

				@Override
				public void run () {

					// Each search builds a new adapter, discarding any earlier selection mode.
					adapter = new SearchResultAdapter(SearchResourceRsv_v2.this, database, values, "");
					rowsRecyclerView.setAdapter(adapter);
				}
			});
			return 0;
		}

		/**
		 * A cancelled task gets onCancelled instead of this, so only a task that finishes
		 * re-enables the buttons.
		 */
		@Override
		protected void onPostExecute (Integer result) {
			if (handler == null)
				return;
			handler.post(new Runnable() {

				@Override
				public void run () {
					((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(true);
					((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(true);

				}
			});

		}

		/**
		 * Search and OK stay disabled until onPostExecute re-enables them.
		 */
		@Override
		protected void onPreExecute () {
			if (handler == null)
				return;
			handler.post(new Runnable() {

				@Override
				public void run () {
					((ImageView) activity.findViewById(R.id.search_btn)).setEnabled(false);
					((ImageButton) activity.findViewById(R.id.ok_btn)).setEnabled(false);

				}
			});
		}
	}

}
