/*
 * Shows every service from the service table as a row with a checkbox, name, default duration,
 * editable price and payment unit, and returns the chosen services to the caller as a string. The
 * selection lives in the static selectedServices list: onCreate seeds it from the "svi" extra, and
 * the checkbox and price listeners keep it current. onStart and any successful return from
 * ServiceEditAct rebuild the rows from the table and that list. updateTotals walks the checked
 * boxes to show total duration and price, and the OK button sends the same "id:1:price" list back
 * through setResult.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;

import model.ServiceEntry;
import app.data.ConfigDbSetup;
import app.data.ContentRow;
import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.ListEntry;
import app.data.ReservationDb;
import app.data.ServiceListBuilder;
import app.data.ServiceTable;
import app.data.TimeFormatter;
import app.data.UiUtils;

/**
 * Row widgets are built in code, not in the layout file, and each row's service id is carried by
 * its ServiceCheckBox, which the totals and result code find by walking text_rows_ll.
 */
public class ServiceSelectAct extends Activity {
  Activity          activity = this;
  private ConfigDbSetup  configReader;
  private DbHelper       dbHelper;
  private FooterAnimator syncHelper;

  /**
   * Static, so one list is shared by all instances of this activity in the process; onCreate
   * replaces it each time. It holds only services the user has checked, with their current price
   * and duration.
   */
  private static ArrayList<ServiceEntry> selectedServices;
  /**
   * Set in onCreate to a leading space plus the first configured payment unit, and shown at the
   * end of every row.
   */
  String paymentUnit = " ";
  private int slotSize = 48;

  /**
   * Builds the result string from the rows on screen, not from selectedServices alone, so an entry
   * whose box is unchecked or disabled is left out. Example: checked ids 3 and 7 with prices 25.0
   * and 12.5 give "3:1:25.0,7:1:12.5".
   */
  private String buildSelectionString ()
  {
    String selectionInfo = "";
    // Each child of text_rows_ll is a row layout whose first child is the ServiceCheckBox; the
    // nested serviceInfo layout is skipped because it is not a ServiceCheckBox.
    for (int i = 0; i < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); i++) {
      if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(i) instanceof LinearLayout) {
        LinearLayout fixCostLayout = ((LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(i));
        for (int j = 0; j < fixCostLayout.getChildCount(); j++) {
          if (fixCostLayout.getChildAt(j) instanceof ServiceCheckBox && ((ServiceCheckBox) fixCostLayout.getChildAt(j)).isChecked()) {
            long currserviceId = ((ServiceCheckBox) fixCostLayout.getChildAt(j)).getServiceId();
            // multiple serviceId's are separated by ","
            if (!selectionInfo.isEmpty())
              selectionInfo += ",";
            // single service entry is constructed like
            // SrvId:Quantity:ServicePrice
            double servicePrice = -1.0;
            int serviceDuration = -1;
            // The price comes from the selected entry; if no entry matches, -1.0 is written into
            // the string.
            for (ServiceEntry e : selectedServices) {
              if (e.getId() == currserviceId) {
                servicePrice = e.getPrice();
                serviceDuration = e.getDuration();
                break;
              }
            }
            // The quantity is always written as 1.
            selectionInfo += currserviceId + ":1:" + servicePrice;
          }
        }
      }
    }
    return selectionInfo;
  }

  /**
   * Unchecking removes the entry from selectedServices, so the box stays unchecked when the rows
   * are rebuilt. Only checked boxes are counted in the totals. The duplicate check keeps one entry
   * per service id.
   */
  private void onServiceCheckedChanged (long currserviceId, boolean isChecked)
  {
    // A check adds one entry with the table's default price and duration, and an uncheck removes
    // the entry, so a price typed for that service is lost once it is unchecked.
    if (isChecked) {
      boolean alreadyincluded = false;
      for (ServiceEntry e : selectedServices) {
        if (e.getId() == currserviceId) {
          alreadyincluded = true;
          break;
        }
      }
      if (!alreadyincluded) {
        // we must add/create a new ServiceEntry for selectedServices
        ServiceEntry newservice = new ServiceEntry(currserviceId, 0, -1.0);
        // Any failure here, such as a service no longer in the table, is swallowed and the entry
        // keeps the values given to its constructor.
        try {
          newservice.setPrice(ServiceTable.getServiceValues(currserviceId, activity, dbHelper)
                  .getAsDouble(getString(R.string.tc_srvc_price)));
          newservice.setDuration(ServiceTable.getServiceValues(currserviceId, activity, dbHelper)
                  .getAsInteger(getString(R.string.tc_srvc_def_dur_mins)));
        } catch (Exception ex) {
        }
        selectedServices.add(newservice);
      }
    } else {
      // Only the first match is removed, which is enough because the add path never stores the
      // same id twice.
      for (int iSe = 0; iSe < selectedServices.size(); iSe++) {
        if (selectedServices.get(iSe).getId() == currserviceId) { selectedServices.remove(iSe); break; }
      }
    }
    // Totals are recomputed after both adding and removing so the sums follow the box at once.
    updateTotals();
  }

  /**
   * Returns the selection under the "svi" extra, the same key onCreate reads, so the caller can
   * pass it straight back to preselect the boxes next time.
   */
  private void saveSelectionAndFinish ()
  {
    ContentValues values = new ContentValues();
    values.put(activity.getString(R.string.tc_rsv_srvcs), buildSelectionString());
    Intent intent = new Intent();
    intent.putExtra("svi", buildSelectionString());
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  /**
   * Clears and recreates every row, so it can run any number of times; the checked state is
   * restored only from selectedServices, not from the old views.
   */
  private void rebuildServiceRows ()
  {
    LayoutParams currLP;
    int margin = 0;
    currLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    currLP.setMargins(margin, margin, margin, margin);
    currLP.gravity = Gravity.CENTER_VERTICAL;

    // to keep service text fields on all rows at the same width
    LayoutParams widthLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    widthLP.setMargins(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), activity
            .getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin) * 2, activity.getResources()
            .getDimensionPixelSize(R.dimen.dialog_btn_padding), activity.getResources().getDimensionPixelSize(
            R.dimen.dialog_btn_margin) * 2);
    widthLP.gravity = Gravity.CENTER_VERTICAL;

    // to keep service check boxes on all rows at the same width
    LayoutParams checkLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    checkLP.gravity = Gravity.CENTER_VERTICAL;
    checkLP.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 1.3F), 0,
            (int) (getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding) * 1.3F), 0);

    // One pixel wide params for the trailing checkbox in each info row.
    LayoutParams finalLP = new LayoutParams(1, LayoutParams.WRAP_CONTENT);
    finalLP.setMargins(margin, margin, margin, margin);
    finalLP.gravity = Gravity.CENTER_VERTICAL;

    ((LinearLayout) findViewById(R.id.qty_rows_ll)).removeAllViews();
    ((LinearLayout) findViewById(R.id.text_rows_ll)).removeAllViews();

    // One themed drawable is used for both the service checkbox and the trailing checkbox.
    int cb_custom = UiUtils.getThemeResourceId(activity, R.attr.cb_custom);

    // Each ContentRow is one service; its id ties together the checkbox, the selected entry and
    // the edit screen.
    for (final ContentRow currRow : ServiceTable.getServices(activity, dbHelper)) {
      final ServiceCheckBox cb = new ServiceCheckBox(activity, currRow.getId());
      cb.setButtonDrawable(cb_custom);
      cb.setPadding(0, 0, 0, 0);
      // The box is checked before its listener is attached further down, so restoring the state
      // does not call onServiceCheckedChanged or add a duplicate entry.
      for (ServiceEntry s : selectedServices) {
        if (s.getId() == currRow.getId()) {
          cb.setChecked(true);
          break;
        }
      }

      // A disabled service is shown unchecked and inactive; its entry may remain in
      // selectedServices, but because totals and the result read only checked boxes it is counted
      // in neither.
      if (!(currRow.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0)) {
        // service enabled: checkbox stays active
      } else {
        cb.setChecked(false);
        cb.setEnabled(false);
      }

      // A plain CheckBox, not a ServiceCheckBox, so the totals and result walks never count it.
      CheckBox finalCB = new CheckBox(activity);
      finalCB.setButtonDrawable(cb_custom);
      finalCB.setMaxWidth(1);
      finalCB.setPadding(0, 0, 0, 0);

      TextView label_service = new TextView(activity);
      UiUtils.applyTextStyle(activity, label_service, R.style.textInput_style);
      label_service.setTextColor(UiUtils.getThemeColor(activity, R.attr.textWhiteColor));
      if (currRow.getValues().getAsInteger(activity.getString(R.string.tc_srvc_enabled)) == 0)
        label_service.setTextColor(UiUtils.getThemeColor(activity, R.attr.textGrayColor));
      label_service.setSingleLine();
      label_service
              .setText((currRow.getValues().getAsString(this.activity.getString(R.string.tc_srvc_name))));

      // A selected service always takes the table's current default duration on rebuild,
      // overwriting the duration it came in with.
      int cserviceDur = currRow.getValues().getAsInteger(activity.getString(R.string.tc_srvc_def_dur_mins));
      for (int iSe=0; iSe<selectedServices.size(); iSe++) {
        if (selectedServices.get(iSe).getId()== currRow.getId()) { selectedServices.get(iSe).setDuration(cserviceDur); break; }
      }
      // Example: 90 minutes gives 1 hour and 30 minutes, shown as "1" plus the hours unit, two
      // spaces, "30", a space and the minutes unit; 45 minutes gives a leading space, "45" and the
      // minutes unit.
      int durationH = (cserviceDur / 60);
      String cservicetime = "";
      if (durationH > 0)
        cservicetime = durationH + activity.getString(R.string.text_unit_hours);
      int durationMin = cserviceDur % 60;
      if (durationMin > 0) {
        if (!cservicetime.isEmpty())
          cservicetime += " ";
        cservicetime += " " + durationMin;
        cservicetime += " " + activity.getString(R.string.text_unit_minutes);
      }
      TextView label_duration = new TextView(activity);
      UiUtils.applyTextStyle(activity, label_duration, R.style.textInput_style);
      label_duration.setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r2));
      label_duration.setSingleLine();
      label_duration.setText("  " + cservicetime + "  ");

      // A price stored for a selected service wins over the table default; -1.0 marks "no stored
      // price" both for unselected services and for entries parsed without a price.
      double servicePrice = -1.0;
      for (ServiceEntry currServiceEntry : selectedServices) {
        if (currServiceEntry.getId() == currRow.getId()) {
          servicePrice = currServiceEntry.getPrice();
          break;
        }
      }
      // Update price only if not set in SelectedService
      if (servicePrice == -1.0)
        servicePrice = currRow.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price));
      // Whole prices are shown without decimals: 20.0 gives "20", 12.5 gives "12.50".
      // String.format uses the default locale, so the separator may be a comma.
      String priceFormatter = ((servicePrice % 1 != 0) ? "%.2f" : "%.0f");
      final EditText label_price = new EditText(activity);
      label_price.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.textInputBackground));
      UiUtils.applyTextStyle(activity, label_price, R.style.textInput_style);
      label_price.setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r3));
      label_price.setSingleLine();
      // The text is set before the TextWatcher is added below, so filling the field does not write
      // a price into selectedServices.
      label_price.setText("  " + String.format(priceFormatter, servicePrice));

      try {
        // default value (price equals the service's default price): R.attr.textColor_r3
        label_price.setTextColor(servicePrice != currRow.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price)) ?
                                         UiUtils.getThemeColor(activity, R.attr.textBlueColor) :
                                         UiUtils.getThemeColor(activity, R.attr.textColor_r3));
      } catch (Exception ex) {
        // ignore missing default price
      }
      label_price.setMinEms(3);
      label_price.setGravity(Gravity.CENTER);
      label_price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // Keeps the selected entry's price in step with the field and recolors the field against the
      // table default on every keystroke.
      label_price.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged (Editable s)
        {
          try {
            // Commas are turned into points so either separator parses; Double.parseDouble ignores
            // the two leading spaces.
            double servicePriceDouble = Double.parseDouble(s.toString().replace(",", "."));
            // Only an existing entry is updated, so a price typed into an unchecked row is kept
            // only in the field until its box is checked.
            for (int iSe = 0; iSe < selectedServices.size(); iSe++) {
              if (selectedServices.get(iSe).getId() == currRow.getId()) {
                selectedServices.get(iSe).setPrice(servicePriceDouble);
                break;
              }
            }
            // Recomputing here means each valid keystroke updates the total price; empty or
            // partial text throws and leaves the totals as they were.
            updateTotals();
          } catch (Exception ex) {
            // ignore exception, may be triggered by empty price field
          }
        }

        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after)
        {}

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count)
        {
          try {
            // A value that differs from the table default turns blue, a matching one goes back to
            // the normal color.
            double servicePriceDouble = Double.parseDouble(s.toString().replace(",", "."));
            // compare price with service default value
            label_price.setTextColor(
                    servicePriceDouble != currRow.getValues().getAsDouble(activity.getString(R.string.tc_srvc_price)) ?
                           UiUtils.getThemeColor(activity, R.attr.textBlueColor) :
                           UiUtils.getThemeColor(activity, R.attr.textColor_r3));
          } catch (Exception ex) {
            // ignore exception, may be triggered by empty price field
          }
        }
      });
      // Attached only now, after the initial checked state was restored, so only user clicks reach
      // onServiceCheckedChanged.
      cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged (CompoundButton buttonView, boolean isChecked)
        {
          // This must come first: setting the field's text back to itself fires afterTextChanged,
          // which can update the price only once onServiceCheckedChanged has added the entry, and
          // so overwrites the table default it stored.
          onServiceCheckedChanged(cb.getServiceId(), isChecked);
          // A checked service takes the price shown in its field.
          if (isChecked) label_price.setText(label_price.getText());
        }
      });

      // When the field loses focus, points are shown as commas; the resulting text change runs the
      // watcher again, which parses the commas back to points.
      label_price.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange (View v, boolean hasFocus)
        {
          if (!hasFocus)
            label_price.setText(label_price.getText().toString().replace(".", ","));
        }
      });

      // Shows the same paymentUnit text on every row.
      TextView label_payment = new TextView(activity);
      UiUtils.applyTextStyle(activity, label_payment, R.style.textInput_style);
      label_payment.setTextColor(UiUtils.getThemeColor(activity, R.attr.textColor_r3));
      label_payment.setSingleLine();
      label_payment.setText(paymentUnit);

      LinearLayout serviceLeft = new ServiceRowLayout(activity, currRow.getId());
      serviceLeft.setOrientation(LinearLayout.HORIZONTAL);
      serviceLeft.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      serviceLeft.setPadding(0, 0, 0, 0);

      // Holds the row's labels and price field; clicking it opens the editor for that service.
      LinearLayout serviceInfo = new ServiceRowLayout(activity, currRow.getId());
      serviceInfo.setOrientation(LinearLayout.HORIZONTAL);
      serviceInfo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      serviceInfo.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0,
                             activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 0);
      serviceInfo.setBackgroundResource(R.drawable.td_row_selector);
      serviceInfo.addView(label_service, widthLP);
      serviceInfo.addView(label_duration, widthLP);
      serviceInfo.addView(label_price, widthLP);
      serviceInfo.addView(label_payment, widthLP);
      serviceInfo.addView(finalCB, finalLP);

      // The checkbox must be a direct child of this row layout, because the totals and result
      // walks only look one level into text_rows_ll.
      LinearLayout rowLayout = new LinearLayout(activity);
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);
      rowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      rowLayout.addView(cb, checkLP);
      rowLayout.addView(serviceInfo, currLP);
      ((LinearLayout) findViewById(R.id.text_rows_ll)).addView(rowLayout, currLP);

      serviceInfo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v)
        {
          Intent intent = new Intent(activity, ServiceEditAct.class);
          intent.putExtra("id", currRow.getId());
          // The same request code is used by the add button; onActivityResult does not check it
          // and rebuilds on any OK result.
          startActivityForResult(intent, 20392);
        }
      });
    }
    // Also covers the case of no rows, so the total fields are refreshed on each rebuild.
    updateTotals();
  }

  /**
   * Builds the same "id:1:price" list as buildSelectionString, but uses 0.0 for a checked id with
   * no entry and also sums the stored durations.
   */
  private void updateTotals ()
  {
    ServiceListBuilder serviceListBuilder = new ServiceListBuilder();

    int sumDuration = 0;
    String sumPrice = "";
    String selectionInfo = "";
    for (int i = 0; i < ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildCount(); i++) {
      if (((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(i) instanceof LinearLayout) {
        LinearLayout fixCostLayout = ((LinearLayout) ((LinearLayout) findViewById(R.id.text_rows_ll)).getChildAt(i));
        for (int j = 0; j < fixCostLayout.getChildCount(); j++) {
          if (fixCostLayout.getChildAt(j) instanceof ServiceCheckBox) {
            if (((ServiceCheckBox) fixCostLayout.getChildAt(j)).isChecked()) {
              long currserviceId = ((ServiceCheckBox) fixCostLayout.getChildAt(j)).getServiceId();
              // multiple serviceId's are separated by ","
              // single service entry is constructed like
              // SrvId:Quantity:ServicePrice
              double servicePrice = 0.0;
              // Duration is added only when an entry exists, so a checked box whose entry is
              // missing counts 0 minutes.
              for (ServiceEntry ese : selectedServices) {
                if (ese.getId() == currserviceId) {
                  sumDuration += ese.getDuration();
                  servicePrice = ese.getPrice();
                  break;
                }
              }
              // prepare total service list for calculating total price
              if (!selectionInfo.isEmpty())
                selectionInfo += ",";
              selectionInfo += currserviceId + ":1:" + servicePrice;
            }
          }
        }
      }
    }

    // calculate and update total price per selected services
    if (!selectionInfo.isEmpty()) {
      // ServiceListBuilder computes the price from the selection string; the total is taken from
      // the label of the entry with that exact name, and the last such entry wins.
      for (ListEntry currEntry : serviceListBuilder.buildServiceItems(activity, dbHelper, selectionInfo)) {
        if (currEntry.getName().equals("S00R00U00N"))
          sumPrice = currEntry.getLabel();
      }
    }

    TextView stt = (TextView) findViewById(R.id.sum_time_tv);
    // With nothing checked, sumDuration stays 0 and is still formatted.
    stt.setText(TimeFormatter.formatDuration(activity, sumDuration));

    TextView stp = (TextView) findViewById(R.id.sum_price_tv);
    // Shows the text after the first slash in the label; with no slash, indexOf returns -1, so the
    // whole label is shown, and with no selection an empty string is shown.
    stp.setText(sumPrice.substring(sumPrice.indexOf("/") + 1));
  }

  @Override
  protected void onActivityResult (int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    // A cancelled edit leaves the rows as they were.
    if (resultCode != RESULT_OK) {
      return;
    }
    // Rebuilding picks up services added or changed in ServiceEditAct while keeping the current
    // checked set and prices.
    rebuildServiceRows();
  }

  @Override
  protected void onCreate (Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    UiUtils.applyActivityTheme(activity);
    // requestWindowFeature has to come before setContentView, which Android requires for window
    // features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.service_select_act);
    dbHelper = new DbHelper(getApplicationContext());
    configReader = new ConfigDbSetup(getApplicationContext());

    // An empty "svi" is treated like a missing one and starts with no selection.
    if (getIntent().hasExtra("svi") && !getIntent().getStringExtra("svi").isEmpty()) {
      selectedServices = ReservationDb.parseServices(getIntent().getStringExtra("svi"));
      // fill in missing prices and current durations from the service table
      for (int i = 0; i < selectedServices.size(); i++) {
        // Only missing prices are filled from the table, so a price set earlier by the user
        // survives; durations below are always refreshed.
        if (selectedServices.get(i).getPrice() == -1.0)
          try {
            selectedServices.get(i).setPrice(ServiceTable.getServiceValues(selectedServices.get(i).getId(), activity, dbHelper).getAsDouble(getString(R.string.tc_srvc_price)));
          } catch (Exception ex) {
            // service might be deleted - so keep service's present price
          }
        // If the service can no longer be read, the parsed duration is kept.
        try {
          selectedServices.get(i).setDuration(ServiceTable.getServiceValues(selectedServices.get(i).getId(), activity, dbHelper).getAsInteger(getString(R.string.tc_srvc_def_dur_mins)));
        } catch (Exception ex) {
          // service might be deleted - so keep service's present duration
        }
      }
    } else
      selectedServices = new ArrayList<>();

    // Takes the first token of the configured units, split at commas or spaces after trimming:
    // "EUR, USD" becomes " EUR".
    paymentUnit = " " + ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];

    findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v)
      {
        Intent intent = new Intent(activity, ServiceEditAct.class);
        // Passes -1 instead of an existing service row id.
        intent.putExtra("id", new Long(-1));
        startActivityForResult(intent, 20392);
      }
    });

    /*
     * OK_BTN: return the selected service ids, quantities and prices to the caller
     */
    findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v)
      {
        saveSelectionAndFinish();
      }
    });

    // Sets up the shared footer menu for this screen.
    syncHelper = new FooterAnimator();
    syncHelper.setupFooterMenu(activity);
  }

  @Override
  protected void onDestroy ()
  {
    // The helper is created in onCreate, so the null check covers a destroy before that point.
    if (dbHelper != null)
      dbHelper.close();
    super.onDestroy();
  }

  @Override
  protected void onPause ()
  {
    super.onPause();
  }

  @Override
  protected void onResume ()
  {
    super.onResume();
  }

  @Override
  protected void onStart ()
  {
    super.onStart();
    // Runs every time the activity becomes visible, so the rows reflect the service table after
    // returning from other screens.
    rebuildServiceRows();
  }

  /**
   * Inner checkbox that carries its service id; the totals and result walks find checked services
   * by this type.
   */
  class ServiceCheckBox extends CheckBox {
    private long serviceId;

    public ServiceCheckBox (Context context, long id)
    {
      super(context);
      this.serviceId = id;
    }

    public long getServiceId ()
    {
      return this.serviceId;
    }
  }

  /**
   * Row layout that stores its service id when it is created.
   */
  private class ServiceRowLayout extends LinearLayout {
    private long labelText;

    public ServiceRowLayout (Context context, long id)
    {
      super(context);
      this.labelText = id;
    }
  }
}
