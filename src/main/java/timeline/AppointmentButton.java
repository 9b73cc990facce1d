/*
 * A RecyclerView adapter that shows HistorySummary entries, one inflated timeline_row each. Every
 * bind formats the entry's time and colours it by kind. It then reads the title and closing
 * comment from HistoryDao by history id, so each bind costs one lookup. A tap starts
 * ActEditHistoryEntry for result with that id, and the list given to the constructor is read on
 * every count and bind.
 */
package timeline;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.history.ActEditHistoryEntry;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.DbHelper;
import app.data.HistoryDao;
import app.data.TimeFormatter;
import app.data.UiUtils;

/**
 * Binds the history timeline: per entry its time, title and closing comment. A tap opens the
 * entry in ActEditHistoryEntry (request 9301, on which the timeline reloads).
 */
public class AppointmentButton extends RecyclerView.Adapter<AppointmentButton.RowHolder> {

    /**
     * Keeps only the row root; the three text views are looked up by id on each bind.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowView;

        public RowHolder(LinearLayout v) {
            super(v);
            this.rowView = v;
        }
    }

    private Activity activity;
    private DbHelper dbHelper;
    /**
     * Shown in list order; null counts as empty in getItemCount, so no bind then happens.
     */
    private ArrayList<HistorySummary> entries;

    public AppointmentButton(Activity activity, DbHelper dbHelper, ArrayList<HistorySummary> entries) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.entries = entries;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; with true, inflate
        // would return the parent and the cast to LinearLayout would fail.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timeline_row, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final HistorySummary entry = entries.get(position);

        Calendar cal = Calendar.getInstance();
        // timeMillis is unboxed here, so every entry needs a time.
        cal.setTimeInMillis(entry.timeMillis);
        TextView dateTv = (TextView) holder.rowView.findViewById(R.id.date_tv);
        dateTv.setText(TimeFormatter.formatDateTime(activity, cal));
        // Reservations and tasks are told apart by colour.
        dateTv.setTextColor(UiUtils.getThemeColor(activity,
                entry.isReservation ? R.attr.textColor_r2 : R.attr.textColor_r5));

        // Empty defaults cover a missing record and columns that read back null; every field is
        // set on each bind, so a reused row never keeps the previous entry's text.
        String title = "";
        String comment = "";
        ContentValues cv = HistoryDao.getValues(entry.historyId, activity, dbHelper);
        if (cv != null) {
            title = cv.getAsString(activity.getString(R.string.tc_hist_title));
            comment = cv.getAsString(activity.getString(R.string.tc_hist_closing_comment));
        }
        ((TextView) holder.rowView.findViewById(R.id.title_tv)).setText(title == null ? "" : title);
        TextView noteTv = (TextView) holder.rowView.findViewById(R.id.note_tv);
        noteTv.setText(comment == null ? "" : comment);
        // Visibility is set both ways for the same reason; a row without a comment shrinks to time
        // and title.
        noteTv.setVisibility(comment == null || comment.isEmpty() ? View.GONE : View.VISIBLE);

        // A fresh listener per bind captures this entry, replacing the one left from whatever the
        // reused row showed before.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActEditHistoryEntry.class);
                intent.putExtra("id", entry.historyId.longValue());
                activity.startActivityForResult(intent, 9301);
            }
        });
    }

    @Override
    public int getItemCount() {
        return entries == null ? 0 : entries.size();
    }
}
