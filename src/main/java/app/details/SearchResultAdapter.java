/*
 * Binds a list of appointment rows to recycled row views showing date-time, resource, employee and
 * a group colour, and lets a row expand when its header is tapped. A tap flips the row's expanded
 * flag, records that position and rebinds every row; only that row's details fade in or out, and
 * other rows just show or hide theirs. Expanded rows get edit and calendar icons that open other
 * activities, and SearchResultHelper fills their details from the database on each bind. In
 * selection mode each row shows a checkbox whose state is kept in a list of selected ids.
 */
package app.details;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.AddAppointmentActivity;
import gmin.app.reservations.ts.free.CsAppMl21Activity;
import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.data.DbHelper;
import app.data.TimeFormatter;
import app.data.UiUtils;

/**
 * RecyclerView adapter that shows one appointment search result per row. The appointment details are
 * rendered by the {@link SearchResultHelper}.
 */
public class SearchResultAdapter  extends RecyclerView.Adapter<SearchResultAdapter.RowHolder> {
    private boolean detailsVisible = false;
    /**
     * Position of the row whose header was tapped last, or -1 before any tap; only the bind of
     * this position animates its details.
     */
    private int expandedPosition = -1;
    /**
     * Ids of ticked rows, added and removed by the checkbox listeners; toggling selection mode off
     * leaves them in place.
     */
    ArrayList selectedIds = new ArrayList<Long>();
    private Activity activity;
    private DbHelper dataContext;
    /**
     * Static, so every adapter instance shares one list and each new adapter replaces it for all;
     * each row's expanded flag lives in its entry here.
     */
    private static ArrayList<AppointmentRow> items;
    private boolean selectionMode = false;
    private String query;

    Animation showAnimation, hideAnimation;

    /**
     * Holds the inflated row layout; child views are looked up by id on every bind rather than
     * cached.
     */
    public static class RowHolder extends RecyclerView.ViewHolder {
        public LinearLayout row;

        public RowHolder(LinearLayout row) {
            super(row);
            this.row = row;
        }
    }

    /**
     * The dataset reference is stored as given, so later changes to it appear after a notify call;
     * the query is passed on for highlighting in the details.
     */
    public SearchResultAdapter(Activity activity, DbHelper dataContext, ArrayList<AppointmentRow> dataset, String query) {
        this.activity = activity;
        this.dataContext = dataContext;
        items = dataset;
        this.query = query;

        // Fades from transparent to opaque over 300 ms; its listener does nothing.
        showAnimation = new AlphaAnimation(0, 1);
        showAnimation.setDuration(300);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Fades out over 120 ms; animateDetails sets its listener each time it hides a layout.
        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(120);
    }

    @Override
    public SearchResultAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_result_row, parent, false);

        RowHolder vh = new RowHolder(v);
        return vh;
    }
    /**
     * Rebinds every row so the checkbox strip appears or disappears.
     */
    public void toggleSelectionMode() {
        selectionMode = !selectionMode;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    /**
     * The background 0x00112233 has a zero alpha byte, so the row is fully transparent; text
     * colours come from theme attributes.
     */
    private void applyRowColors(RowHolder holder, final int position) {
        holder.row.setBackgroundColor(0x00112233);
        ((TextView)holder.row.findViewById(R.id.date_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
        ((TextView)holder.row.findViewById(R.id.time_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textGray2Color));
        ((TextView)holder.row.findViewById(R.id.resource_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r5));
        ((TextView)holder.row.findViewById(R.id.employee_tv)).setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r8));
        ((ImageView)holder.row.findViewById(R.id.grpColor_iv)).setBackgroundResource(items.get(position).colorRes);
    }

    /**
     * Rows are recycled, so every visibility, text, listener and checkbox state is set again in
     * both branches; the click listeners capture this bind's position.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        ((TextView)holder.row.findViewById(R.id.date_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.row.findViewById(R.id.time_tv)).setVisibility(View.GONE);
        ((TextView)holder.row.findViewById(R.id.resource_tv)).setVisibility(View.VISIBLE);
        ((TextView)holder.row.findViewById(R.id.employee_tv)).setVisibility(View.VISIBLE);
        ((ImageView)holder.row.findViewById(R.id.grpColor_iv)).setVisibility(View.VISIBLE);

        // The date-time goes into date_tv, while time_tv is hidden and cleared so a recycled row
        // keeps no old text.
        Calendar c_dateTime = Calendar.getInstance();
        c_dateTime.setTimeInMillis(items.get(position).timeMillis);

        String dtText = TimeFormatter.formatDateTime(activity, c_dateTime);
        ((TextView)holder.row.findViewById(R.id.date_tv)).setText(dtText);
        ((TextView)holder.row.findViewById(R.id.time_tv)).setText("");

        ((TextView)holder.row.findViewById(R.id.resource_tv)).setText(items.get(position).resource);
        ((TextView)holder.row.findViewById(R.id.employee_tv)).setText(items.get(position).employee);

        applyRowColors(holder, position);

        if (!selectionMode) {
            holder.row.findViewById(R.id.row_cb_ll).setVisibility(View.GONE);
        } else {
            // The old listener is removed before setChecked, otherwise the listener left from the
            // row's previous position would fire and add or remove the wrong id.
            holder.row.findViewById(R.id.row_cb_ll).setVisibility(View.VISIBLE);
            ((CheckBox)holder.row.findViewById(R.id.row_cb)).setOnCheckedChangeListener(null);
            if (selectedIds.contains(items.get(position).id)) {
                ((CheckBox)holder.row.findViewById(R.id.row_cb)).setChecked(true);
            } else {
                ((CheckBox)holder.row.findViewById(R.id.row_cb)).setChecked(false);
            }
            ((CheckBox)holder.row.findViewById(R.id.row_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps selectedIds in step with what the user ticks: checking adds this row's
                    // id, unchecking removes it.
                    if (isChecked) {
                        selectedIds.add(items.get(position).id);
                    } else {
                        selectedIds.remove(items.get(position).id);
                    }
                }
            });
        }

        holder.row.findViewById(R.id.row_hdr_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips only this row's flag, so other expanded rows stay open; the full rebind
                // then runs the branch below for this position with its animation.
                items.get(position).expanded = !items.get(position).expanded;
                expandedPosition = position;
                notifyDataSetChanged();
            }
         });

        if (items.get(position).expanded) {
            holder.row.findViewById(R.id.row_edit_ico).setVisibility(View.VISIBLE);
            holder.row.findViewById(R.id.row_edit_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The edit screen gets the appointment's database id and request code 8940, so
                    // its result returns to the hosting activity's onActivityResult.
                    Intent intent = new Intent(activity, AddAppointmentActivity.class);
                    intent.putExtra("appointment_db_id", items.get(position).id);
                    activity.startActivityForResult(intent, 8940);
                }
            });

            holder.row.findViewById(R.id.row_calendar_ico).setVisibility(View.VISIBLE);
            holder.row.findViewById(R.id.row_calendar_ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Calendar c_dateTime = Calendar.getInstance();
                    c_dateTime.setTimeInMillis(items.get(position).timeMillis);

                    // Passes the year, Calendar's zero-based month and the day of month so the
                    // calendar screen opens on the appointment's date.
                    Intent intent = new Intent(activity, CsAppMl21Activity.class);
                    intent.putExtra("y", c_dateTime.get(Calendar.YEAR));
                    intent.putExtra("m", c_dateTime.get(Calendar.MONTH));
                    intent.putExtra("d", c_dateTime.get(Calendar.DATE));
                    activity.startActivity(intent);
                }
            });

            // Details are read from the database again on every bind of an expanded row, so
            // scrolling an open row back into view reloads them.
            SearchResultHelper helper = new SearchResultHelper();
            helper.bindDetails(activity, dataContext, (LinearLayout)holder.row.findViewById(R.id.item_details_container_ll), items.get(position).id, this.query);
            holder.row.findViewById(R.id.item_details_container_ll).setVisibility(View.VISIBLE);

            if (this.expandedPosition == position) {
                animateDetails((LinearLayout)holder.row.findViewById(R.id.item_details_container_ll), true);
            }
        } else {
            holder.row.findViewById(R.id.row_edit_ico).setVisibility(View.GONE);
            holder.row.findViewById(R.id.row_calendar_ico).setVisibility(View.GONE);
            View detailsContainer = holder.row.findViewById(R.id.item_details_container_ll);

            // The row just collapsed fades out and is set gone when the fade ends; other collapsed
            // rows are hidden at once.
            if (this.expandedPosition == position) {
                animateDetails((LinearLayout) detailsContainer, false);
            } else {
                detailsContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The show fade does not change visibility, so the caller makes the layout visible first, as
     * onBindViewHolder does. hideAnimation is shared, so each hide replaces its listener and the
     * layout passed last is the one set gone at the end.
     */
    public void animateDetails(LinearLayout layout, boolean show) {
        Animation anim = showAnimation;
        if (show && anim != null) {
            anim = showAnimation;
        } else if (hideAnimation != null) {
            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            anim = hideAnimation;
        } else {
            return;
        }

        layout.startAnimation(anim);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Returns the adapter's own list, so callers see later ticks, and changes they make alter the
     * selection.
     */
    public ArrayList<Long> getSelectedIds() {
        return selectedIds;
    }
}
