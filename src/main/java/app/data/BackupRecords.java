/*
 * Shared by the table DAOs, which pass a string-resource tag and an ordered column array. A
 * column's position in that array is its tag number in the record, so encode and decode must use
 * the same array for a round trip. Values go through BackupManager2's Base64 helpers in both
 * directions.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import gmin.app.reservations.ts.free.R;

/**
 * The backup record format of the table DAOs (as in ServiceTable.getServiceStrings): the ltt tag nltt
 * header before the first record only, then per row the dr id gt opener, each non-null column as
 * lt i gt Base64 nlt i gt, and ndr.
 */
class BackupRecords {

    /** One record per row, or null when there are no rows. */
    static ArrayList<String> encode(Context context, int tagRes, ArrayList<ContentRow> rows, int[] columns) {
        ArrayList<String> records = new ArrayList<String>();
        String lt = context.getString(R.string.lt);
        String nlt = context.getString(R.string.nlt);
        String gt = context.getString(R.string.gt);
        String header = context.getString(R.string.ltt) + context.getString(tagRes) + context.getString(R.string.nltt);
        for (ContentRow row : rows) {
            String record = header + context.getString(R.string.dr) + row.getId() + gt;
            for (int i = 0; i < columns.length; i++) {
                String value = row.getValues().getAsString(context.getString(columns[i]));
                // Null columns are left out, so on restore they are simply absent from the values.
                if (value != null)
                    record += lt + i + gt + BackupManager2.encodeBase64(value) + nlt + i + gt;
            }
            records.add(record + context.getString(R.string.ndr));
            header = "";
        }
        return records.isEmpty() ? null : records;
    }

    /** The row of one record's lines under its original id, or null when a value fails to decode. */
    static ContentValues decode(Context context, long id, String[] lines, int[] columns) {
        ContentValues values = new ContentValues();
        String lt = context.getString(R.string.lt);
        String gt = context.getString(R.string.gt);
        // The original id goes in as the key, so a later insertOrThrow fails if that id already
        // exists.
        values.put(context.getString(R.string.tc_id), id);
        try {
            // Each line is tested against every column tag; if two lines carry the same tag, the
            // later one wins.
            for (String line : lines)
                for (int i = 0; i < columns.length; i++)
                    if (line.startsWith(lt + i + gt))
                        values.put(context.getString(columns[i]),
                                BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1)));
        } catch (Exception ex) {
            // Any exception while decoding discards the whole record rather than importing part of
            // it.
            return null;
        }
        return values;
    }
}
