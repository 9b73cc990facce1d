/*
 * Turns a stored service string into display rows. Each service found in the service table becomes
 * a ListEntry with name, a "duration / price unit" label, price and id. If at least one is found,
 * a final summary row under summaryKey totals the durations and prices.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;

import model.ServiceEntry;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;

public class ServiceListBuilder {
    /**
     * Name given to the summary row, which also has id -1; callers can use either to tell it apart
     * from service rows.
     */
    public final String summaryKey = "S00R00U00N";

    private void processItems(ArrayList<ListEntry> guidArray) {
        for (ListEntry le : guidArray) {
        }
    }

    /**
     * @param context to generate localized labels (and config unit)
     */
    public ArrayList<ListEntry> buildServiceItems(final Context context, DbHelper dbh, String serviceTimeStampGuidArray) {
        ArrayList<ListEntry> w_s_timestamps = new ArrayList<>();

        boolean needsSummary = false;
        ContentValues ctVals;
        int w_duration_mins1 = 0;
        // The unit is the first token of the config value split on comma or space, with a leading
        // space added: "EUR, USD" gives " EUR". A value that starts with a separator yields an
        // empty token.
        String durationUnit = " " + ConfigDbSetup.queryConfigValue(context, context.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
        double units_sum = 0;

        double wk_p;

        ArrayList<ServiceEntry> servicesTmp = ReservationDb.parseServices(serviceTimeStampGuidArray);
        for (ServiceEntry s : servicesTmp) {

            ctVals =  ServiceTable.getServiceValues(s.getId(), context, dbh); // this service

            if (ctVals!=null && ctVals.size()>0) {
                // A price of -1 marks no per-reservation override, so the table's default price is
                // used instead.
                if (s.getPrice()!= -1d) {
                    wk_p = s.getPrice();
                } else {
                    wk_p = ctVals.getAsDouble( context.getString( R.string.tc_srvc_price)  ); // default
                }
                units_sum += wk_p;
                // The duration always comes from the table default, even when the price was
                // overridden.
                w_duration_mins1 += ctVals.getAsInteger(  context.getString( R.string.tc_srvc_def_dur_mins));

                // The price is concatenated as a double, so 20 shows as "20.0"; durationUnit
                // already starts with a space.
                String lbl = TimeFormatter.formatDuration(context, ctVals.getAsInteger(context.getString(R.string.tc_srvc_def_dur_mins))) + " / " +  wk_p + " " + durationUnit;
                ListEntry le1 = new ListEntry(ctVals.getAsString( context.getString( R.string.tc_srvc_name)  ), lbl, wk_p, s.getId(), 1);
                w_s_timestamps.add(le1);
                needsSummary = true;
            }

        }

        if (needsSummary) {
            // The total shows two decimals only when it has a fraction: 45.0 becomes "45" and 45.5
            // becomes "45.50". String.format uses the default locale, so the separator may be a
            // comma.
            String wkStr = (units_sum%1 !=0) ? "%.2f" : "%.0f";
            String lbl = TimeFormatter.formatDuration( context, w_duration_mins1) +" / " + String.format(wkStr, units_sum) + durationUnit;
            ListEntry le1 = new ListEntry(summaryKey, lbl, units_sum, -1, 1 );

            w_s_timestamps.add(le1);
        }

        processItems(w_s_timestamps);

        return w_s_timestamps;
    }

}
