/*
 * Shows one month as a grid of day buttons, Monday first, and hands the tapped day, or today, back
 * to the caller as an activity result. onCreate reads the caller's extras into the selected date
 * and the shown month. onStart and the arrow buttons rebuild the grid through buildMonthGrid,
 * which asks countWeekRows how many week rows the month needs to decide on spacer rows. The field
 * calendar holds the shown month; only onCreate and onArrowClick change it. showDays, read from
 * config, only chooses the enabled or disabled background of each day.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

import app.data.ConfigDbSetup;
import app.data.DayButton;
import app.data.TimeFormatter;
import app.data.UiUtils;

public class DatePickerAct extends Activity {

	/**
	 * Defaults that onCreate replaces with theme colours; being static, all instances share the
	 * values last read.
	 */
	static int whiteTextColor = 0xFFFFFFFF;
	static int redTextColor = 0xFFFF5555;

	Activity activity = this;
	Calendar calendar = Calendar.getInstance();
	/**
	 * Comma-separated weekday numbers with Monday as 1 and Sunday as 7, as isShownDay reads them;
	 * onCreate replaces it from config only when the caller passed a valid svi extra.
	 */
	String showDays = "1,2,3,4,5,6,7";
	/**
	 * Only selectedDay is initialised to -1 here; year and month start at 0 until onCreate reads
	 * the extras.
	 */
	int selectedYear, selectedMonth, selectedDay = -1;
	/**
	 * Read from the eid extra and copied unchanged into every result intent.
	 */
	long eventId = -1;
	Handler handler = new Handler();
	int weekOffset = 0;

	/**
	 * Adds one row holding a single transparent DayButton, so short months fill out the table
	 * height; buildMonthGrid calls it twice, above and below the week rows, and a six-week month
	 * gets none.
	 */
	private void addSpacerRow(int weekCount, TableLayout monthTable, LayoutParams rowLP, TableRow.LayoutParams cellLP, TableRow.LayoutParams weekSpacerLP, int margin) {
		if(weekCount < 6) {
			TableRow spacerRow = new TableRow(getApplicationContext());
			spacerRow.setPadding(margin, margin, margin, margin);
			DayButton spacerView = new DayButton(getApplicationContext(), 1, 1, 1);
			UiUtils.applyTextStyle(activity, spacerView, R.style.dataForm_labelStyle);
			spacerView.setBackgroundColor(0x00112233);
			spacerView.setPadding(0, 0, 0, 0);
			// A four-week month gets two full-height spacers and a five-week month two half-height
			// ones, so both come to about six rows.
			if(weekCount == 4)
				spacerRow.addView(spacerView, cellLP);
			else
				spacerRow.addView(spacerView, weekSpacerLP);
			monthTable.addView(spacerRow, rowLP);
		}
	}

	/**
	 * Moves the shown month one step, left arrow back and any other view forward, then refreshes
	 * the title and grid; the return value is not used by the click listeners.
	 */
	private boolean onArrowClick(View v) {
		int arrowDirection = 1; // 1 right, -1 left
		if(v.getId() == R.id.date_arr_left)
			arrowDirection = -1;
		Calendar testMonth = Calendar.getInstance();
		testMonth.setTimeInMillis(calendar.getTimeInMillis());
		testMonth.add(Calendar.MONTH, arrowDirection);
		// The step is tried on a copy first, so calendar never leaves the years 1970 to 2100; a
		// refused step leaves title and grid as they are.
		if(testMonth.get(Calendar.YEAR) >= 1970 && testMonth.get(Calendar.YEAR) <= 2100) {
			calendar.add(Calendar.MONTH, arrowDirection);
			TextView monthNameTv = (TextView) findViewById(R.id.top_center_tv);
			monthNameTv.setText(TimeFormatter.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));

			buildMonthGrid();
		}
		return false;
	}

	/**
	 * Counts the week rows buildMonthGrid will draw by walking day by day from the Monday on or
	 * before the 1st and adding a week every seventh day. A month of 28 days starting on a Monday
	 * breaks after day 27 with weeks added at days 7, 14 and 21, giving 4; a 31-day month starting
	 * on a Sunday starts six days back and ends at day 36, giving 6.
	 */
	private int countWeekRows() {
		int weekCount = 1;
		Calendar cal = Calendar.getInstance();
		// Set to first day of current month
		cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		int initDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Get first day of week (monday )
		while(cal.get(Calendar.DAY_OF_WEEK)  != Calendar.MONDAY )
			cal.add(Calendar.DAY_OF_MONTH, -1);

		// Stays true while the walk is still before the 1st; the first match with the 1st's
		// weekday is the 1st itself, since the walk begins at most six days earlier.
		boolean passedFirstDay = true;
		for(int iDay =0; iDay < 52; iDay++) {
			if(cal.get(Calendar.DAY_OF_WEEK) == initDayOfWeek) {
				passedFirstDay = false; // count this day
			}

			if(iDay > 0 && ((iDay % 7) == 0))
				weekCount++;
			// capture this month before advancing
			int capturedMonth = cal.get(Calendar.MONTH);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			// Without the flag, the step from the previous month into this one would end the walk
			// before it started.
			if(!passedFirstDay && cal.get(Calendar.MONTH) != capturedMonth)
				break;
		}
		return weekCount;
	}

	/**
	 * Rebuilds the whole table for the month in calendar: a weekday header, optional spacer, the
	 * week rows and a closing spacer. Cells before the 1st are blank, and the last row ends at the
	 * month's last day, so it may hold fewer than seven cells.
	 */
	private void buildMonthGrid() {
		int w = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
		int wh = (int) (w * 1.6f);
		LayoutParams rowLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowLP.setMargins(0, 0,0, 0);
		TableRow.LayoutParams cellLP = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		cellLP.setMargins(wh, 0, wh, 0);
		cellLP.height = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
		cellLP.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
		TableRow.LayoutParams weekSpacerLP = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		weekSpacerLP.setMargins(wh, 0, wh, 0);
		weekSpacerLP.height = (int) (getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height) * 0.5f);
		weekSpacerLP.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
		TableLayout monthTable = (TableLayout) findViewById(R.id.month_days_table);
		monthTable.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

		// Clears the previous grid so that rebuilding on each arrow click or onStart replaces it
		// instead of appending.
		monthTable.removeAllViews();
// create days for selected month
		Calendar tmp2 = Calendar.getInstance();
		int todayYear = tmp2.get(Calendar.YEAR);
		int todayMonth = tmp2.get(Calendar.MONTH);
		int todayDay = tmp2.get(Calendar.DAY_OF_MONTH);

		Calendar cal = Calendar.getInstance();
		// Set to first day of current month
		cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		int initDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		TableRow row = new TableRow(getApplicationContext());
		// The header only needs weekday names starting from a Monday, so the date cal lands on
		// does not matter; the day loop below resets cal.
		cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		for(int i = 0; i < 7; i++) {
			TextView dayCell = new TextView(getApplicationContext());
			UiUtils.applyTextStyle(activity, dayCell, R.style.dataForm_labelStyle);
			dayCell.setContentDescription("dy" + i);
			dayCell.setPadding(0, 0, 0, 0);
			// Sunday's heading gets the red colour and all other headings the white one.
			dayCell.setTextColor(cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? redTextColor : whiteTextColor);
			dayCell.setGravity(Gravity.CENTER);
			switch(cal.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.MONDAY:
					dayCell.setText(activity.getString(R.string.text_weekday_Mon));
					break;
				case Calendar.TUESDAY:
					dayCell.setText(activity.getString(R.string.text_weekday_Tue));;
					break;
				case Calendar.WEDNESDAY:
					dayCell.setText(activity.getString(R.string.text_weekday_Wed));
					break;
				case Calendar.THURSDAY:
					dayCell.setText(activity.getString(R.string.text_weekday_Thu));
					break;
				case Calendar.FRIDAY:
					dayCell.setText(activity.getString(R.string.text_weekday_Fri));
					break;
				case Calendar.SATURDAY:
					dayCell.setText(activity.getString(R.string.text_weekday_Sat));
					break;
				case Calendar.SUNDAY:
					dayCell.setText(activity.getString(R.string.text_weekday_Sun));
					break;
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
			row.addView(dayCell, cellLP);
		}
		monthTable.addView(row, rowLP);

		int weekCount = countWeekRows();
		// Spacer line between header and first row
		if(weekCount < 6) {
			addSpacerRow(weekCount, monthTable, rowLP, cellLP, weekSpacerLP, w);
		}

		cal.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
		cal.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		// Get first day of week (monday )
		while(cal.get(Calendar.DAY_OF_WEEK)  != Calendar.MONDAY )
			cal.add(Calendar.DAY_OF_MONTH, -1);

		boolean passedFirstDay = true;
		// Uses the same walk and stop rule as countWeekRows; changing one without the other puts
		// the spacer choice out of step with the drawn rows.
		for(int iDay =0; iDay < 52; iDay++) {
			if(cal.get(Calendar.DAY_OF_WEEK) == initDayOfWeek) {
				passedFirstDay = false;
			}
			// Every seventh cell starts a new row, and the full row is added to the table only at
			// that point; the final row is added after the loop.
			if((iDay % 7) == 0) {
				if(iDay > 0)
					monthTable.addView(row, rowLP);
				row = new TableRow(getApplicationContext());
				row.setPadding(w, w, w, w);
			}
			DayButton btn = new DayButton(getApplicationContext(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			UiUtils.applyButtonStyle(activity, btn, R.style.dataForm_labelStyle);
			btn.setPadding(0, 0, 0, 0);
			// Cells before the 1st stay transparent and empty and get no click listener.
			if(passedFirstDay) {
				btn.setBackgroundColor(0x00112233);
			}
			else {
				btn.setTextColor(0xFFFFFFFF);
				boolean isToday = (cal.get(Calendar.YEAR) == todayYear
						&& cal.get(Calendar.MONTH) == todayMonth
						&& cal.get(Calendar.DAY_OF_MONTH) == todayDay);
				boolean isSelected = (cal.get(Calendar.YEAR) == selectedYear
						&& cal.get(Calendar.MONTH) == selectedMonth
						&& cal.get(Calendar.DAY_OF_MONTH) == selectedDay);

// preset styles
				if(isShownDay(cal.get(Calendar.DAY_OF_WEEK)))
					btn.setBackgroundResource(UiUtils.getThemeResourceId(activity, isToday ? R.attr.datePickerToday_drawable : R.attr.datePickerDay_drawable));
				else
					btn.setBackgroundResource(UiUtils.getThemeResourceId(activity, isToday ? R.attr.datePickerDisabledToday_drawable : R.attr.datePickerDisabledDay_drawable));
				// Today is bold with its own text colour; the selected styling below then
				// overrides the colour, and for today keeps today's background.
				if(isToday) {
					btn.setTextColor(UiUtils.getThemeColor( activity , R.attr.datePickerTDtextColor));
					btn.setTypeface(null, Typeface.BOLD);
				}
				else {
					btn.setTextColor(UiUtils.getThemeColor( activity, R.attr.textWhiteColor));
				}
// set style of selected day
				if(isSelected) {
					btn.setTextColor(UiUtils.getThemeColor( activity, R.attr.textRedColor2));
					btn.setTypeface(null, Typeface.BOLD);
					if(!isToday) {
						if(isShownDay(cal.get(Calendar.DAY_OF_WEEK)))
							btn.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.datePickerMarker1_drawable));
						else
							btn.setBackgroundResource(UiUtils.getThemeResourceId( activity, R.attr.datePickerDisabledMarker1_drawable));
					}
				}

				// Returns the tapped date as y, m and d, echoes svi, and passes the caller's
				// original date as fy, fm and fd along with eid. Days outside showDays get this
				// listener too; only their background differs.
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("svi", getIntent().getIntExtra("svi", -1));
						DayButton b = (DayButton) v;
						intent.putExtra("y", b.year);
						intent.putExtra("m", b.month);
						intent.putExtra("d", b.day);
						intent.putExtra("fy", selectedYear);
						intent.putExtra("fm", selectedMonth);
						intent.putExtra("fd", selectedDay);
						intent.putExtra("eid", eventId);
						setResult(RESULT_OK, intent);
						dismiss();
					}
				});
			}
			btn.setGravity(Gravity.CENTER);
			if(!passedFirstDay)
				btn.setText("" + cal.get(Calendar.DAY_OF_MONTH));
			row.addView(btn, cellLP);
			// capture this month before advancing
			int capturedMonth = cal.get(Calendar.MONTH);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			if(!passedFirstDay&& cal.get(Calendar.MONTH) != capturedMonth)
				break;
		}
		// Adds the final, possibly partial, week row that the loop built but did not add.
		monthTable.addView(row, rowLP);
		if(weekCount < 6) {
			addSpacerRow(weekCount, monthTable, rowLP, cellLP, weekSpacerLP, w);
		}
		monthTable.refreshDrawableState();
	}

	/**
	 * Checks a Calendar weekday against showDays; an empty showDays marks every day as not shown,
	 * and a token that is not a plain integer makes Integer.parseInt throw.
	 */
	private boolean isShownDay(int dayOfWeek) {
			if(showDays.length() == 0)
				return false;
		boolean didFindDay = false;
		String[] tokens = showDays.split(",");
		for(String s : tokens)
		{
			// Maps Calendar numbering to Monday 1 through Sunday 7: Sunday (1) becomes 8 and then
			// 8 - 1 = 7; Monday (2) gives 2 - 1 = 1.
			if(dayOfWeek == Calendar.SUNDAY)
				dayOfWeek = Calendar.SATURDAY + 1;
			if(Integer.parseInt(s) == (dayOfWeek - 1)) {
				didFindDay = true;
				break;
			}
		}
		return didFindDay;
	}

	private void dismiss() {
		activity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme and colours are applied before setContentView, and the no-title request must also
		// come before it or Android rejects it.
		UiUtils.applyDialogTheme(activity);
		whiteTextColor = UiUtils.getThemeColor(activity, R.attr.textWhiteColor);
		redTextColor = UiUtils.getThemeColor(activity, R.attr.textRedColor);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.date_picker_act);

		// Without a usable svi the picker still shows the current month with tappable days, but
		// the arrows and today button get no listeners and showDays keeps its default.
		if(!getIntent().hasExtra("svi"))
			return;

		if(getIntent().getIntExtra("svi", -1) == -1)
			return;
		Intent intent = getIntent();
		selectedYear = intent.getIntExtra("y", -1);
		selectedMonth = intent.getIntExtra("m", -1);
		selectedDay = intent.getIntExtra("d", -1);
		eventId = intent.getLongExtra("eid", (long) -1);
		// set focus day for calendar
		if(selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.HOUR_OF_DAY, 1);
			calendar.set(Calendar.YEAR, selectedYear);
			calendar.set(Calendar.MONTH, selectedMonth);
			calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
		}
		showDays = ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_show_days));
// set month name to layout
		TextView monthNameTv = (TextView) findViewById(R.id.top_center_tv);
		monthNameTv.setText(TimeFormatter.formatMonth(calendar) + " " + calendar.get(Calendar.YEAR));

		findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onArrowClick(v);
			}
		});
		findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onArrowClick(v);
			}
		});

		// Returns today's date in place of a tapped day, with the same extras as a day button.
		findViewById(R.id.go_today_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar tmp = Calendar.getInstance();
				Intent intent = new Intent();
				intent.putExtra("svi", getIntent().getIntExtra("svi", -1));
				intent.putExtra("y", tmp.get(Calendar.YEAR));
				intent.putExtra("m", tmp.get(Calendar.MONTH));
				intent.putExtra("d", tmp.get(Calendar.DAY_OF_MONTH));
				intent.putExtra("fy", selectedYear);
				intent.putExtra("fm", selectedMonth);
				intent.putExtra("fd", selectedDay);
				intent.putExtra("eid", eventId);
				setResult(RESULT_OK, intent);
				dismiss();
			}
		});
	}

	@Override
	protected void onDestroy() {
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

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilt on every start, so the grid also reflects today's date when the activity comes
		// back into view.
		buildMonthGrid();
	}

}
