package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import timeline.HistorySummary;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Holds only static methods and no fields; every call receives the Context or Activity used to
 * resolve resource names and the DbHelper that supplies the database. findRecent, getValues,
 * insertEntry, updateEntry and deleteEntry are static synchronized, so they share the lock on the
 * HistoryDao class object, while exportAll, findBetween, importEntries and clearAll take no lock.
 */
public class HistoryDao {

    /**
     * Builds one string per history row for a backup and returns null, not an empty list, when the
     * query finds no rows or returns no cursor. Only the id column is selected here; the other
     * columns of each row come from a separate getValues query per id, so an export of n rows runs
     * n + 1 queries.
     */
    public static ArrayList<String> exportAll(Context context, DbHelper dbHelper) {

        // The entry at index i corresponds to the i-th cursor row, because every pass of the loop
        // adds exactly one element.
        ArrayList<String> values = new ArrayList<>();

        String tbl = context.getResources().getString(R.string.db_tbl_history);
        // f40 is placed once, wrapped in the ltt and nltt texts, ahead of the first record only.
        String f40 = context.getResources().getString(R.string.a40f);
        // Only the primary key is fetched here; the loop below needs it both to open each record
        // and to load the full row.
        String cols[] = {
                context.getResources().getString(R.string.tc_id)
        };

        // A readable handle is enough because export never writes.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = db.query(
                tbl, //from
                cols, // select
                null, //where
                null, //params
                null, //group by
                null, //having
                null, //order
                null  //max record
        );

        //each column is written as lt + index + gt + encoded value + nlt + index + gt
        String tempGt = context.getResources().getString(R.string.gt);
        String tempLt = context.getResources().getString(R.string.lt);
        String tempNlt = context.getResources().getString(R.string.nlt);
        String tempDr = context.getResources().getString(R.string.dr);
        String tempRdr = context.getResources().getString(R.string.ndr);
        // rec starts with the header, so the header ends up inside the first list element; rec is
        // reset to an empty string after each element is added, so later records carry no header.
        // Example with two rows: element 0 is header plus record one, element 1 is record two
        // alone.
        String rec = context.getResources().getString(R.string.ltt) + f40 + context.getResources().getString(R.string.nltt);

        // moveToFirst returns false on an empty result, which sends control to the else branch
        // that returns null. The for loop has no condition and ends only through the break after
        // moveToNext fails.
        if (c != null && c.moveToFirst())
            for (int i = 0; ; i++) {

                // The id column is looked up by its resource name, so that name must be the one
                // selected in cols above.
                Long primaryKey = c.getLong(c.getColumnIndex(
                        context.getResources().getString(R.string.tc_id))
                );
                // Each record opens with dr, the key in plain text and gt; unlike the column
                // values, the key is not passed through BackupManager.encode.
                rec += tempDr + primaryKey + tempGt;


                // getValues stores numeric columns from the primitive Cursor getters, so
                // getAsLong, getAsInteger and getAsDouble below do not yield null for them, which
                // is why the numeric tags have no null guard.
                ContentRow row = new ContentRow(primaryKey, getValues(primaryKey, context, dbHelper));


                // Tags 0 to 23 must match the branches in importEntries one for one. Renumbering
                // or reusing a tag on one side only maps values into the wrong columns on restore.
                // String concatenation turns a null value into the text "null" before encoding, so
                // a text column that is null is left out of the row.
                rec += tempLt + 0 + tempGt + BackupManager.encode("" + row.getValues().getAsLong(
                        context.getResources().getString(R.string.tc_hist_complete_ts)
                )) + tempNlt + 0 + tempGt;
                // When the title is null, no tag 1 is written, and importEntries then simply
                // leaves the title out of the values it inserts.
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_title)) != null)
                rec += tempLt + 1 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_title)
                )) + tempNlt + 1 + tempGt;
                rec += tempLt + 2 + tempGt + BackupManager.encode("" + row.getValues().getAsLong(
                        context.getResources().getString(R.string.tc_hist_td_due_ts)
                )) + tempNlt + 2 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_grp_name)) != null)
                rec += tempLt + 3 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_grp_name)
                )) + tempNlt + 3 + tempGt;
                // Tag 4 holds the start time that findBetween and findRecent compare with -1; it
                // round-trips unchanged because import parses it back as a long.
                rec += tempLt + 4 + tempGt + BackupManager.encode("" + row.getValues().getAsLong(
                        context.getResources().getString(R.string.tc_hist_rsv_from_ts)
                )) + tempNlt + 4 + tempGt;
                // Tag 5 is the reservation end time, restored with Long.parseLong like tags 0, 2
                // and 4.
                rec += tempLt + 5 + tempGt + BackupManager.encode("" + row.getValues().getAsLong(
                        context.getResources().getString(R.string.tc_hist_rsv_to_ts)
                )) + tempNlt + 5 + tempGt;
                // Tags 6 to 11 are optional text columns with the same guard as tag 1; each guard
                // and its write use the same resource key, so renaming a column means changing
                // both.
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_dur)) != null)
                rec += tempLt + 6 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_dur)
                )) + tempNlt + 6 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_desc)) != null)
                rec += tempLt + 7 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_desc)
                )) + tempNlt + 7 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_progress)) != null)
                rec += tempLt + 8 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_progress)
                )) + tempNlt + 8 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_closing_comment)) != null)
                rec += tempLt + 9 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_closing_comment)
                )) + tempNlt + 9 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_participants_text)) != null)
                rec += tempLt + 10 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_participants_text)
                )) + tempNlt + 10 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_services_text)) != null)
                rec += tempLt + 11 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_services_text)
                )) + tempNlt + 11 + tempGt;
                // Tags 12 to 15 hold payment amounts that getValues stored as Double; getAsString
                // gives their decimal text, for example 12.5 becomes "12.5", which importEntries
                // reads back with Double.parseDouble. There is no null guard because the stored
                // Double is never null.
                rec += tempLt + 12 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentTotal)
                )) + tempNlt + 12 + tempGt;
                rec += tempLt + 13 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount)
                )) + tempNlt + 13 + tempGt;
                rec += tempLt + 14 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance)
                )) + tempNlt + 14 + tempGt;
                rec += tempLt + 15 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit)
                )) + tempNlt + 15 + tempGt;
                // Tags 16 to 18 follow the optional-text pattern again: the payment unit, employee
                // text and resource text are written only when present.
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_paymentUnit)) != null)
                rec += tempLt + 16 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentUnit)
                )) + tempNlt + 16 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_employee_text)) != null)
                rec += tempLt + 17 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_employee_text)
                )) + tempNlt + 17 + tempGt;
                if (row.getValues().getAsString(context.getResources().getString(R.string.tc_hist_rsv_resource_text)) != null)
                rec += tempLt + 18 + tempGt + BackupManager.encode("" + row.getValues().getAsString(
                        context.getResources().getString(R.string.tc_hist_rsv_resource_text)
                )) + tempNlt + 18 + tempGt;
                // Tags 19 and 20 round-trip as ints: getValues stored them through getInt and
                // import parses them with Integer.parseInt.
                rec += tempLt + 19 + tempGt + BackupManager.encode("" + row.getValues().getAsInteger(
                        context.getResources().getString(R.string.tc_hist_rsv_adults_cnt)
                )) + tempNlt + 19 + tempGt;
                rec += tempLt + 20 + tempGt + BackupManager.encode("" + row.getValues().getAsInteger(
                        context.getResources().getString(R.string.tc_hist_rsv_children_cnt)
                )) + tempNlt + 20 + tempGt;
                // Latitude and longitude are written as double text, for example "0.0" for a zero
                // coordinate, and parsed back with Double.parseDouble.
                rec += tempLt + 21 + tempGt + BackupManager.encode("" + row.getValues().getAsDouble(
                        context.getResources().getString(R.string.tc_hist_rsv_loc_lat)
                )) + tempNlt + 21 + tempGt;
                rec += tempLt + 22 + tempGt + BackupManager.encode("" + row.getValues().getAsDouble(
                        context.getResources().getString(R.string.tc_hist_rsv_loc_lon)
                )) + tempNlt + 22 + tempGt;
                // Tag 23 carries the reservation id of the entry as a long; it is the last tag, so
                // the record closes right after it.
                rec += tempLt + 23 + tempGt + BackupManager.encode("" + row.getValues().getAsLong(
                        context.getResources().getString(R.string.tc_hist_rsv_id)
                )) + tempNlt + 23 + tempGt;


                // ndr ends the record, pairing with the dr written before the key.
                rec += tempRdr;
                // add(i, ...) appends, because i equals the list size on each pass.
                values.add(i, rec);
                // Resetting here is what keeps the header out of every element after the first.
                rec = "";
                // moveToNext returns false past the last row, which is the only way out of the
                // loop.
                if (!c.moveToNext()) {
                    break;
                }
            }
        else {
            // An empty table yields null instead of an empty list, so callers must check for null
            // before iterating.
            values = null;
        }

        // The cursor is closed after either branch; the null check covers the case where no cursor
        // was returned.
        if (c != null) {
            c.close();
        }

        // The list holds one string per row in cursor order, with no ordering requested from the
        // query.
        return values;

    }

    public static ArrayList<HistorySummary> findBetween(Context context, DbHelper dbHelper, long from, long to) {

        ArrayList<HistorySummary> values = new ArrayList<>();

        String tbl = context.getString(R.string.db_tbl_history);
        // The loop below reads the id, start and due columns by name, so they must stay in this
        // selection.
        String cols[] = {

                "_id",
                context.getString(R.string.tc_hist_complete_ts),
                context.getString(R.string.tc_hist_rsv_id),
                context.getString(R.string.tc_hist_td_due_ts),
                context.getString(R.string.tc_hist_rsv_from_ts),
                context.getString(R.string.tc_hist_closing_comment)
        };
        // The two range tests are joined with SQLite's bitwise | operator; each comparison yields
        // 0 or 1, so the result is 1 when either range holds, as a logical OR would give. Example
        // with from 100 and to 200: a row with start -1 and due 150 gives 0 | 1 = 1 and is
        // returned.
        String where = "  (" + context.getString(R.string.tc_hist_rsv_from_ts) + " > ? " +
                " AND " + context.getString(R.string.tc_hist_rsv_from_ts) + " < ? " +
                " ) | ( " +
                context.getString(R.string.tc_hist_td_due_ts) + " > ? " +
                " AND " + context.getString(R.string.tc_hist_td_due_ts) + " < ? " +
                " )";
        // Placeholders bind in order of appearance, so from and to are listed twice, once for each
        // range.
        String params[] = {
                "" + from,
                "" + to,
                "" + from,
                "" + to
        };
        // Rows are sorted by the sum of start and due time, largest first. Example: start -1 and
        // due 500 sort as 499, ahead of a row whose sum is 300.
        String order = context.getString(R.string.tc_hist_rsv_from_ts) + " + " +
                context.getString(R.string.tc_hist_td_due_ts) + " DESC";

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // No row limit is set, so every matching row is read into the list.
        Cursor c = db.query(
                tbl, //from
                cols, // select
                where, //where
                params, //params
                null, //group by
                null, //having
                order, //order
                null  //max record
        );


        // Same loop shape as exportAll: moveToFirst guards the empty case, and the break after
        // moveToNext ends the loop.
        if (c != null && c.moveToFirst())
            for (int i = 0; ; i++) {

                // The id is read through the tc_id resource name, not the literal "_id" in cols,
                // so both must name the same column.
                Long rsvHistId = new Long(c.getLong(c.getColumnIndex(
                        context.getString(R.string.tc_id)
                )));
                Long rsvFrom = c.getLong(c.getColumnIndex(
                        context.getString(R.string.tc_hist_rsv_from_ts)
                ));
                Long todoDue = c.getLong(c.getColumnIndex(
                        context.getString(R.string.tc_hist_td_due_ts)
                ));
                // a start time of -1 marks a todo entry instead of a reservation
                boolean isRsv = true;
                if (rsvFrom != -1) {
                    todoDue = rsvFrom;

                } else {
                    isRsv = false;

                }

                // Summaries are appended in the query's order, so the list keeps the descending
                // sort.
                values.add(i, new HistorySummary(
                        rsvHistId,
                        todoDue,
                        isRsv

                ));
                // Leaves the loop once the cursor passes its last row.
                if (!c.moveToNext()) {
                    break;
                }
            }

        if (c != null) {
            c.close();
        }

        // An unmatched range gives an empty list, unlike exportAll's null.
        return values;
    }

    // period selects how far back to look, status 1 keeps only reservations and 2 only todos
    public static synchronized ArrayList<ContentRow> findRecent(Context context, DbHelper dbHelper, int period, int status) {

        // Returns full rows as ContentRow objects, each holding the key and the same column set
        // that getValues builds.
        ArrayList<ContentRow> values = new ArrayList<ContentRow>();
        String tbl = context.getResources().getString(R.string.db_tbl_history);
        String cols[] = {
                "*"
        };
        // Same bitwise OR as in findBetween, but with only a lower bound: a row is kept when
        // either its start or its due time is after the cutoff.
        String recencyWhere = "(" + context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " > ? ) |  ( "
                + context.getResources().getString(R.string.tc_hist_td_due_ts) + " > ? )";
        // The cutoff is derived from the current time in the default time zone.
        Calendar cal = Calendar.getInstance();

        // These three calls move the calendar to 23:59:00 today, keeping the current milliseconds,
        // before the day offset is applied, so the cutoff is the end of a past day rather than a
        // moment exactly n days ago.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);

        // Period 1 goes back one day, 2 three days, 3 seven days and 4 thirty-one days; any other
        // value matches no case and leaves the cutoff at 23:59 today, so only entries after
        // tonight qualify. Example: period 3 called on any hour of day D gives D minus 7 at 23:59.
        switch (period) {
            case 1:
                cal.add(Calendar.DAY_OF_YEAR, -1);
                break;
            case 2:
                cal.add(Calendar.DAY_OF_YEAR, -3);
                break;
            case 3:
                cal.add(Calendar.DAY_OF_YEAR, -7);
                break;
            case 4:
                cal.add(Calendar.DAY_OF_YEAR, -31);
                break;
            case 5:
                // Calendar months are zero-based, so this sets 1 February 1970 while keeping the
                // 23:59 time; later positive timestamps pass, while a start or due time of -1 is
                // always below the cutoff.
                cal.set(1970, 1, 1);
                break;
        }
        // Both placeholders receive the same cutoff in milliseconds.
        String recencyParams[] = {
                "" + cal.getTimeInMillis(),
                "" + cal.getTimeInMillis()
        };
        // Same sum-based descending order as findBetween.
        String orderBy = context.getResources().getString(R.string.tc_hist_rsv_from_ts) + " + " +
                context.getResources().getString(R.string.tc_hist_td_due_ts) + " DESC";

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.query(
                tbl, //from
                cols, // select
                recencyWhere, //where
                recencyParams, //params
                null, //group by
                null, //having
                orderBy, //order
                null  //max record
        );

        // The do-while body runs for the first row and then for each row moveToNext reaches.
        if (c != null && c.moveToFirst()) {
            // i counts only the rows that pass the status filter.
            int i = 0;
            do {

                long from = c.getLong(c.getColumnIndex(
                        context.getResources().getString(R.string.tc_hist_rsv_from_ts)
                ));
                // The status filter runs in Java after the query: status 1 drops rows with start
                // -1, status 2 drops rows with any other start, and any other status keeps every
                // row.
                if ((status == 1 && from == -1) || (status == 2 && from != -1)) {
                    // In a do-while, continue jumps to the moveToNext condition, so a skipped row
                    // advances the cursor without touching i.
                    continue;
                }

                Long primaryKey = new Long(c.getLong(c.getColumnIndex(
                        context.getResources().getString(R.string.tc_id))
                ));
                // A fresh ContentValues per row, filled with the same keys and types as getValues,
                // so rows from both methods can be handled the same way.
                ContentValues vals = new ContentValues();

                // The getter chosen for each column must agree with exportAll and importEntries:
                // longs for timestamps and the reservation id, strings for text, doubles for
                // payments and coordinates, ints for counts.
                vals.put(
                        context.getResources().getString(R.string.tc_hist_complete_ts),
                        c.getLong(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_complete_ts))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_title),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_title))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_td_due_ts),
                        c.getLong(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_td_due_ts))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_grp_name),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_grp_name))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_from_ts),
                        c.getLong(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_from_ts))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_to_ts),
                        c.getLong(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_to_ts))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_dur),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_dur))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_desc),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_desc))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_progress),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_progress))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_closing_comment),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_closing_comment))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_participants_text),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_participants_text))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_services_text),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_services_text))
                        )
                );
                // Payment amounts are stored as Double, which is why exportAll's getAsString on
                // them yields decimal text.
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                        c.getDouble(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentTotal))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                        c.getDouble(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                        c.getDouble(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                        c.getDouble(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_paymentUnit))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_employee_text),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_employee_text))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_resource_text),
                        c.getString(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_resource_text))
                        )
                );
                // Adult and children counts are read with getInt, matching the Integer.parseInt
                // used on restore.
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                        c.getInt(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_adults_cnt))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                        c.getInt(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_children_cnt))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                        c.getDouble(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_loc_lat))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                        c.getDouble(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_loc_lon))
                        )
                );
                vals.put(
                        context.getResources().getString(R.string.tc_hist_rsv_id),
                        c.getLong(c.getColumnIndex(
                                context.getResources().getString(R.string.tc_hist_rsv_id))
                        )
                );


                // Because i counts only kept rows, add(i, ...) always appends at the end.
                values.add(i, new ContentRow(primaryKey, vals));
                i++;

            } while (c.moveToNext());
        }
        if (c != null) {
            c.close();
        }
        // Returns an empty list when no row passes the cutoff and the status filter.
        return values;

    }

    /**
     * Loads one history row by primary key into ContentValues keyed by column name, or returns
     * null when no row has that id. exportAll calls this once for every exported row.
     */
    public static synchronized ContentValues getValues(long id, Context context, DbHelper dbHelper) {

        ContentValues vals = new ContentValues();
        String tbl = context.getResources().getString(R.string.db_tbl_history);
        String cols[] = {
                "*"
        };
        // The id is bound as text through the placeholder; SQLite compares it with the integer
        // column by type affinity.
        String where = context.getResources().getString(R.string.tc_id) + " = ?";
        String params[] = {
                "" + id
        };

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.query(
                tbl, //from
                cols, // select
                where, //where
                params, //params
                null, //group by
                null, //having
                null, //order
                null  //max record
        );


        // Only the first matching row is read; with no row the method returns null.
        if (c != null && c.moveToFirst()) {

            // Column types mirror findRecent exactly, so a change to one column's type must be
            // made in both places and in the export and import tags.
            vals.put(
                    context.getResources().getString(R.string.tc_hist_complete_ts),
                    c.getLong( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_complete_ts) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_title),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_title) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_td_due_ts),
                    c.getLong( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_td_due_ts) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_grp_name),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_grp_name) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_from_ts),
                    c.getLong( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_from_ts) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_to_ts),
                    c.getLong( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_to_ts) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_dur),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_dur) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_desc),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_desc) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_progress),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_progress) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_closing_comment),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_closing_comment) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_participants_text),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_participants_text) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_services_text),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_services_text) )
                    )
            );
            // Payment columns are read as doubles here; exportAll's tags 12 to 15 depend on that.
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                    c.getDouble( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentTotal) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                    c.getDouble( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentDiscount) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                    c.getDouble( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentAdvance) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                    c.getDouble( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentDeposit) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_paymentUnit) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_employee_text),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_employee_text) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_resource_text),
                    c.getString( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_resource_text) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                    c.getInt( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_adults_cnt) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                    c.getInt( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_children_cnt) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                    c.getDouble( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_loc_lat) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                    c.getDouble( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_loc_lon) )
                    )
            );
            vals.put(
                    context.getResources().getString(R.string.tc_hist_rsv_id),
                    c.getLong( c.getColumnIndex(
                            context.getResources().getString(R.string.tc_hist_rsv_id) )
                    )
            );

        }
        else
            vals = null;

        // The cursor is closed whether or not a row was found.
        if (c != null) {
            c.close();
        }
        return vals;
    }

    // each entry starts with lt + column index + gt, followed by the encoded value
    public static void importEntries(Activity activity, DbHelper dbHelper, long primaryKey, String content[]) {
        // Collects decoded columns; it is set to null on any failure so the insert below is
        // skipped.
        ContentValues values = new ContentValues();

        String lt = activity.getResources().getString(R.string.lt);
        String gt = activity.getResources().getString(R.string.gt);
        // The try block covers only decoding and parsing; the insert after it is outside, so
        // insert errors are not caught here.
        try {

            // The primary key is put first so the restored row keeps the id it had at export; it
            // also keeps the values non-empty, which the insert needs because no null-column hack
            // is given.
            values.put(activity.getResources().getString(R.string.tc_id),primaryKey);

            // Elements are tested against the tags in order; an element that matches no tag is
            // ignored, and a repeated tag overwrites the earlier value because put replaces the
            // key.
            for (int i = 0; i < content.length; i++) {
                // The value runs from just after the first '>' character to the end of the
                // element; numeric tags throw NumberFormatException when the decoded text is not a
                // number, which the catch turns into a skipped row.
                if (content[i].startsWith(lt + "0" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_complete_ts),
                            Long.parseLong(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "1" + gt)) {
                    // Text tags are stored exactly as decoded, with no parsing, so they cannot
                    // fail here.
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_title),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "2" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_td_due_ts),
                            Long.parseLong(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "3" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_grp_name),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "4" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_from_ts),
                            Long.parseLong(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "5" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_to_ts),
                            Long.parseLong(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "6" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_dur),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "7" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_desc),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "8" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_progress),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "9" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_closing_comment),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "10" + gt)) {
                    // Tags 10 and 11 restore the participant and service texts, which exportAll
                    // writes only when they are non-null.
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_participants_text),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "11" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_services_text),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "12" + gt)) {
                    // Payment tags are parsed as doubles, matching the Double values getValues
                    // stores for these columns.
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_paymentTotal),
                            Double.parseDouble(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "13" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_paymentDiscount),
                            Double.parseDouble(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "14" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_paymentAdvance),
                            Double.parseDouble(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "15" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_paymentDeposit),
                            Double.parseDouble(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "16" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_paymentUnit),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "17" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_employee_text),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "18" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_resource_text),
                            BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length()))
                    );
                } else if (content[i].startsWith(lt + "19" + gt)) {
                    // Count tags are parsed as ints; a decoded value such as "2.0" would throw and
                    // drop the row.
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_adults_cnt),
                            Integer.parseInt(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "20" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_children_cnt),
                            Integer.parseInt(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "21" + gt)) {
                    // Coordinates are parsed as doubles, matching their export through
                    // getAsDouble.
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_loc_lat),
                            Double.parseDouble(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "22" + gt)) {
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_loc_lon),
                            Double.parseDouble(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                } else if (content[i].startsWith(lt + "23" + gt)) {
                    // The reservation id is restored as a long, the last of the 24 tags.
                    values.put(
                            activity.getResources().getString(R.string.tc_hist_rsv_id),
                            Long.parseLong(BackupManager.decode(content[i].substring(content[i].indexOf(">") + 1, content[i].length())))
                    );
                }

            }
        } catch (Exception e) {
            // Any exception during decoding or parsing discards the whole entry: nothing is
            // inserted and no error reaches the caller. Example: a tag 0 value that decodes to
            // "abc" makes Long.parseLong throw, so the row is skipped.
            values = null;
        }

        // The insert runs only when every element parsed; its return value, the new row id, is not
        // used here.
        if (values != null)
            HistoryDao.insertEntry(values, activity, dbHelper);

    }

    /**
     * Inserts vals as a new row and returns the row id from insertOrThrow; an SQLException from a
     * failed insert propagates to the caller.
     */
    public static synchronized long insertEntry(ContentValues vals, Context context, DbHelper dbHelper) {

        String tbl = context.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;

        // With a null column hack, an empty ContentValues cannot be inserted, so callers must
        // supply at least one column.
        id = db.insertOrThrow(
                tbl, //tbl name
                null, //null column hack
                vals //values
        );
        return id;
    }

    /**
     * Updates the row whose _id equals id with the columns present in vals; columns absent from
     * vals keep their stored values. The method returns true whether or not any row matched.
     */
    public static synchronized boolean updateEntry(long id, ContentValues vals, Activity activity, DbHelper dbHelper) {
        String tbl = activity.getResources().getString(R.string.db_tbl_history);
        String whereId = "_id = ?";
        String whereParams[] = {"" + id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The count of updated rows returned by update is not checked.
        db.update(
                tbl,
                vals,
                whereId,
                whereParams
        );
        return true;
    }

    /**
     * Deletes a history entry together with its rows in the service-history and
     * reservation-history tables, keyed by the same id.
     */
    public static synchronized boolean deleteEntry(long id, Activity activity, DbHelper dbHelper) {
        String tbl = activity.getResources().getString(R.string.db_tbl_history);
        String whereId = "_id = ?";
        String whereParams[] = {""+id};
        // Dependent rows go first, then the history row itself; the three deletes run as separate
        // statements without a shared transaction.
        ServiceHistoryDao.deleteServiceHistory(id, activity, dbHelper);
        ReservationHistoryDao.deleteByHistoryId(id, activity, dbHelper);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(
                tbl,
            whereId,
                whereParams
        );

        // The method returns true whether or not a row with this id existed.
        return true;
    }

    /**
     * Removes every row of the history table only; unlike deleteEntry it does not call
     * ServiceHistoryDao or ReservationHistoryDao.
     */
    public static boolean clearAll(Activity activity, DbHelper dbHelper) {

        boolean result = false;
        String tbl = activity.getResources().getString(R.string.db_tbl_history);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes all rows, and delete returns how many were removed.
        int rec = db.delete(
                tbl,
                null,
                null
        );

        // delete returns a count of zero or more, so result becomes true whenever delete returns,
        // including on an already empty table.
        if (rec >= 0) {
            result = true;
        }
        return result;
    }
}
