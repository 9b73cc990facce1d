/*
 * Builds HTML report files from the reservation database and opens each one in the HTML viewer
 * activity. Each public export creates a writer in an 'HTML' subfolder of the backup folder and
 * writes the raw header resource. It then writes a summary table, one table row per matching
 * record, a sum row and the footer label, closes the file and starts the viewer with a share URI
 * for it. The board report calls writeTimeSlotHeaders first, because its row count sizes every
 * writeDayColumn column and places the reservation table drawn below them. Column and section
 * choices come from the app's private SharedPreferences. The static color palette is rewritten
 * before each day column is drawn.
 */
package app.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.board.AppointmentSlot;

import app.todolist.TodoListAdapter;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.ts.free.BarLayoutHelper;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.SearchReservationActivity;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;


import app.data.CustomerGroupDao;
import app.data.DbHelper;
import app.data.UserDao;
import app.data.ReservationDb;
import app.data.TodoTaskStore;
import app.data.ReservationRepository;
import app.data.ContentRow;
import app.data.TimeFormatter;
import app.data.ConfigDbSetup;
import app.data.AbsenceBackup;
import app.data.CustomGroupDao;
import app.data.EmployeeRepository;
import app.data.VehicleDao;
import app.data.UiUtils;

import backup.BackupShare;

/**
 * Builds HTML reports and opens them in the HTML viewer.
 */
@SuppressLint({"Range"})
public class ReportExporter {


    // Bar colors for the board, indexed by each laid-out slot's color index. Entry 0 keeps its
    // literal value. Entries 1 to 15 are overwritten in place by loadColorPalette on every
    // writeDayColumn call, so the other literals only hold until the first day column is drawn.
    // The array is static and mutable, so every report built in the process shares it.
    static final String[] colorPalette = {"#ffffff", "#aaccaa", "#aabbfe", "#dd9988", "#cccc88", "#99cec3","#c692de","#db91de","#c2d587","#77b6c6","#d1b777","#b7cafa","#a7daea","#b1ceb7","#fba7da","#e7b1a1"};


    /**
     * Appends the row with the total number of days and closes the absence table.
     */
    private static void writeCountRow(Activity act, FileWriter fileWriter, int vacationTot) {
        // The </table> at the end closes one employee's absence table, which is why
        // exportAbsenceReport calls this once per employee after that employee's rows. A failed
        // write is ignored.
        try {
            fileWriter.append("<tr><td id=\"cgrpnm\"><b>" + act.getString(R.string.text_SumC) + "</b></td><td><b>" + vacationTot + "</b></td><td></td></tr></table><p><br><br></p>");
        } catch (Exception e2) {
        }
    }

    /**
     * Appends the sum row with the total price; nothing is written for fewer than 2 columns.
     */
    private static void writePriceTotalRow(Context act, FileWriter fileWriter, double totPrice, int colSpanTimes) {
        // With colSpanTimes of 0 or 1 the method writes no sum row at all.
        if (colSpanTimes < 2) return;
        // The pattern prints at most two decimals and drops trailing zeros, so 12.5 prints as 12.5
        // and 12.0 prints as 12.
        DecimalFormat df = new DecimalFormat("#.##");
        // Keeps only the first token of the configured payment units, split at a space or a comma.
        // A value like 'EUR, euro' splits into 'EUR', '' and 'euro', so priceC becomes ' EUR',
        // with the leading space keeping it apart from the amount.
        String priceC = " " + ConfigDbSetup.queryConfigValue(act, act.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim();
        // s2 is a complete cell holding a nested two-cell table: the localized price label and,
        // next to it, the bold total followed by the unit.
        String s2 = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" + act.getString(R.string.text_PriceC) + "</i></td><td id=\"rgt\">&nbsp;<b>" + df.format(totPrice) + "</b> " + priceC + "</td></tr></table></td>";
        try {
            fileWriter.append("<tr>");
            fileWriter.append( "<td id=\"cdt1\"><i><b>" + act.getString(R.string.text_SumC) + "</b></i></td>");
            // Pads with colSpanTimes minus 3 empty cells. For 5, i takes the values 2 and 3, so
            // two empty cells follow the label and the total becomes the fourth cell. For 4 there
            // is one empty cell and the total becomes the third cell.
            for(int i = 2; i< (colSpanTimes-1); i++) fileWriter.append("<td></td>");
            // The ready-made s2 cell is wrapped in one more cell here.
            fileWriter.append("<td>"+s2+"</td>");
            fileWriter.append("</tr>");
        } catch (IOException e) {

        }
    }

    /**
     * Appends the reservations table, filtered by employee and time range (-1 means no filter),
     * inside an absolutely positioned div when tableDivOffset is not -1.
     */
    @SuppressLint({"Range"})
    private static void writeReservationTable(Activity act, DbHelper dbh, ConfigDbSetup cfgDbSetup, long empId, long fromTms, long toTms, FileWriter fileWriter, int tableDivOffset) {
        String where;
        String dbTableRes;
        ContentValues values = null;
        ContentValues servicesSummary = null;
        long vehicleId = -1;

        // Column visibility is read from the app's private preferences. Every flag defaults to
        // true, so with nothing stored every column is shown.
        SharedPreferences sharedPreferences = act.getSharedPreferences(
                act.getPackageName(), Activity.MODE_PRIVATE);

        // With an offset, the table sits in an absolutely positioned div that many pixels from the
        // top; exportDailyReport uses this to put it below the drawn board. The matching </div> is
        // appended together with the closing </table> at the end.
        if (tableDivOffset != -1) {
            try {
                fileWriter.append("<div  style=\" position: absolute; top: " + tableDivOffset + "px; left: 20px; text-align: center; color: #000;\">");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The header cells are written in the same order and under the same preference keys as the
        // row cells and the sum row below. Changing one place without the others shifts the
        // columns.
        try {
            fileWriter.append("<table class=\"bbrdo\">" +
                    "<tr>" +
                    "<th>" + act.getString(R.string.text_appoitment_date) + "</th>");
            if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_dur), true)) {
                fileWriter.append("<th>" + act.getString(R.string.text_reserv_duration) + "</th>");
            }
            if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_employee), true)) {
                fileWriter.append("<th>" + act.getString(R.string.text_WorkStationC) + "</th>");
            }
            if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_title), true)) {
                fileWriter.append("<th>" + act.getString(R.string.text_Title) + "</th>");
            }
            // Participants and vehicle share a single column. Its header reads customer when
            // participants are shown, and falls back to the vehicle label, with its colon removed,
            // only when participants are off and the vehicle flag is on.
            if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_participants), true)) {
                fileWriter.append("<th>" + act.getString(R.string.text_Customer) + "</th>");
            } else if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_vehicle), true)) {
                fileWriter.append("<th>" + act.getString(R.string.text_VehicleC).replace(":","") + "</th>");
            }
            if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_srvcs), true)) {
                fileWriter.append("<th>" + act.getString(R.string.text_ServicesC) + "</th>");
            }
            if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_desc), true)) {
                fileWriter.append("<th>" + act.getString(R.string.text_Description) + "</th>");
            }
            fileWriter.append("</tr>");
        } catch (IOException e) {

        }
        //prepare selection criteria
        Calendar calForCopy = Calendar.getInstance();
        // Widens the range to whole days. fromTms moves back to the start of its day (hour, minute
        // and second zeroed) and toTms moves forward to 23:59 of its day, so two midday timestamps
        // cover both days completely. A value of -1 leaves that side open.
        if(fromTms != -1) {
            calForCopy.setTimeInMillis(fromTms);
            calForCopy.set(Calendar.SECOND, 0);
            calForCopy.set(Calendar.MINUTE, 0);
            calForCopy.set(Calendar.HOUR_OF_DAY, 0);
            fromTms = calForCopy.getTimeInMillis();
        }
        if(toTms != -1) {
            calForCopy.setTimeInMillis(toTms);
            calForCopy.set(Calendar.SECOND, 0);
            calForCopy.set(Calendar.MINUTE, 59);
            calForCopy.set(Calendar.HOUR_OF_DAY, 23);
            toTms = calForCopy.getTimeInMillis();
        }
        // The query selects every reservation that is not in the cache state. The employee, date
        // range and group filters are applied per row in Java, not in SQL.
        dbTableRes = act.getString(R.string.db_tbl_reservation);
        String[] resProject = {act.getString(R.string.tc_rsv_emp_id),
                act.getString(R.string.tc_rsv_year),
                act.getString(R.string.tc_rsv_month),
                act.getString(R.string.tc_rsv_day),
                act.getString(R.string.tc_rsv_hour),
                act.getString(R.string.tc_rsv_minute),
                act.getString(R.string.tc_rsv_end_hour),
                act.getString(R.string.tc_rsv_end_minute),
                act.getString(R.string.tc_rsv_duration),
                act.getString(R.string.tc_rsv_title),
                act.getString(R.string.tc_rsv_note),
                act.getString(R.string.tc_rsv_progress_note),
                act.getString(R.string.tc_rsv_grp_id),
                act.getString(R.string.tc_rsv_vehicle_id),
                act.getString(R.string.tc_rsv_persons_list),
                act.getString(R.string.tc_rsv_srvcs)
        };

        // Sorting by year, month, day, hour and minute gives chronological rows because each part
        // sits in its own numeric column.
        String sortOrder = act.getString(R.string.tc_rsv_year) + "," + act.getString(R.string.tc_rsv_month) + "," + act.getString(R.string.tc_rsv_day) + "," + act.getString(R.string.tc_rsv_hour) + "," + act.getString(R.string.tc_rsv_minute);
        where = act.getString(R.string.tc_rsv_state) + " <> ? ";
        // The only bound argument is the in-cache state number from resources, which the where
        // clause excludes.
        String[] whereArgs = new String[]{
                "" + act.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
        };

        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor cursor = db.query(dbTableRes, resProject, where, whereArgs, null, null, sortOrder, null);
        double totPrice = 0;
        String duration;
        // When the query returns no rows this whole block is skipped, including the sum row and
        // the closing </table> and </div>.
        if (cursor != null && cursor.moveToFirst()) {
            // include is set to true again for every row before its filters run, so its first
            // value never matters.
            boolean include = false;
            do {
                int year = cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_year)));
                int month = cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_month)));
                int day = cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_day)));
                int hour = cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_hour)));
                int minute = cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_minute)));
                // Minutes are computed from the start and end hour and minute through
                // TimeFormatter.minutesBetween.
                int durationMinutes = TimeFormatter.minutesBetween(cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_hour))), cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_minute))), cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_end_hour))), cursor.getInt(cursor.getColumnIndex(act.getString(R.string.tc_rsv_end_minute))));
                long empIdLoc = cursor.getLong(cursor.getColumnIndex(act.getString(R.string.tc_rsv_emp_id)));

                // Rows whose custom group cannot be found, or whose group has its available flag
                // at 0, are left out. Inside this do-while, continue goes straight to the
                // moveToNext check.
                ContentValues customGrpVals = CustomGroupDao.getGroupValuesById(cursor.getLong(cursor.getColumnIndex(act.getString(R.string.tc_rsv_grp_id))), act, dbh);
                if (customGrpVals == null || customGrpVals.getAsInteger(act.getString(R.string.tc_cugrp_available)) == 0)
                    continue;
                //apply global filters
                include = true;
                // An empId of -1 keeps every employee; any other value keeps only that employee's
                // rows.
                if (empId != -1 && empId != empIdLoc) include = false;
                if (include == false) continue;

                // The stored month is 0-based like Calendar.MONTH, so it goes straight into
                // Calendar.set. The start time is then compared with the widened day bounds, and
                // both bounds are inclusive.
                calForCopy.set(year, month, day, hour, minute);
                if (fromTms != -1 && calForCopy.getTimeInMillis() < fromTms) include = false;
                if (toTms != -1 && calForCopy.getTimeInMillis() > toTms) include = false;
                if (include == false) continue;
                //render date
                String dateStr = String.format(Locale.getDefault(), "%te %tb %tY", calForCopy, calForCopy, calForCopy);
                // Builds a two-letter weekday from the locale's abbreviated name, with the first
                // letter upper-cased and the second lower-cased, so 'mon' and 'MON' both become
                // 'Mo'. A one-letter abbreviation stays one letter.
                String weekDay = String.format(Locale.getDefault(), "%ta", calForCopy, calForCopy).substring(0, 1).toUpperCase();
                if (String.format(Locale.getDefault(), "%ta", calForCopy, calForCopy).length() > 1)
                    weekDay += String.format(Locale.getDefault(), "%ta", calForCopy, calForCopy).substring(1, 2).toLowerCase();
                String timeStr = TimeFormatter.formatClock(act, hour, minute);

                // formatDuration gives, for example, the hours unit, a newline and '30' with the
                // minutes unit for 90 minutes. This cell writes the text without turning the
                // newline into <br>.
                duration = formatDuration(act, durationMinutes);
                //get vehicle
                String customer = "";

                // The vehicle id is read only when the vehicle flag is on. Negative ids mean no
                // vehicle; otherwise the escaped registration number starts the customer cell.
                if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_vehicle), true)) {
                    vehicleId = cursor.getLong(cursor.getColumnIndex(act.getString(R.string.tc_rsv_vehicle_id)));
                    if (vehicleId >= 0) {
                        String s = VehicleDao.getRegistrationNo(vehicleId, act, dbh);
                        if (s != null && !s.isEmpty()) {
                            customer += escapeHtml(s);
                        }
                    }
                }
                // Each id in the stored participant list is looked up, and ids without user values
                // are skipped. Names are written as 'surname name', or just the name when the
                // surname is empty, and are joined with ',<br>' after any registration number.
                if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_participants), true)) {
                    ArrayList<Long> parts = ReservationDb.parseIds(cursor.getString(cursor.getColumnIndex(act.getString(R.string.tc_rsv_persons_list))));
                    for (Long id : parts) {
                        values = UserDao.getUserNameValues(id, act, dbh);
                        if (values == null) continue;
                        if (customer.length() > 0) customer += ",<br>";
                        if (values.getAsString(act.getString(R.string.tc_user_surname)).length() > 0)
                            customer += escapeHtml(values.get(act.getString(R.string.tc_user_surname))) + " ";
                        customer += escapeHtml(values.get(act.getString(R.string.tc_user_name)));
                    }
                }
                //get services
                servicesSummary = ReservationDb.getServicesSummary(cursor.getString(cursor.getColumnIndex(act.getString(R.string.tc_rsv_srvcs))), act, dbh);
                String srvcsLbl = "";
                // The summary supplies the services label under 'txt' and the price total under
                // 'tot'. Only rows that passed every filter reach this point, so the total covers
                // exactly the listed reservations.
                if (servicesSummary != null) {
                    srvcsLbl = servicesSummary.getAsString("txt");
                    totPrice += servicesSummary.getAsDouble("tot");
                }

                // The description cell joins the note and, when there is one, the progress note,
                // with a dashed line between them. Newlines become <br> only after escaping, so
                // the inserted tags are kept.
                String kpiValue = cursor.getString(cursor.getColumnIndex(act.getString(R.string.tc_rsv_note)));
                String recNote = cursor.getString(cursor.getColumnIndex(act.getString(R.string.tc_rsv_progress_note)));
                if(recNote != null && !recNote.isEmpty())
                    kpiValue += "\n-------\n" + recNote;

                // If writing one row fails, only that row is dropped and the loop moves on to the
                // next record.
                try {
                    fileWriter.append("<tr>");
                    fileWriter.append("<td><b>" + weekDay + "</b>" + "&nbsp;&nbsp;&nbsp;" + dateStr + "&nbsp;&nbsp;&nbsp;" + "<b>" + timeStr + "</b></td>");
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_dur), true)) {
                        fileWriter.append("<td>" + duration + "</td>");
                    }
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_employee), true)) {
                        fileWriter.append("<td>" + escapeHtml(EmployeeRepository.getEmployeeName(empIdLoc, act, dbh)) + "</td>");
                    }
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_title), true)) {
                        fileWriter.append("<td>" + escapeHtml(cursor.getString(cursor.getColumnIndex(act.getString(R.string.tc_rsv_title)))) + "</td>");
                    }
                    // The customer cell is written when either participants or vehicle is enabled,
                    // which matches the single header column chosen above.
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_participants), true) ||
                            sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_vehicle), true)) {
                        fileWriter.append("<td>" + customer + "</td>");
                    }
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_srvcs), true)) {
                        fileWriter.append("<td>" + escapeHtml(srvcsLbl).replace("\n", "<br>") + "</td>");
                    }
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_desc), true)) {
                        fileWriter.append("<td>" + escapeHtml(kpiValue).replace("\n", "<br>") + "</td>");
                    }
                    fileWriter.append("</tr>");
                } catch (IOException e) {
                    continue;
                }

            } while (cursor.moveToNext());
            // The cursor is closed after the last row, before the sum row is written.
            cursor.close();

            // The sum row appears only when the payments option is on (default true) and the query
            // returned at least one row.
            if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlDlg_inc_payments), true)) {
                DecimalFormat df = new DecimalFormat("#.##");
                String priceC = " " + ConfigDbSetup.queryConfigValue(act, act.getString(R.string.appCfg_paymentUnits)).split("[\\ ,]")[0].trim();
                String s2 = "<td id=\"cdt1\"><table class=\"bwrdo\"><tr><td id=\"c1\"><i>" + act.getString(R.string.text_PriceC) + "</i></td><td id=\"rgt\">&nbsp;<b>" + df.format(totPrice) + "</b> " + priceC + "</td></tr></table></td>";
                try {
                    fileWriter.append("<tr>");
                    fileWriter.append("<td id=\"cdt1\"><i><b>" + act.getString(R.string.text_SumC) + "</b></i></td>");
                    // With the services column visible, the row writes an empty cell for each
                    // other visible column, so the total s2 lands under the services header while
                    // the sum label sits under the date column. Without a services column, the
                    // total cell follows the label directly.
                    if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_srvcs), true)) {
                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_dur), true)) {
                            fileWriter.append("<td></td>");
                        }
                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_employee), true)) {
                            fileWriter.append("<td></td>");
                        }
                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_title), true)) {
                            fileWriter.append("<td></td>");
                        }
                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_participants), true) ||
                                sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_vehicle), true)) {
                            fileWriter.append("<td></td>");
                        }
                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_srvcs), true)) {
                            fileWriter.append(s2);
                        }
                        if (sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlRsv_desc), true)) {
                            fileWriter.append("<td></td>");
                        }
                    } else {
                        fileWriter.append(s2);
                    }
                    fileWriter.append("</tr>");
                } catch (IOException e) {

                }
            }

            try {
                fileWriter.append("</table>");
                if (tableDivOffset != -1) {
                    fileWriter.append("</div>");
                }
            } catch (IOException e) {

            }
        }

    }

    /**
     * Write standard footer label
     */
    public static void writeFooterLabel(FileWriter fileWriter, Context ctx) {
        // Writes a div with the app name in single quotes followed by the footer suffix text. The
        // div has no absolute position, so it flows after whatever was written before it.
        try {
            fileWriter.append("<div class=\"lbl\" style=\" left: 20px; text-align: center; color: #000;\">'" + ctx.getString(R.string.app_name) + "' " + ctx.getResources().getString(R.string.text_fotterLogoSuffix) + "</div>");
        } catch (IOException e) {

        }
    }

    /**
     * Format duration in minutes as a human-readable string
     * @param minutes Duration in minutes
     * @return hours and remaining minutes, separated by a line break when both are shown
     */
    private static String formatDuration(Context ctx, int minutes) {
        String result = "";

        // Add hours if >= 60 minutes
        if (minutes >= 60) {
            // Integer division: 135 minutes gives 2 hours.
            int hours = minutes / 60;
            result += hours + " " + ctx.getString(R.string.text_unit_hours);
        }

        // Add remaining minutes if > 0
        int remainingMinutes = minutes % 60;
        // For 135 the remainder is 15, so the result is '2' with the hours unit, a newline, then
        // '15' with the minutes unit. Exactly 60 gives only the hours part. Zero, or a negative
        // value such as -30, gives an empty string.
        if (remainingMinutes > 0) {
            // The newline is added only when an hours part came before it. Below 60 minutes the
            // result starts directly with the minutes.
            if (minutes > 60) {
                result += "\n";
            }
            result += remainingMinutes + " " + ctx.getString(R.string.text_unit_minutes);
        }
        return result;
    }

    /**
     * Writes the HTML report of a customer group's reservations in the given date range
     * and opens it in the HTML viewer.
     */
    public static void exportGroupReport(Activity act, DbHelper dbh, long groupId, Calendar from, Calendar to, String bcp_path, String fName) {
        Resources resources = act.getResources();
        FileWriter fileWriter = null;


        // The report goes into an 'HTML' subfolder of bcp_path, created on demand. Any failure
        // while preparing the folder or opening the file leaves fileWriter null.
        try {
            File root = new File(bcp_path + "/HTML");
            if (!root.exists()) {
                root.mkdirs();
            }

            final File outF = new File(root, fName);
            fileWriter = new FileWriter(outF);
        } catch (Exception ignored) {
        }

        // If the file could not be opened, a not-saved dialog is shown and the method returns
        // without writing anything.
        if (fileWriter == null) {
            showReportDialog(act, false, "");
            return;
        }

        try {
            // rpt_hdr1 is the raw document head. The body content and the closing </body></html>
            // are appended after it.
            fileWriter.append(readRawResource(act, R.raw.rpt_hdr1));
        } catch (IOException e2) {
        }

        // The summary table shows the group name, its description with newlines as <br>, and the
        // requested range with full month names.
        ContentValues groupValues = CustomerGroupDao.readRow(act, groupId);
        try {
            fileWriter.append("<table class=\"bbrdo\">" +
                    "<tr><td id=\"c1\"><i>" +
                    act.getResources().getString(R.string.text_Group) + ":</i></td><td><b>" +
                    escapeHtml(groupValues.get(resources.getString(R.string.tc_cugrp_name))) + "</b></td></tr>" +
                    "<tr><td id=\"c1\"><i>" +
                    act.getResources().getString(R.string.text_Description) + ":</i></td><td>" +
                    escapeHtml(groupValues.get(resources.getString(R.string.tc_cugrp_note))).replace("\n", "<br>") + "</td></tr>" +
                    "<tr><td id=\"c1\"><i>" +
                    act.getResources().getString(R.string.text_report) + ":</i></td><td id=\"nowrp\"><b>" +
                    String.format(Locale.getDefault(), "%te %tB %tY", from, from, from) + "&nbsp; .... &nbsp;" +
                    String.format(Locale.getDefault(), "%te %tB %tY", to, to, to) + "</b></td></tr>" +
                    "</table><p>");
        } catch (IOException e) {
        }


        String dbTableRes;
        String where;
        ContentValues values = null;
        ContentValues servicesSummary = null;

        long vehicleId;

        dbTableRes = resources.getString(R.string.db_tbl_reservation);
        String[] resProject = {"_id",
                resources.getString(R.string.tc_rsv_emp_id),
                resources.getString(R.string.tc_rsv_year),
                resources.getString(R.string.tc_rsv_month),
                resources.getString(R.string.tc_rsv_day),
                resources.getString(R.string.tc_rsv_hour),
                resources.getString(R.string.tc_rsv_minute),
                resources.getString(R.string.tc_rsv_end_hour),
                resources.getString(R.string.tc_rsv_end_minute),
                resources.getString(R.string.tc_rsv_duration),
                resources.getString(R.string.tc_rsv_grp_id),
                resources.getString(R.string.tc_rsv_state),
                resources.getString(R.string.tc_rsv_title),
                resources.getString(R.string.tc_rsv_note),
                resources.getString(R.string.tc_rsv_progress_note),
                resources.getString(R.string.tc_rsv_vehicle_id),
                resources.getString(R.string.tc_rsv_persons_list),
                resources.getString(R.string.tc_rsv_srvcs)
        };

        // The where clause below keeps rows of this group that are not in the cache state and
        // whose day lies inside from..to, inclusive. Each date is built as 'YYYY-MM-DD' text: the
        // 0-based month gets +1, and month and day are left-padded with substr('0'||x, -2), so
        // month 0 becomes '01' and day 7 becomes '07'. strftime then yields 'YYYY MM DD' strings,
        // which compare correctly as text. The from and to numbers are written into the SQL rather
        // than bound.
        String sortOrder = resources.getString(R.string.tc_rsv_year) + "," + resources.getString(R.string.tc_rsv_month) + "," + resources.getString(R.string.tc_rsv_day) + "," + resources.getString(R.string.tc_rsv_hour) + "," + resources.getString(R.string.tc_rsv_minute);
        where = resources.getString(R.string.tc_rsv_grp_id) + " = ?";
        where += "AND " + resources.getString(R.string.tc_rsv_state) + " <> ? ";
        where += " AND ( strftime('%Y %m %d', " +
                resources.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) BETWEEN " +
                "strftime('%Y %m %d', " + from.get(Calendar.YEAR) + "||'-'||substr('0' || (" + from.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + from.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " +
                "AND " +
                "strftime('%Y %m %d', " + to.get(Calendar.YEAR) + "||'-'||substr('0' || (" + to.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + to.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) )";
        // Bound in placeholder order: first the group id, then the cache state to exclude.
        String[] whereArgs = new String[]{
                "" + groupId,
                "" + resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
        };

        Calendar calForCopy = Calendar.getInstance();
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor cursor = db.query(dbTableRes, resProject, where, whereArgs, null, null, sortOrder, null);
        // Six header columns in the same order as the row cells below: date, employee, customer,
        // title, services and description.
        try {
            fileWriter.append("<table class=\"bbrdo\">" +
                    "<tr>" +
                    "<th>" + act.getResources().getString(R.string.text_appoitment_date) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_WorkStation) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Customer) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Title) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_ServicesC) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Description) + "</th>" +
                    "</tr>");
        } catch (IOException e) {
        }

        double totPrice = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int year = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_year)));
                int month = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_month)));
                int day = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_day)));
                int hour = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour)));
                int minute = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute)));

                int durationMinutes = TimeFormatter.minutesBetween(cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_hour))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_minute))));
                long empIdLoc = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_emp_id)));

                // Only the date part of the Calendar is set. The start time and the bold duration
                // are formatted separately and placed under the date in the same cell.
                calForCopy.set(year, month, day);
                //render date
                String dateStr = String.format(Locale.getDefault(), "%te %tB %tY", calForCopy, calForCopy, calForCopy);
                String timeStr = TimeFormatter.formatClock(act, hour, minute) + "<br>    <b>" + formatDuration(act, durationMinutes) + "</b>";

                String employeeName = escapeHtml(EmployeeRepository.getEmployeeName(empIdLoc, act, dbh));
                //get vehicle
                String customer = "";
                // Vehicle and participants are always included here, whatever the column
                // preferences that writeReservationTable reads.
                vehicleId = cursor.getLong(cursor.getColumnIndex(act.getString(R.string.tc_rsv_vehicle_id)));
                if (vehicleId >= 0) {
                    String s = VehicleDao.getRegistrationNo(vehicleId, act, dbh);
                    if (s != null && !s.isEmpty()) {
                        customer += escapeHtml(s);
                    }
                }
                ArrayList<Long> parts = ReservationDb.parseIds(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_persons_list))));
                for (Long id : parts) {
                    values = UserDao.getUserNameValues(id, act, dbh);
                    if (values == null) continue;
                    if (customer.length() > 0) customer += ",<br>";
                    if (values.getAsString(resources.getString(R.string.tc_user_surname)).length() > 0)
                        customer += escapeHtml(values.get(resources.getString(R.string.tc_user_surname))) + " ";
                    customer += escapeHtml(values.get(resources.getString(R.string.tc_user_name)));
                }
                //get services
                servicesSummary = ReservationDb.getServicesSummary(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_srvcs))), act, dbh);
                String srvcsLbl = "";
                // 'txt' and 'tot' are checked separately, so a summary without a total still
                // supplies its label and adds nothing to totPrice.
                if (servicesSummary != null) {
                    if (servicesSummary.containsKey("txt"))
                        srvcsLbl = servicesSummary.getAsString("txt");
                }
                if (servicesSummary != null) {
                    if (servicesSummary.containsKey("tot"))
                        totPrice += servicesSummary.getAsDouble("tot");
                }

                // The description cell always holds the note, a dashed separator and the progress
                // note, even when the progress note is empty.
                try {
                    fileWriter.append("<tr>");
                    fileWriter.append("<td id=\"cdt1\">" +
                            dateStr + " " +
                            timeStr +
                            "</td>" +
                            "<td>" + employeeName + "</td>" +
                            "<td>" + customer + "</td>" +
                            "<td>" + escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_title)))) + "</td>" +
                            "<td>" + escapeHtml(srvcsLbl).replace("\n", "<br>") + "</td>" +
                            "<td>" + escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_note)))).replace("\n", "<br>") +
                            "<br>-----<br>" +
                            escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_progress_note)))).replace("\n", "<br>") +
                            "</td></tr>");
                } catch (IOException e) {
                    continue;
                }

            } while (cursor.moveToNext());
            cursor.close();
        }
        // The sum row is written even when no reservation matched; its total is then 0.
        writePriceTotalRow(act, fileWriter, totPrice, 5);

        // The file is flushed and closed before the viewer is started, so the viewer reads the
        // complete document.
        try {
            fileWriter.append("</table>");

            writeFooterLabel(fileWriter, act);
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {

        }

        // The viewer opens the file under the configured backup path. Callers must pass that same
        // path as bcp_path for the viewer to find the file just written.
        String bcp_path1 = ConfigDbSetup.queryConfigValue(act,act.getResources().getString(R.string.app_cfg_param_bcp_path));
        Uri outUri = new BackupShare().getShareUri(act, bcp_path1 + File.separator + "HTML", fName);
        // The viewer activity receives the share URI as 'fp' and the saved theme as 'thx'.
        // NEW_TASK lets the activity start from this context, and REORDER_TO_FRONT brings a
        // running viewer instance forward.
        Intent intent = new Intent(act, ActHtmlViewerCL.class);
        intent.putExtra("fp", outUri.toString());
        intent.putExtra("thx", UiUtils.getSavedTheme(act));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        act.startActivity(intent);
    }

    // Writes the reservations in the from..to day range and opens the file in the HTML viewer.
    // With MODE_PERSON only reservations listing personId are kept; with MODE_TEXT only those
    // whose title and/or description contain searchString; any other searchType keeps every
    // reservation in range. A text search with a null or empty string returns before any file is
    // created.
    public static void exportSearchReport(Activity act, DbHelper dbh, long personId, Calendar from, Calendar to, String bcp_path, String fName, String searchString, int searchType) {
        String likePattern = searchString;
        if (searchType == SearchReservationActivity.MODE_TEXT) {
            if (searchString == null || searchString.isEmpty())
                return;
            // Backslash-escapes the LIKE wildcards so they match literally under ESCAPE '\'.
            // '50%_off' becomes '50\%\_off' and is later wrapped as '%50\%\_off%' for a
            // contains-match.
            likePattern = searchString.replace("%", "\\%").replace("_", "\\_"); // escape wildcards
        }

        Resources resources = act.getResources();
        FileWriter fileWriter = null;

        try {
            File root = new File(bcp_path + "/HTML");
            if (!root.exists()) {
                root.mkdirs();
            }
            final File outF = new File(root, fName);
            fileWriter = new FileWriter(outF);
        } catch (Exception ignored) {
        }

        if (fileWriter == null) {
            showReportDialog(act, false, "");
            return;
        }

        try {
            fileWriter.append(readRawResource(act, R.raw.rpt_hdr1));
        } catch (IOException e2) {
        }

        try {
            // MODE_PERSON writes the person's name, phone, email, address and note. If the person
            // has no stored values, the file is closed and the method returns, so neither the
            // viewer nor a dialog appears. Other modes show the search text between dots instead.
            if (searchType == SearchReservationActivity.MODE_PERSON) {
                ContentValues values = UserDao.loadUserValues(act, personId);
                if(values == null || values.size() == 0) {
                    fileWriter.close();
                    return;
                }
                fileWriter.append("<table class=\"bbrdo\">" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_personName) + ":</i></td><td><b>" +
                        escapeHtml(values.get(resources.getString(R.string.tc_user_surname))) + " " +
                        escapeHtml(values.get(resources.getString(R.string.tc_user_name))) + "</b></td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_tel_no) + ":</i></td><td>" +
                        escapeHtml(values.get(resources.getString(R.string.tc_user_tel_no))) + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_email) + ":</i></td><td>" +
                        escapeHtml(values.get(resources.getString(R.string.tc_user_email))) + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_address) + ":</i></td><td>" +
                        escapeHtml(values.get(resources.getString(R.string.tc_user_address))) + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_Description) + ":</i></td><td>" +
                        escapeHtml(values.get(resources.getString(R.string.tc_user_note))).replace("\n", "<br>") + "</td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_report) + ":</i></td><td id=\"nowrp\"><b>" +
                        String.format(Locale.getDefault(), "%te %tB %tY", from, from, from) + "&nbsp; .... &nbsp;" +
                        String.format(Locale.getDefault(), "%te %tB %tY", to, to, to) + "</b></td></tr>" +
                        "</table><p>");
            } else {
                fileWriter.append("<table class=\"bbrdo\">" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_Description) + ":</i></td><td>... " + escapeHtml(searchString) + " ... </td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_report) + ":</i></td><td id=\"nowrp\"><b>" +
                        String.format(Locale.getDefault(), "%te %tB %tY", from, from, from) + "&nbsp; .... &nbsp;" +
                        String.format(Locale.getDefault(), "%te %tB %tY", to, to, to) + "</b></td></tr>" +
                        "</table><p>");
            }

        } catch (IOException e) {
        }


        String dbTableRes;
        String where;
        ContentValues servicesSummary = null;

        dbTableRes = resources.getString(R.string.db_tbl_reservation);
        String[] resProject = {"_id",
                resources.getString(R.string.tc_rsv_emp_id),
                resources.getString(R.string.tc_rsv_year),
                resources.getString(R.string.tc_rsv_month),
                resources.getString(R.string.tc_rsv_day),
                resources.getString(R.string.tc_rsv_hour),
                resources.getString(R.string.tc_rsv_minute),
                resources.getString(R.string.tc_rsv_end_hour),
                resources.getString(R.string.tc_rsv_end_minute),
                resources.getString(R.string.tc_rsv_duration),
                resources.getString(R.string.tc_rsv_grp_id),
                resources.getString(R.string.tc_rsv_state),
                resources.getString(R.string.tc_rsv_title),
                resources.getString(R.string.tc_rsv_note),
                resources.getString(R.string.tc_rsv_progress_note),
                resources.getString(R.string.tc_rsv_vehicle_id),
                resources.getString(R.string.tc_rsv_persons_list),
                resources.getString(R.string.tc_rsv_srvcs)
        };

        where = resources.getString(R.string.tc_rsv_state) + " <> ? ";
        where += " AND ( strftime('%Y %m %d', " +
                resources.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) BETWEEN " +
                "strftime('%Y %m %d', " + from.get(Calendar.YEAR) + "||'-'||substr('0' || (" + from.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + from.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " +
                "AND " +
                "strftime('%Y %m %d', " + to.get(Calendar.YEAR) + "||'-'||substr('0' || (" + to.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + to.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) )";
        // Adds 'AND <title>||<note> LIKE ? ESCAPE' using the search preferences. Joining the
        // columns lets one pattern test both of them at once.
        if (searchType == SearchReservationActivity.MODE_TEXT) {
            SharedPreferences sp = act.getSharedPreferences(act.getPackageName(),
                    Activity.MODE_PRIVATE);
            boolean searchInTitle = sp.getBoolean(act.getString(R.string.appShPref_searchInTitle), true);
            boolean searchInDescr = sp.getBoolean(act.getString(R.string.appShPref_searchInDescr), true);
            sp.getBoolean(act.getString(R.string.appShPref_searchInProgress), true);
            sp.getBoolean(act.getString(R.string.appShPref_searchIncludeTasks), true);
            where += " AND ";
            // concatenate the searched columns
            boolean hasOr = false;
            if (searchInTitle) {
                where += act.getString(R.string.tc_rsv_title);
                hasOr = true;
            }
            if (searchInDescr) {
                if (hasOr) where += "||";
                where += act.getString(R.string.tc_rsv_note);
            }
            // With neither column chosen nothing matches, as in the search screen.
            if (!searchInTitle && !searchInDescr) where += "NULL";
            where += " LIKE ? ESCAPE '\\'";
        }
        String sortOrder = resources.getString(R.string.tc_rsv_year) + "," + resources.getString(R.string.tc_rsv_month) + "," + resources.getString(R.string.tc_rsv_day) + "," + resources.getString(R.string.tc_rsv_hour) + "," + resources.getString(R.string.tc_rsv_minute);
        String[] whereArgs;
        // The argument list must match the placeholders, so the LIKE pattern is bound only when
        // the LIKE clause was added above.
        if (searchType == SearchReservationActivity.MODE_TEXT) {
            whereArgs = new String[]{
                    "" + resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                    "%" + likePattern + "%",
            };
        } else {
            whereArgs = new String[]{
                    "" + resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
            };
        }

        Calendar calForCopy = Calendar.getInstance();
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor cursor = db.query(dbTableRes, resProject, where, whereArgs, null, null, sortOrder, null);
        try {
            fileWriter.append("<table class=\"bbrdo\">" +
                    "<tr>" +
                    "<th>" + act.getResources().getString(R.string.text_appoitment_date) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_WorkStation) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Title) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_ServicesC) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Customer) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Description) + "</th>" +
                    "</tr>");
        } catch (IOException e) {
        }

        long vehicleId;
        double totPrice = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // filter by person in Java (persons list is stored as "id1,id2,..." not a single column)
                ArrayList<Long> personsList = ReservationDb.parseIds(cursor.getString(cursor.getColumnIndex(act.getString(R.string.tc_rsv_persons_list))));
                // personId is boxed to Long for contains, so the match is by value.
                if (searchType == SearchReservationActivity.MODE_PERSON && !personsList.contains(personId)) continue;
                int year = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_year)));
                int month = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_month)));
                int day = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_day)));
                int hour = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour)));
                int minute = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute)));

                int durationMinutes = TimeFormatter.minutesBetween(cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_hour))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_minute))));
                long empIdLoc = cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_emp_id)));

                calForCopy.set(year, month, day);
                //render date
                String dateStr = String.format(Locale.getDefault(), "%te %tB %tY", calForCopy, calForCopy, calForCopy);
                String timeStr = TimeFormatter.formatClock(act, hour, minute) + "<br>    <b>" + formatDuration(act, durationMinutes) + "</b>";

                String employeeName = escapeHtml(EmployeeRepository.getEmployeeName(empIdLoc, act, dbh));

                servicesSummary = ReservationDb.getServicesSummary(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_srvcs))), act, dbh);
                String srvcsLbl = "";
                if (servicesSummary != null) {
                    if (servicesSummary.containsKey("txt"))
                        srvcsLbl = servicesSummary.getAsString("txt");
                }
                if (servicesSummary != null) {
                    if (servicesSummary.containsKey("tot"))
                        totPrice += servicesSummary.getAsDouble("tot");
                }
                //get vehicle
                String customer = "";
                vehicleId = cursor.getLong(cursor.getColumnIndex(act.getString(R.string.tc_rsv_vehicle_id)));
                if (vehicleId >= 0) {
                    String s = VehicleDao.getRegistrationNo(vehicleId, act, dbh);
                    if (s != null && !s.isEmpty()) {
                        customer += escapeHtml(s);
                    }
                }
                // Here each participant id is rendered through UserDao.formatUserName with style
                // 2, and the names are joined by plain '<br>' after any registration number.
                for (int j = 0; j < personsList.size(); j++) {
                    if (!customer.isEmpty()) customer += "<br>";
                    customer += escapeHtml(UserDao.formatUserName(act, dbh, personsList.get(j), 2));
                }
                try {

                    fileWriter.append("<tr>");
                    fileWriter.append("<td id=\"cdt1\">" +
                            dateStr + " " +
                            timeStr +
                            "</td>" +
                            "<td>" + employeeName + "</td>" +
                            "<td>" + escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_title)))) + "</td>" +
                            "<td>" + escapeHtml(srvcsLbl).replace("\n", "<br>") + "</td>" +
                            "<td>" + customer + "<br>" + "<td>" +
                            escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_note)))).replace("\n", "<br>") +
                            "<br>-----<br>" +
                            escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_progress_note)))).replace("\n", "<br>") +
                            "</td></tr>");
                } catch (IOException e) {
                    continue;
                }

            } while (cursor.moveToNext());
            cursor.close();
        }

        writePriceTotalRow(act, fileWriter, totPrice, 4);

        try {
            fileWriter.append("</table>");

            writeFooterLabel(fileWriter, act);
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {

        }

        // Like the group report, the viewer URI uses the configured backup path rather than the
        // bcp_path argument.
        String bcp_path1 = ConfigDbSetup.queryConfigValue(act,act.getResources().getString(R.string.app_cfg_param_bcp_path));
        Uri outUri = new BackupShare().getShareUri(act, bcp_path1 + File.separator + "HTML", fName);
        Intent intent = new Intent(act, ActHtmlViewerCL.class);
        intent.putExtra("fp", outUri.toString());
        intent.putExtra("thx", UiUtils.getSavedTheme(act));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        act.startActivity(intent);
    }

    // Writes one absence section per employee in the list for the fromTms..toTms range, then opens
    // the file in the HTML viewer. The output folder is the configured backup path, or external
    // storage when that setting is blank.
    public static void exportAbsenceReport(Activity act, DbHelper dbh, ArrayList<Long> employees, long fromTms, long toTms) {

        Calendar from = Calendar.getInstance();
        from.setTimeInMillis(fromTms);
        Calendar to = Calendar.getInstance();
        to.setTimeInMillis(toTms);

        String bcp_path = ConfigDbSetup.queryConfigValue(act,act.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcp_path.trim().equals(""))
            bcp_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The file name is the localized absence title with spaces as underscores, then the start
        // and end dates as yyyymmdd. A FileWriter without append mode replaces any file of that
        // name, so the same range always overwrites the same report.
        String fName = act.getString(R.string.text_OFFperiods).replace(" ", "_") + "-" + String.format(Locale.getDefault(), "%tY%tm%td", from, from, from)+"-" +String.format(Locale.getDefault(), "%tY%tm%td", to, to, to)+".html";
        FileWriter fileWriter = null;
        try {
            File root = new File(bcp_path + "/HTML");
            if (!root.exists()){
                root.mkdirs();
            }

            final File outF = new File(root, fName);
            fileWriter = new FileWriter(outF);
        } catch (Exception ignored) {
        }

        if (fileWriter == null) {
            showReportDialog(act, false, "");
            return;
        }

        try {
            fileWriter.append(readRawResource(act, R.raw.rpt_hdr1));
        } catch (IOException e2) {
        }
        // vacationTot is reset for each employee, so each count row shows only that employee's
        // total days.
        int vacationTot = 0;
        Calendar cursorCal = Calendar.getInstance();
        for (long employeeId : employees) {
            vacationTot = 0;
            ContentValues empCntV = EmployeeRepository.getEmployeeValues(employeeId, act, dbh);
            // An employee without values ends the whole report. The file is closed with the
            // sections written so far, and no viewer or dialog is shown.
            if (empCntV == null || empCntV.size() == 0) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
                return;
            }
            String empNm = escapeHtml(empCntV.getAsString(act.getString(R.string.tc_emp_name)));
            try {
                fileWriter.append("<table class=\"bbrdo\">" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_WorkStation) + ":</i></td><td><b>" +
                        empNm + "</b></td></tr>" +
                        "<tr><td id=\"c1\"><i>" +
                        act.getResources().getString(R.string.text_report) + ":</i></td><td id=\"nowrp\"><b>" +
                        String.format(Locale.getDefault(), "%te %tb %tY", from, from, from) + "&nbsp; .... &nbsp;" +
                        String.format(Locale.getDefault(), "%te %tb %tY", to, to, to) + "</b></td></tr>" +
                        "</table><p>");
            } catch (IOException e) {
            }

            try {
                fileWriter.append("<table class=\"bbrdo\">" +
                        "<tr>" +
                        "<th>" + act.getResources().getString(R.string.text_appoitment_date) + "</th>" +
                        "<th>" + act.getResources().getString(R.string.text_DaysC) + "</th>" +
                        "<th>" + act.getResources().getString(R.string.text_Description) + "</th>" +
                        "</tr>");
            } catch (IOException e) {
            }
            // AbsenceBackup.getInRange returns the employee's absences for the range as
            // ContentValues carrying from and to timestamps and a description.
            ArrayList<ContentValues> list = AbsenceBackup.getInRange(employeeId, from.getTimeInMillis(), to.getTimeInMillis(), act, dbh);
            for (ContentValues cv : list) {
                cursorCal.setTimeInMillis(cv.getAsLong(act.getString(R.string.tc_absence_from_ts)));
                String dateFrom = TimeFormatter.formatDayMonthYear(act, cursorCal);
                cursorCal.setTimeInMillis(cv.getAsLong(act.getString(R.string.tc_absence_to_ts)));
                String dateTo = TimeFormatter.formatDayMonthYear(act, cursorCal);
                dateFrom += " ... " + dateTo;
                // Counts one-day steps from the start until the end is reached. A start at 08:00
                // and an end at 08:00 two days later gives 2; an end at 09:00 that day gives 3; an
                // end not after the start gives 0. Longer spans count as 1000.
                cursorCal.setTimeInMillis(cv.getAsLong(act.getString(R.string.tc_absence_from_ts)));
                int cnt = 0;// to prevent endless loop
                while (cursorCal.getTimeInMillis() < cv.getAsLong(act.getString(R.string.tc_absence_to_ts)) && cnt < 1000) {
                    cnt++;
                    cursorCal.add(Calendar.DAY_OF_MONTH, 1);
                }
                vacationTot += cnt;
                // escapeHtml returns null for a missing description, and the next check turns that
                // into five non-breaking spaces so the cell keeps a visible width.
                String desc = escapeHtml(cv.getAsString(act.getString(R.string.tc_absence_descr)));
                if (desc == null || desc.isEmpty()) {
                    desc = "";
                    for (int i = 0; i < 5; i++) {
                        desc += "&nbsp;";
                    }
                }
                try {
                    fileWriter.append("<tr>" +
                            "<td id=\"cgrpnm\" style=\"width:16em;\">" + dateFrom + "</td>" +
                            "<td style=\"width:3em;\">" + cnt + "</td>" +
                            "<td>" + desc.replace("\n", "<br>") + "</td>" +
                            "</tr>");
                } catch (Exception e) {
                }
            }
            // Writes the employee's total and closes that employee's table before the next section
            // starts.
            writeCountRow(act,fileWriter,vacationTot);
        }

        try {
            fileWriter.append("</table>");

            writeFooterLabel(fileWriter, act);
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {

        }

        // Here the viewer URI uses the same bcp_path the file was written to.
        Uri outUri = new BackupShare().getShareUri(act, bcp_path + File.separator + "HTML", fName);
        Intent intent = new Intent(act, ActHtmlViewerCL.class);
        intent.putExtra("fp", outUri.toString());
        intent.putExtra("thx", UiUtils.getSavedTheme(act));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        act.startActivity(intent);
    }

    /**
     * Writes the HTML report of an employee's reservations in the given date range
     * and opens it in the HTML viewer.
     *
     * @param act The activity context
     */
    public static void exportEmployeeReport(Activity act, DbHelper dbh, long emplId, Calendar from, Calendar to, String bcp_path, String fName) {
        Resources resources = act.getResources();

        FileWriter fileWriter = null;

        try {
            File root = new File(bcp_path + "/HTML");
            if (!root.exists()) {
                root.mkdirs();
            }

            final File outF = new File(root, fName);
            fileWriter = new FileWriter(outF);
        } catch (Exception ignored) {
        }

        if (fileWriter == null) {
            showReportDialog(act, false, "");
            return;
        }

        ContentValues empCntV = null;
        String employeeName = "";
        try {
            fileWriter.append(readRawResource(act, R.raw.rpt_hdr1));
        } catch (IOException e2) {
        }
        // A null employee lookup closes the file and returns without opening the viewer.
        empCntV = EmployeeRepository.getEmployeeValues(emplId, act, dbh);
        if (empCntV == null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
            }
            return;
        }
        employeeName = escapeHtml(EmployeeRepository.getEmployeeName(emplId, act, dbh));
        try {
            fileWriter.append("<table class=\"bbrdo\">" +
                    "<tr><td id=\"c1\"><i>" +
                    act.getResources().getString(R.string.text_WorkStation) + ":</i></td><td><b>" +
                    employeeName + "</b></td></tr>" +
                    "<tr><td id=\"c1\"><i>" +
                    act.getResources().getString(R.string.text_Description) + ":</i></td><td>" +
                    escapeHtml(empCntV.get(resources.getString(R.string.tc_emp_note))).replace("\n", "<br>") + "</td></tr>" +
                    "<tr><td id=\"c1\"><i>" +
                    act.getResources().getString(R.string.text_report) + ":</i></td><td id=\"nowrp\"><b>" +
                    String.format(Locale.getDefault(), "%te %tB %tY", from, from, from) + "&nbsp; .... &nbsp;" +
                    String.format(Locale.getDefault(), "%te %tB %tY", to, to, to) + "</b></td></tr>" +
                    "</table><p>");
        } catch (IOException e) {
        }


        String dbTableRes;
        String where;
        ContentValues values = null;
        ContentValues servicesSummary = null;
        long vehicleId;

        dbTableRes = resources.getString(R.string.db_tbl_reservation);
        String[] resProject = {"_id",
                resources.getString(R.string.tc_rsv_emp_id),
                resources.getString(R.string.tc_rsv_year),
                resources.getString(R.string.tc_rsv_month),
                resources.getString(R.string.tc_rsv_day),
                resources.getString(R.string.tc_rsv_hour),
                resources.getString(R.string.tc_rsv_minute),
                resources.getString(R.string.tc_rsv_end_hour),
                resources.getString(R.string.tc_rsv_end_minute),
                resources.getString(R.string.tc_rsv_duration),
                resources.getString(R.string.tc_rsv_grp_id),
                resources.getString(R.string.tc_rsv_state),
                resources.getString(R.string.tc_rsv_title),
                resources.getString(R.string.tc_rsv_note),
                resources.getString(R.string.tc_rsv_progress_note),
                resources.getString(R.string.tc_rsv_vehicle_id),
                resources.getString(R.string.tc_rsv_persons_list),
                resources.getString(R.string.tc_rsv_srvcs)
        };

        String sortOrder = resources.getString(R.string.tc_rsv_year) + "," + resources.getString(R.string.tc_rsv_month) + "," + resources.getString(R.string.tc_rsv_day) + "," + resources.getString(R.string.tc_rsv_hour) + "," + resources.getString(R.string.tc_rsv_minute);
        where = resources.getString(R.string.tc_rsv_emp_id) + " = ?";
        where += "AND " + resources.getString(R.string.tc_rsv_state) + " <> ? ";
        where += " AND ( strftime('%Y %m %d', " +
                resources.getString(R.string.tc_rsv_year) + "||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_month) + "+1), -2) ||'-'||substr('0' || (" + resources.getString(R.string.tc_rsv_day) + "), -2),  '-0 day' ) BETWEEN " +
                "strftime('%Y %m %d', " + from.get(Calendar.YEAR) + "||'-'||substr('0' || (" + from.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + from.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) " +
                "AND " +
                "strftime('%Y %m %d', " + to.get(Calendar.YEAR) + "||'-'||substr('0' || (" + to.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + to.get(Calendar.DAY_OF_MONTH) + "), -2),  '-0 day' ) )";
        // Bound in placeholder order: the employee id, then the cache state to exclude. The date
        // window in the where clause uses the same padded strftime text comparison as the group
        // report.
        String[] whereArgs = new String[]{
                "" + emplId,
                "" + resources.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
        };

        Calendar calForCopy = Calendar.getInstance();
        SQLiteDatabase db = dbh.getReadableDatabase();
        Cursor cursor = db.query(dbTableRes, resProject, where, whereArgs, null, null, sortOrder, null);
        try {
            // Five columns, with no employee column because the whole report covers one employee.
            fileWriter.append("<table class=\"bbrdo\">" +
                    "<tr>" +
                    "<th>" + act.getResources().getString(R.string.text_appoitment_date) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Title) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Customer) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_ServicesC) + "</th>" +
                    "<th>" + act.getResources().getString(R.string.text_Description) + "</th>" +
                    "</tr>");
        } catch (IOException e) {
        }

        double totPrice = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int year = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_year)));
                int month = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_month)));
                int day = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_day)));
                int hour = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour)));
                int minute = cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute)));

                int durationMinutes = TimeFormatter.minutesBetween(cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_hour))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_minute))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_hour))), cursor.getInt(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_end_minute))));
                cursor.getLong(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_emp_id)));

                calForCopy.set(year, month, day);
                //render date
                String dateStr = String.format(Locale.getDefault(), "%te %tB %tY", calForCopy, calForCopy, calForCopy);
                String timeStr = TimeFormatter.formatClock(act, hour, minute) + "<br>    <b>" + formatDuration(act, durationMinutes) + "</b>";

                String customer = "";

                vehicleId = cursor.getLong(cursor.getColumnIndex(act.getString(R.string.tc_rsv_vehicle_id)));
                if (vehicleId >= 0) {
                    String s = VehicleDao.getRegistrationNo(vehicleId, act, dbh);
                    if (s != null && !s.isEmpty()) {
                        customer += escapeHtml(s);
                    }
                }
                ArrayList<Long> parts = ReservationDb.parseIds(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_persons_list))));
                for (Long id : parts) {
                    values = UserDao.getUserNameValues(id, act, dbh);
                    if (values == null) continue;
                    if (customer.length() > 0) customer += ",<br>";
                    if (values.getAsString(resources.getString(R.string.tc_user_surname)).length() > 0)
                        customer += escapeHtml(values.get(resources.getString(R.string.tc_user_surname))) + " ";
                    customer += escapeHtml(values.get(resources.getString(R.string.tc_user_name)));
                }

                servicesSummary = ReservationDb.getServicesSummary(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_srvcs))), act, dbh);
                String srvcsLbl = "";
                if (servicesSummary != null) {
                    if (servicesSummary.containsKey("txt"))
                        srvcsLbl = servicesSummary.getAsString("txt");
                }
                if (servicesSummary != null) {
                    if (servicesSummary.containsKey("tot"))
                        totPrice += servicesSummary.getAsDouble("tot");
                }

                try {
                    fileWriter.append("<tr>");
                    fileWriter.append("<td id=\"cdt1\">" +
                            dateStr + " " +
                            timeStr +
                            "</td>" +
                            "<td>" + escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_title)))) + "</td>" +
                            "<td>" + customer + "</td>" +
                            "<td>" + escapeHtml(srvcsLbl).replace("\n", "<br>") + "</td>" +
                            "<td>" + escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_note)))).replace("\n", "<br>") +
                            "<br>-----<br>" +
                            escapeHtml(cursor.getString(cursor.getColumnIndex(resources.getString(R.string.tc_rsv_progress_note)))).replace("\n", "<br>") +
                            "</td></tr>");
                } catch (IOException e) {
                    continue;
                }

            } while (cursor.moveToNext());
            cursor.close();
        }

        // With 4 there is one padding cell, so the total is the third cell of the sum row.
        writePriceTotalRow(act, fileWriter, totPrice, 4);

        try {
            fileWriter.append("</table>");

            writeFooterLabel(fileWriter, act);
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {

        }

        String bcp_path1 = ConfigDbSetup.queryConfigValue(act,act.getResources().getString(R.string.app_cfg_param_bcp_path));
        Uri outUri = new BackupShare().getShareUri(act, bcp_path1 + File.separator + "HTML", fName);
        Intent intent = new Intent(act, ActHtmlViewerCL.class);
        intent.putExtra("fp", outUri.toString());
        intent.putExtra("thx", UiUtils.getSavedTheme(act));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        act.startActivity(intent);
    }

    /**
     * Writes the full report (groups, services, employees, customers and reservations)
     * to a file; when showAndShare is set, the stored dialog options apply and the report is opened.
     *
     * @param act The activity context
     * @param employeeId The employee ID to filter reservations, or -1 for all employees
     * @return the report path relative to the backup folder, or a failure text
     */
    public static synchronized String exportFullReport(Activity act, DbHelper dbh, long employeeId, boolean showAndShare) {
        // cfgDbSetup supplies the payment unit for the services table and is handed on to
        // writeReservationTable.
        ConfigDbSetup cfgDbSetup = new ConfigDbSetup(act);
        ContentValues dbConfigValues = ConfigDbSetup.loadConfigValues(act);

        Resources resources = act.getResources();
        FileWriter fileWriter;
        String folderPath;

        SharedPreferences sharedPreferences = act.getSharedPreferences(
                act.getPackageName(), Activity.MODE_PRIVATE);

        // default time window starts today, no end
        Calendar calFrom = Calendar.getInstance();
        // Start of today, with hour, minute and second zeroed.
        calFrom.setTimeInMillis(System.currentTimeMillis());
        calFrom.set(Calendar.SECOND, 0);
        calFrom.set(Calendar.MINUTE, 0);
        calFrom.set(Calendar.HOUR_OF_DAY, 0);
        long tmsFrom = calFrom.getTimeInMillis();
        long tmsTo;

        // Override with stored preferences
        long tmsFromAux = sharedPreferences.getLong(act.getString(R.string.appShPref_htmlDlg_from), 0);
        // Only the dialog path (showAndShare) uses the stored range. A stored start of 0 or less
        // keeps today, and a stored end of 0 or less becomes -1, meaning no upper bound. The other
        // path always runs from today with no end.
        if (showAndShare) {
            if (tmsFromAux > 0) {
                calFrom.setTimeInMillis(tmsFromAux);
                tmsFrom = tmsFromAux;
            }
            tmsTo = sharedPreferences.getLong(act.getString(R.string.appShPref_htmlDlg_to), 0);
            if (tmsTo <= 0)
                tmsTo = -1;
        } else {
            tmsTo = -1;
        }

        // datesRange ends in ' ... ' and gets an end date only when one is set, so an open range
        // prints just the start followed by the dots.
        String datesRange = TimeFormatter.formatDayMonthYear(act, calFrom) + " ... ";
        // The file name is the configured backup file name without '.html', then '_' and the start
        // date as yyyymmdd. When there is an end, '-' and the end date are added, e.g.
        // 'name_yyyymmdd-yyyymmdd.html'.
        String fName = resources.getString(R.string.backup_file_name).replace(".html", "") + "_" + String.format(Locale.getDefault(), "%tY%tm%td", calFrom, calFrom, calFrom);

        // calFrom is reused to format the end date. tmsFrom was taken earlier, so the start used
        // for filtering is not affected.
        if (tmsTo > 0) {
            calFrom.setTimeInMillis(tmsTo);
            datesRange += TimeFormatter.formatDayMonthYear(act, calFrom);
            fName += "-" + String.format(Locale.getDefault(), "%tY%tm%td", calFrom, calFrom, calFrom);
        }
        fName += ".html";

        // A blank backup path setting falls back to the external storage root.
        folderPath = dbConfigValues.getAsString(act.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (folderPath.trim().equals("")) {
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        fileWriter = null;
        try {
            File root = new File(folderPath + "/HTML");
            if (!root.exists()) {
                root.mkdirs();
            }
            final File outF = new File(root, fName);
            fileWriter = new FileWriter(outF);
        } catch (Exception e) {
        }

        // After the not-saved dialog, the localized failure text is returned in place of a path.
        if (fileWriter == null) {
            showReportDialog(act, false, "");
            return resources.getString(R.string.text_failed);
        }

        try {
            fileWriter.append(readRawResource(act, R.raw.rpt_hdr1));
        } catch (IOException e1) {
        }

        try {
            fileWriter.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" + act.getResources().getString(R.string.text_report) + "</i></td><td><b>" + datesRange + "</b></td></tr></table><p>");
        } catch (IOException e1) {
        }

        // Custom groups table
        boolean bBackup = sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlDlg_inc_groups), true);
        // Every section uses the same test: without showAndShare each section is written; with it,
        // the stored include flag (default true) decides.
        if(! showAndShare || (showAndShare && bBackup)) {
            try {
                fileWriter.append("<table class=\"bbrdo\"><tr><th>" + act.getResources().getString(R.string.text_Group) + "</th><th>" + act.getResources().getString(R.string.text_Description) + "</th></tr>");
            } catch (IOException e2) {
            }

        String dbTable = resources.getString(R.string.db_tbl_cugrp);
        String[] resProject = {resources.getString(R.string.tc_cugrp_name),
                resources.getString(R.string.tc_cugrp_note)
        };
        // All groups are listed in table order; the query has no filter and no sort.
        Cursor cCursor = dbh.getReadableDatabase().query(dbTable, resProject, null, null, null, null, null, null);
        if (cCursor != null && cCursor.moveToFirst()) {
            do {
                try {
                    fileWriter.append("<tr>" +
                            "<td id=\"cgrpnm\">" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_cugrp_name)))) + "</td>" +
                            "<td>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_cugrp_note)))).replace("\n", "<br>") + "</td>" +
                            "</tr>");
                } catch (Exception e) {
                    continue;
                }
            } while (cCursor.moveToNext());
            cCursor.close();
        }
            try {
                fileWriter.append("</table>");
            } catch (IOException e2) {
            }
        }
        //services table
        bBackup = sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlDlg_inc_srvcs), true);
        if(! showAndShare || (showAndShare && bBackup)) {
            try {
                fileWriter.append("<table class=\"bbrdo\"><tr><th>" + act.getResources().getString(R.string.text_Service) + "</th><th>" + act.getResources().getString(R.string.text_reserv_duration).replace(":","") + "</th><th>" + act.getResources().getString(R.string.text_PriceC).replace(":","") + "</th><th>" + act.getResources().getString(R.string.text_Description) + "</th></tr>");
            } catch (IOException e2) {
            }

            String dbTable = resources.getString(R.string.db_tbl_service);
            String[] resProject = {resources.getString(R.string.tc_srvc_name),
                    resources.getString(R.string.tc_srvc_def_dur_mins),
                    resources.getString(R.string.tc_srvc_price),
                    resources.getString(R.string.tc_srvc_note)
            };
            Cursor cCursor = dbh.getReadableDatabase().query(dbTable, resProject, null, null, null, null, null, null);
            // The payment unit is trimmed before splitting here, so leading spaces cannot make the
            // first token empty.
            String priceC = " " + cfgDbSetup.getConfigValue(resources.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
            if (cCursor != null && cCursor.moveToFirst()) {
                do {
                    try {
                        // The price is written as stored text followed by the unit, and the
                        // default duration goes through formatDuration.
                        fileWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_srvc_name)))) + "</td>" +
                                "<td>" + formatDuration(act, cCursor.getInt(cCursor.getColumnIndex(resources.getString(R.string.tc_srvc_def_dur_mins)))) + "</td>" +
                                "<td>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_srvc_price)))) + priceC  + "</td>" +
                                "<td>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_srvc_note)))).replace("\n", "<br>") + "</td>" +
                                "</tr>");
                    } catch (Exception e) {
                        continue;
                    }
                } while (cCursor.moveToNext());
                cCursor.close();
            }
            try {
                fileWriter.append("</table>");
            } catch (IOException e2) {
            }
        }
        //employees table
        bBackup = sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlDlg_inc_employees), true);
        if(! showAndShare || (showAndShare && bBackup)) {
            try {
                fileWriter.append("<table class=\"bbrdo\"><tr><th>" + resources.getString(R.string.text_WorkStationC) + "</th><th>" + resources.getString(R.string.text_Description) + "</th></tr>");
            } catch (IOException e2) {
            }

            String dbTable = resources.getString(R.string.tbl_employee);
            String[] resProject = {resources.getString(R.string.tc_emp_name),
                    resources.getString(R.string.tc_emp_note)
            };
            Cursor cCursor = dbh.getReadableDatabase().query(dbTable, resProject, null, null, null, null, null, null);
            if (cCursor != null && cCursor.moveToFirst()) {
                do {
                    try {
                        fileWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_emp_name)))) + "</td>" +
                                "<td>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_emp_note)))).replace("\n", "<br>") + "</td>" +
                                "</tr>");
                    } catch (Exception e) {
                        continue;
                    }
                } while (cCursor.moveToNext());
                cCursor.close();
            }
            try {
                fileWriter.append("</table>");
            } catch (IOException e2) {
            }
        }
        //customers table
        bBackup = sharedPreferences.getBoolean(act.getString(R.string.appShPref_htmlDlg_inc_customers), true);
        if(! showAndShare || (showAndShare && bBackup)) {
            try {
                fileWriter.append("<table class=\"bbrdo\"><tr><th>" + resources.getString(R.string.text_CustomerC) + "</th><th>" + resources.getString(R.string.text_Group) + "</th><th>" + resources.getString(R.string.text_tel_no) + "<br>" + resources.getString(R.string.text_email) + "</th><th>" + resources.getString(R.string.text_address) + "</th><th>" + resources.getString(R.string.text_Description) + "</th></tr>");
            } catch (IOException e2) {
            }

            String dbTable = resources.getString(R.string.db_tbl_user);
            String[] resProject = {resources.getString(R.string.tc_user_surname),
                    resources.getString(R.string.tc_user_name),
                    resources.getString(R.string.tc_user_tel_no),
                    resources.getString(R.string.tc_user_email),
                    resources.getString(R.string.tc_user_address),
                    resources.getString(R.string.tc_user_note),
                    resources.getString(R.string.tc_user_group_id)
            };
            Cursor cCursor = dbh.getReadableDatabase().query(dbTable, resProject, null, null, null, null, null, null);
            if (cCursor != null && cCursor.moveToFirst()) {
                do {
                    try {
                        // Customers whose group id does not resolve are left out. The continue
                        // inside the do-while still advances the cursor.
                        ContentValues userGroupValues = CustomGroupDao.getGroupValuesById(cCursor.getLong(cCursor.getColumnIndex(resources.getString(R.string.tc_user_group_id))), act, dbh);
                        if (userGroupValues == null) continue;
                        String grpName = escapeHtml(userGroupValues.getAsString(resources.getString(R.string.tc_cugrp_name)));
                        String custName = escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_user_surname))));
                        // The space between surname and name is added only when a surname exists.
                        if (!custName.isEmpty()) custName += " ";
                        custName += escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_user_name))));
                        fileWriter.append("<tr>" +
                                "<td id=\"cgrpnm\">" + custName + "</td>" +
                                "<td>" + grpName + "</td>" +
                                "<td>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_user_tel_no)))) + "<br>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_user_email)))) + "</td>" +
                                "<td>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_user_address)))).replace("\n", "<br>") + "</td>" +
                                "<td>" + escapeHtml(cCursor.getString(cCursor.getColumnIndex(resources.getString(R.string.tc_user_note)))).replace("\n", "<br>") + "</td>" +
                                "</tr>");
                    } catch (Exception e) {
                        continue;
                    }
                } while (cCursor.moveToNext());
                cCursor.close();
            }
            try {
                fileWriter.append("</table>");
            } catch (IOException e2) {
            }
        }
        // The reservations table follows without an absolute div (-1). It uses employeeId as the
        // employee filter, the computed range, and the payments preference to decide on the sum
        // row.
        writeReservationTable(act, dbh, cfgDbSetup, employeeId, tmsFrom, tmsTo, fileWriter, -1);

        try {
            writeFooterLabel(fileWriter, act);
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {

        }

        // The share URI is built in both modes, but the viewer starts only with showAndShare, and
        // here without REORDER_TO_FRONT.
        Uri outUri = new BackupShare().getShareUri(act, folderPath + File.separator + "HTML", fName);
        if(showAndShare) {
            Intent intent = new Intent(act, ActHtmlViewerCL.class);
            intent.putExtra("fp", outUri.toString());
            intent.putExtra("thx", UiUtils.getSavedTheme(act));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(intent);
        }
        // The returned path is relative to the backup folder, e.g. '/HTML/name_yyyymmdd.html'.
        return "/HTML/" + fName;
    }

    /**
     * Writes the board report with day columns (at most 10 days) followed by the reservations table.
     * @return the full report path, or a failure text
     */
    public static synchronized String exportDailyReport(Activity activity, DbHelper dbh, ConfigDbSetup cfgDbSetup, long empId, Calendar dayFrom, Calendar dayTo, boolean bShow) {
        // The range is read before the day loop below advances dayFrom, so the reservation table
        // still covers the original days. The caller's dayFrom Calendar ends up moved past the
        // last drawn day.
        long fromTms = dayFrom.getTimeInMillis();
        long toTms = dayTo.getTimeInMillis();
        ContentValues dbConfigValues = ConfigDbSetup.loadConfigValues(activity);

        String folderPath = dbConfigValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (folderPath.trim().equals(""))
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The name is 'Rpt_' plus the first day as yyyymmdd, with '_' and the employee name
        // (spaces as underscores) added when one employee is selected and has a name.
        String fName = "Rpt_" + String.format(Locale.getDefault(), "%tY%tm%td", dayFrom, dayFrom, dayFrom);
        if (empId != -1) {
            String empl = EmployeeRepository.getEmployeeName(empId, activity, dbh);
            if (!(empl == null || empl.isEmpty())) fName += "_" + empl.replace(" ", "_");
        }
        fName += ".html";
        FileWriter fileWriter = null;
        try {
            File root = new File(folderPath + "/HTML");
            if (!root.exists()) {
                root.mkdirs();
            }
            final File outF = new File(root, fName);
            fileWriter = new FileWriter(outF);

        } catch (Exception ignored) {
        }

        if (fileWriter == null) {
            showReportDialog(activity, false, "");
            return activity.getResources().getString(R.string.text_file_not_saved);
        }
        try {
            // tc is written before rpt_hdr1, and both raw resources are copied verbatim.
            fileWriter.append(readRawResource(activity, R.raw.tc1));
            fileWriter.append(readRawResource(activity, R.raw.rpt_hdr1));
        } catch (IOException e1) {
        }

        // render row-time tags
        int rowNum = writeTimeSlotHeaders(dayFrom.get(Calendar.YEAR), dayFrom.get(Calendar.MONTH), dayFrom.get(Calendar.DATE), activity, dbh, cfgDbSetup, fileWriter);

        // left position of the first day column
        int cellLeftPosition = 81;
        // rowNum comes from the time labels of the first day only, and every day's bars are laid
        // out against that same row count.
        int dayCount = 0;
        // Runs while dayFrom is more than one second before dayTo. A dayTo one day after dayFrom
        // draws one day; a dayTo equal to dayFrom draws none.
        while (dayFrom.getTimeInMillis() + 1000L < dayTo.getTimeInMillis()) {
            int dayLeftPosition = cellLeftPosition;
            // A single employee gives one column group per day. With -1, every employee from
            // EmployeeRepository gets a column group, each starting at the position the previous
            // writeDayColumn call returned.
            if (empId != -1) {
                cellLeftPosition = writeDayColumn(empId, rowNum, cellLeftPosition, dayFrom.get(Calendar.YEAR), dayFrom.get(Calendar.MONTH), dayFrom.get(Calendar.DAY_OF_MONTH), true, activity, dbh, cfgDbSetup, fileWriter);
            } else {
                ArrayList<ContentRow> empList = EmployeeRepository.getEmployees(activity, dbh);
                for (int j = 0; j < empList.size(); j++) {
                    ContentRow cr = empList.get(j);
                    cellLeftPosition = writeDayColumn(cr.getId(), rowNum, cellLeftPosition, dayFrom.get(Calendar.YEAR), dayFrom.get(Calendar.MONTH), dayFrom.get(Calendar.DAY_OF_MONTH), true, activity, dbh, cfgDbSetup, fileWriter);
                }
            }

            String bakcgrColor = "#ececec";
            String fontColor = "color: #555555; font-weight:normal;";
            // Sundays get a pink header with bold dark red text; other days get grey with normal
            // grey text.
            if (dayFrom.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                bakcgrColor = "#ffdddd"; // Sunday
                fontColor = "color: #aa0000; font-weight:bold;";
            }
            try {
                // The day header is an empty div whose four borders paint a filled box. Side
                // borders of dayWidth/2-4 and 16px top and bottom borders make a box dayWidth-8
                // wide and 32 tall, e.g. 132 by 32 for a 140px day. The label div on top shows the
                // localized weekday, day and month.
                int dayWidth = cellLeftPosition - dayLeftPosition;
                fileWriter.append("<div class=\"" + "" + "\" style=\"position: absolute; border-top: " + 16 + "px solid " + bakcgrColor + "; border-bottom: " + 16 + "px solid " + bakcgrColor + "; border-left: " + (dayWidth / 2 - 4) + "px solid " + bakcgrColor + "; border-right: " + (dayWidth / 2 - 4) + "px solid " + bakcgrColor + "; top: " + 0 + "px; left: " + dayLeftPosition + "px;\"></div>");
                fileWriter.append("<div class=\"lbl\" style=\"position: absolute; top: 0px; left: " + dayLeftPosition + "px; width: "+(dayWidth - 4)+"px; height: "+33+"px; padding-top: 4px;  text-align: center; "+fontColor+" \">" + String.format(Locale.getDefault(), "%ta %te %tb", dayFrom, dayFrom, dayFrom) + "</div>");
            } catch (Exception e) {
            }

            // dayFrom moves to the next day before the cap check, so the while condition always
            // tests the day that would be drawn next.
            dayFrom.add(Calendar.DATE, 1);
            int nextDayCount = dayCount + 1;
            // dayCount is tested before it is raised, so the break comes after the tenth day is
            // drawn, when dayCount is 9.
            if(dayCount > 8) break; // max days displayed in page
            dayCount = nextDayCount;
        }

        //write footer label and the appointment record list
        try {
            // The footer sits two rows below the last time row, and the reservation table four
            // rows below, in 33px rows. With 20 rows the footer is at 726px and the table at
            // 792px.
            fileWriter.append("<div class=\"lbl\" style=\" position: absolute; top: " + ((rowNum + 2) * 33) + "px; left: 20px; text-align: center; color: #000;\">'" + activity.getString(R.string.app_name) + "' "+activity.getResources().getString(R.string.text_fotterLogoSuffix)+"</div>");
            rowNum = rowNum + 4;
            writeReservationTable(activity, dbh, cfgDbSetup, empId, fromTms, toTms, fileWriter, rowNum * 33);

            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {

        }

        Uri outUri = new BackupShare().getShareUri(activity, folderPath + File.separator + "HTML", fName);
        if(bShow) {
            Intent intent = new Intent(activity, ActHtmlViewerCL.class);
            intent.putExtra("thx", UiUtils.getSavedTheme(activity));
            intent.putExtra("fp", outUri.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
        // Returns the absolute path under the backup folder, while exportFullReport returns a
        // relative one.
        return folderPath + "/HTML/" + fName;
    }

    // Writes the open to-do tasks due up to tmsLimit into a fixed-name HTML file, then opens it.
    // tasksSelectedType 2 keeps only tasks without a reservation and hides the employee and
    // vehicle columns. 1 keeps only reservation tasks, and any other value keeps both.
    public static void exportTasksReport(int tasksSelectedType, int tasksSelectedOption, int tasksSelectedStatus, long tmsLimit, Activity activity, DbHelper dbh) {
        new ConfigDbSetup(activity);
        ContentValues dbConfigValues = ConfigDbSetup.loadConfigValues(activity);
        FileWriter fileWriter;
        String folderPath;

        folderPath = dbConfigValues.getAsString(activity.getString(R.string.app_cfg_param_bcp_path));
        if (folderPath.trim().equals(""))
            folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File outF = null;
        fileWriter = null;
        try {
            File root = new File(folderPath + "/HTML");
            if (!root.exists()) {
                root.mkdirs();
            }
            // The file name is a fixed localized resource, so each run replaces the previous tasks
            // report.
            outF = new File(root, activity.getString(R.string.tasksHtml_fileName));
            fileWriter = new FileWriter(outF);
        } catch (Exception e) {
        }

        if (fileWriter == null) {
            showReportDialog(activity, false, "");
            return;
        }

        try {
            fileWriter.append(readRawResource(activity, R.raw.rpt_hdr1));
        } catch (IOException e1) {
        }

        Calendar calRun = Calendar.getInstance();
        try {
            fileWriter.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.text_report) + "</i></td><td><b>" + String.format(Locale.getDefault(), "%te %tB %tY", calRun, calRun, calRun) +
                    "</b></td></tr><tr><td>" + activity.getResources().getString(R.string.text_Tasks) + "</td><td>" + ToDoTasksActivity.buildFilterLabel(tasksSelectedType, tasksSelectedOption, tasksSelectedStatus, activity) +
                    "</table><p>");
        } catch (IOException e1) {
        }
        try {
            fileWriter.append("<table class=\"bbrdo\">" +
                    "<tr><th>" + activity.getResources().getString(R.string.text_Due) + "</th>");
            if(tasksSelectedType != 2) {
                fileWriter.append("<th>" + activity.getResources().getString(R.string.text_WorkStation) + "</th>");
                fileWriter.append("<th>" + activity.getResources().getString(R.string.text_VehicleC).replace(":","") + "</th>");
            }
            fileWriter.append("<th>" + activity.getResources().getString(R.string.text_Title) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Description) + "</th>" +
                    "<th>" + activity.getResources().getString(R.string.text_Progress) + "</th>" +
                    "</tr>");
        } catch (IOException e) {
        }

        // get information from tasks table
        ArrayList<ContentRow> tasks = TodoTaskStore.getAllTodoTasks(activity, dbh);
        // A null task list closes the file and returns without opening the viewer.
        if (tasks == null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
            }
            return;
        }

        // reminderDue first yields two bounds, 23:59:59 of yesterday and 23:59:59 of today. It is
        // then reused to hold each task's due time.
        Calendar reminderDue = Calendar.getInstance();
        reminderDue.add(Calendar.DATE, -1);
        reminderDue.set(Calendar.HOUR_OF_DAY, 23);
        reminderDue.set(Calendar.MINUTE, 59);
        reminderDue.set(Calendar.SECOND, 59);
        long yTimeQuick = reminderDue.getTimeInMillis(); // end of yesterday
        reminderDue.add(Calendar.DATE, 1);
        long todayTms = reminderDue.getTimeInMillis(); // end of today
        HashMap<Long, String> groups = CustomGroupDao.getIdToNameMap(activity, dbh);
        ContentValues rsvValues = null;
        for (ContentRow crTask : tasks) {
            // Tasks due after tmsLimit are dropped before any other check.
            if (crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)) > tmsLimit)
                continue; //filter
            // An rsv_id of -1 marks a task not tied to a reservation; types 2 and 1 keep only that
            // kind or only the other kind.
            if(tasksSelectedType == 2 && crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1) continue;
            if(tasksSelectedType == 1 && crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) == -1) continue;
            // Tasks marked done (1) are never listed.
            if (crTask.getValues().getAsInteger(activity.getString(R.string.tc_todotask_done)) == 1) continue;
            // A reservation task without a subitem takes its time from the reservation itself.
            // Subitem tasks and plain tasks use their own due timestamp.
            if (crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1 && crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_subitem_id)) == -1) {
                // reservation task: due time is the reservation time
                long ts = ToDoTasksActivity.getReservationTime(crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, dbh);
                reminderDue.setTimeInMillis(ts);
            } else {
                reminderDue.setTimeInMillis(crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_due_ts)));
            }
            // The clock time is read here, before the day stepping below, which moves only the
            // date.
            String taskTime = TimeFormatter.formatClock(activity, reminderDue.get(Calendar.HOUR_OF_DAY), reminderDue.get(Calendar.MINUTE));
            String dayDue = "";
            int daysToDue = 0;
            // daysToDue counts one-day steps that bring the due time into the window after
            // yesterday's end and up to today's end. A task due tomorrow at 10:00 needs one step
            // back and gets +1; one due yesterday at 10:00 needs one step forward and gets -1.
            // Anything from yesterday 23:59:59 to today 23:59:59 gets 0.
            if (reminderDue.getTimeInMillis() > todayTms) {
                while (reminderDue.getTimeInMillis() > todayTms) {
                    reminderDue.add(Calendar.DATE, -1);
                    if(++daysToDue > 5370)break; // prevent endless loop
                }
                // Tasks more than 5370 days away in either direction are left out of the report
                // entirely.
                if(daysToDue > 5370)continue;
            } else if (reminderDue.getTimeInMillis() < yTimeQuick) {
                while (reminderDue.getTimeInMillis() < yTimeQuick) {
                    reminderDue.add(Calendar.DATE, 1);
                    if(--daysToDue < -5370)break; // prevent endless loop
                }
                if(daysToDue < -5370)continue;
            }
            // Produces text like '+2 days', '-1 days' or a bold 'Today', with non-breaking spaces
            // between the parts. Only +1 uses the singular unit.
            if (daysToDue == 0) dayDue += "&nbsp;";
            else if(daysToDue < 0) dayDue += "-" + (-daysToDue);
            else if(daysToDue > 0) dayDue += "+" + daysToDue;
            dayDue+= "&nbsp;&nbsp;";
            if(daysToDue == 0) dayDue+="<b>"+activity.getString(R.string.text_Today)+"</b>";
            else dayDue += daysToDue == 1 ?activity.getString(R.string.text_unit_day):activity.getString(R.string.text_unit_days);
            String taskText = "";
            String desc = "";
            String employee = "";
            String vForm = "";
            String progrs = "";

            // Reservation tasks whose reservation can no longer be loaded are skipped, so
            // rsvValues is non-null for every reservation task that goes on.
            if (crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1) {
                // reservation task: skip it when the reservation no longer exists
                rsvValues = ReservationDb.getById(crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)), activity, dbh);
                if (rsvValues == null) {
                    continue;
                }
                String vRegNo = VehicleDao.getRegistrationNo(rsvValues.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)), activity, dbh);
                taskText = TodoListAdapter.buildLabel(activity, dbh, groups.get(rsvValues.getAsLong(activity.getString(R.string.tc_rsv_grp_id))), rsvValues.getAsString(activity.getString(R.string.tc_rsv_title)), rsvValues.getAsString(activity.getString(R.string.tc_rsv_persons_list)), vRegNo);
            } else {
                taskText = crTask.getValues().getAsString(activity.getString(R.string.tc_todotask_title));
            }
            // rsvValues is still the reservation loaded above for this same task.
            if (crTask.getValues().getAsLong(activity.getString(R.string.tc_todotask_rsv_id)) != -1) {
                employee = EmployeeRepository.getEmployeeName(rsvValues.getAsLong(activity.getString(R.string.tc_rsv_emp_id)), activity, dbh);
                desc = rsvValues.getAsString(activity.getString(R.string.tc_rsv_note));
                progrs = rsvValues.getAsString(activity.getString(R.string.tc_rsv_progress_note));
                // The vehicle column stays empty when the vehicle id is negative.
                if(rsvValues.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)) >= 0) {
                    vForm = VehicleDao.getRegistrationNo(rsvValues.getAsLong(activity.getString(R.string.tc_rsv_vehicle_id)),activity, dbh);
                }
            } else {
                desc = crTask.getValues().getAsString(activity.getString(R.string.tc_todotask_desc));
                progrs = crTask.getValues().getAsString(activity.getString(R.string.tc_todotask_progress));
            }
            try {
                fileWriter.append("<tr><td id=\"cgrpnm\">" + dayDue + "&nbsp;&nbsp;@&nbsp;"+taskTime+"</td>");
                if(tasksSelectedType != 2) {
                    fileWriter.append("<td>" + escapeHtml(employee) + "</td>");
                    fileWriter.append("<td>" + escapeHtml(vForm) + "</td>");

                }
                // Task text, description and progress are escaped, and newlines become <br> in the
                // last two.
                fileWriter.append("<td>" + escapeHtml(taskText) + "</td><td>" + escapeHtml(desc).replace("\n", "<br>") + "</td><td>" + escapeHtml(progrs).replace("\n", "<br>") + "</td></tr>");
            } catch (Exception e) {
            }
        }
        try {
            fileWriter.append("</table>");

            writeFooterLabel(fileWriter, activity);
            fileWriter.append("</body></html>");
            fileWriter.flush();
            fileWriter.close();

        } catch (IOException e) {

        }

        // The viewer URI uses the name of the file actually written.
        String fName = outF.getName();
        Uri outUri = new BackupShare().getShareUri(activity, folderPath + File.separator + "HTML", fName);
        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
        intent.putExtra("fp", outUri.toString());
        intent.putExtra("thx", UiUtils.getSavedTheme(activity));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Fills the palette (index 1..15) with the customer group colors as "#rrggbb".
     */
    private static void loadColorPalette(Context ctx) {
        // The loop starts at index 1, so entry 0 keeps its literal value.
        for (int i = 1; i < colorPalette.length; i++) {

            switch (i) {
                case 1:
                    // '%x' prints the ARGB int in lowercase hex, so an opaque color gives eight
                    // digits such as 'ff336699'.
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group1_hColor));
                    break;
                case 2:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group2_hColor));
                    break;
                case 3:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group3_hColor));
                    break;
                case 4:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group4_hColor));
                    break;
                case 5:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group5_hColor));
                    break;
                case 6:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group6_hColor));
                    break;
                case 7:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group7_hColor));
                    break;
                case 8:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group8_hColor));
                    break;
                case 9:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group9_hColor));
                    break;
                case 10:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group10_hColor));
                    break;
                case 11:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group11_hColor));
                    break;
                case 12:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group12_hColor));
                    break;
                case 13:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group13_hColor));
                    break;
                case 14:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group14_hColor));
                    break;
                case 15:
                    colorPalette[i] = String.format("%x", ContextCompat.getColor(ctx, R.color.cu_group15_hColor));
                    break;
            }
            // drop the alpha byte
            if (colorPalette[i].length() > 6)
                colorPalette[i] = colorPalette[i].substring(2, colorPalette[i].length());
            // After the alpha pair is cut, 'ff336699' is '336699' and gets the '#' prefix here,
            // giving '#336699'.
            colorPalette[i] = "#" + colorPalette[i];
        }
    }

    /**
     * Writes the time labels of the board rows (33px per row, starting at 68px).
     * @return row count
     */
    public static int writeTimeSlotHeaders(int year, int month, int dayOfMonth, Activity activity, DbHelper dbh, ConfigDbSetup sp, FileWriter fileWriter) {
        ContentValues dbConfigValues = ConfigDbSetup.loadConfigValues(activity);
        // The slot size in minutes sets how many rows each hour gets. It must be positive for the
        // inner loop to advance.
        int rowTimeSlot = Integer.parseInt(dbConfigValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_time_slot_size)));

        int minutes = 0;
        int[] minAndMaxTimes;
        String configHourFrom = dbConfigValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_show_from_hour));
        String configHourTo = dbConfigValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_show_to_hour));

        // Only the hour parts of the 'H:MM' show-from and show-to settings set the range.
        int fromHour = Integer.parseInt(configHourFrom.split(":")[0].trim());
        Integer.parseInt(configHourFrom.split(":")[1].trim());
        int toHour = Integer.parseInt(configHourTo.split(":")[0].trim());
        Integer.parseInt(configHourTo.split(":")[1].trim());

        // The day's reservations can widen the configured hours: an earlier first hour lowers
        // fromHour, and a later last hour raises toHour.
        minAndMaxTimes = ReservationRepository.computeDayTimeRange(activity, dbh, year, month, dayOfMonth, 7);// -1,-1 returned when no slot found
        if (minAndMaxTimes[0] != -1) {
            if (minAndMaxTimes[0] < fromHour) {
                fromHour = minAndMaxTimes[0];
            }
        }
        if (minAndMaxTimes[1] != -1) {
            if (minAndMaxTimes[1] > toHour) {
                toHour = minAndMaxTimes[1];
            }
        }
        Calendar calForCopy = Calendar.getInstance();
        // Rows start 68px from the top, the same offset writeDayColumn uses, and each row is 33px
        // tall.
        int top = 68;
        int row = 0;
        // The outer loop walks the hours from fromHour to toHour, and the inner loop writes one
        // row per slot within each hour. The last hour gets only its :00 row. With a 30-minute
        // slot and hours 8 to 10, the rows are 8:00, 8:30, 9:00, 9:30 and 10:00, five rows at tops
        // 68, 101, 134, 167 and 200.
        do {// start row
            calForCopy.set(Calendar.HOUR_OF_DAY, fromHour);
            calForCopy.set(Calendar.MINUTE, 0);
            minutes = 0;
            do {
                String time;
                // Hours pushed past 23 by the day range wrap around, so hour 25 is formatted as
                // hour 1.
                if (fromHour >= 24)
                    time = TimeFormatter.formatClock(activity,fromHour % 24, minutes);
                else time = TimeFormatter.formatClock(activity,fromHour, minutes);

                // Shorter labels are shifted right by 9px for each character below 8, which
                // roughly right-aligns the times. A 4-character label starts at 39px; an
                // 8-character one starts at 3px.
                int LBL_MARGIN_HOUR = 3;
                if (time.length() < 8) LBL_MARGIN_HOUR += (8 - time.length()) * 9 ;
                    try {
                        fileWriter.append("<div class=\"hr\" style=\"position: absolute; top: " + top + "px; left: 1px; \"></div>");
                        fileWriter.append("<div class=\"lbl\" style=\"position: absolute; top: " + (top + 4) + "px; left: " + LBL_MARGIN_HOUR + "px;\">" + time+"</div>");
                    } catch (IOException e) {
                    }


                top += 33;
                row++;
                minutes = minutes + (rowTimeSlot);
                // Breaking here stops the last hour after its first row, whatever the slot size.
                if (fromHour == toHour) {
                    break;
                }
            } while (minutes < 60);
            fromHour++;
        } while (fromHour <= toHour);
        // The count equals the number of time labels written. Callers use it for column heights
        // and for placing the footer and reservation table.
        return row;
    }

    /**
     * Writes one employee's day column: reservation bars, a separator line and the column header.
     * @return left position for the next column
     */
    public static int writeDayColumn(long employeeId, int rowNum, int cellLeftCurrentPos, int yr, int mo, int dom, boolean showLabels, Activity activity, DbHelper dbh, ConfigDbSetup sp, FileWriter fileWriter) {
        // Reloads the shared palette before drawing, so the bar colors follow the current color
        // resources.
        loadColorPalette(activity);
        Calendar calForCopy = Calendar.getInstance();
        calForCopy.set(Calendar.YEAR, yr);
        calForCopy.set(Calendar.MONTH, mo);
        calForCopy.set(Calendar.DAY_OF_MONTH, dom);
        calForCopy.set(Calendar.HOUR_OF_DAY, 1);
        // Only the year, month and day of this Calendar are passed on. layoutBars returns slots
        // whose row, column, slot count, color index and label place each bar for this employee
        // and day, laid out against rowNum rows.
        ArrayList<AppointmentSlot> dayList = BarLayoutHelper.layoutBars(activity, dbh, sp, employeeId, rowNum, calForCopy.get(Calendar.YEAR), calForCopy.get(Calendar.MONTH), calForCopy.get(Calendar.DAY_OF_MONTH), 0);
        int colTotal;
        int posXmax;
        if (dayList != null) {
            colTotal = 1;
            posXmax = 0;
            for (AppointmentSlot db : dayList) {
                // rows are 33px high from 68px, columns 136px wide
                int top = db.getRow() * 33 + 68;
                int left = db.getColumn() * 136 + cellLeftCurrentPos;
                // posXmax ends as the left edge of the rightmost column and colTotal as the column
                // count. Both decide where the separator goes and how wide the header is.
                if (posXmax < left) posXmax = left;
                if (colTotal < db.getColumn() + 1) colTotal = db.getColumn() + 1;
                // Bars are painted with borders, like the day headers. Two slots give
                // halfCellHeight 31, so the bar is 62px tall; one slot gives 14, so 28px. The 66px
                // side borders make every bar 132px wide, and the 2px offset leaves a gap below
                // the row line.
                int halfCellHeight = db.getSlotCount() * 33 / 2 - 2;
                int barTop = top + 2;
                try {
                    fileWriter.append("<div class=\"gc3\" style=\"position: absolute; border-top: " + (halfCellHeight) + "px solid "+colorPalette[db.getColorIndex()]+"; border-bottom: " + (halfCellHeight) + "px solid "+colorPalette[db.getColorIndex()]+"; border-left: " + 66 + "px solid "+colorPalette[db.getColorIndex()]+"; border-right: " + 66 + "px solid "+colorPalette[db.getColorIndex()]+"; top: " + barTop + "px; left: " + left + "px;\"></div>");
                    int labelTopPadding;
                    // Multi-slot bars center the label: labels under 16 characters start 13px
                    // above the midline, and longer ones, which may wrap, 17px above it. One-slot
                    // bars use a fixed 4px padding.
                    if(db.getSlotCount() > 1){
                        if(db.getLabel().length()<16) labelTopPadding = halfCellHeight - 8 - 5;
                        else labelTopPadding = halfCellHeight - 17;
                    }else labelTopPadding = 4;
                    // With showLabels false only the colored bar is drawn; every call in this
                    // class passes true.
                    if(showLabels)
                    fileWriter.append("<div class=\"lbl\" style=\"position: absolute; top: "+barTop+"px; left: "+left+"px; width: " + 132 + "px; height: " + halfCellHeight * 2 + "px; padding-top: " + labelTopPadding + "px;  color: #ffffff; text-align: center;\">" + escapeHtml(db.getLabel()) + "</div>");
                }catch (IOException e)
                {

                }
            }
        }else{
            // Without slots, the column still takes one column width starting at the current
            // position.
            posXmax = cellLeftCurrentPos + 0;
            if(posXmax <= 0)posXmax=0;
            colTotal = 1;
        }
        try {
            // The vertical separator runs rowNum*33 px down from 68px at the right edge of the
            // last column.
            fileWriter.append("<div style=\"position: absolute; top: 68px; left: " + (posXmax + 136 + 0) + "px; border-top: " + (rowNum * 33) + "px solid #dadada; border-left: 1px solid #dadada; \"></div>");
        }catch (IOException e){}
        //draw column header

        try {
            // The employee header spans every column the day used, placed at 35px, just below the
            // day header row.
            int headerWidth = colTotal * 136;
            fileWriter.append("<div class=\"\" style=\"position: absolute; border-top: 16px solid #ececff; border-bottom: 16px solid #ececff; border-left: " + (headerWidth / 2 - 2) + "px solid #ececff; border-right: " + (headerWidth / 2 - 2) + "px solid #ececff; top: 35px; left: " + cellLeftCurrentPos + "px;\"></div>");
            fileWriter.append("<div class=\"lbl\" style=\"position: absolute; top: 35px; left: " + cellLeftCurrentPos + "px; width: " + (headerWidth - 2) + "px; height: 33px; padding-top: 4px;  text-align: center; color: #000; font-weight:normal; \">" + escapeHtml(EmployeeRepository.getEmployeeName(employeeId, activity, dbh)) + "</div>");
        }catch (IOException e){}
        // The next column starts 4px after the right edge. Starting at 81 with bars in columns 0
        // and 1 gives posXmax 217, a separator at 353 and a return value of 357.
        return posXmax + 136 + 4;
    }

    /**
     * Encodes a text value for HTML output; null stays null.
     */
    private static String escapeHtml(Object value) {
        // TextUtils.htmlEncode replaces <, >, & and quote characters with entities. Any object is
        // converted with toString first, so ContentValues.get results can be passed in directly.
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    /**
     * Reads a raw resource as UTF-8 text.
     * @return the text with '\n' line ends, or null on read error
     */
    private static String readRawResource(Context ctx, int resId) {
        // Lines are joined again with '\n', so CRLF line ends in the resource become LF, and the
        // result always ends with a newline.
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // The resource is decoded as UTF-8, whatever the platform's default charset.
            InputStream is = ctx.getResources().openRawResource(resId);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }


        } catch (IOException ignored) {
            return null;
        }
        return stringBuilder.toString();
    }

    // Shows a one-button report dialog: on success the saved path with '/mnt' removed, for example
    // '/mnt/sdcard/r.html' becomes '/sdcard/r.html'; otherwise the not-saved text. Every call in
    // this class passes false. It returns at once for a null or finishing activity.
    public static synchronized void showReportDialog(final Activity act, boolean success, String fPath) {
        if (act == null || act.isFinishing()) return;

        final AlertDialog alertDialog = new AlertDialog.Builder(act).create();
        if (success) {
            alertDialog.setTitle(act.getResources().getString(R.string.text_report));
            alertDialog.setMessage(act.getResources().getString(R.string.text_file_saved) + ":\n" + fPath.replace("/mnt", ""));
            // The single OK button only cancels the dialog; no further action is tied to it.
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            alertDialog.setTitle(act.getResources().getString(R.string.text_report));
            alertDialog.setMessage(act.getResources().getString(R.string.text_file_not_saved));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

        }
        // Exceptions thrown by show(), for example when the activity window is no longer usable,
        // are swallowed, so the caller never sees them.
        try {
            alertDialog.show();
        } catch (Exception e) {

        }

    }

}
