/*
 * Binds a list of VehicleEntry rows to a RecyclerView. Each bind loads the vehicle's stored values
 * through VehicleDao, fills the row's icon, registration, make-and-model and owner texts, colours
 * the row by its selection flag and attaches a touch listener. A short tap either returns the
 * vehicle id to the calling activity or opens the vehicle's detail screen, depending on the mode
 * given at construction. The vehicle list sits in a static field, so every adapter instance shares
 * whichever list was passed last, and getSelectedIds reads that same list.
 */
package app.vehicles.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.vehicles.ActVehicle;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import java.util.ArrayList;

import app.data.DbHelper;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;

public class VehicleListAdapter extends RecyclerView.Adapter<VehicleListAdapter.VehicleViewHolder> {

    public static class VehicleViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowView;

        public VehicleViewHolder(LinearLayout v) {
            super(v);
            this.rowView = v;
        }
    }

    private ActVehiclesList activity;
    private DbHelper themeHelper;
    /**
     * Static, so constructing a new adapter replaces the list seen by all existing instances too;
     * getItemCount, binding and getSelectedIds all read it.
     */
    private static ArrayList<VehicleEntry> vehicles;
    /**
     * Tap behaviour: 1 returns the tapped id to the caller and finishes, 0 opens the details
     * screen, and any other value makes taps do nothing.
     */
    private int mode;
    private boolean touchActive = false;

    public VehicleListAdapter(ActVehiclesList activity, DbHelper themeHelper,
                              ArrayList<VehicleEntry> vehicles, int mode) {
        this.activity = activity;
        this.themeHelper = themeHelper;
        VehicleListAdapter.vehicles = vehicles;
        this.mode = mode;
    }

    /**
     * Colours come from the entry's selected flag at bind time: selected rows get a translucent
     * grey background and gray text, the others get themed text colours.
     */
    private void applyRowColors(final VehicleViewHolder holder, int position) {
        if (!vehicles.get(position).selected) {
            // The alpha byte is zero, so the row background is fully transparent.
            holder.rowView.setBackgroundColor(0x112233);

            ((TextView) holder.rowView.findViewById(R.id.regist_number_tv))
                    .setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r5));
            ((TextView) holder.rowView.findViewById(R.id.make_and_model_tv))
                    .setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r2));
            ((TextView) holder.rowView.findViewById(R.id.owner_tv))
                    .setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
        } else {
            // selected rows
            holder.rowView.setBackgroundColor(0x50B0B0B0);
            for (int id : new int[]{
                    R.id.regist_number_tv,
                    R.id.make_and_model_tv,
                    R.id.owner_tv
            }) {
                ((TextView) holder.rowView.findViewById(id))
                        .setTextColor(UiUtils.getThemeColor(activity, R.attr.textGrayColor));
            }
        }
    }


    /**
     * Walks the shared list in order and collects the ids of selected entries; it returns an empty
     * list when none are selected.
     */
    public ArrayList<Long> getSelectedIds() {
        ArrayList<Long> selectedIds = new ArrayList<>();
        for (VehicleEntry vehicle : vehicles) {
            if (vehicle.selected) {
                selectedIds.add(vehicle.vehicleId);
            }
        }
        return selectedIds;
    }


    /**
     * Holders are recycled, so visibilities are reset first because an earlier binding may have
     * hidden the owner line.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final VehicleViewHolder holder, final int position) {
        ((TextView) holder.rowView.findViewById(R.id.regist_number_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowView.findViewById(R.id.make_and_model_tv)).setVisibility(View.VISIBLE);
        ((TextView) holder.rowView.findViewById(R.id.owner_tv)).setVisibility(View.VISIBLE);

        ContentValues values = VehicleDao.readValues(vehicles.get(position).vehicleId,
                activity, themeHelper);
        // With no stored values the method returns before setting texts, icon, colours or
        // listener, so the row keeps whatever a previous binding left.
        if ((values == null) || (values.size() == 0)) {
            return;
        }

        // The type is matched against VehicleDao.rowCount for the car icon and VehicleDao.version
        // for the motorbike icon; any other type leaves the icon unchanged.
        if (vehicles.get(position).type == VehicleDao.rowCount) {
            ((ImageView) holder.rowView.findViewById(R.id.row_ico))
                    .setImageResource(UiUtils.getThemeResourceId(activity, R.attr.ic_car_bw));
        } else if (vehicles.get(position).type == VehicleDao.version) {
            ((ImageView) holder.rowView.findViewById(R.id.row_ico))
                    .setImageResource(UiUtils.getThemeResourceId(activity, R.attr.ic_motorbike_bw));
        }
        ((TextView) holder.rowView.findViewById(R.id.regist_number_tv)).setText(vehicles.get(position).
                registrationNumber);
        ((TextView) holder.rowView.findViewById(R.id.make_and_model_tv))
                .setText(values.getAsString(activity.getString(R.string.tc_veh_brand_type)));
        String ownerName = "";
        // An ownerId of -1 means no owner, so no lookup is made and the owner line is hidden; an
        // owner whose formatted name is empty is hidden the same way.
        if (vehicles.get(position).ownerId != -1) {
            ownerName = UserDao.formatUserName(activity, themeHelper,
                    vehicles.get(position).ownerId, 2);
        }
        if (ownerName.isEmpty()) {
            ((TextView) holder.rowView.findViewById(R.id.owner_tv)).setVisibility(View.GONE);
        } else {
            ((TextView) holder.rowView.findViewById(R.id.owner_tv)).setText(ownerName);
            ((TextView) holder.rowView.findViewById(R.id.owner_tv)).setVisibility(View.VISIBLE);
        }

        // Runs after the texts are set, so the selection colours override any earlier ones.
        applyRowColors(holder, position);
        // set click on vehicle of the list
        holder.rowView.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN, kept per listener; the listener also captures the
            // position from this binding.
            long startTouch;

            @Override
            public boolean onTouch(final View view, final MotionEvent ev) {
                // Every event is consumed because the method returns true, so clicks are detected
                // here rather than by a click listener.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    startTouch = System.currentTimeMillis();
                    // An alpha of 0x55 gives about one third opacity for the pressed tint.
                    holder.rowView.setBackgroundColor(0x55A9A9A9); // pressed
                } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled touch on a selected row skips the reset, leaving the pressed
                    // tint in place.
                    if (vehicles.get(position).selected) {
                        return true;
                    }
                    // The alpha byte is zero, so this resets the row to a transparent background.
                    holder.rowView.setBackgroundColor(0xC0C0C0); // released
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    // only a short tap counts as a click
                    if ((System.currentTimeMillis() - startTouch) < 700L) {
                        // Tap threshold: a press released 650 ms after ACTION_DOWN opens or
                        // returns the vehicle, while one held 800 ms does nothing.
                        touchActive = false;

                        if (mode == 1) {
                            // return the chosen vehicle to the caller
                            Intent intent = new Intent();
                            // The caller reads the chosen vehicle id from the "id" extra of the
                            // RESULT_OK intent.
                            intent.putExtra("id", vehicles.get(position).vehicleId);
                            activity.setResult(Activity.RESULT_OK, intent);
                            activity.finish();
                        } else if (mode == 0) {
                            // open the vehicle details
                            Intent intent = new Intent(activity, ActVehicle.class);
                            intent.putExtra("id", vehicles.get(position).vehicleId);
                            intent.putExtra("oid", vehicles.get(position).ownerId);
                            // Request code 8001 lets the list activity recognise the details
                            // screen's result; the owner id travels as "oid".
                            activity.startActivityForResult(intent, 8001);
                        }
                    }
                }

                return true;
            }
        });
    }


    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching because RecyclerView adds it itself; the cast
        // requires vehicle_row's root to be a LinearLayout.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.vehicle_row, parent, false);
        return new VehicleViewHolder(v);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so the RecyclerView shows nothing.
        if (vehicles == null) {
            return 0;
        }
        return vehicles.size();
    }
}
