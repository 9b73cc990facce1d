/*
 * Builds where clauses and their argument lists in step, then runs them through queryRows, which
 * orders by start and wraps each row as a ContentRow. Day, range, reminder, recipient and search
 * views sit on top of that. Dates are compared as packed integer keys computed both in Java and in
 * SQL, so the two sides agree. Backup and restore go through BackupRecords with one fixed column
 * list. resetIds must be called before deleteInvalid: rows whose tc_rdb_id is rewritten in between
 * survive the sweep, and the rest are deleted.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.BaseColumns;

import app.details.AppointmentRow;
import model.ServiceEntry;
import popup.Recipients;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Static access to the reservation table. Row _id 0 is the scratch row that holds the timer of an
 * appointment not saved yet; the list and search queries leave it out. Months are 0-based, and an
 * employee id of -1 means every employee.
 */
public class ReservationDb
{
	/**
	 * The columns written to a backup record, tagged by their index. _id is the record id, and
	 * tc_rdb_id is not backed up.
	 */
	private static final int[] BACKUP_COLUMNS = { R.string.tc_rsv_repeat_mode, R.string.tc_rsv_seq_id,
			R.string.tc_rsv_seq_to_date, R.string.tc_rsv_year, R.string.tc_rsv_month, R.string.tc_rsv_day,
			R.string.tc_rsv_hour, R.string.tc_rsv_minute, R.string.tc_rsv_end_hour, R.string.tc_rsv_end_minute,
			R.string.tc_rsv_duration, R.string.tc_rsv_state, R.string.tc_rsv_title, R.string.tc_rsv_note,
			R.string.tc_rsv_emp_id, R.string.tc_rsv_grp_id, R.string.tc_rsv_reminder_minutes,
			R.string.tc_rsv_reminder_mode, R.string.tc_rsv_sms_reminder_mode, R.string.tc_rsv_persons_list,
			R.string.tc_rsv_vehicle_id, R.string.tc_rsv_progress_note, R.string.tc_rsv_srvcs,
			R.string.tc_rsv_rtc_start_ts, R.string.tc_rsv_rtc_duration_ms };

	private static String table(Context context)
	{
		return context.getResources().getString(R.string.db_tbl_reservation);
	}

	/**
	 * SQL for the date as one number that sorts like the date, e.g. 2024, 0, 5 gives 20240005.
	 */
	private static String dayKeySql(Context context)
	{
		return "((" + context.getString(R.string.tc_rsv_year) + "*100+" + context.getString(R.string.tc_rsv_month) + ")*100+"
				+ context.getString(R.string.tc_rsv_day) + ")";
	}

	private static long dayKey(Calendar cal)
	{
		// 2024, 0, 5 gives 20240005; the long literal keeps the whole chain in long arithmetic so
		// that startKey can extend it.
		return (cal.get(Calendar.YEAR) * 100L + cal.get(Calendar.MONTH)) * 100 + cal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * SQL for the start as one number, the day key followed by hour and minute.
	 */
	private static String startKeySql(Context context)
	{
		// Appends hour and minute as two more pairs of decimal places: 2024, 0, 5 at 9:30 gives
		// 202400050930, so a single >= compares whole start times.
		return "((" + dayKeySql(context) + "*100+" + context.getString(R.string.tc_rsv_hour) + ")*100+"
				+ context.getString(R.string.tc_rsv_minute) + ")";
	}

	private static long startKey(Calendar cal)
	{
		// Must stay in step with startKeySql. Calendar.MONTH is 0-based, matching the stored
		// month.
		return (dayKey(cal) * 100 + cal.get(Calendar.HOUR_OF_DAY)) * 100 + cal.get(Calendar.MINUTE);
	}

	/**
	 * The start of a reservation row in epoch ms, on the whole minute.
	 */
	private static long startMillis(Context context, ContentValues values)
	{
		// Uses the device's default time zone. The year, month, day, hour and minute values must
		// all be present, or unboxing a null Integer throws.
		Calendar cal = Calendar.getInstance();
		cal.set(values.getAsInteger(context.getString(R.string.tc_rsv_year)),
				values.getAsInteger(context.getString(R.string.tc_rsv_month)),
				values.getAsInteger(context.getString(R.string.tc_rsv_day)),
				values.getAsInteger(context.getString(R.string.tc_rsv_hour)),
				values.getAsInteger(context.getString(R.string.tc_rsv_minute)), 0);
		// The six-field set leaves the milliseconds taken from getInstance, so they are cleared
		// here to land on the whole minute.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Every column of the cursor's current row except _id, in its stored type.
	 */
	private static ContentValues readRow(Cursor cursor)
	{
		ContentValues values = new ContentValues();
		for (int i = 0; i < cursor.getColumnCount(); i++)
		{
			String column = cursor.getColumnName(i);
			// _id is skipped so the values can be inserted again as a new row, as moveToDate does.
			if (column.equals(BaseColumns._ID))
				continue;
			// Each value keeps its SQLite storage type, so integers come back as Long and a stored
			// NULL stays as an explicit null entry.
			switch (cursor.getType(i))
			{
			case Cursor.FIELD_TYPE_NULL:
				values.putNull(column);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				values.put(column, cursor.getLong(i));
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				values.put(column, cursor.getDouble(i));
				break;
			default:
				values.put(column, cursor.getString(i));
			}
		}
		return values;
	}

	/**
	 * The matching rows ordered by start, keyed by _id. No match gives an empty list.
	 */
	private static ArrayList<ContentRow> queryRows(Context context, DbHelper dbHelper, String where, ArrayList<String> args)
	{
		ArrayList<ContentRow> rows = new ArrayList<ContentRow>();
		// Orders by the separate date and time columns, which sorts the same way as startKey.
		String order = context.getString(R.string.tc_rsv_year) + "," + context.getString(R.string.tc_rsv_month) + ","
				+ context.getString(R.string.tc_rsv_day) + "," + context.getString(R.string.tc_rsv_hour) + ","
				+ context.getString(R.string.tc_rsv_minute);
		// The argument list must hold exactly one value per ? in where, in the same order.
		Cursor cursor = dbHelper.getWritableDatabase().query(table(context), null, where, args.toArray(new String[0]), null, null,
				order, null);
		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				rows.add(new ContentRow(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)), readRow(cursor)));
			}
			while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
		return rows;
	}

	/**
	 * Where clause for the reservations of one day, without the queued (cache) ones.
	 */
	private static String dayWhere(Context context, int year, int month, int day, long employeeId, ArrayList<String> args)
	{
		// The clause starts with five placeholders, filled in the order below; the employee filter
		// adds a sixth only when the id is not -1.
		String where = BaseColumns._ID + " <> ? AND " + context.getString(R.string.tc_rsv_state) + " <> ? AND "
				+ context.getString(R.string.tc_rsv_year) + " = ? AND " + context.getString(R.string.tc_rsv_month) + " = ? AND "
				+ context.getString(R.string.tc_rsv_day) + " = ?";
		// 0 excludes the scratch row.
		args.add("0");
		args.add("" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
		args.add("" + year);
		args.add("" + month);
		args.add("" + day);
		// -1 leaves the employee unconstrained, which gives the whole day across all employees.
		if (employeeId != -1)
		{
			where += " AND " + context.getString(R.string.tc_rsv_emp_id) + " = ?";
			args.add("" + employeeId);
		}
		return where;
	}

	/**
	 * Adds the whole days from fromMs to toMs to the where clause. A negative bound is left open.
	 */
	private static String rangeWhere(Context context, String where, long fromMs, long toMs, ArrayList<String> args)
	{
		Calendar cal = Calendar.getInstance();
		// The bound is cast because an arithmetic expression compared with a text argument never
		// matches in SQLite.
		if (fromMs >= 0)
		{
			// Only the calendar day of the bound counts, so a bound at 23:59 still includes the
			// whole of that day.
			cal.setTimeInMillis(fromMs);
			where += " AND " + dayKeySql(context) + " >= CAST(? AS INTEGER)";
			args.add("" + dayKey(cal));
		}
		// A bound of exactly 0 counts as set, since only negative values leave it open.
		if (toMs >= 0)
		{
			cal.setTimeInMillis(toMs);
			where += " AND " + dayKeySql(context) + " <= CAST(? AS INTEGER)";
			args.add("" + dayKey(cal));
		}
		return where;
	}

	/**
	 * Returns every column of the row except _id, or null when there is no such row.
	 */
	public static ContentValues getById(long id, Context context, DbHelper dbHelper)
	{
		ContentValues values = null;
		String[] whereArgs = { "" + id };
		Cursor cursor = dbHelper.getWritableDatabase().query(table(context), null, BaseColumns._ID + " = ?", whereArgs, null, null,
				null, null);
		// An id of 0 returns the scratch row here, unlike the list queries.
		if (cursor != null && cursor.moveToFirst())
			values = readRow(cursor);
		if (cursor != null)
			cursor.close();
		return values;
	}

	/**
	 * Parses a comma list of ids such as "3,7". Blank and bad tokens are skipped, so null or ""
	 * gives an empty list.
	 */
	public static ArrayList<Long> parseIds(String idList)
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		// Splitting "" yields one empty token that fails parsing, so only null needs this early
		// return.
		if (idList == null)
			return ids;
		for (String token : idList.split(","))
		{
			try
			{
				// A token such as "x" or " " throws NumberFormatException and is dropped, while "
				// 7 " is trimmed to 7. So " 3, x,7" gives [3, 7].
				ids.add(Long.parseLong(token.trim()));
			}
			catch (NumberFormatException e)
			{
			}
		}
		return ids;
	}

	/**
	 * Parses a service list of "id[:quantity[:price]]" tokens joined by commas, e.g. "3:1:25.0,7:0".
	 * A missing price gives -1.0; the quantity is not kept. Bad tokens, "?" and null are skipped.
	 */
	public static ArrayList<ServiceEntry> parseServices(String services)
	{
		ArrayList<ServiceEntry> entries = new ArrayList<ServiceEntry>();
		if (services == null)
			return entries;
		for (String token : services.split(","))
		{
			// With "3:1:25.0" the parts are 3, 1 and 25.0; with "7:0" there is no third part, so
			// the price becomes -1.0.
			String[] parts = token.trim().split(":");
			try
			{
				// A bad price drops the whole token, not just the price.
				double price = parts.length > 2 ? Double.parseDouble(parts[2]) : -1.0;
				entries.add(new ServiceEntry(Long.parseLong(parts[0]), 0, price));
			}
			catch (NumberFormatException e)
			{
			}
		}
		return entries;
	}

	/**
	 * Returns "txt", the names of the listed services one per line, and "tot", the Double sum of
	 * their prices (the reservation's price, else the service table's). Services no longer in the
	 * table are left out. Never null.
	 */
	public static ContentValues getServicesSummary(String services, Context context, DbHelper dbHelper)
	{
		String txt = "";
		double total = 0;
		for (ServiceEntry entry : parseServices(services))
		{
			ContentValues service = ServiceTable.getServiceValues(entry.getId(), context, dbHelper);
			// An empty result means the service is no longer in the table, so it adds neither a
			// name nor a price.
			if (service.size() == 0)
				continue;
			if (!txt.isEmpty())
				txt += "\n";
			txt += service.getAsString(context.getString(R.string.tc_srvc_name));
			// -1.0 is the no-price marker from parseServices. For example, "3:1:25.0,7" with
			// service 7 priced 10.0 in its table gives tot 35.0.
			total += entry.getPrice() != -1.0 ? entry.getPrice() : service.getAsDouble(context.getString(R.string.tc_srvc_price));
		}
		ContentValues summary = new ContentValues();
		summary.put("txt", txt);
		summary.put("tot", total);
		return summary;
	}

	/**
	 * OR of UserDao.getContactFlags over the listed persons: bit 1 phone, bit 2 e-mail.
	 */
	public static int getContactFlags(String personsList, Context context, DbHelper dbHelper)
	{
		int flags = 0;
		// For example, persons "3,7", where 3 has only a phone (1) and 7 only an e-mail (2), gives
		// 3; an empty list gives 0.
		for (long personId : parseIds(personsList))
			flags |= UserDao.getContactFlags(personId, context, dbHelper);
		return flags;
	}

	/**
	 * The insert keeps any _id present in values, which is how restores keep their original ids;
	 * it returns the new row id.
	 */
	public static long insert(ContentValues values, Context context, DbHelper dbHelper)
	{
		// insertOrThrow throws SQLException on a constraint failure, e.g. a duplicate id.
		return dbHelper.getWritableDatabase().insertOrThrow(table(context), null, values);
	}

	/**
	 * Returns true whether or not a row matched.
	 */
	public static boolean update(long id, ContentValues values, Context context, DbHelper dbHelper)
	{
		String[] whereArgs = { id + "" };
		dbHelper.getWritableDatabase().update(table(context), values, BaseColumns._ID + " = ?", whereArgs);
		return true;
	}

	public static void deleteById(long id, Context context, DbHelper dbHelper)
	{
		String[] whereArgs = { id + "" };
		dbHelper.getWritableDatabase().delete(table(context), BaseColumns._ID + " = ?", whereArgs);
	}

	public static void deleteAll(Context context, DbHelper dbHelper)
	{
		dbHelper.getWritableDatabase().delete(table(context), null, null);
	}

	/**
	 * Marks every row with tc_rdb_id -1; deleteInvalid later removes the rows still marked.
	 */
	public static void resetIds(Context context, DbHelper dbHelper)
	{
		ContentValues values = new ContentValues();
		// Every row gets the mark, the scratch row included.
		values.put(context.getString(R.string.tc_rdb_id), -1);
		dbHelper.getWritableDatabase().update(table(context), values, null, null);
	}

	public static void deleteInvalid(Context context, DbHelper dbHelper)
	{
		String[] whereArgs = { "-1" };
		// Removes only rows still holding the -1 mark, so resetIds must run first, and rows to
		// keep must get a new tc_rdb_id in between.
		dbHelper.getWritableDatabase().delete(table(context), context.getString(R.string.tc_rdb_id) + " = ?", whereArgs);
	}

	/**
	 * One backup record per reservation (tag a15f, the scratch row left out), or null when there are
	 * no rows.
	 */
	public static ArrayList<String> serializeAll(Context context, DbHelper dbHelper)
	{
		ArrayList<String> args = new ArrayList<String>();
		// The single argument fills the _id <> ? placeholder.
		args.add("0");
		// queryRows returns rows ordered by start, so the records follow start order, not id
		// order.
		return BackupRecords.encode(context, R.string.a15f, queryRows(context, dbHelper, BaseColumns._ID + " <> ?", args), BACKUP_COLUMNS);
	}

	/**
	 * Inserts one reservation from its backup record lines under its original id. A decode failure
	 * drops the record; an insert failure propagates.
	 */
	public static void restoreFromStrings(Context context, DbHelper dbHelper, long id, String[] lines, boolean doRestore)
	{
		// The decoded values include the original _id, so a table that already holds that id makes
		// insert throw.
		ContentValues values = BackupRecords.decode(context, id, lines, BACKUP_COLUMNS);
		if (values != null)
			insert(values, context, dbHelper);
	}

	/**
	 * One reminder row per set reminder mode of the reservations in state OK: type 0 for the app
	 * reminder, 1 for the SMS reminder. Only reminders due more than a second from now are listed.
	 */
	public static ArrayList<ContentValues> getReminderValues(Context context, DbHelper dbHelper)
	{
		ArrayList<ContentValues> reminders = new ArrayList<ContentValues>();
		// The array index of each column is the reminder type written below.
		String[] modeColumns = { context.getString(R.string.tc_rsv_reminder_mode), context.getString(R.string.tc_rsv_sms_reminder_mode) };
		ArrayList<String> args = new ArrayList<String>();
		args.add("0");
		args.add("" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
		String where = BaseColumns._ID + " <> ? AND " + context.getString(R.string.tc_rsv_state) + " = ?";
		long now = System.currentTimeMillis();
		for (ContentRow row : queryRows(context, dbHelper, where, args))
		{
			for (int type = 0; type < modeColumns.length; type++)
			{
				Integer mode = row.getValues().getAsInteger(modeColumns[type]);
				// null or -1 means that reminder is not set.
				if (mode == null || mode == -1)
					continue;
				// The reminder time is derived from the start on the whole minute; the one-second
				// margin below then drops reminders that are already due or about to be.
				long ts = ReminderPicker.computeReminderTime(mode, startMillis(context, row.getValues()));
				if (ts <= now + 1000)
					continue;
				ContentValues reminder = new ContentValues();
				reminder.put(context.getString(R.string.tc_rmd_parent_id), row.getId());
				reminder.put(context.getString(R.string.tc_rmd_type), type);
				reminder.put(context.getString(R.string.tc_rmd_ts), ts);
				reminder.put(context.getString(R.string.tc_rmd_lastfired_ts), 0L);
				reminders.add(reminder);
			}
		}
		return reminders;
	}

	/**
	 * The reservations starting at or after fromMs (to the minute) with either reminder mode set.
	 */
	public static ArrayList<ContentRow> getDueReminders(Context context, DbHelper dbHelper, long fromMs)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fromMs);
		ArrayList<String> args = new ArrayList<String>();
		args.add("0");
		// fromMs is cut to the minute, so a fromMs at 9:30:45 still includes a reservation
		// starting at 9:30.
		args.add("" + startKey(cal));
		// The two -1 arguments make a row match when either reminder mode differs from -1.
		args.add("-1");
		args.add("-1");
		String where = BaseColumns._ID + " <> ? AND " + startKeySql(context) + " >= CAST(? AS INTEGER) AND ("
				+ context.getString(R.string.tc_rsv_reminder_mode) + " <> ? OR "
				+ context.getString(R.string.tc_rsv_sms_reminder_mode) + " <> ?)";
		return queryRows(context, dbHelper, where, args);
	}

	/**
	 * The reservations of every state on the days from fromMs to toMs; -1 leaves a bound open.
	 */
	public static ArrayList<ContentRow> getReservationsInRange(Context context, DbHelper dbHelper, long fromMs, long toMs)
	{
		ArrayList<String> args = new ArrayList<String>();
		args.add("0");
		// No state filter is added here, so queued rows are included, unlike in getByDate and the
		// search.
		String where = rangeWhere(context, BaseColumns._ID + " <> ?", fromMs, toMs, args);
		return queryRows(context, dbHelper, where, args);
	}

	/**
	 * The day's reservations of the employee (-1: all), without queued ones. Never null.
	 */
	public static ArrayList<ContentRow> getByDate(Context context, DbHelper dbHelper, int year, int month, int day, long employeeId)
	{
		ArrayList<String> args = new ArrayList<String>();
		String where = dayWhere(context, year, month, day, employeeId, args);
		return queryRows(context, dbHelper, where, args);
	}

	public static boolean isDayEmpty(Context context, DbHelper dbHelper, int year, int month, int day, long employeeId)
	{
		// An empty list means no reservations on that day; queued rows do not count.
		return getByDate(context, dbHelper, year, month, day, employeeId).isEmpty();
	}

	/**
	 * The customers of the day's reservations that have a phone number of at least 4 characters,
	 * each once, with an empty text.
	 */
	public static Recipients getRecipients(Context context, DbHelper dbHelper, int year, int month, int day, long employeeId)
	{
		Recipients recipients = new Recipients();
		// Ids already added, so a customer booked twice on that day is listed once.
		ArrayList<Long> added = new ArrayList<Long>();
		for (ContentRow row : getByDate(context, dbHelper, year, month, day, employeeId))
		{
			for (long personId : parseIds(row.getValues().getAsString(context.getString(R.string.tc_rsv_persons_list))))
			{
				ContentValues person = UserDao.getUserValues(personId, context, dbHelper);
				// Unknown persons are skipped. The duplicate check comes before the phone check,
				// but an id is recorded only once it passes both.
				if (person == null || added.contains(personId))
					continue;
				String phone = person.getAsString(context.getString(R.string.tc_user_tel_no));
				// Whitespace is trimmed before the length test, so "12 " counts as too short.
				if (phone == null || phone.trim().length() < 4)
					continue;
				added.add(personId);
				recipients.add(UserDao.formatUserName(context, dbHelper, personId, 2), phone, "");
			}
		}
		return recipients;
	}

	public static void deleteForDate(Context context, DbHelper dbHelper, int year, int month, int day, long employeeId)
	{
		ArrayList<String> args = new ArrayList<String>();
		String where = dayWhere(context, year, month, day, employeeId, args);
		// Uses the same clause as getByDate, so the scratch row and that day's queued rows
		// survive.
		dbHelper.getWritableDatabase().delete(table(context), where, args.toArray(new String[0]));
	}

	private static ContentValues dateValues(Context context, int year, int month, int day)
	{
		ContentValues values = new ContentValues();
		values.put(context.getString(R.string.tc_rsv_year), year);
		values.put(context.getString(R.string.tc_rsv_month), month);
		values.put(context.getString(R.string.tc_rsv_day), day);
		return values;
	}

	/**
	 * Moves the day's reservations of the employee (-1: all) to the target date, keeping their
	 * times.
	 */
	public static void updateDate(Context context, DbHelper dbHelper, int fromYear, int fromMonth, int fromDay, int toYear, int toMonth,
			int toDay, long employeeId)
	{
		ArrayList<String> args = new ArrayList<String>();
		String where = dayWhere(context, fromYear, fromMonth, fromDay, employeeId, args);
		// Only year, month and day are written; hour, minute and every other column stay as they
		// were.
		dbHelper.getWritableDatabase().update(table(context), dateValues(context, toYear, toMonth, toDay), where,
				args.toArray(new String[0]));
	}

	/**
	 * Copies the day's reservations of the employee (-1: all) to the target date as new rows.
	 */
	public static void moveToDate(Context context, DbHelper dbHelper, int fromYear, int fromMonth, int fromDay, int toYear, int toMonth,
			int toDay, long employeeId)
	{
		for (ContentRow row : getByDate(context, dbHelper, fromYear, fromMonth, fromDay, employeeId))
		{
			// The values lack _id because readRow skips it, so each insert creates a new row and
			// the originals stay on the source date.
			ContentValues values = row.getValues();
			values.putAll(dateValues(context, toYear, toMonth, toDay));
			insert(values, context, dbHelper);
		}
	}

	/**
	 * Search rows of the reservations on the days from fromMs to toMs (-1: open), without queued
	 * ones, ordered by start. BY_USER matches searchId in the persons list, BY_GROUP the group,
	 * BY_EMPLOYEE the employee, and BY_TEXT a LIKE of the escaped text on the title and/or note as
	 * the search preferences choose.
	 */
	public static ArrayList<AppointmentRow> searchReservations(Activity activity, DbHelper dbHelper, FilterType filterType,
			String filterText, long searchId, long fromMs, long toMs)
	{
		ArrayList<AppointmentRow> result = new ArrayList<AppointmentRow>();
		ArrayList<String> args = new ArrayList<String>();
		args.add("0");
		args.add("" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE));
		String where = rangeWhere(activity, BaseColumns._ID + " <> ? AND " + activity.getString(R.string.tc_rsv_state) + " <> ?", fromMs,
				toMs, args);
		// Each branch appends its clause and its argument together, so placeholders and arguments
		// stay aligned; any other filter type adds nothing and searches the whole range.
		if (filterType == FilterType.BY_USER)
		{
			where += " AND (',' || " + activity.getString(R.string.tc_rsv_persons_list) + " || ',') LIKE ?";
			// Wrapping the stored list in commas lets "%,3,%" match id 3 at the start, middle or
			// end of a list such as "3,7", while not matching 13 or 31.
			args.add("%," + searchId + ",%");
		}
		else if (filterType == FilterType.BY_GROUP)
		{
			where += " AND " + activity.getString(R.string.tc_rsv_grp_id) + " = ?";
			args.add("" + searchId);
		}
		else if (filterType == FilterType.BY_EMPLOYEE)
		{
			where += " AND " + activity.getString(R.string.tc_rsv_emp_id) + " = ?";
			args.add("" + searchId);
		}
		else if (filterType == FilterType.BY_TEXT)
		{
			// Both search options default to true when unset.
			SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
			String match = "";
			if (prefs.getBoolean(activity.getString(R.string.appShPref_searchInTitle), true))
			{
				// ESCAPE makes a backslash in filterText turn a following % or _ into a literal
				// character.
				match = activity.getString(R.string.tc_rsv_title) + " LIKE ? ESCAPE '\\'";
				args.add("%" + filterText + "%");
			}
			if (prefs.getBoolean(activity.getString(R.string.appShPref_searchInDescr), true))
			{
				match += (match.isEmpty() ? "" : " OR ") + activity.getString(R.string.tc_rsv_note) + " LIKE ? ESCAPE '\\'";
				args.add("%" + filterText + "%");
			}
			// With both options off there is nothing to match, so an empty list is returned
			// without a query.
			if (match.isEmpty())
				return result;
			where += " AND (" + match + ")";
		}

		// Loaded once before the loop rather than once per row.
		HashMap<Long, Integer> groupIcons = CustomGroupDao.getConstIdToIconMap(activity, dbHelper);
		for (ContentRow row : queryRows(activity, dbHelper, where, args))
		{
			ContentValues values = row.getValues();
			// A null or unknown group id finds no icon and falls back to the default from
			// getServantIconRes with -1.
			Integer icon = groupIcons.get(values.getAsLong(activity.getString(R.string.tc_rsv_grp_id)));
			// Each row needs further lookups for the vehicle registration and the employee name;
			// an unknown employee shows as "" through getEmployeeName.
			result.add(new AppointmentRow(row.getId(), startMillis(activity, values),
					VehicleDao.getRegistrationNo(values.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)), activity, dbHelper),
					EmployeeRepository.getEmployeeName(values.getAsLong(activity.getString(R.string.tc_rsv_emp_id)), activity, dbHelper),
					icon != null ? icon : CustomGroupDao.getServantIconRes(activity, -1)));
		}
		return result;
	}
}
