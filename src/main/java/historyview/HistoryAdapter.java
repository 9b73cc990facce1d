/*
 * Turns a list of AppointmentButton rows into RecyclerView rows built from history_log_row.
 * Binding fills the date, title and comment views and ties the checkbox to the row's selected
 * flag, so the selection lives in the list and survives scrolling; getSelectedIds reads it back
 * for deletion. A header tap hands the row's id to ActHistoryLog.showFooter.
 */
package historyview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.history.ActHistoryLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.DbHelper;
import app.data.TimeFormatter;
import app.data.UiUtils;

/**
 * Binds the history log rows. A tap on a row shows its details in the log's footer; the checkbox
 * marks the entry for deletion.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RowHolder> {

    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowView;

        public RowHolder(LinearLayout v) {
            super(v);
            this.rowView = v;
        }
    }

    private ActHistoryLog activity;
    private DbHelper dbHelper;
    /**
     * The caller's list itself is kept, so later changes to it show only after a RecyclerView
     * notify call.
     */
    private List<AppointmentButton> rows;

    public HistoryAdapter(ActHistoryLog activity, DbHelper dbHelper, List<AppointmentButton> rows) {
        this.activity = activity;
        this.dbHelper = dbHelper;
        this.rows = rows;
    }

    /**
     * Returns the ids of the checked rows in list order.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (AppointmentButton row : rows) {
            if (row.selected) {
                ids.add(row.id);
            }
        }
        return ids;
    }

    public boolean hasSelection() {
        // Builds the whole id list just to test whether it is empty.
        return !getSelectedIds().isEmpty();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_log_row, parent, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AppointmentButton row = rows.get(position);

        // A reservation shows its start, a task the time it was completed.
        Calendar cal = Calendar.getInstance();
        // A start of null or -1 marks a task row.
        boolean isRsv = row.rsvFromTs != null && row.rsvFromTs != -1;
        // A task with no completion time shows time 0, the epoch.
        cal.setTimeInMillis(isRsv ? row.rsvFromTs : (row.completeTs != null ? row.completeTs : 0));
        ((TextView) holder.rowView.findViewById(R.id.date_tv)).setText(TimeFormatter.formatDateTime(activity, cal));
        ((TextView) holder.rowView.findViewById(R.id.date_tv)).setTextColor(
                UiUtils.getThemeColor(activity, isRsv ? R.attr.textColor_r2 : R.attr.textColor_r5));
        ((TextView) holder.rowView.findViewById(R.id.title_tv)).setText(row.title == null ? "" : row.title);

        TextView commentTv = (TextView) holder.rowView.findViewById(R.id.comment_tv);
        // An empty comment hides the view; clearing its text as well keeps a recycled row from
        // holding an old comment.
        if (row.closingComment != null && !row.closingComment.isEmpty()) {
            commentTv.setText(row.closingComment);
            commentTv.setVisibility(View.VISIBLE);
        } else {
            commentTv.setText("");
            commentTv.setVisibility(View.GONE);
        }

        CheckBox cb = (CheckBox) holder.rowView.findViewById(R.id.row_cb);
        // The listener is removed before setChecked, because a recycled holder still carries the
        // previous row's listener, which would otherwise write this checked state into that other
        // row.
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(row.selected);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written to the row object, not the view, so the tick survives rebinding.
                row.selected = isChecked;
            }
        });

        holder.rowView.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the history entry id captured at bind time.
                activity.showFooter(row.id);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return rows == null ? 0 : rows.size();
    }
}
