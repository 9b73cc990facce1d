/*
 * RecyclerView adapter over a caller-owned list of TimelineEntry objects for one parent id. Each
 * bind formats the date, highlights the current filter text in title and note, and hides whichever
 * is empty. It also wires the tap to the editor. setFilterText only stores the text, so rows
 * already bound keep their old highlighting until they are bound again.
 */
package e8;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.ReservationListUtils;
import gmin.app.reservations.ts.free.timeline.ActTimeLineEntryEdit;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.DbHelper;
import app.data.TimeFormatter;

/**
 * Binds the dated notes of one timeline parent. The filter text is highlighted in title and note;
 * a tap opens the note in ActTimeLineEntryEdit (request 9301, on which the timeline reloads).
 */
public class AppointmentButton extends RecyclerView.Adapter<AppointmentButton.RowHolder> {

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
     * Kept as given, not copied, so changes the caller makes to the list show after the adapter is
     * notified.
     */
    private ArrayList<TimelineEntry> entries;
    private long parentId;
    private String filterText = "";

    public AppointmentButton(Activity activity, DbHelper dbHelper, ArrayList<TimelineEntry> entries, long parentId) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.entries = entries;
        this.parentId = parentId;
    }

    public void setFilterText(String filterText) {
        // Null becomes empty, so highlightSearchText always receives a string.
        this.filterText = filterText == null ? "" : filterText;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.timeline_row, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final TimelineEntry entry = entries.get(position);

        Calendar cal = Calendar.getInstance();
        // A missing ts falls back to 0, the epoch start, so the row still shows a date.
        cal.setTimeInMillis(entry.ts == null ? 0 : entry.ts);
        ((TextView) holder.rowView.findViewById(R.id.date_tv)).setText(TimeFormatter.formatDateTime(activity, cal));

        // A null title or note is treated as empty, which then hides its view below.
        String title = entry.title == null ? "" : entry.title;
        String note = entry.note == null ? "" : entry.note;
        // A width of over twice the text length keeps the whole text, unshortened.
        TextView titleTv = (TextView) holder.rowView.findViewById(R.id.title_tv);
        titleTv.setText(ReservationListUtils.highlightSearchText(activity, title, filterText, 2 * title.length() + 2, true));
        titleTv.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        TextView noteTv = (TextView) holder.rowView.findViewById(R.id.note_tv);
        noteTv.setText(ReservationListUtils.highlightSearchText(activity, note, filterText, 2 * note.length() + 2, true));
        noteTv.setVisibility(note.isEmpty() ? View.GONE : View.VISIBLE);

        // The listener is replaced on every bind with that bind's entry, so a recycled row opens
        // the entry it now shows.
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ActTimeLineEntryEdit.class);
                // The editor receives the parent id as pi and the entry id as id.
                intent.putExtra("pi", parentId);
                intent.putExtra("id", entry.id);
                activity.startActivityForResult(intent, 9301);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return entries == null ? 0 : entries.size();
    }
}
