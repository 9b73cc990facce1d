/*
 * Static helpers that turn hour/minute values and Calendar instances into display text and do
 * simple minute arithmetic. Date parts use String.format in the default locale. Clock text goes
 * through formatClock, which asks is24Hour for the device's 12/24-hour setting on every call.
 */
package app.data;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import gmin.app.reservations.ts.free.R;

import java.util.Calendar;
import java.util.Locale;

public class TimeFormatter {

    /**
     * Compares minutes since midnight and clamps negatives to 0. For example, 9:30 to 11:15 gives
     * 675 - 570 = 105, and the reverse order gives 0. A span across midnight is not wrapped.
     */
    public static int minutesBetween(int hour1, int min1, int hour2, int min2){
        int totalMins1 = hour1 * 60 + min1;
        int totalMins2 = hour2 * 60 + min2;
        int diffMins = totalMins2 - totalMins1;
        return (diffMins < 0) ? 0 : diffMins;
    }

    /**
     * Returns {hours, minutes} with no wrap at 24, so 23:50 plus 20 gives 1450 minutes, i.e. {24,
     * 10}. A negative total gives non-positive parts, because Java integer division truncates
     * toward zero.
     */
    public static int[] addMinutes(int hour, int min, int addedMinutes) {

        int totalMinutes = hour * 60 + min;
        totalMinutes += addedMinutes;
        int hrs = totalMinutes / 60;
        int mins = totalMinutes % 60;
        int[] diff = {hrs, mins};
        return diff;
    }

    public static String formatDayMonth(Context context, Calendar cal) {
        // %te is the day of month without padding and %tb is the abbreviated month name, e.g. "5
        // Mar" in an English locale.
        return String.format(Locale.getDefault(), "%te %tb", cal, cal);
    }

    public static String formatDayMonthYear(Context context, Calendar cal) {
        return String.format(Locale.getDefault(), "%te %tb %tY" , cal, cal, cal);
    }

    public static String formatDateTime(Context context, Calendar cal) {
        String val = "";
        // Every branch builds the same date text plus two spaces. The clock part comes from
        // formatClock, which checks the 12/24-hour setting again on its own.
        if(is24Hour(context)){
            val = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal)
                    + formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }else{
            int amPm = cal.get(Calendar.AM_PM);
            if( amPm == 0){
                val = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal) +
                        formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            }else{
                val = String.format(Locale.getDefault(), "%te %tb %tY  ", cal, cal, cal) +
                        formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
            }
        }
        return val;
    }

    public static String formatTime(Context context, Calendar cal) {
       return formatClock(context, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    public static String formatWeekday(Context context, Calendar cal) {
        String formatedTxt;
        // Keeps the first two letters of the abbreviated weekday name, the first upper-cased and
        // the second lower-cased, so "Mon" becomes "Mo". A one-letter name stays as a single
        // capital.
        formatedTxt = String.format(Locale.getDefault(), "%ta", cal, cal)
                .substring(0, 1)
                .toUpperCase();
        if (String.format(Locale.getDefault(), "%ta", cal, cal).length() > 1) {
            formatedTxt += String.format(Locale.getDefault(), "%ta", cal, cal)
                    .substring(1, 2)
                    .toLowerCase();
        }
        return formatedTxt;
    }

    /**
     * Joins an hours part and a minutes part, each followed by its unit string. 90 gives "1", the
     * hours unit, a space and "30" with the minutes unit. 60 gives only the hours part. Under an
     * hour the text starts with a space: 45 gives " 45" plus the minutes unit, and 0 gives just "
     * ".
     */
    public static String formatDuration(Context context, int minutes) {
        String val = "";
        if(minutes >= 60){
            val += (minutes/60) + " " + context.getString(R.string.text_unit_hours);
        }else{
            val += " ";
        }
        if(minutes%60 > 0){
            // A separating space is added only when an hours part was written.
            if(minutes>60) val += " ";

            val += (minutes%60) + " " + context.getString(R.string.text_unit_minutes);
        }
        return val;
    }

    public static String formatMonth(Calendar date) {
        // "MMM" yields the abbreviated month name. Only its first character is upper-cased, and
        // only when the name is longer than one character.
        String formatted_text = (String) DateFormat.format("MMM", date);
        if(formatted_text.length()>1){
            String firstChar = formatted_text.substring(0, 1).toUpperCase(Locale.getDefault());
            formatted_text = firstChar + formatted_text.substring(1);
        }
        return formatted_text;
    }

    public static boolean is24Hour(Context context){
        // Defaults to 24-hour. Only a stored TIME_12_24 value of 12 switches to 12-hour, and a
        // missing setting keeps the default.
        boolean is24Hours = true;
        try {
            if(Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24 ) == 12)
                is24Hours=false;
        } catch (Settings.SettingNotFoundException e) {
            is24Hours=true;
        }
        return is24Hours;
    }

    public static  String formatClock(Context context, int hr, int min){
        String val;
        if(is24Hour(context)){
            // The 24-hour form pads only the minutes, so 9:05 prints as "9:05" and 14:30 as
            // "14:30".
            if(min < 10) {
                val = hr + ":" + "0" + min;
            }else{
                val = hr + ":" + min;
            }
        }else {
            // Calendar.HOUR maps HOUR_OF_DAY onto 0-11, so 15:07 prints as "3:07 p". An hr of 12
            // is printed as is, because HOUR would give 0.
            Calendar timeCal = Calendar.getInstance();
            timeCal.set(Calendar.HOUR_OF_DAY, hr);
            timeCal.set(Calendar.MINUTE, min);
            String hourStr = (hr !=12) ?  (timeCal.get(Calendar.HOUR) + ":") : hr+":";
            hourStr += (min<10) ? "0" + min : min;
            // AM_PM 0 is AM, which gets two trailing spaces; PM gets " p".
            if (timeCal.get(Calendar.AM_PM) == 0) {
                hourStr += "  ";
            } else {
                hourStr += " p";
            }
            val = hourStr;
        }
        return val;
    }
}
