/*
 * Builds the employee absence grid of the absence screen: a header strip with one labelled cell
 * per day, a left bar with one button per employee, and one horizontal row of day cells per
 * employee. Each cell is styled by whether its weekday is enabled in the show-days setting and
 * whether an absence is stored for that day. Views are created directly in the calling code, but
 * every change to a view already in the activity's layout is posted to the supplied Handler. That
 * queue keeps posting order, so clearing runs before adding and the left-bar measurement runs
 * after all name buttons are added. Taps open EditAbsenceAct for a result, or pass the tapped date
 * to EmployeeAbsencesAct.setDate.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.EditAbsenceAct;
import gmin.app.reservations.ts.free.EmployeeAbsencesAct;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AbsenceCalendarBuilder
{

	/**
	 * Fills the left bar and the schedule rows for daysSpan days starting at startFromDate. Name
	 * button i and row i come from the same employee list in the same order, so each name lines up
	 * with its row. With a daysSpan of zero or less, the rows are added but stay empty.
	 */
	public static void populateCalendar(final Activity activity,
										DbHelper mDbHelper,
										final ConfigDbSetup mCfg,
										final Handler h,
										final Calendar startFromDate,
										final int daysSpan)
	{
		Calendar dateFrom = Calendar.getInstance(),
				dateTo = Calendar.getInstance();
		dateFrom.setTimeInMillis(startFromDate.getTimeInMillis());
		dateFrom.set(Calendar.SECOND, 0);
		dateFrom.set(Calendar.MINUTE, 1);
		dateFrom.set(Calendar.HOUR_OF_DAY, 0);

		// l1 is the query start, the first day at 00:01:00, and l2 is daysSpan days later at
		// 23:59:00. For example, daysSpan 7 starting on a Monday makes the absence query cover
		// Monday through the following Monday.
		long l1 = dateFrom.getTimeInMillis();

		dateFrom.add(Calendar.DAY_OF_MONTH, daysSpan);
		dateFrom.set(Calendar.SECOND, 0);
		dateFrom.set(Calendar.MINUTE, 59);
		dateFrom.set(Calendar.HOUR_OF_DAY, 23);

		long l2 = dateFrom.getTimeInMillis();
		dateFrom.setTimeInMillis(startFromDate.getTimeInMillis());
		dateFrom.set(Calendar.SECOND, 0);
		dateFrom.set(Calendar.MINUTE, 1);
		dateFrom.set(Calendar.HOUR_OF_DAY, 0);

		// A comma-separated list of weekday numbers; the mapping to Calendar weekdays is described
		// at the cell loop below.
		final String showDays = mCfg.getConfigValue(activity.getString(R.string.app_cfg_param_show_days));

		final int
				columnWidth = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_width),
				columnMargin = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_rightMargin),
				textViewHeight = activity.getResources().getDimensionPixelSize(R.dimen.edit_text_height),
				employeeRowLabelWidth = activity.getResources().getDimensionPixelSize(R.dimen.employeeScheduleRowLabel_width),
				dateButtonsSpacingHalf = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_rightMargin);

		// textViewLp for names and rowLp for rows share the same height and bottom margin, which
		// keeps each name vertically aligned with its row.
		final LinearLayout.LayoutParams textViewLp =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textViewHeight);
		textViewLp.setMargins(0, 0, 0, dateButtonsSpacingHalf);

		final LinearLayout.LayoutParams rowLp =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, textViewHeight);
		rowLp.setMargins(0, 0, 0, dateButtonsSpacingHalf);
		rowLp.leftMargin = 0;
		rowLp.rightMargin = 0;

		// A fixed-width cell with a right margin, matching the header lp in populateDateButtons so
		// each cell sits under its day label.
		final LinearLayout.LayoutParams columnLp =  new LinearLayout.LayoutParams(columnWidth, textViewHeight);
		columnLp.setMargins(0, 0, columnMargin, 0);
		columnLp.leftMargin = 0;

		// Posted first so the old names and rows are cleared before any of the adds queued below
		// run. The gap width set here is only a starting value, replaced later by the measured
		// width of the left bar.
		h.post(new Runnable()
		{
			public void run()
			{
				Button button = (Button)activity.findViewById(R.id.gap_view1);
				button.setWidth(employeeRowLabelWidth + dateButtonsSpacingHalf * 2);
				((LinearLayout)activity.findViewById(R.id.empl_left_bar_ll)).removeAllViews();
				((LinearLayout)activity.findViewById(R.id.schedule_rows_tl)).removeAllViews();
			}
		});


		// employee names bar
		//
		ArrayList<ContentRow> employees = EmployeeRepository.getEmployees(activity, mDbHelper);
		long employeeId;
		for(int i=0; i<employees.size(); i++)
		{
			employeeId = employees.get(i).getId();
			Button button = new Button(activity);
			UiUtils.applyTextStyle(activity, button, R.style.dataForm_labelStyle);
			button.setBackgroundResource(UiUtils.getThemeResourceId(activity,R.attr.calDaysBarDayBtn));
			button.setTextColor(UiUtils.getThemeColor(activity,R.attr.mainCalDaysBarDayBtnTextColor));
			button.setSingleLine();
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0,
					activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0);

			// Copied into a final local so the listener captures this employee's id rather than
			// the reused loop variable.
			final long id = employeeId;

			final String name = employees.get(i).getValues().getAsString(activity.getString(R.string.tc_emp_name));

			button.setCompoundDrawablesWithIntrinsicBounds(UiUtils.getThemeResourceId(activity,R.attr.ic_work_station), 0,0,0);
			button.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding));

			button.setMaxEms(12);
			button.setText(name);
			button.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// An ai of -1 with no date opens the editor for a new absence of this
					// employee.
					Intent i = new Intent(activity, EditAbsenceAct.class);
					i.putExtra("ei", id);
					i.putExtra("ai", -1);

					activity.startActivityForResult(
							i,
							activity.getResources().getInteger(R.integer.EDIT_ABSENCE_ACTIVITY_ID));
				}
			});
			final Button button1 = button;
			h.post(new Runnable()
			{
				public void run()
				{
					((LinearLayout) activity.findViewById(R.id.empl_left_bar_ll)).addView(button1, textViewLp);
				}
			});
		}


		// Runs after every queued name-button add, so the measured width covers all the names. The
		// gap view above the bar takes that width, so the header strip starts where the rows
		// start.
		h.post(new Runnable()
		{
			public void run()
			{
				int measuredWidth = View.MeasureSpec.makeMeasureSpec(
						activity.findViewById(R.id.empl_left_bar_ll).getWidth(), View.MeasureSpec.UNSPECIFIED);
				int measuredHeight = View.MeasureSpec.makeMeasureSpec(
						activity.findViewById(R.id.empl_left_bar_ll).getHeight(), View.MeasureSpec.UNSPECIFIED);
				activity.findViewById(R.id.empl_left_bar_ll).measure(measuredWidth, measuredHeight);

				activity.findViewById(R.id.gap_view1).getLayoutParams().width = activity.findViewById(R.id.empl_left_bar_ll).getMeasuredWidth();
			}
		});

		// rows with absence data
		//
		int absenceShapeRes = R.drawable.absence_cal_cell_co_inserv_selector;
		// A running index across all employees, giving absence cells the content descriptions
		// as_0, as_1 and so on, in row order.
		int absencesCount = 0;
		Button dateButtonView;
		for(int i=0; i<employees.size(); i++)
		{
			employeeId = employees.get(i).getId();

			// Entries are matched below on the keys y, m and d, and their _id is read. m is
			// compared with Calendar.MONTH, so it must be zero-based, and a missing y, m or d
			// throws NullPointerException when unboxed.
			ArrayList<ContentValues> employeesAbsenceData
					= AbsenceBackup.getDayEntries(employeeId, l1, l2, activity, mDbHelper);
			final LinearLayout rowView = new LinearLayout(activity);
			rowView.setOrientation(LinearLayout.HORIZONTAL);

			// Restarted for each employee at startFromDate's own time of day, then advanced one
			// day per column.
			dateTo.setTimeInMillis(startFromDate.getTimeInMillis());

			for(int i2=0; i2<daysSpan; i2++, dateTo.add(Calendar.DAY_OF_MONTH, 1))
			{
				boolean activeForSchedule = false;
				// Each token is parsed as a number, with 7 treated as 0, and day + 1 is compared
				// with Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7). So 1 means Monday, and 0 or
				// 7 mean Sunday. Tokens outside 0..7 match nothing, a non-numeric token throws
				// NumberFormatException, and a null or digit-free setting leaves every day
				// inactive. Example, "1,7" on a Sunday: 1 gives 2, no match; 7 becomes 0, gives 1,
				// match.
				if ((showDays != null) && showDays.matches(".*[0-9].*"))
				{
					for(String s : showDays.split(","))
					{
						int day = Integer.parseInt(s.trim());
						if (day == 7)
							day = 0;

						switch (day + 1)
						{
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							{
								if ((day + 1) == dateTo.get(Calendar.DAY_OF_WEEK))
									activeForSchedule = true;
								break;
							}
						}
						if (activeForSchedule)
							break;
					}
				}
				boolean hasAbsence = false;
				long absenceId = -1;

				// A linear scan where the first entry on this date wins, so if two absences share
				// a day only the first id is linked.
				for(int j=0; j < employeesAbsenceData.size(); j++)
				{
					if (       dateTo.get(Calendar.YEAR)         == employeesAbsenceData.get(j).getAsInteger("y")
							&& dateTo.get(Calendar.MONTH)        == employeesAbsenceData.get(j).getAsInteger("m")
							&& dateTo.get(Calendar.DAY_OF_MONTH) == employeesAbsenceData.get(j).getAsInteger("d"))
					{
						hasAbsence = true;
						absenceId = employeesAbsenceData.get(j).getAsLong("_id");
						break;
					}
				}

				dateButtonView = new Button(activity);

				// Cells take one of three states: active and free, active with an absence, or
				// inactive. An absence on an inactive day is drawn as inactive and gets no click
				// action.
				if (activeForSchedule)
				{
					if (!hasAbsence)
					{
						absenceShapeRes = R.drawable.absence_cal_cell_co_inserv_selector;
						dateButtonView.setBackgroundResource(absenceShapeRes);

						// The date is captured so the editor opens prefilled with this day; m
						// stays zero-based, as Calendar gives it.
						final long id = employeeId;
						final int y = dateTo.get(Calendar.YEAR);
						final int m = dateTo.get(Calendar.MONTH);
						final int d = dateTo.get(Calendar.DAY_OF_MONTH);
						dateButtonView.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								Intent i = new Intent(activity, EditAbsenceAct.class);
								i.putExtra("ei", id);
								i.putExtra("ai", -1);
								i.putExtra("y", y);
								i.putExtra("m", m);
								i.putExtra("d", d);

								activity.startActivityForResult(
										i,
										activity.getResources().getInteger(R.integer.EDIT_ABSENCE_ACTIVITY_ID));
							}
						});
					}
					else
					{
						absenceShapeRes = R.drawable.absence_cal_cell_emp_off_selector;
						dateButtonView.setBackgroundResource(absenceShapeRes);
						dateButtonView.setContentDescription("as_" + absencesCount);
						absencesCount += 1;

						// Only the absence id is passed, so the editor selects the existing
						// absence instead of starting a new one.
						final long absId = absenceId;
						dateButtonView.setOnClickListener(new View.OnClickListener()
						{

							@Override
							public void onClick(View v)
							{
								Intent i = new Intent(activity, EditAbsenceAct.class);
								i.putExtra("ai", absId);

								activity.startActivityForResult(
										i,
										activity.getResources().getInteger(R.integer.EDIT_ABSENCE_ACTIVITY_ID));
							}
						});
					}
				}
				else
				{
					absenceShapeRes = R.drawable.absence_cal_cell_co_oos_selector;
					dateButtonView.setBackgroundResource(absenceShapeRes);
				}

				final Button b = dateButtonView;
				// The cell is added to rowView, which is not in the layout yet; the row itself is
				// attached by the post after this loop, once all of its cells are queued.
				h.post(new Runnable()
				{
					public void run()
					{
						rowView.addView(b, columnLp);
					}
				});
			}

			h.post(new Runnable()
			{
				public void run()
				{
					((LinearLayout)activity.findViewById(R.id.schedule_rows_tl)).addView(rowView, rowLp);
				}
			});
		}
	}


	/**
	 * Rebuilds the header strip with one vertical cell per day for daysSpan days from
	 * startFromDate, each holding a date label and a weekday label. Tapping a cell calls setDate
	 * on the activity, so the activity must be an EmployeeAbsencesAct or the tap throws
	 * ClassCastException.
	 */
	public static void populateDateButtons(final Activity activity, final ConfigDbSetup mCfg, final Handler h, final Calendar startFromDate, final int daysSpan)
	{
		Calendar currDate = Calendar.getInstance();

		currDate.setTimeInMillis(startFromDate.getTimeInMillis());

		final int
				columnWidth = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_width),
				columnMargin = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_rightMargin);

		// The width and right margin equal columnLp in populateCalendar, so each header sits above
		// its column.
		final android.widget.LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, columnMargin, 0);
		lp.width = columnWidth;

		final android.widget.LinearLayout.LayoutParams lpLabel =  new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lpLabel.setMargins(0, 0, 0, 0);
		lpLabel.width = columnWidth;

		final String showDays = mCfg.getConfigValue(activity.getString(R.string.app_cfg_param_show_days));

		h.post(new Runnable()
		{
			public void run()
			{
				((LinearLayout)activity.findViewById(R.id.date_buttons_ll)).removeAllViews();
			}
		});

		for(int i=0; i<daysSpan; i++, currDate.add(Calendar.DAY_OF_MONTH, 1) )
		{
			boolean activeForSchedule = false;
			// Uses the same weekday rule as the cell loop in populateCalendar; the resulting flag
			// is passed on to addDayHeader.
			if ((showDays != null) && showDays.matches(".*[0-9].*"))
				for(String s : showDays.split(","))
				{
					int day = Integer.parseInt(s.trim());
					if (day==7)
						day = 0;
					switch (day + 1)
					{
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						{
							if ((day + 1) == currDate.get(Calendar.DAY_OF_WEEK))
								activeForSchedule = true;
							break;
						}
					}
					if (activeForSchedule )
						break;
				}

			final LinearLayout dateButtonView = new LinearLayout(activity);
			dateButtonView.setOrientation(LinearLayout.VERTICAL);
			dateButtonView.setPadding(0,activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV),0, activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));


			// Captured on each iteration because currDate keeps advancing after the listener is
			// created.
			final int yearSel = currDate.get(Calendar.YEAR);
			final int monthSel = currDate.get(Calendar.MONTH);
			final int daySel = currDate.get(Calendar.DAY_OF_MONTH);
			dateButtonView.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					((EmployeeAbsencesAct)activity).setDate(yearSel, monthSel, daySel);
				}
			});

			// day label
			//
			addDayHeader(activity, currDate, lpLabel, dateButtonView, activeForSchedule);

			final LinearLayout.LayoutParams dateButtonLp = lp;
			h.post(new Runnable()
			{
				public void run()
				{
					((LinearLayout)activity.findViewById(R.id.date_buttons_ll)).addView(dateButtonView, dateButtonLp);
				}
			});
		}
	}


	/**
	 * Adds the date and weekday labels to a header cell. The cell is not attached yet, so this
	 * runs before its posted add. Sunday cells use a separate background attribute, and both
	 * labels of the cell matching the device's current date use the today text color.
	 */
	private static void addDayHeader(final Context context,
										 final Calendar date,
										 final android.widget.LinearLayout.LayoutParams labelLp,
										 final LinearLayout dateButtonViewLl,
										 final boolean activeForSchedule)
	{
		final TextView dateValueTv = new TextView(context);
		UiUtils.applyTextStyle(context, dateValueTv, R.style.dataForm_labelStyle);
		dateValueTv.setGravity(Gravity.CENTER);

		final TextView dowTv = new TextView(context);
		UiUtils.applyTextStyle(context, dowTv, R.style.dataForm_labelStyle);
		dowTv.setGravity(Gravity.CENTER);

		Calendar today = Calendar.getInstance();
		boolean isToday = (date.get(Calendar.YEAR) == today.get(Calendar.YEAR))
				&& (date.get(Calendar.MONTH) == today.get(Calendar.MONTH))
				&& (date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH));

		dateButtonViewLl.setBackgroundResource(
				UiUtils.getThemeResourceId(context,
						(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
						? R.attr.calDaysBarDay7Btn
						: R.attr.calDaysBarDayBtn));
		dateValueTv.setTextColor(UiUtils.getThemeColor(context, (isToday) ? R.attr.mainCalDaysBarDayBtnTodayTextColor : R.attr.mainCalDaysBarDayBtnTextColor));
		dowTv.setTextColor(UiUtils.getThemeColor(context, (isToday) ? R.attr.mainCalDaysBarDayBtnTodayTextColor : R.attr.mainCalDaysBarDayBtnTextColor));

		// Shows the day of the month without a leading zero and the abbreviated month name in the
		// default locale, for example "5 Mar".
		dateValueTv.setText(String.format(Locale.getDefault(), "%te %tb", date, date));

		switch (date.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
			{
				dowTv.setText(context.getString(R.string.text_weekday_Sun));
				break;
			}
			case Calendar.MONDAY:
			{
				dowTv.setText(context.getString(R.string.text_weekday_Mon));
				break;
			}
			case Calendar.TUESDAY:
			{
				dowTv.setText(context.getString(R.string.text_weekday_Tue));
				break;
			}
			case Calendar.WEDNESDAY:
			{
				dowTv.setText(context.getString(R.string.text_weekday_Wed));
				break;
			}
			case Calendar.THURSDAY:
			{
				dowTv.setText(context.getString(R.string.text_weekday_Thu));
				break;
			}
			case Calendar.FRIDAY:
			{
				dowTv.setText(context.getString(R.string.text_weekday_Fri));
				break;
			}
			case Calendar.SATURDAY:
			{
				dowTv.setText(context.getString(R.string.text_weekday_Sat));
				break;
			}
		}

		dateButtonViewLl.addView(dateValueTv, labelLp);
		dateButtonViewLl.addView(dowTv, labelLp);
	}
}
