/*
 * Shows a form for creating or editing one vehicle record and saves it through VehicleDao.
 * onCreate reads the "oid" (owner) and "id" (vehicle) extras and sets the views for the new or
 * existing case. It then wires the buttons and calls populateForm to copy any stored row into the
 * fields. The owner and date buttons start other activities for a result, and onActivityResult
 * writes the chosen owner id or date into the shared fields. saveVehicle later reads those fields
 * together with the text inputs, validates them, then inserts or updates the row and finishes.
 * menuCallback handles the owner menu opened from the owner button.
 */
package gmin.app.reservations.ts.free.vehicles;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.CreateUserActivity;
import gmin.app.reservations.ts.free.CustomersActivity;
import gmin.app.reservations.ts.free.DatePickerAct;
import gmin.app.reservations.ts.free.R;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;

import java.util.Calendar;

import app.data.UserDao;
import app.data.PhoneIntents;
import app.data.CarOwnerDialog;
import app.data.DbHelper;
import app.data.DeleteConfirmDialog;
import app.data.AdRequests;
import app.data.FooterAnimator;
import app.data.TimeFormatter;
import app.data.VehicleDao;
import app.data.UiUtils;
import app.data.LicenseChecker;
import app.data.ConfigDbSetup;
import app.data.WhatsAppSupport;

public class ActVehicle extends Activity
{
  /**
   * Assigned only when no active license is found; with a license the ad view is hidden and this
   * stays null.
   */
  private AdView   adView;

  /**
   * Kept so anonymous listeners and callbacks can pass the activity as a Context without writing
   * ActVehicle.this.
   */
  private Activity activity = this;

  /**
   * Created in onCreate before populateForm and any DAO call, and shared by all of them.
   */
  DbHelper database;

  /**
   * -1 means no owner. It is filled from the "oid" extra, from the stored row, or from the
   * customer picker, and the owner menu's delete item resets it to -1. saveVehicle writes it as it
   * stands, including -1.
   */
  private long ownerId      = -1;

  /**
   * -1 means the form creates a new vehicle; this choice hides the delete button and shows the
   * type toggle. After an insert it holds the id returned by VehicleDao.insertVehicle.
   */
  private long vehicleId    = -1;

  /**
   * Epoch milliseconds; 0 means no date chosen. The date button opens the picker on this day only
   * when it is above 0, otherwise on today.
   */
  private long techInspTimestamp = 0;

  /**
   * Same rules as techInspTimestamp, for the oil change date button.
   */
  private long oilChangeTimestamp = 0;

  /**
   * Takes one of two values, VehicleDao.rowCount (car icon) or VehicleDao.version (motorbike
   * icon). It reaches the database only on insert.
   */
  private int  vehicleType     = VehicleDao.rowCount;

  private FooterAnimator analytics;

  /**
   * Request code for opening CreateUserActivity from the owner menu's edit item.
   */
  private final int editRequestCode = 10100;

  /**
   * Request code for the customer picker; onActivityResult reads the chosen id from its "pid"
   * extra.
   */
  private final int ownerPickRequestCode = 10101;

  private final int spareRequestCodeA = 10102;

  private final int spareRequestCodeB = 10103;

  private final int spareRequestCodeC = 10104;

  private final int spareRequestCodeD = 10105;


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    UiUtils.applyActivityTheme(this.activity);

    // Android requires window features to be requested before setContentView, so this call must
    // stay above the layout inflation.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.create_vehicle);

    // Ads load and show only for users without an active license; otherwise the ad view is removed
    // from the layout with GONE.
    if (!LicenseChecker.hasActiveLicense(this.activity))
    {
      AdRequests adReq = new AdRequests();
      this.adView = (AdView) findViewById(R.id.adView);
      this.adView.b(adReq.createAdRequest(this.activity));
      findViewById(R.id.adView).setVisibility(View.VISIBLE);
    }
    else findViewById(R.id.adView).setVisibility(View.GONE);

    this.database = new DbHelper(this.activity);

    // Both extras default to -1 when absent, which the rest of the class reads as "none".
    this.ownerId = getIntent().getLongExtra("oid", -1);
    this.vehicleId = getIntent().getLongExtra("id", -1);
    // For a new vehicle the static type icon is hidden and the clickable type toggle shown,
    // starting on the car value.
    if (this.vehicleId == -1)
    {
      findViewById(R.id.vehicle_type_ico).setVisibility(View.GONE);
      findViewById(R.id.header_vehicle_type_rl).setVisibility(View.VISIBLE);
      this.vehicleType = VehicleDao.rowCount;
      ((ImageView) findViewById(R.id.vehicle_type_btn)).setImageResource(UiUtils.getThemeResourceId(this.activity, R.attr.ic_car_bw));

      ImageView vehicleTypeBtn = (ImageView) findViewById(R.id.vehicle_type_btn);
      vehicleTypeBtn.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v)
        {

          // Flips between the two type values: rowCount becomes version with the motorbike icon,
          // and any other value resets to rowCount with the car icon.
          if (ActVehicle.this.vehicleType == VehicleDao.rowCount)
          {
            ActVehicle.this.vehicleType = VehicleDao.version;
            ((ImageView) findViewById(R.id.vehicle_type_btn)).setImageResource(UiUtils.getThemeResourceId(ActVehicle.this.activity, R.attr.ic_motorbike_bw));
          }
          else
          {
            ActVehicle.this.vehicleType = VehicleDao.rowCount;
            ((ImageView) findViewById(R.id.vehicle_type_btn)).setImageResource(UiUtils.getThemeResourceId(ActVehicle.this.activity, R.attr.ic_car_bw));
          }
        }
      });

    }
    else
    {
      // An existing vehicle shows only the static icon, which populateForm sets. The type cannot
      // be changed here because saveVehicle writes the type only on insert.
      findViewById(R.id.vehicle_type_ico).setVisibility(View.VISIBLE);
      findViewById(R.id.header_vehicle_type_rl).setVisibility(View.GONE);
    }

    if (this.ownerId != -1)
    {
      // Format mode 2 is the one used for the owner button label throughout; a null result leaves
      // the button's default text.
      String userName = UserDao.formatUserName(this.activity, this.database, this.ownerId, 2);
      if (userName != null) ((Button) findViewById(R.id.owner_btn)).setText(userName);
    }

    findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {

      public void onClick(View v)
      {
        saveVehicle();
      }
    });

    // Deleting only makes sense for a stored row, so a new vehicle gets no delete button.
    if (this.vehicleId == -1) findViewById(R.id.delete_btn).setVisibility(View.GONE);
    else findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {

      public void onClick(View v)
      {
        deleteVehicle(v);
      }
    });

    findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {

      public void onClick(View v)
      {
        finish();
      }
    });

    // A stored distance-unit value of 1 picks the miles label, and anything else picks kilometres.
    // The colon is removed from the base text and the unit added in parentheses before a new
    // trailing colon. parseInt throws if the stored value is not numeric.
    if (1 == Integer.parseInt(ConfigDbSetup.queryConfigValue(this.activity, getString(R.string.appCfg_distanceUnit))))
    {
      ((TextView) findViewById(R.id.mileage_label_tv)).setText(getString(R.string.text_MileageC).replace(":", "") + "( " + getString(R.string.text_MileageX1000miles)
          + " ):");
    }
    else
    {
      ((TextView) findViewById(R.id.mileage_label_tv)).setText(getString(R.string.text_MileageC).replace(":", "") + "( " + getString(R.string.text_MileageX1000km) + " ):");
    }

    // The owner can be chosen here only when none came in through "oid"; an owner passed by the
    // caller locks the button.
    if (this.ownerId < 0)
    {
      findViewById(R.id.owner_btn).setOnClickListener(new OnClickListener() {

        public void onClick(View v)
        {
          // Checked at click time because the picker may have set an owner since; once set, a
          // click opens the owner menu instead of the picker.
          if (ActVehicle.this.ownerId < 0)
          {
            Intent intent = new Intent(getApplicationContext(), CustomersActivity.class);
            // The "ppm" flag is handed to CustomersActivity, and the selection comes back in
            // onActivityResult under ownerPickRequestCode.
            intent.putExtra("ppm", new Boolean(true));
            startActivityForResult(intent, ownerPickRequestCode);
          }
          else
          {
            CarOwnerDialog carOwnerDialog = new CarOwnerDialog();
            carOwnerDialog.showMenu(ActVehicle.this.ownerId, ActVehicle.this.activity, ActVehicle.this.database,
                ActVehicle.this.menuCallback);
          }
        }
      });
    }
    else
    {
      findViewById(R.id.owner_btn).setEnabled(false);
    }

    findViewById(R.id.tech_insp_date_btn).setOnClickListener(new OnClickListener() {

      public void onClick(View v)
      {
        // The picker opens on the stored date if there is one, else today. Only year, month
        // (Calendar's zero-based month) and day are sent.
        Calendar caldnd = Calendar.getInstance();
        if (ActVehicle.this.techInspTimestamp > 0)
        {
          caldnd.setTimeInMillis(ActVehicle.this.techInspTimestamp);
        }
        caldnd.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
        // "svi" carries this button's id through the picker, so onActivityResult can tell which
        // date field the result belongs to.
        intent.putExtra("svi", R.id.tech_insp_date_btn);
        intent.putExtra("y", caldnd.get(Calendar.YEAR));
        intent.putExtra("m", caldnd.get(Calendar.MONTH));
        intent.putExtra("d", caldnd.get(Calendar.DAY_OF_MONTH));
        // Both date buttons and the timeline button use request code 13926; the date fields are
        // told apart only by the returned "svi" value.
        startActivityForResult(intent, 13926);
      }
    });

    findViewById(R.id.oil_change_date_btn).setOnClickListener(new OnClickListener() {
      public void onClick(View v)
      {
        Calendar caldnd = Calendar.getInstance();
        if (ActVehicle.this.oilChangeTimestamp > 0)
        {
          caldnd.setTimeInMillis(ActVehicle.this.oilChangeTimestamp);
        }
        caldnd.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
        intent.putExtra("svi", R.id.oil_change_date_btn);
        intent.putExtra("y", caldnd.get(Calendar.YEAR));
        intent.putExtra("m", caldnd.get(Calendar.MONTH));
        intent.putExtra("d", caldnd.get(Calendar.DAY_OF_MONTH));
        startActivityForResult(intent, 13926);
      }
    });

    // The timeline is wired only for a stored vehicle, whose id goes out as a Long under "pi".
    if (this.vehicleId != -1)
    {
      findViewById(R.id.timeline_btn).setOnClickListener(new OnClickListener() {
        public void onClick(View v)
        {
          Intent intent = new Intent(getApplicationContext(), ActTimeLine.class);
          intent.putExtra("pi", new Long(ActVehicle.this.vehicleId));
          startActivityForResult(intent, 13926);
        }
      });
    }

    // Runs after ownerId is read from the extras and after the database exists. An "oid" extra
    // therefore takes priority over the stored owner.
    populateForm();

    this.analytics = new FooterAnimator();
    this.analytics.setupFooterMenu(this.activity);

  }


  /**
   * Given to CarOwnerDialog.showMenu. It dispatches on the menu item id in arg1 and returns false
   * in every branch.
   */
  Handler.Callback menuCallback = new Handler.Callback() {

                                  public boolean handleMessage(Message arg0)
                                  {
                                    Intent intent;
                                    switch (arg0.arg1)
                                    {
                                    // Reopens the customer picker so the owner can be replaced;
                                    // the result lands in the same ownerPickRequestCode branch.
                                    case R.id.menu_change:
                                      intent = new Intent(getApplicationContext(), CustomersActivity.class);
                                      intent.putExtra("ppm", new Boolean(true));
                                      startActivityForResult(intent, ownerPickRequestCode);
                                      break;

                                    case R.id.menu_edit:
                                      // Opens the current owner's user record for editing, keyed
                                      // by ownerId.
                                      intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                                      intent.putExtra("user_db_id", ActVehicle.this.ownerId);
                                      startActivityForResult(intent, editRequestCode);
                                      break;

                                    // After confirmation this only detaches the owner from the
                                    // form: ownerId becomes -1 and the label clears. The database
                                    // changes only when saveVehicle writes -1 as the owner id.
                                    case R.id.menu_delete:
                                      DeleteConfirmDialog.showDeleteDialog(findViewById(R.id.owner_btn), getString(R.string.text_delete) + "?", "",
                                          new Handler.Callback() {

                                            @Override
                                            public boolean handleMessage(Message msg)
                                            {
                                              if (msg.arg1 != R.id.ok_btn) return false;
                                              ActVehicle.this.ownerId = -1;
                                              ((Button) findViewById(R.id.owner_btn)).setText("");
                                              return false;
                                            }
                                          }, false);

                                      break;

                                    case R.id.menu_send_sms:
                                    case R.id.menu_send_email:
                                    case R.id.menu_call:
                                      // SMS, email and call share one owner lookup and one message
                                      // built from the simple template; a missing owner row ends
                                      // the handler without action.
                                      ContentValues cv = UserDao.getUserValues(ActVehicle.this.ownerId, ActVehicle.this.activity,
                                          ActVehicle.this.database);
                                      if (cv == null) return false;

                                      String phnNo = cv.getAsString(getString(R.string.tc_user_tel_no)).trim();
                                      // The template's first-name, name and signature patterns are
                                      // replaced with name formats 0 and 1 and the stored SMS
                                      // signature.
                                      String messageText = ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.appCfg_msgSimpleTemplate));
                                      messageText = messageText.replace(activity.getString(R.string.smsPattern_fname),
                                          UserDao.formatUserName(activity, database, ownerId, 0));
                                      messageText = messageText.replace(activity.getString(R.string.smsPattern_name),
                                          UserDao.formatUserName(activity, database, ownerId, 1));
                                      messageText = messageText.replace(activity.getString(R.string.smsPattern_signature),
                                          ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_sms_sign)));

                                      if (arg0.arg1 == R.id.menu_send_email)
                                      {
                                        String emailTo = cv.getAsString(activity.getString(R.string.tc_user_email)).trim();
                                        // Any address under 4 characters counts as missing, so an
                                        // empty or 3-character value sends nothing.
                                        if (emailTo.length() < 4) return false;

                                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
                                        { emailTo });
                                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");

                                        emailIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                                        emailIntent.setType("message/rfc822");
                                        // The send intent goes through a chooser titled with the
                                        // email text, with the address as a one-element array and
                                        // the built message as body.
                                        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));

                                      }
                                      else if (arg0.arg1 == R.id.menu_send_sms)
                                      {
                                        // Phone numbers under 4 characters count as missing, for
                                        // SMS here and for the call branch below.
                                        if (phnNo.length() < 4) return false;
                                        PhoneIntents.sendSms(activity, phnNo, messageText);
                                      }
                                      else
                                      {
                                        if (phnNo.length() < 4) return false;
                                        PhoneIntents.dialNumber(activity, phnNo);
                                      }

                                      break;

                                    case R.id.menu_whatsapp:
                                      ContentValues cv2 = UserDao.getUserValues(ActVehicle.this.ownerId, ActVehicle.this.activity,
                                          ActVehicle.this.database);
                                      if (cv2 == null) return false;

                                      String phnNo2 = cv2.getAsString(getString(R.string.tc_user_tel_no)).trim();
                                      // The label is the surname, then a space and the given name
                                      // only when the surname text is not empty. For surname S and
                                      // name N it reads "S N".
                                      String fullName2 = "" + cv2.getAsString(getString(R.string.tc_user_surname));

                                      if (!fullName2.isEmpty()) fullName2 += " " + cv2.getAsString(getString(R.string.tc_user_name));

                                      WhatsAppSupport.showWhatsAppDialog(activity, phnNo2, fullName2);
                                      break;
                                    }
                                    return false;
                                  }
                                };


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Any result other than RESULT_OK is ignored, so a cancelled picker leaves the form unchanged.
    if (resultCode != Activity.RESULT_OK) return;

    if (requestCode == ownerPickRequestCode && data != null)
    {
      // A picker result without a "pid" keeps the current owner.
      if (data.getLongExtra("pid", -1) == -1) return;
      this.ownerId = data.getLongExtra("pid", -1);
      String userName = UserDao.formatUserName(activity, this.database, this.ownerId, 2);
      if (userName != null) ((Button) findViewById(R.id.owner_btn)).setText(userName);
    }

    // result of the date picker; "svi" tells which date button started it
    if (requestCode == 13926
        && data.getIntExtra("y", -1) != -1
        && data.getIntExtra("m", -1) != -1
        && data.getIntExtra("d", -1) != -1
        && data.getIntExtra("y", -1) >= 1971
        && data.getIntExtra("y", -1) <= 2100)
    {
      // The time part is fixed at 12:00:00.000 local time, so the stored value depends only on the
      // chosen day. The month uses Calendar's zero-based numbering, so 0 means January.
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.MILLISECOND, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.HOUR_OF_DAY, 12);
      cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", 0));
      cal.set(Calendar.MONTH, data.getIntExtra("m", 0));
      cal.set(Calendar.YEAR, data.getIntExtra("y", 0));
      // The returned "svi" selects which timestamp field and button label receive the date; any
      // other value discards it.
      if (data.getIntExtra("svi", -1) == R.id.tech_insp_date_btn)
      {
        this.techInspTimestamp = cal.getTimeInMillis();
        ((Button) findViewById(R.id.tech_insp_date_btn)).setText(TimeFormatter.formatDayMonthYear(this.activity, cal));
      }
      else if (data.getIntExtra("svi", -1) == R.id.oil_change_date_btn)
      {
        this.oilChangeTimestamp = cal.getTimeInMillis();
        ((Button) findViewById(R.id.oil_change_date_btn)).setText(TimeFormatter.formatDayMonthYear(this.activity, cal));
      }
    }
  }


  private void populateForm()
  {
    // A new vehicle has nothing to load, and a missing or empty row leaves the form blank.
    if (this.vehicleId == -1) return;

    ContentValues cv = VehicleDao.readValues(this.vehicleId, this.activity, this.database);
    if (cv == null || cv.size() == 0) return;

    // Without an "oid" the stored owner is kept, so saving does not clear it.
    if (this.ownerId == -1) this.ownerId = cv.getAsLong(getString(R.string.tc_veh_owner_id));
    // A negative stored owner id leaves the owner button's text untouched.
    if (this.ownerId >= 0) ((Button) findViewById(R.id.owner_btn)).setText(UserDao.formatUserName(this.activity, this.database, this.ownerId, 2));

    // Only the two known type values change the icon; any other value keeps the layout default.
    if (cv.getAsInteger(getString(R.string.tc_veh_type)).intValue() == VehicleDao.rowCount)
    {
      ((ImageView) findViewById(R.id.vehicle_type_ico)).setImageResource(UiUtils.getThemeResourceId(this.activity, R.attr.ic_car_bw));
    }
    else if (cv.getAsInteger(getString(R.string.tc_veh_type)).intValue() == VehicleDao.version)
    {
      ((ImageView) findViewById(R.id.vehicle_type_ico)).setImageResource(UiUtils.getThemeResourceId(this.activity, R.attr.ic_motorbike_bw));
    }

    ((EditText) findViewById(R.id.reg_no_et)).setText(cv.getAsString(getString(R.string.tc_veh_registration_no)));

    ((EditText) findViewById(R.id.make_model_et)).setText(cv.getAsString(getString(R.string.tc_veh_brand_type)));

    // Values of 0 or below leave the field empty, which mirrors saveVehicle storing 0 for a blank
    // field. Blank, then 0, then blank again round-trips.
    if (cv.getAsInteger(getString(R.string.tc_veh_prod_year)).intValue() > 0)
    {
      ((EditText) findViewById(R.id.prod_year_et)).setText("" + cv.getAsInteger(getString(R.string.tc_veh_prod_year)));
    }

    if (cv.getAsInteger(getString(R.string.tc_veh_mileage)).intValue() > 0)
    {
      ((EditText) findViewById(R.id.mileage_et)).setText("" + cv.getAsInteger(getString(R.string.tc_veh_mileage)));
    }

    // One Calendar is reused for both dates; each branch sets its own time before formatting, so
    // the order is harmless.
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.MILLISECOND, 0);
    // A stored 0 keeps the field unset, and the date picker then opens on today.
    if (cv.getAsLong(getString(R.string.tc_veh_tech_insp_ts)) > 0)
    {
      this.techInspTimestamp = cv.getAsLong(getString(R.string.tc_veh_tech_insp_ts));
      cal.setTimeInMillis(this.techInspTimestamp);
      ((Button) findViewById(R.id.tech_insp_date_btn)).setText(TimeFormatter.formatDayMonthYear(this.activity, cal));
    }
    if (cv.getAsLong(getString(R.string.tc_veh_oil_change_ts)) > 0)
    {
      this.oilChangeTimestamp = cv.getAsLong(getString(R.string.tc_veh_oil_change_ts));
      cal.setTimeInMillis(this.oilChangeTimestamp);
      ((Button) findViewById(R.id.oil_change_date_btn)).setText(TimeFormatter.formatDayMonthYear(this.activity, cal));
    }
    ((EditText) findViewById(R.id.note_et)).setText(cv.getAsString(getString(R.string.tc_veh_note)));
  }

  
  private void deleteVehicle(View deleteBtn)
  {
    // Without a stored id there is nothing to delete.
    if (this.vehicleId == -1) return;

    DeleteConfirmDialog.showDeleteDialog(deleteBtn, "?", "", new Handler.Callback() {

      @Override
      public boolean handleMessage(Message msg)
      {
        // Only the dialog's OK button deletes; any other choice returns without touching the
        // database.
        if (msg.arg1 != R.id.ok_btn) return false;

        SQLiteDatabase db = ActVehicle.this.database.getWritableDatabase();

        String whereClause = "_id = ?";
        // The id is bound as a string argument to the "_id = ?" placeholder, not concatenated into
        // the SQL.
        String whereArgs[] = new String[] {""+ActVehicle.this.vehicleId};

        db.delete(getString(R.string.tbl_vehicle), whereClause, whereArgs);

        // The activity closes right after the delete, without calling setResult.
        finish();
        return true;
      }
    }, false);

   
  }


  /**
   * Builds the full row from the fields and inputs. Every validation failure shows a timed message
   * and returns before any database write, so nothing is partly saved.
   */
  private void saveVehicle()
  {
   
    ContentValues cv = new ContentValues();

    cv.put(getString(R.string.tc_veh_owner_id), this.ownerId);
    // The type is written only for new rows, so an update leaves the stored type as it was.
    if (this.vehicleId == -1) cv.put(getString(R.string.tc_veh_type), this.vehicleType);

    String registrNo = ((EditText) findViewById(R.id.reg_no_et)).getText().toString();
    // The registration number is the only required field; an empty one stops the save.
    if (registrNo == null || registrNo.isEmpty())
    {
      UiUtils.showTimedMessage(this.activity, getString(R.string.text_carRegistrNoMustBeSet));
      return;
    }
    cv.put(getString(R.string.tc_veh_registration_no), registrNo.trim());

    String makeModel = ((EditText) findViewById(R.id.make_model_et)).getText().toString();
    if (makeModel == null || makeModel.isEmpty()) makeModel = "";
    cv.put(getString(R.string.tc_veh_brand_type), makeModel);

    String prodYear = ((EditText) findViewById(R.id.prod_year_et)).getText().toString();
    // A blank year becomes 0, which populateForm shows as an empty field. Non-numeric text such as
    // "19a5" fails parseInt and aborts with the year message.
    if (prodYear == null || prodYear.isEmpty()) prodYear = "0";
    try
    {
      int prodYr = Integer.parseInt(prodYear);
      cv.put(getString(R.string.tc_veh_prod_year), prodYr);
    }
    catch (Exception e)
    {
      UiUtils.showTimedMessage(this.activity, getString(R.string.text_incorrectProductionYearValue));
      return;
    }

    String mileage = ((EditText) findViewById(R.id.mileage_et)).getText().toString();
    // Same handling as the year: blank becomes 0, and unparsable text aborts. The number is in
    // thousands of the unit shown on the label.
    if (mileage == null || mileage.isEmpty()) mileage = "0";
    try
    {
      int mileageNum = Integer.parseInt(mileage);
      cv.put(getString(R.string.tc_veh_mileage), mileageNum);
    }
    catch (Exception e)
    {
      UiUtils.showTimedMessage(this.activity, getString(R.string.text_incorrectMileageValue));
      return;
    }

    // Both timestamps are stored as they stand, so 0 keeps a date marked as unset.
    cv.put(getString(R.string.tc_veh_tech_insp_ts), this.techInspTimestamp);
    cv.put(getString(R.string.tc_veh_oil_change_ts), this.oilChangeTimestamp);
    cv.put(getString(R.string.tc_veh_note), ((EditText) findViewById(R.id.note_et)).getText().toString());
   

    if (this.vehicleId == -1)
    {
     
     // The new row's id replaces -1 here before the activity finishes.
     this.vehicleId=  VehicleDao.insertVehicle(cv, this.activity, this.database);
      
      
    }
    else
    {
      
      // Existing rows are updated by id with the same values, except the type.
      VehicleDao.updateById(this.vehicleId, cv, this.activity, this.database);
      
    }

    // Only a completed insert or update reports RESULT_OK to the caller; the validation exits
    // above leave the activity open.
    setResult(Activity.RESULT_OK);
    finish();
  }


}
