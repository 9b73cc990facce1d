/*
 * Runs the main schedule screen of the reservation app. It shows the reservations of a chosen date
 * span for one workstation or for all of them (id -1), a queue of reservations held in the "in
 * cache" state, and a footer with details of the queue item last tapped. Hour buttons, queue
 * buttons and day labels open popup menus whose clicks land in onFreePlaceMenuClick,
 * onItemMenuClick or onDayActionClicked; these change rows through the repository and database
 * helpers and then redraw through ScheduleHelper.refresh. The shown date, span length and
 * workstation live in fields that the arrows, pickers, menus and onActivityResult update before
 * each redraw, while the static selectedView carries the tapped button from a popup to its menu
 * handler. onCreate builds the screen and listeners, onStart reloads the configuration and span
 * length, and onResume rebuilds the queue and the schedule, so results from child screens are
 * drawn when the activity comes back.
 */
package gmin.app.reservations.ts.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.ts.free.rmd.AlarmAudioService;
import gmin.app.reservations.ts.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.ts.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.ts.free.SearchReservationActivity;
import gmin.app.reservations.ts.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;
import gmin.app.reservations.ts.free.vehicles.ActVehiclesList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import hours.HourButton;
import app.data.ActionPopup;
import app.ui.DialogBuilder;
import popup.Recipients;
import prompt.NtbcpPrompt;
import app.reminder.ReminderScheduler;
import app.reminder.ReservationSmsSender;
import app.reminder.SmsReminderSender;
import app.data.AdBannerHelper;
import app.data.AdLoadTask;
import app.data.ConfigDbSetup;
import app.data.ContactDialogs;
import app.data.CustomGroupDao;
import app.data.CustomerGroupDao;
import app.data.DbHelper;
import app.data.DbTriggers;
import app.data.DeleteConfirmDialog;
import app.data.EmployeeButtonAnimator;
import app.data.EmployeeDialogHelper;
import app.data.EmployeeRepository;
import app.data.FooterAnimator;
import app.data.LicenseChecker;
import app.data.PermissionHelper;
import app.data.PhoneIntents;
import app.data.ReservationDb;
import app.data.ReservationRepository;
import app.data.RtcTimer;
import app.data.SmsGroupDialog;
import app.data.TimeFormatter;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.VehicleDao;
import app.data.WebCalSyncState;
import app.data.WhatsAppSupport;

/**
 * Lint's Range check is suppressed for the whole class because refreshCacheQueue and
 * getGroupValues pass getColumnIndex results straight into cursor getters without testing them for
 * -1.
 */
@SuppressLint("Range")
public class CsAppMl21Activity extends Activity {

    /**
     * Id of the workstation whose reservations are shown; -1 stands for the "All" view, which
     * selectEmployee sets whenever the id is -1 or has no row. It is static, so it outlives one
     * instance, but onCreate overwrites the initial 1L with -1 before anything is drawn.
     */
    private static long                     selectedEmployeeId = 1L;

	/**
	 * Theme id saved when onCreate ran. onStart and the settings branch of onActivityResult
	 * compare it with the theme saved now and, when the two differ, finish and relaunch this class
	 * so the new theme is applied at creation time.
	 */
	private static  int initialThemeId;

    /**
     * Last clicked hour or reservation button. The popups, onFreePlaceMenuClick, onItemMenuClick
     * and the delete callbacks hourDeleteCallback and queueDeleteCallback read it later, so it must be set before any of those
     * menus is shown.
     */
    static View selectedView;

    /**
     * Hour and minute last chosen in the time picker of dialog id 2; onCreateDialog also uses them
     * as that picker's starting values, and being static they persist across instances.
     */
    static int                              selectedTimeHour;
    static int                              selectedTimeMinute;

	/**
	 * Ad view that is paused, resumed and destroyed together with the activity whenever it is not
	 * null.
	 */
	private AdView                          adView;

    /**
     * Ad loader created in onCreate when no license is active, or in onResume when
     * LicenseChecker.isAdbActive reports false and none exists yet. onPause disables it, onResume
     * enables it, and the back key asks it to show an interstitial before leaving.
     */
    AdLoadTask adLoader;

    /**
     * Timer shown in the footer for the queue item last tapped. showFooterInfo creates it on first
     * use and refreshes it afterwards; every path that hides the footer, plus onPause and
     * onDestroy, stops it.
     */
    RtcTimer                           durationPanel;

    /**
     * Animator bound to the workstation button in onCreate; selectEmployee passes it the current
     * workstation id and creates one if none exists yet.
     */
    private EmployeeButtonAnimator 	        employeeSelector;

    /**
     * Database helper opened in onCreate and closed in onDestroy after old reservations are
     * purged; the handlers below use it directly, so they rely on onCreate having run.
     */
    private DbHelper    		            dbHelper;
    /**
     * Configuration helper passed on to ScheduleHelper.refresh and to the contact dialogs.
     */
    private ConfigDbSetup 		            settingsHelper;

    private boolean             			loaded = false;
    /**
     * hostActivity and activityRef both refer to this same activity and serve interchangeably as
     * the context for helpers and view lookups.
     */
    private final Activity hostActivity = this;

    /**
     * End time returned by the search screens in the "to_time" extra; each search result resets it
     * to "" first and keeps the extra only when it is present and non-empty.
     */
    String  			                    toTime = "";
    /**
     * Snapshot of the configuration table, loaded by ConfigDbSetup.loadConfigValues in onCreate,
     * again in onStart and after setViewDays. onDateArrowClick, refreshCacheQueue,
     * getViewDaysSetting and the overlap checks read from it, so config edits made elsewhere are
     * seen only after the next reload.
     */
    ContentValues                           configValues   = null;
    /**
     * Shown date, with a zero-based month as in Calendar; -1 until onCreate fills it from the
     * launch intent or from today's date. The arrows, pickers, search results and day move/copy
     * results change it, and every ScheduleHelper.refresh call passes it on.
     */
    int                                     selectedYear  = -1;
    int                                     selectedMonth = -1;
    int                                     selectedDay   = -1;
    float                                   zoomScale      = 1.0F;
    /**
     * Number of days in the shown span. onCreate sets 1, onStart replaces it with the configured
     * value (7 when none is stored), and the main menu switch cycles it through 7, 14 and 31.
     * onDateArrowClick steps day by day when it is below 7 and by whole spans otherwise.
     */
    int                                     viewDays = -1;

    private final Activity                  activityRef = this;

    /**
     * Intent that started this activity, kept in onCreate and read again in onStart.
     */
    Intent 			                        launchIntent = null;
    OrientationEventListener 	            orientationListener = null;

    /**
     * Handler bound to the main thread's looper, because the field is initialised while the
     * activity is constructed on that thread; helpers get it to post UI work, and
     * onRequestPermissionsResult uses it for a delayed finish.
     */
    Handler handler = new Handler();

    //  request codes of the day move / copy date pickers
    private final int moveRequestCode = 12927;
    /**
     * onDayActionClicked starts DatePickerAct with these two codes, and onActivityResult tells the
     * move and copy results apart by them; the result must carry target "y"/"m"/"d" and source
     * "fy"/"fm"/"fd" extras for the day to be moved or copied.
     */
    private final int copyRequestCode = 12928;


    //  Search selection handler
    final  Handler.Callback searchSelectListener = new Handler.Callback() {
        @Override
        public boolean   handleMessage(Message msg) {
            Intent si;
            // msg.arg1 carries the id of the button pressed in the search popup built under
            // app_opt_search. Employee and group searches share SearchResourceRsv_v2 and differ
            // only in the "m" extra (2 or 1); the group search uses its own request code so its
            // result takes the group branch of onActivityResult, while the others return through
            // the search branch that moves the shown date.
            switch (msg.arg1) {
                case R.id.searchbycustomer_btn:
                    CsAppMl21Activity.this.startActivityForResult(new Intent(CsAppMl21Activity.this, SearchReservationActivity.class),
                            CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;

                case R.id.searchbyemployee_btn:
                    si = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class);
                    si.putExtra("m", new Integer(2));
                    CsAppMl21Activity.this.startActivityForResult(si, CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;

                case R.id.searchbygroup_btn:
                    si = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class);
                    si.putExtra("m", new Integer(1));
                    CsAppMl21Activity.this.startActivityForResult(si, CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID));
                    break;

                case R.id.searchbytext_btn:
                    si = new Intent(CsAppMl21Activity.this, SearchReservationActivity.class);
                    si.putExtra("md", SearchReservationActivity.MODE_TEXT);  //  key word search
                    CsAppMl21Activity.this.startActivityForResult(si, CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    //  Main menu handler
    final Handler.Callback mainMenuListener = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msgx) {
            Intent i;
            // msgx.arg1 is the id of the entry picked in the menu that MainMenuHelper shows;
            // unknown ids fall through to default, and the callback always returns true.
            switch (msgx.arg1) {
                case R.id.app_opt_employee:
                     //  Workstations list
                            i = new Intent(CsAppMl21Activity.this, EmployeesSchedule.class);
                             // The workstation list returns under EMPLOYEES_SCHEDULE_ACTIVITY_ID,
                             // so on RESULT_OK onActivityResult checks that the shown workstation
                             // still exists and falls back to "All" when it was removed.
                             CsAppMl21Activity.this.startActivityForResult(i, CsAppMl21Activity.this.getResources().getInteger(R.integer.EMPLOYEES_SCHEDULE_ACTIVITY_ID));
                     break;

                case R.id.app_opt_vehicles:
                     //  Vehicles list
                            i = new Intent(CsAppMl21Activity.this, ActVehiclesList.class);
                             i.putExtra("md", 0);
                             // The vehicle list is started with the same request code as the
                             // workstation list, so an OK result from it also re-validates the
                             // current workstation and redraws.
                             CsAppMl21Activity.this.startActivityForResult(i, CsAppMl21Activity.this.getResources().getInteger(R.integer.EMPLOYEES_SCHEDULE_ACTIVITY_ID));
                     break;

                case R.id.app_opt_customers:
                     //  Customers
                           CsAppMl21Activity.this.startActivityForResult(
                                        new Intent( CsAppMl21Activity.this, CustomersActivity.class),
                                            CsAppMl21Activity.this.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
                     break;

                case R.id.app_opt_grpmsg:
                     //  Send to group
                           Intent smsGroupSender = new Intent(activityRef,
                                   MassMessageActivity2.class);
                           // The group message screen is started without asking for a result, so
                           // only the normal onResume refresh runs when it closes.
                           smsGroupSender.setAction(Intent.ACTION_PICK);
                           CsAppMl21Activity.this.startActivity(smsGroupSender);
                     break;

               case R.id.app_opt_save2file:
                    //  Export reservations to file
                            i = new Intent(activityRef, SelRsvItems4rptDlg.class);
                            // The export dialog is prefilled with the shown date, span length and
                            // workstation. Its request code 17482 matches no branch of
                            // onActivityResult, so its result only hides the progress overlay
                            // there.
                            i.setAction(Intent.ACTION_PICK);
                            //  setup initial options
                            i.putExtra("y", selectedYear);
                            i.putExtra("m", selectedMonth);
                            i.putExtra("d", selectedDay);
                            i.putExtra("vd", viewDays);
                            i.putExtra("ei", selectedEmployeeId);
                            //  go
                            CsAppMl21Activity.this.startActivityForResult(i, 17482);
                     break;


     			// The settings screen's result is handled before the RESULT_OK check in
     			// onActivityResult, so ad visibility and a theme change take effect even when that
     			// screen is cancelled.
     			case R.id.app_opt_settings:
     				//  Application Settings
     						CsAppMl21Activity.this.startActivityForResult(
     												new Intent( CsAppMl21Activity.this, AppConfigActivity.class),
     														CsAppMl21Activity.this.getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID));
     				break;

     			case R.id.app_opt_tasks:
     				//  TASKS List
                    CsAppMl21Activity.this.startActivityForResult(
                            new Intent( CsAppMl21Activity.this, ToDoTasksActivity.class),
                            CsAppMl21Activity.this.getResources().getInteger(R.integer.TODOTASKLIST_ACTIVITY_ID));
              break;

                // Cycles the span 7 → 14 → 31 → 7 and stores a matching scale divider in the
                // package's shared preferences: 1.5 for 14 days, 2 for 31, 1 when going back to 7.
                // For example a current span of 14 calls setViewDays(31) and stores 2.0.
                case R.id.app_opt_dayWeekSwitch: {
                    //  Three view modes: 7 days / 2 weeks / month
                    SharedPreferences 				        shPref = activityRef.getSharedPreferences(activityRef.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor 			    ed = shPref.edit();
                    float                                   divider = 1.0f;
                    float                                   savedDivider = shPref.getFloat(getString(R.string.shPref_scaleDivider), 1.0f);
                    //  Take current view mode and switch
                    int    daySetting = BarLayoutHelper.getViewDays(activityRef, settingsHelper);
                    if (daySetting == 7) {
                        setViewDays(14);  //  next
                        divider = 1.5f;
                    } else if (daySetting == 14) {
                        setViewDays(31);  //  next
                        divider = 2f;
                    } else if (daySetting == 31) {
                        setViewDays(7);  //  loop back
                    } else {
                        // Any other current span, such as 1, leaves viewDays unchanged and writes
                        // back the divider already saved.
                        divider = savedDivider;
                    }
                    //   save to shared prefs
                    ed.putFloat(getString(R.string.shPref_scaleDivider), divider);
                    // commit writes synchronously, so the new divider is stored before
                    // ScheduleHelper.refresh redraws below.
                    ed.commit();
                    //   refresh screen
                    ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear, selectedMonth, selectedDay, viewDays, selectedEmployeeId);
                }
                break;


                // The search type popup is anchored on the date button and reports the chosen type
                // to searchSelectListener.
                case R.id.app_opt_search:
                    //   search mode selection
                    ActionPopup.showPopupMenu(activityRef,
                            searchSelectListener,
                            R.layout.app_opt_search_sel_dlg,
                            new int[]{R.id.searchbycustomer_btn, R.id.searchbyemployee_btn,
                                    R.id.searchbygroup_btn, R.id.searchbytext_btn},
                            activityRef.getString(R.string.text_search), findViewById(R.id.date_buttonH));
                break;

                default:
                    break;
            }
            return true;
        }
    };

    //
// --- EMPLOYEE selected from list Handler ---
//
final  Handler.Callback selectedEmployeeListener = new Handler.Callback() {
        @Override
        public boolean   handleMessage(Message message) {
            // message.obj is expected to hold the picked workstation id as a Long; a null object
            // leaves the selection untouched, and any exception from the cast or from
            // selectEmployee is caught and ignored.
            if (null != message.obj) {
                try {
                    selectEmployee((Long) message.obj, true);
                } catch (Exception e1) {

                }
            }
            return true;
        }
    };


    /**
     * Clears the six footer text views, hides the footer and shows the workstation bar and add
     * button again, directly and without stopping durationPanel.
     */
    final Runnable footerHideTask = new Runnable() {
           public void run() {
               ((TextView) findViewById(R.id.fotter_hour_tv)).setText("");
               ((TextView) findViewById(R.id.fotter_dur_tv)).setText("");
               ((TextView) findViewById(R.id.fotter_employee_name)).setText("");
               ((TextView) findViewById(R.id.fotter_cu_name)).setText("");
               ((TextView) findViewById(R.id.fotter_text)).setText("");
               ((TextView) findViewById(R.id.fotter_text2)).setText("");
               findViewById(R.id.listview_footerA).setVisibility(View.GONE);
               findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);
               findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
           }
     };


    /**
     * Builds the screen once per instance: theme, layout, ads, initial workstation and date,
     * helpers and click listeners. The schedule itself is not drawn here; onStart sets the span
     * and onResume draws it.
     */
    @Override
       public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           // The theme has to be applied before setContentView so the inflated views pick it up;
           // the id saved right after it is the reference for the restart checks.
           UiUtils.applyActivityTheme(hostActivity);
           //  store initial theme id
           initialThemeId = UiUtils.getSavedTheme(getApplicationContext());

           //  remember how main activity was invoked
           launchIntent = getIntent();

           // requestWindowFeature must run before setContentView, otherwise Android throws at this
           // call.
           requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
           setContentView(R.layout.main);

         // Without an active license an AdLoadTask starts loading, the ad frame is shown and a
         // banner is placed in adViewContainer; with a license the frame is hidden and adLoader
         // stays null here.
         if (false == LicenseChecker.hasActiveLicense(hostActivity)) {
              adLoader = new AdLoadTask(activityRef, handler);
              adLoader.execute();
              findViewById(R.id.ads_frame_ll).setVisibility(View.VISIBLE);
              AdBannerHelper adHelper = new AdBannerHelper();
              adHelper.showPersonalizedAdBanner(hostActivity, (LinearLayout)findViewById(R.id.adViewContainer));
          } else {
              findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);
          }

           //  Set INITIAL USER
           selectedEmployeeId = -1;
           // With id -1 selectEmployee takes the "All" branch without querying the database, which
           // matters because dbHelper is still null at this point, and passing false skips the
           // redraw.
           selectEmployee(-1, false);

           //  TO TIME Reset
           toTime = "";


           Calendar c = Calendar.getInstance();

           //   (re)OPEN date
           if (null != getIntent() && getIntent().hasExtra("y")) {
               // A launch intent carrying "y" reopens that date; "m" and "d" fall back to -1 if
               // missing. When the activity was started this way, the back key later finishes it
               // with RESULT_CANCELED.
               selectedYear      = getIntent().getIntExtra("y", -1);
               selectedMonth = getIntent().getIntExtra("m", -1);
               selectedDay   = getIntent().getIntExtra("d", -1);
           }

           // Only the year is tested, so today's date is used whenever no usable "y" extra was
           // given.
           if (-1 == selectedYear) {
               selectedYear   = c.get(Calendar.YEAR);
               selectedMonth  = c.get(Calendar.MONTH);
               selectedDay    = c.get(Calendar.DAY_OF_MONTH);
           }

           // The helpers are created after the initial selectEmployee call; everything set up
           // below may use them.
           dbHelper = new DbHelper(getApplicationContext());
           settingsHelper = new ConfigDbSetup(getApplicationContext());


           //  setup screen
           viewDays = 1;  //  DEFAULT value ..
           c.set(selectedYear, selectedMonth, selectedDay);

           // The configuration must be loaded before the arrows can be pressed, because
           // onDateArrowClick reads the shown weekdays from it.
           configValues = ConfigDbSetup.loadConfigValues(activityRef.getApplicationContext());


           //   date (left/right) arrows
        findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
                 // Both arrows share onDateArrowClick, which tells them apart by view id.
                 public void onClick(View v) {
                    onDateArrowClick(v);
                 }});

        findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
                 public void onClick(View v) {
                    onDateArrowClick(v);
                 }});

        // The date button opens DatePickerAct under SEARCH_RESERVATIONS_ACTIVITY_ID, so its
        // "y"/"m"/"d" result is handled by the search branch of onActivityResult; the button id is
        // passed as "svi" together with the shown date.
        findViewById(R.id.date_buttonH).setOnClickListener(new View.OnClickListener()
            {
		    public void onClick(View v) {
		   		   // open datepicker activity
		   		   Intent sdIntent = new Intent (CsAppMl21Activity.this, DatePickerAct.class);
		   		   sdIntent.putExtra("svi", R.id.date_buttonH);
		   		   sdIntent.putExtra("y", selectedYear);
		   		   sdIntent.putExtra("m", selectedMonth);
		   		   sdIntent.putExtra("d", selectedDay);
		   		   CsAppMl21Activity.this.startActivityForResult(sdIntent, CsAppMl21Activity.this.getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID));
                }
            });

        // The custom menu dialog reports the picked entry to mainMenuListener; onCreateOptionsMenu
        // opens the same menu.
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
                               public void onClick(View v) {
                                     //   Application MENU
                                    MainMenuHelper mm = new MainMenuHelper();
                                      mm.showMenu(hostActivity, mainMenuListener);
                    }});


        //  FOOTER button CLICK
        findViewById(R.id.fotter_btn).setOnClickListener(new View.OnClickListener() {
                                 // Tapping the footer hides it and stops the footer timer, the
                                 // same steps the back key and resetFooter take.
                                 public void onClick(View v) {
                                        //   hide footer
                                        FooterAnimator footerAnim = new FooterAnimator();
                                        footerAnim.hideFooterIfVisible(hostActivity);
                                        findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);
                                        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
                                        if (durationPanel != null) {
                                            durationPanel.stop();
                                        }
                }});

        //  Workstation SELECT
        findViewById(R.id.cp_employee_name_btn).setOnClickListener(new View.OnClickListener() {
                                  // The picker reports the chosen workstation to
                                  // selectedEmployeeListener, which applies and redraws it through
                                  // selectEmployee.
                                  public void onClick(View v) {
                     // Employee picker
                        EmployeeDialogHelper.showEmployeeSelectDialog(hostActivity,
                        dbHelper, v,
                        activityRef.getString(R.string.text_WorkStations), true, selectedEmployeeListener);
                     }});

        // Replaces the animator that the earlier selectEmployee(-1, false) call created and binds
        // the new one to the workstation button.
        employeeSelector = new EmployeeButtonAnimator();
        employeeSelector.bindEmployeeButton(hostActivity);

           AppSetupHelper.apply(activityRef);

           //   Reset ALEN flag
           SharedPreferences shPrefReset = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
           // The "alen" flag in the package's shared preferences is cleared on every creation of
           // this screen.
           SharedPreferences.Editor e = shPrefReset.edit();
           e.putBoolean("alen", false);
           //   save shared
           e.commit();

           //   Alarm sound service
           AlarmAudioService.reset(hostActivity);

    //  MAIN ADD button
    findViewById(R.id.main_add_round_btn).setOnClickListener(new View.OnClickListener() {
                               // The round add button opens AddAppointmentActivity without date or
                               // hour extras, unlike the hour popup's add entry; its OK result
                               // must carry "y"/"m"/"d" for onActivityResult to jump to that date.
                               public void onClick(View v) {
                                     // start NEW reservation ACTIVITY
                                   Intent addAppointment = new Intent(hostActivity, AddAppointmentActivity.class);
                                   CsAppMl21Activity.this.startActivityForResult(addAppointment, CsAppMl21Activity.this.getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
                                  }});

    }


       /**
        * Builds the dialogs shown by id: 2 is a 12-hour time picker starting at the last chosen
        * time, 3 a date picker starting at the shown date; any other id yields null.
        */
       @Override
       public     Dialog onCreateDialog(int id) {
        switch (id) {


           case 2:
             return new TimePickerDialog(this,	timeSetListener, selectedTimeHour, selectedTimeMinute, false);

           case 3:
               return new DatePickerDialog(this,
                       dateSetListener,
                       selectedYear,  selectedMonth, selectedDay);

           default:
             break;
        }
           return null;
       }

       @Override
       public boolean onCreateOptionsMenu(Menu menu) {
           // The app's own menu dialog is opened instead of filling menu, and returning false
           // keeps the system options menu from being displayed.
           MainMenuHelper mmHelper = new MainMenuHelper();
           mmHelper.showMenu(hostActivity, mainMenuListener);
           return false;

       }

       /**
        * Old reservations are purged with the configured keep period before dbHelper is closed;
        * the purge needs the open helper, so the order of these two calls matters.
        */
       @Override
       protected void onDestroy() {
           super.onDestroy();
           if (durationPanel != null) {
               durationPanel.stop();
           }
           if (adView != null) {
               adView.destroy();
           }
           if (null != dbHelper) {
               //  delete old reservations
               ReservationRepository.deleteOldReservations(activityRef.getApplicationContext(), dbHelper, getKeepDaysValue());
               dbHelper.close();
           }
       }

       @Override
       public boolean onKeyDown(int keyCode, KeyEvent event) {
         //   back button handling
         boolean isBackAction;
         // Only the back key gets special handling; other keys go to super.onKeyDown and the
         // method returns false.
         if (keyCode != KeyEvent.KEYCODE_BACK) {
             isBackAction = false;
         } else {
             // A back press while the footer is shown only hides it; returning before
             // super.onKeyDown keeps the activity open.
             if (findViewById(R.id.listview_footerA).getVisibility() == View.VISIBLE) {
                 // footer is shown .. just hide it
                 FooterAnimator footerAnimator = new FooterAnimator();
                 footerAnimator.hideFooterIfVisible(hostActivity);
                 findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);
                 findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
                 if (durationPanel != null) {
                     durationPanel.stop();
                 }
                 return false;
             }
             // When another screen opened this one with a date, back returns RESULT_CANCELED to it
             // and finishes at once.
             if (-1 != getIntent().getIntExtra("y", -1) &&
                     -1 != getIntent().getIntExtra("m", -1) &&
                     -1 != getIntent().getIntExtra("d", -1)) {
                 //   opened with a date: just return
                 setResult(RESULT_CANCELED);
                 finish();
                 return true;
             }

             // The progress overlay stays visible until onActivityResult hides it or the activity
             // ends.
             findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
             SharedPreferences  	    shPref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
             // The prompt appears only when DbTriggers reports a pending upload and the "ntbcp"
             // preference is true.
             if (DbTriggers.hasPendingNtbcpUpload(hostActivity, dbHelper) && true == shPref.getBoolean("ntbcp", false)) {
                 new NtbcpPrompt().show(hostActivity);
             }

             if (false == LicenseChecker.hasActiveLicense(hostActivity)) {
                 // Without a license, when tryShowInterstitial returns 0 the key press ends here
                 // and the activity is not finished.
                 if (adLoader != null && adLoader.tryShowInterstitial() == 0) {
                     return false;
                 }
             }
             isBackAction = true;
         }
         // super.onKeyDown runs before the explicit finish, and false is returned even after
         // finishing.
         super.onKeyDown(keyCode, event);
         if (isBackAction) {
             finish();
         }
         return false;
     }


   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
       // Every options item is reported as handled without any action, since the menu is driven by
       // MainMenuHelper instead.
       return true;
   }

    /**
     * Ads and the footer timer are paused before super.onPause; onResume enables ads again, while
     * the timer only runs again after the next showFooterInfo call.
     */
    @Override
    protected void onPause() {
	    if (adView != null) {
          adView.pause();
        }
        if (adLoader != null) {
            adLoader.disableAds();
        }

        if (durationPanel != null) {
            durationPanel.stop();
        }

   super.onPause();
    }


@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                       int[] grantResults) {
    // PermissionHelper interprets the grant results and returns a code. For request 3893 a result
    // of 0 reopens the menu of the reservation held in selectedView; for any other request a
    // result of 1 finishes the activity after 4000 ms (4 s).
    int permResult = PermissionHelper.onPermissionsResult(hostActivity, handler, requestCode, permissions, grantResults);

    if (requestCode == 3893 && permResult == 0) {
        showSelectedAppointmentMenu();
    } else if (requestCode != 3893 && permResult == 1) {
        try {
            // The delayed finish runs on the main thread through handler; a failure while posting
            // it is ignored.
            handler.postDelayed(new Runnable() {
                public void run() {
                       finish();
                }
            }, 4000L);
        } catch (Exception e1) {

        }
    }
}



    @Override
    protected void onResume() {
        // Order matters: the queue is rebuilt from the database first, then the schedule is
        // redrawn for the shown date, span and workstation, then the footer is hidden, so no
        // footer stays open for a queue button that was just recreated.
        super.onResume();

        //  Refresh CACHE QUEUE
        refreshCacheQueue(activityRef);

        //  refresh appointment button's LAYOUT
        ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear, selectedMonth, selectedDay, viewDays, selectedEmployeeId);

        //  reset FOOTER
        resetFooter();

        if (adView != null) {
            adView.resume();
        }

		// When LicenseChecker.isAdbActive is false and no loader exists, one is created with the
		// three-argument constructor; enableAds then runs for whatever loader exists.
		if (LicenseChecker.isAdbActive(this.getApplicationContext()) == false) {
		       if (adLoader == null) {
			           adLoader = new AdLoadTask(hostActivity, handler, null);
		       }
		}

        if (adLoader != null) {
            adLoader.enableAds();
        }

    }




    /**
     * Runs before onResume on every return to the screen: a pending web calendar sync is started,
     * a changed theme relaunches the activity, the configuration is reloaded, the footer is hidden
     * and viewDays is read again so the following onResume draws with the current span.
     */
    @Override
    protected void onStart() {
        super.onStart();

		WebCalSyncState calSync = new WebCalSyncState();
		calSync.startWebCalSyncIfPending(getApplicationContext());

        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

    // finish does not return, so the rest of onStart still runs on this instance before the
    // relaunched one replaces it.
    if (initialThemeId != UiUtils.getSavedTheme(getApplicationContext())) {
         finish();
         // start the same type application (restart)
         startActivity(new Intent(hostActivity, hostActivity.getClass()));
         overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
       }


        UserDao.doNothing(activityRef, dbHelper);

       launchIntent.getStringExtra("start_lang");

       // Reloaded here so values saved by the settings screen are seen by the arrows, the queue
       // labels and the span lookup.
       configValues = ConfigDbSetup.loadConfigValues(activityRef.getApplicationContext());


       activityRef.setTitle(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.text_act_title_new_settings));
       // Saved theme ids below 4 get the white menu icon, all others the dark one.
       if (UiUtils.getSavedTheme(activityRef) < 0x04) {
           ((ImageView) activityRef.findViewById(R.id.menu_btn)).setImageResource(R.drawable.ic_menu2_white);
       } else {
           ((ImageView) activityRef.findViewById(R.id.menu_btn)).setImageResource(R.drawable.ic_menu2_dark);
       }

        //  reset FOOTER
        new FooterAnimator().hideFooterIfVisible(hostActivity);
        // The same footer reset as resetFooter, repeated here because onStart also runs when the
        // user returns from another screen.
        findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);
        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);

        if (durationPanel != null) {
            durationPanel.stop();
        }

        //   NUMBER OF DAYS VIEW
        viewDays = this.getViewDaysSetting();

   	}


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
   }


   /**
    * Opens the menu for an empty slot. It looks for the HourButton marked selected in the hours
    * layout (selectHour leaves one marked), stores it in selectedView for onFreePlaceMenuClick,
    * and shows add, put-from-queue and copy-from-queue entries. Nothing is shown for a past hour
    * or when no usable hour is selected.
    */
   public void showFreePlacePopup(final View hv) {

       Calendar c = Calendar.getInstance();
       // The title date comes from BarLayoutHelper's selected date rather than from this
       // activity's selectedYear/Month/Day fields.
       c.set(Calendar.SECOND,  0);
       c.set(Calendar.YEAR,   BarLayoutHelper.getSelectedDate().year);
       c.set(Calendar.MONTH,  BarLayoutHelper.getSelectedDate().month);
       c.set(Calendar.DAY_OF_MONTH, BarLayoutHelper.getSelectedDate().day);

       //  text of the selected hour, like "17:30"
       String selectedHour = "";
       LinearLayout ll = (LinearLayout) this.findViewById(R.id.hours);
       for(int i=0; i < ll.getChildCount(); i++) {
           // Every Button child of the hours layout is cast to HourButton, so that layout is
           // expected to hold only HourButton buttons; if several were marked selected, the last
           // one would win.
           if (ll.getChildAt(i) instanceof Button && ((HourButton)ll.getChildAt(i)).selected) {
                 selectedHour = ((Button)ll.getChildAt(i)).getText().toString();
                 selectedView = (Button) ll.getChildAt(i);
           }
       }
       // A selected text shorter than 4 characters stops here, as does the empty text left when
       // nothing is selected; "9:00" passes with 4 characters and "17:30" with 5. The instanceof
       // test covers a selectedView still holding a queue button from an earlier popup.
       if (selectedHour.length() < 4 || false == (selectedView instanceof HourButton)) {
                return;
       }

       //  past or future
       if (((HourButton)selectedView).past == true) {
           // Past hours never get a menu.
           return;
       }
       // The queue counts as non-empty as soon as one CacheAppointmentButton child exists in
       // cache_layout.
       boolean isQueueEmpty = true;
       LinearLayout queueLayout = (LinearLayout) this.findViewById(R.id.cache_layout);
       if (0 < queueLayout.getChildCount()) {
           for (int j = 0; j < queueLayout.getChildCount(); j++) {
                if (queueLayout.getChildAt(j) instanceof CacheAppointmentButton) {
                    isQueueEmpty = false;
                    break;
                } // end-if  on CACHE entry
           }
       }

       // DialogBuilder creates the popup from the layout; each entry's listener passes the tapped
       // view to onFreePlaceMenuClick and then dismisses the popup.
       DialogBuilder alb = new DialogBuilder();
       alb.create(hostActivity, R.layout.free_place_click_dialog);
       final View cv = alb.getContentView();
       final PopupWindow pw = alb.getPopupWindow();


       // The title reads weekday, full date and the selected hour text, separated by " - ".
       alb.setTitle(
                TimeFormatter.formatWeekday(activityRef.getApplicationContext(), c) + " - "  +
                TimeFormatter.formatDayMonthYear(activityRef.getApplicationContext(), c) +
                    " - "  + selectedHour);


       cv.findViewById(R.id.hour_menu_add).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onFreePlaceMenuClick(v);
                    pw.dismiss();
                }
                }
                );
        // Without queued reservations there is nothing to place, so both queue rows are hidden and
        // get no listeners.
        if (true == isQueueEmpty) {
            cv.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
            cv.findViewById(R.id.hour_item_menu_copy_from_cache_ll).setVisibility(View.GONE);

        } else {
            cv.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onFreePlaceMenuClick(v);
                            pw.dismiss();
                    }
                    }
                    );
            cv.findViewById(R.id.hour_item_menu_copy_from_cache).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onFreePlaceMenuClick(v);
                        pw.dismiss();
                    }
                    }
                    );
        }
        // The popup is shown against hv using the saved theme.
        alb.show(hostActivity, hv, UiUtils.getSavedTheme(hostActivity));
    }

    /**
     * Variant of showFreePlacePopup for a tapped hour button: hv itself becomes selectedView
     * instead of the one marked in the layout. hv is cast to Button before the instanceof
     * HourButton test, so it must at least be a Button. Its delete row is always hidden, and an
     * empty queue also hides the put and copy entries.
     */
    public void showHourPopup(View hv) {
        TextView hourView = (Button) hv;
        selectedView = hourView;
        if (!(hourView instanceof HourButton)) {
            return;
        }
        //  past or future
        if (((HourButton) hourView).past) {
            return;
        }
        boolean isQueueEmpty = true;
        LinearLayout queueLayout = (LinearLayout) this.findViewById(R.id.cache_layout);
        if (0 < queueLayout.getChildCount()) {
            for (int j = 0; j < queueLayout.getChildCount(); j++) {
                if (queueLayout.getChildAt(j) instanceof CacheAppointmentButton) {
                    isQueueEmpty = false;
                    break;
                }
            }
        }
        selectedView = hourView;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.YEAR, BarLayoutHelper.getSelectedDate().year);
        c.set(Calendar.MONTH, BarLayoutHelper.getSelectedDate().month);
        c.set(Calendar.DAY_OF_MONTH, BarLayoutHelper.getSelectedDate().day);

        DialogBuilder alb = new DialogBuilder();
        alb.create(hostActivity, R.layout.hour_click_dialog);
        final View cv = alb.getContentView();
        final PopupWindow pw = alb.getPopupWindow();

        alb.setTitle(TimeFormatter.formatWeekday(getApplicationContext(), c) + " - "
                + TimeFormatter.formatDayMonthYear(getApplicationContext(), c) + " - "
                + hourView.getText().toString());

        cv.findViewById(R.id.hour_menu_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onFreePlaceMenuClick(v);
                pw.dismiss();
            }
        });
        if (isQueueEmpty) {
            cv.findViewById(R.id.hour_menu_put_from_cache_ll).setVisibility(View.GONE);
            cv.findViewById(R.id.hour_menu_copyFromCache).setVisibility(View.GONE);
            cv.findViewById(R.id.hour_menu_delete).setVisibility(View.GONE);
        } else {
            cv.findViewById(R.id.hour_menu_put_from_cache).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onFreePlaceMenuClick(v);
                    pw.dismiss();
                }
            });
            cv.findViewById(R.id.hour_menu_copyFromCache).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onFreePlaceMenuClick(v);
                    pw.dismiss();
                }
            });
        }
        cv.findViewById(R.id.hour_menu_delete_ll).setVisibility(View.GONE);
        alb.show(hostActivity, hv, UiUtils.getSavedTheme(hostActivity));
    }

    // Free place / hour popup menu click handler
    public    boolean         onFreePlaceMenuClick(View menuView) {
        // Handles the entries of both hour popups. The date and workstation come from
        // BarLayoutHelper, and selectedView must hold the HourButton the popup was opened for,
        // since its hour and minute give the target slot.
        LinearLayout queueLayout = null;
        int year, month, day;
        year = BarLayoutHelper.getSelectedDate().year;
        month = BarLayoutHelper.getSelectedDate().month;
        day    = BarLayoutHelper.getSelectedDate().day;
        long v_workStationId = BarLayoutHelper.getSelectedEmployeeId();

        // The cast throws ClassCastException if selectedView holds a queue button, so this method
        // must only be reached from the two hour popups.
        HourButton hb = (HourButton)selectedView;

       switch (menuView.getId()){
           case R.id.hour_menu_add:
               //   add manually
               Intent addAppointment = new Intent(this, AddAppointmentActivity.class);
               // AddAppointmentActivity receives the slot as "year", "month", "day", "hour",
               // "minute" and the workstation as "eid"; onActivityResult jumps to the date it
               // returns in "y"/"m"/"d".
               addAppointment.putExtra("year", year);
               addAppointment.putExtra("month", month);
               addAppointment.putExtra("day", day);
               addAppointment.putExtra("hour", hb.hour);
               addAppointment.putExtra("minute", hb.minute);
               addAppointment.putExtra("eid", v_workStationId);
               CsAppMl21Activity.this.startActivityForResult(addAppointment, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
               break;

           case R.id.hour_menu_put_from_cache:
           case R.id.hour_item_menu_copy_from_cache:
           case R.id.hour_menu_copyFromCache:
               // All three queue entries work on the queue item picked here: the first button
               // whose text colour is yellow, which is the marker the queue button's click
               // listener sets, or the first button when none is yellow. For example with three
               // queued items where the second was tapped, pos becomes 1.
               queueLayout = (LinearLayout) this.findViewById(R.id.cache_layout);
               //  check for SELECTED
               int pos = 0;

               // An empty queue leaves the method without changes or redraw.
               if (0 == queueLayout.getChildCount()) {
                   break;
               }
                  for (int i = 0; i < queueLayout.getChildCount(); i++) {
                    // Every child of cache_layout is cast to CacheAppointmentButton, so the queue
                    // layout must hold only those buttons.
                    if (((CacheAppointmentButton)queueLayout.getChildAt(i)).getTextColors().getDefaultColor() == Color.YELLOW) {
                        pos = i;
                        break;
                    }
                }
               //  get cached record
               CacheAppointmentButton cab = (CacheAppointmentButton)queueLayout.getChildAt(pos);
               // A slot of the "All" view (-1) belongs to no workstation: the reservation keeps its own.
               if (v_workStationId == -1)
                   v_workStationId = ReservationDb.getById(cab.getAppointmentId(), activityRef, dbHelper).getAsLong(getString(R.string.tc_rsv_emp_id));
               //   conflict check
               if (ReservationRepository.overlapsWithAbsence(getApplicationContext(), dbHelper, v_workStationId,  year, month+0, day, hb.hour, hb.minute, cab.getDuration(), cab.getGroupId(), cab.getAppointmentId(), configValues)) {
                   // When ReservationRepository.overlapsWithAbsence reports a conflict for the
                   // slot and the queue item's duration, nothing is changed and the schedule is
                   // not redrawn.
                   break;
               }
               //  DECISION to COPY or to MOVE HERE from CACHE
               if (menuView.getId() == R.id.hour_menu_put_from_cache) {

                   //  MOVE from CACHE
                   ReservationRepository.updateReservation(getApplicationContext(), dbHelper, cab.getAppointmentId(), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                                                        v_workStationId, year, month, day, hb.hour, hb.minute);

                   //  remove
                   queueLayout.removeViewAt(pos);
                   // After the row is moved to the slot with the OK state and its queue button
                   // removed, ReservationSmsSender is called with kind 1 for that reservation; the
                   // copy path below uses the same kind for the new row.
                   ReservationSmsSender.sendReservationSms(cab.getAppointmentId(), 1, activityRef, dbHelper);

               } else {
                   //  COPY from CACHE
                   ContentValues oldValues = ReservationDb.getById(cab.getAppointmentId(), activityRef, dbHelper);
                   //  calculate duration
                  int duration = TimeFormatter.minutesBetween(oldValues.getAsInteger(getString(R.string.tc_rsv_hour)),
                                                              oldValues.getAsInteger(getString(R.string.tc_rsv_minute)),
                                                              oldValues.getAsInteger(getString(R.string.tc_rsv_end_hour)),
                                                              oldValues.getAsInteger(getString(R.string.tc_rsv_end_minute)));
                   // Copying keeps the stored length: start and end of the original give the
                   // duration, which is added to the new start. For example an original
                   // 10:00–11:15 lasts 75 minutes, so a copy placed at 14:30 ends at 15:45. Only
                   // the hour and minute of the result are stored, so the calendar day used here
                   // never reaches the row.
                   Calendar cs = Calendar.getInstance();
                   cs.set(Calendar.SECOND,  0);
                   cs.set(oldValues.getAsInteger(getString(R.string.tc_rsv_year)),
                                 oldValues.getAsInteger(getString(R.string.tc_rsv_month)),
                                 oldValues.getAsInteger(getString(R.string.tc_rsv_day)), hb.hour, hb.minute);
                   cs.add(Calendar.MINUTE, duration);
                   // The copy overwrites workstation, date, start and end and gets the OK state,
                   // while all other values of the original are kept; the original stays in the
                   // queue.
                   oldValues.put(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_rsv_emp_id), v_workStationId);
                   oldValues.put(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_rsv_year), year);
                   oldValues.put(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_rsv_month), month);
                   oldValues.put(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_rsv_day), day);
                   oldValues.put(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_rsv_hour), hb.hour);
                   oldValues.put(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_rsv_minute), hb.minute);
                   oldValues.put(getString(R.string.tc_rsv_end_hour), cs.get(Calendar.HOUR_OF_DAY));
                   oldValues.put(getString(R.string.tc_rsv_end_minute), cs.get(Calendar.MINUTE));
                   //   new
                   oldValues.put(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_rsv_state), getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
                   // The notification goes to the id of the inserted copy, not to the queued
                   // original.
                   long iid = ReservationRepository.addReservation(getApplicationContext(), dbHelper, oldValues);
                   ReservationSmsSender.sendReservationSms(iid, 1, activityRef, dbHelper);
               }
               //  post-operation
               ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear,
                       selectedMonth, selectedDay, viewDays, selectedEmployeeId);
               break;

          case R.id.hour_menu_delete:
               // deleteAppointmentByDate removes every reservation row with this date and start
               // time, without a workstation condition, and sends no notification.
               deleteAppointmentByDate(year, month, day, hb.hour, hb.minute);
               //  post-operation
               ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear,
                               selectedMonth, selectedDay, viewDays, selectedEmployeeId);
               break;
           default:
              break;
       }
        return true;
      }


    /**
     * Fills and shows the footer for a tapped queue button: vehicle registration and type icon,
     * the people on the reservation, note and progress note, duration, group icon, start date and
     * time, services summary and a running timer. change selects the highlight colour for the time
     * text; the queue button's click listener passes true.
     */
    public void showFooterInfo(View cabView, boolean change) {
         String t4, t5 = "";
         CacheAppointmentButton cab = (CacheAppointmentButton) cabView;

         ContentValues oldValues;
         ((TextView)findViewById(R.id.fotter_employee_name)).setText("");
         ((TextView)findViewById(R.id.fotter_cu_name)).setText("");
         ((TextView)findViewById(R.id.fotter_text)).setText("");
         ((TextView)findViewById(R.id.fotter_text2)).setText("");


         oldValues = ReservationDb.getById(cab.getAppointmentId(), activityRef, dbHelper);
         // When the reservation no longer exists the method stops here, leaving the text fields
         // cleared above empty and the footer's visibility as it was.
         if (null == oldValues) {
             return;
         }

         //  vehicle of the reservation
         ContentValues cvTask = VehicleDao.readValues(oldValues.getAsLong(activityRef.getString(R.string.tc_rsv_vehicle_id)), activityRef, dbHelper);

         // *************
         // EMPLOYEEs (WorkStations)
         // *************
         String empName = "";
         int vehIconResId = -1;
         // The vehicle's registration number goes into the workstation name field; the icon
         // depends on the type value compared with VehicleDao.rowCount and VehicleDao.version, and
         // stays -1 (no icon) for any other type.
         if (null != cvTask && cvTask.size() > 0) {
             empName = cvTask.getAsString(activityRef.getString(R.string.tc_veh_registration_no));
             if (cvTask.getAsInteger(getString(R.string.tc_veh_type)) == VehicleDao.rowCount) {
                 vehIconResId = UiUtils.getThemeResourceId(hostActivity, R.attr.ic_car_bw);
             }
             if (cvTask.getAsInteger(getString(R.string.tc_veh_type)) == VehicleDao.version) {
                 vehIconResId = UiUtils.getThemeResourceId(hostActivity, R.attr.ic_motorbike_bw);
            }

        }

         // Without a registration number both the name field and the icon are hidden.
         if (null != empName && false == empName.isEmpty()) {
             ((TextView)activityRef.findViewById(R.id.fotter_employee_name)).setText(empName);
             ((TextView)activityRef.findViewById(R.id.fotter_employee_name)).setVisibility(View.VISIBLE);
           //  vehicle TYPE ICON

             ImageView vehIconImg = (ImageView)activityRef.findViewById(R.id.fotter_vehicle_ico);
             if (vehIconResId != -1) {
                 vehIconImg.setImageResource(vehIconResId);
                 ((ImageView)activityRef.findViewById(R.id.fotter_vehicle_ico)).setVisibility(View.VISIBLE);
             } else {
                 vehIconImg.setVisibility(View.GONE);
             }

         }  else {
             ((TextView)activityRef.findViewById(R.id.fotter_employee_name)).setText("");
             ((TextView)activityRef.findViewById(R.id.fotter_employee_name)).setVisibility(View.GONE);
             ImageView vehIconImg = (ImageView)activityRef.findViewById(R.id.fotter_vehicle_ico);
             vehIconImg.setVisibility(View.GONE);
         }

         // *************
         // C/u
         // *************

         //   list of names ....  ALL
         ContentValues cvrow = null;
         // Each person id in the reservation's persons list adds one line "surname name / phone";
         // ids without a user row are skipped, so the text can stay empty.
         ArrayList<Long> ids = ReservationDb.parseIds(
                 oldValues.getAsString(activityRef.getString(R.string.tc_rsv_persons_list)));
         String tmptxt="";
         for (Long id: ids) {
             cvrow = UserDao.getUserValues(id, activityRef, dbHelper);
             if (null == cvrow) {
                 continue;
             }
             if (tmptxt.length() > 0) {
                 tmptxt += "\n";
             }
             tmptxt += cvrow.getAsString(activityRef.getString(R.string.tc_user_surname)) + " " +
                     cvrow.getAsString(activityRef.getString(R.string.tc_user_name)) +
                     " / " + cvrow.getAsString(activityRef.getString(R.string.tc_user_tel_no));
         }
         ((TextView)findViewById(R.id.fotter_cu_name)).setText(tmptxt);

         //  duration
         String durationText = TimeFormatter.formatDuration(activityRef,
                 TimeFormatter.minutesBetween(oldValues.getAsInteger(activityRef.getString(R.string.tc_rsv_hour)),
                         oldValues.getAsInteger(activityRef.getString(R.string.tc_rsv_minute)),
                         oldValues.getAsInteger(activityRef.getString(R.string.tc_rsv_end_hour)),
                         oldValues.getAsInteger(activityRef.getString(R.string.tc_rsv_end_minute))));
         ((TextView)findViewById(R.id.fotter_text)).setText(oldValues.getAsString(activityRef.getString(R.string.tc_rsv_note)));
         ((TextView)findViewById(R.id.fotter_text2)).setText(oldValues.getAsString(activityRef.getString(R.string.tc_rsv_progress_note)));

         //  Service Group and it's ICON
         int srvIconId;
         // The group row's const id picks the icon drawn as the footer button background.
         // getGroupValues stores that id as a string, and ContentValues.getAsInteger parses it
         // back to an Integer.
         ContentValues groupValues = getGroupValues(cab.getGroupId());

         srvIconId = CustomGroupDao.getServantIconRes(activityRef,
                 groupValues.getAsInteger(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.tc_cugrp_const_id)));

         ((LinearLayout)findViewById(R.id.fotter_btn)).setBackgroundResource(srvIconId);

         // The start date and time come from the stored row, with seconds zeroed.
         Calendar c = Calendar.getInstance();
         c.set(Calendar.SECOND,  0);
         c.set(oldValues.getAsInteger(getString(R.string.tc_rsv_year)),
                     oldValues.getAsInteger(getString(R.string.tc_rsv_month)),
                         oldValues.getAsInteger(getString(R.string.tc_rsv_day)),
                             oldValues.getAsInteger(getString(R.string.tc_rsv_hour)),
                                 oldValues.getAsInteger(getString(R.string.tc_rsv_minute)));

         // The time text spans three lines: weekday, day and month, then the start time.
         t4 = TimeFormatter.formatWeekday(getApplicationContext(), c) + "\n" +
                         TimeFormatter.formatDayMonth(getApplicationContext(), c) + "\n" +
                             TimeFormatter.formatClock(getApplicationContext(),
                                 oldValues.getAsInteger(getString(R.string.tc_rsv_hour)),
                                     oldValues.getAsInteger(getString(R.string.tc_rsv_minute)));
        ((TextView)findViewById(R.id.fotter_hour_tv)).setText(t4);

        // A true change draws the time text in the highlight colour, false in white.
        if (change == true) {
           ((TextView)findViewById(R.id.fotter_hour_tv)).setTextColor(0xFFF0FF00);
        } else {
           ((TextView)findViewById(R.id.fotter_hour_tv)).setTextColor(Color.WHITE);
        }

        //  clock -- duration
         ((TextView)findViewById(R.id.fotter_dur_tv)).setText(durationText);

       // getServicesSummary returns its readable text under the "txt" key; the services line is
       // shown only when both the stored services value and this text are non-empty.
       ContentValues cv = ReservationDb.getServicesSummary(
               oldValues.getAsString(activityRef.getString(R.string.tc_rsv_srvcs)),
               activityRef, dbHelper);

         if (null != cv && true == cv.containsKey("txt")) {
             t5 = cv.getAsString("txt");
         }

         if (oldValues.getAsString(activityRef.getString(R.string.tc_rsv_srvcs)).isEmpty() == false && t5.isEmpty() == false) {
             ((TextView)findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.VISIBLE);
             ((TextView)findViewById(R.id.fotter_srvcs_tv)).setText(t5);

         } else {
             ((TextView)findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
         }

         // One RtcTimer instance is reused for every tapped item: refresh points it at the new
         // reservation instead of creating a new timer.
         if (null != durationPanel) {
             durationPanel.refresh(hostActivity, dbHelper, handler, null, (TextView)findViewById(R.id.rsv_rtc_duration_btn), cab.getAppointmentId(), false);
         } else {
           //  start timer immediately
             durationPanel = new RtcTimer(hostActivity, dbHelper, handler, null, (TextView)findViewById(R.id.rsv_rtc_duration_btn), cab.getAppointmentId(), false);
         }
         // showFooter runs last so the footer becomes visible only after every field is filled.
         showFooter();
  }


   /**
    * Shows the footer by restoring its configured height, making it visible and playing the info
    * bar animation on its inner part; FooterAnimator.hideFooterIfVisible does the opposite step.
    */
   final void showFooter() {
       ViewGroup.LayoutParams params =
               ((LinearLayout)findViewById(R.id.listview_footerA)).getLayoutParams();

       params.height = this.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);

       ((LinearLayout)findViewById(R.id.listview_footerA)).setLayoutParams(params);
       ((LinearLayout)findViewById(R.id.listview_footerA)).invalidate();

       findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);

       ((LinearLayout)hostActivity.findViewById(R.id.listview_footerB)).startAnimation
               (AnimationUtils.loadAnimation(hostActivity, R.anim.anim_fotter_infobar));
   }


    /**
     * Menu for a reservation button on the schedule. The button goes into selectedView so
     * onItemMenuClick and the contact dialogs can read its reservation id later. Entries appear
     * only when they can work: e-mail needs an address on the reservation, SMS and call need the
     * GSM setting, a phone number and a capable device, the messaging app entry needs the app and
     * a phone number, and the timeline needs a vehicle id above 0.
     */
    public void showAppointmentSimpleMenuPopup(final View v) {
        //  appointment CLICK POPUP
        selectedView = (CacheAppointmentButton)v;
        DialogBuilder alb = new DialogBuilder();
        alb.create(hostActivity, R.layout.hour_item_click_simple_dialog);
        final View cv = alb.getContentView();
        final PopupWindow pw = alb.getPopupWindow();
        // The popup is built before this lookup, so for a missing reservation the method returns
        // without ever showing it.
        final ContentValues cv2 = ReservationDb.getById(((CacheAppointmentButton)selectedView).getAppointmentId(), activityRef, dbHelper);
        if (null == cv2) {
            return;
        }

        // The title uses the reservation's own stored date and start, not the shown date.
        Calendar cal = Calendar.getInstance();
        cal.set(cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_year)),
	                        cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_month)),
                                    cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_day)),
            cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_hour)),
               cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_minute)));

        //   dialog TITLE
        alb.setTitle(TimeFormatter.formatWeekday(getApplicationContext(), cal) + " - "
                      + TimeFormatter.formatDayMonthYear(getApplicationContext(), cal) + " - " +
                          TimeFormatter.formatTime(getApplicationContext(), cal));

        ((Button)cv.findViewById(R.id.hour_item_menu_edit)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    onItemMenuClick(vv);
                    pw.dismiss();
                }});

        ((Button)cv.findViewById(R.id.hour_item_menu_move2cache)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    onItemMenuClick(vv);
                    pw.dismiss();
                }});

        ((Button)cv.findViewById(R.id.hour_item_menu_copy2cache)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    onItemMenuClick(vv);
                    pw.dismiss();
                }});



        //  contact flags: 1 - phone, 2 - e-mail
        int    flags = ReservationDb.getContactFlags(cv2.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);

        // Each contact entry opens ContactDialogs with 1 and a second mode argument: 3 for e-mail,
        // 4 for SMS, 6 for a call and 7 for the messaging app, together with the reservation id
        // and the tapped entry's view id.
        if ((flags & 2) != 0) {
            ((Button)cv.findViewById(R.id.hour_item_menu_send_email)).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View vv) {
                        ContactDialogs.showContactDialog(activityRef,
                                dbHelper,
                                settingsHelper,
        		                             1, 3,
        		                             ((CacheAppointmentButton)selectedView).getAppointmentId(),
        		             null, vv.getId(), selectedView);
                        pw.dismiss();
                            }});
        } else {
            //  no e-mail addresses ...
            cv.findViewById(R.id.hour_item_menu_send_email_ll).setVisibility(View.GONE);
        }

        // The GSM setting counts as enabled only when its trimmed value is exactly "Y".
        boolean isGsmConfigEnabled = ConfigDbSetup.queryConfigValue(hostActivity, hostActivity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
        //   phone call ------
        if (isGsmConfigEnabled == false || false == PhoneIntents.isVoiceCapable(hostActivity)) {
            // These two tests hide rows for a configuration or device without voice or SMS; the
            // test further down also hides both rows when no person has a phone number.
            cv.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }

        if (isGsmConfigEnabled == false || false == PhoneIntents.isSmsCapable(hostActivity)) {
            cv.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
        }

        // With GSM enabled and a phone number present, listeners are attached to both buttons,
        // including a row already hidden above because the device lacks that capability.
        if (isGsmConfigEnabled == true && (flags & 1) != 0) {
            //   SMS
            ((Button)cv.findViewById(R.id.hour_item_menu_send_sms)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                        ContactDialogs.showContactDialog(activityRef,
                                dbHelper,
                                settingsHelper,
                                1, 4,
                                ((CacheAppointmentButton)selectedView).getAppointmentId(),
                                                null, vv.getId(), selectedView);
                    pw.dismiss();
                    }});
            //   phone call
            ((Button)cv.findViewById(R.id.hour_item_menu_call)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View vv) {
                            ContactDialogs.showContactDialog(activityRef,
                                    dbHelper,
                                    settingsHelper,
                                    1, 6,
                            ((CacheAppointmentButton)selectedView).getAppointmentId(),
                                                      null, vv.getId(), selectedView);
                            pw.dismiss();
                           }
            });

        } else {
            //  no sms addresses
            cv.findViewById(R.id.hour_item_menu_send_sms_ll).setVisibility(View.GONE);
            cv.findViewById(R.id.hour_item_menu_call_ll).setVisibility(View.GONE);
        }


        // The messaging row is made visible only when WhatsAppSupport finds the app installed and
        // a person on the reservation has a phone number.
        if (WhatsAppSupport.isWhatsAppInstalled(hostActivity)
            && (flags & 1) != 0) {
            cv.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            cv.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    //  WhatsApp MODE
                    ContactDialogs.showContactDialog(activityRef,
                            dbHelper,
                            settingsHelper,
                            1, 7,
                            ((CacheAppointmentButton) selectedView).getAppointmentId(),
                            null, vv.getId(), selectedView);
                    pw.dismiss();
                }
            });
        } else {
            cv.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        //  vehicle timeline
        if (cv2.getAsLong(getString(R.string.tc_rsv_vehicle_id)) > 0L) {
            // The timeline screen receives the vehicle id as "pi"; its request code 19495 matches
            // no branch of onActivityResult.
            cv.findViewById(R.id.timeline_btn_ll).setVisibility(View.VISIBLE);
            cv.findViewById(R.id.timeline_btn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    Intent timeline = new Intent(hostActivity, ActTimeLine.class);
                    timeline.putExtra("pi", cv2.getAsLong(CsAppMl21Activity.this.getString(R.string.tc_rsv_vehicle_id)));
                    CsAppMl21Activity.this.startActivityForResult(timeline, 19495);
                    pw.dismiss();
                }
            });
        } else {
            cv.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
        }

        ((Button)cv.findViewById(R.id.hour_item_menu_delete)).setOnClickListener(new View.OnClickListener() {
                // Delete goes through onItemMenuClick, which asks for confirmation before anything
                // is removed.
                public void onClick(View vv) {
                    onItemMenuClick(vv);
                    pw.dismiss();
                }});

        //  CALL popup
        alb.show(hostActivity, v, UiUtils.getSavedTheme(hostActivity));
    }

    public void showSmsQueueItemMenuPopup(final View v) {
    }

    public void showAppointmentAdvancedMenuPopup(final View v) {
    }

    //  Appointment popup menu click handler
    public boolean onItemMenuClick(View menuView) {

         // Handles the entries of the reservation and queue popups, reading the reservation from
         // selectedView; for queue placements the target slot is the HourButton marked selected in
         // the hours layout. It returns false only when a placement overlaps an absence, and true
         // otherwise.
         ContentValues values;

         int year, month, day;
         year = BarLayoutHelper.getSelectedDate().year;
         month = BarLayoutHelper.getSelectedDate().month;
         day    = BarLayoutHelper.getSelectedDate().day;
         long v_workStationId = BarLayoutHelper.getSelectedEmployeeId();

            //  selectedView is APPOINTMENT BUTTON
        switch (menuView.getId()){

            // Both edit entries open AddAppointmentActivity with the reservation id as a Long
            // "appointment_db_id"; the date it returns is handled like that of a new reservation.
            case R.id.hour_item_menu_edit:
            case R.id.cache_item_menu_edit: {
                    Intent addAppointment = new Intent(this, AddAppointmentActivity.class);
                    addAppointment.putExtra("appointment_db_id", new Long(((CacheAppointmentButton)selectedView).getAppointmentId()));
                    CsAppMl21Activity.this.startActivityForResult(addAppointment, getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID));
                    return true;
            }

            case R.id.cache_item_menu_move2hr:
            case R.id.cache_item_menu_copy2hr: {
                          // Places a queue item on the hour marked by selectHour, using the date
                          // and workstation from BarLayoutHelper.
                          CacheAppointmentButton cab = (CacheAppointmentButton)selectedView;
                          LinearLayout cl = (LinearLayout)findViewById(R.id.cache_layout);
                          LinearLayout ll = (LinearLayout)findViewById(R.id.hours);
                          HourButton hb = null;
                          boolean gotIt = false;
                          // hb ends as the last HourButton checked even when none is selected, so
                          // gotIt, not hb, tells whether a marked hour was found.
                          for(int i=0; i < ll.getChildCount(); i++) {
                                    if (ll.getChildAt(i) instanceof HourButton) {
                                           hb = (HourButton)ll.getChildAt(i);
                                           if (hb.selected) {
                                               gotIt = true;
                                               break;
                                           }
                                    }
                          }
                          // Without a marked hour a short centred toast is shown and nothing
                          // changes.
                          if (gotIt == false) {
                                    Toast toast = Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.alert_none_hour_selected)
                                            , Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                    return true;
                          }

                          // A slot of the "All" view (-1) belongs to no workstation: the reservation keeps its own.
                          if (v_workStationId == -1)
                              v_workStationId = ReservationDb.getById(cab.getAppointmentId(), activityRef, dbHelper).getAsLong(getString(R.string.tc_rsv_emp_id));
                          // Uses the queue button's stored duration, which refreshCacheQueue
                          // computed from the row's start and end.
                          if (ReservationRepository.overlapsWithAbsence(getApplicationContext(), dbHelper, v_workStationId, year, month, day, hb.hour, hb.minute, cab.getDuration(), cab.getGroupId(), cab.getAppointmentId(), configValues)) {
                              return false;
                          }
                          long iid;
                          // Moving updates the same row to the slot with the OK state and removes
                          // its queue button at once; the redraw below shows it on the schedule.
                          if (menuView.getId() == R.id.cache_item_menu_move2hr) {
                               //  MOVE to the selected hour
                               //  UPDATE
                               ReservationRepository.updateReservation(getApplicationContext(), dbHelper, cab.getAppointmentId() , getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
                                       v_workStationId, year, month, day, hb.hour, hb.minute);
                               cl.removeView(cab);
                               iid = cab.getAppointmentId();

                          } else {

                               //  COPY to the selected hour
                               values = ReservationDb.getById(cab.getAppointmentId(), activityRef, dbHelper);
                               // Keys are removed before being put again, so the copy gets the new
                               // workstation, date, start and OK state while every other value of
                               // the queued row is kept.
                               values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_emp_id));
                               values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_year));
                               values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_month));
                               values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_day));
                               values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_hour));
                               values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_minute));
                               values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
                               values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_emp_id), Long.valueOf(v_workStationId));
                               values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_year), Integer.valueOf(year));
                               values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_month), Integer.valueOf(month));
                               values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_day), Integer.valueOf(day));
                               values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_hour), Integer.valueOf(hb.hour));
                               values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_minute), Integer.valueOf(hb.minute));
                               // The copy keeps the queued reservation's length.
                               Calendar end = Calendar.getInstance();
                               // The end is the new start plus the queued duration, and only its
                               // hour and minute are stored. For example 45 minutes from 23:30
                               // gives 00:15, which the Calendar rolls to the next day but the row
                               // stores as 0:15.
                               end.set(year, month, day, hb.hour, hb.minute);
                               end.add(Calendar.MINUTE, cab.getDuration());
                               values.put(getString(R.string.tc_rsv_end_hour), end.get(Calendar.HOUR_OF_DAY));
                               values.put(getString(R.string.tc_rsv_end_minute), end.get(Calendar.MINUTE));
                               values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), Integer.valueOf(getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_OK)));
                               iid = ReservationRepository.addReservation(getApplicationContext(), dbHelper, values);
                          }
                          // The kind 1 notification goes to the moved row or to the inserted copy.
                          ReservationSmsSender.sendReservationSms(iid, 1, activityRef, dbHelper);

                          //  refresh appointment button's LAYOUT
                          ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear, selectedMonth,
                               selectedDay, viewDays, selectedEmployeeId);
                          return true;
            }


            case R.id.cache_item_menu_delete:
            case R.id.hour_item_menu_delete:
                // Hour items confirm through hourDeleteCallback, which also redraws the schedule. Queue items
                // confirm through queueDeleteCallback, which only removes the queue button.
                if (selectedView instanceof CacheAppointmentButton) {
                    DeleteConfirmDialog.showDeleteDialog((Button) this.findViewById(R.id.date_buttonH), "?", "",
                            (menuView.getId() == R.id.hour_item_menu_delete) ?  hourDeleteCallback : queueDeleteCallback, false);
                 }
                return true;

             // Adds a duplicate of the reservation in the queue state and rebuilds the queue; the
             // original stays on the schedule. Nothing happens unless selectedView is a
             // CacheAppointmentButton.
             case R.id.hour_item_menu_copy2cache:
                if (selectedView instanceof CacheAppointmentButton) {
                     values = ReservationDb.getById(((CacheAppointmentButton)selectedView).getAppointmentId(), activityRef, dbHelper);
                     values.remove(getApplicationContext().getResources().getString(R.string.tc_rsv_state));
                     values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), Integer.valueOf(getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)));
                     ReservationRepository.addReservation(getApplicationContext(), dbHelper, values);
                     refreshCacheQueue(activityRef);
                }
                return true;

            // Puts the reservation back into the queue: a kind 2 notification is sent first, then
            // only its state is changed to the queue state, its schedule button is removed from
            // its parent, the queue is rebuilt and the schedule redrawn.
            case R.id.hour_item_menu_move2cache: {
                // selectedView is cast to CacheAppointmentButton and its parent to RelativeLayout
                // before the instanceof test, so the button must sit in a RelativeLayout.
                CacheAppointmentButton cab = (CacheAppointmentButton)selectedView;
                RelativeLayout rl = (RelativeLayout)selectedView.getParent();
                if (selectedView instanceof Button) {
                    ReservationSmsSender.sendReservationSms(cab.getAppointmentId(), 2, activityRef, dbHelper);
                    //  Refresh this record STATE
                    values = new ContentValues();
                    values.put(getApplicationContext().getResources().getString(R.string.tc_rsv_state), Integer.valueOf(getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)));
                    ReservationDb.update(cab.getAppointmentId(), values, activityRef, dbHelper);
                    rl.removeView(cab);
                    refreshCacheQueue(activityRef);
                    ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler,
                            selectedYear, selectedMonth, selectedDay, viewDays, selectedEmployeeId);
                }
                return true;
            }

            // These ids lead back to the reservation menu, which reopens only while the
            // reservation still exists.
            case R.id.whatsapp_btn:
            case R.id.whatsapp_ll:
                showSelectedAppointmentMenu();
                return true;

            default:
                return true;
        }
     }

    /**
     * Reopens the reservation menu for selectedView after checking that its row still exists;
     * onRequestPermissionsResult calls it for request 3893.
     */
    private boolean showSelectedAppointmentMenu() {
        if (ReservationDb.getById(((CacheAppointmentButton) selectedView).getAppointmentId(), activityRef, dbHelper) == null) {
            return false;
        }
        showAppointmentSimpleMenuPopup(selectedView);
        return true;
    }

    //   Arrows on DATE field change handler
    public boolean onDateArrowClick(View v) {
        // Moving the date resets the title and hides the footer before anything else.
        setTitle(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.app_name));
        resetFooter();
    	boolean out = true;
    	int	    incVal = -1;
    	// The left arrow steps back one unit, any other view steps forward.
    	if (v.getId() == R.id.date_arr_left) {
    			//   left arrow clicked
    			incVal = -1;
    		} else {
    			//   right arrow clicked
    			incVal = 1;
    	}
    	Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, selectedYear);
		c.set(Calendar.MONTH, selectedMonth);
		c.set(Calendar.DAY_OF_MONTH, selectedDay);
        // Holds the digits of the weekdays to show, "1" for Monday through "7" for Sunday, as
        // mapped by the switch below.
        String showDaysAll = configValues.getAsString(CsAppMl21Activity.this.getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
        // For spans under 7 days the date moves one day at a time, at most 9 times, until a
        // weekday listed in showDaysAll is reached. For example with "12345" a right press on a
        // Friday passes Saturday and Sunday and stops on Monday, three days later. If no listed
        // weekday turns up, the date ends 9 days away.
        if (viewDays < 7) {
            //  move to the next day which is shown (up to 9 days)
            String is = "";
            for (int ijk = 0; ijk <= 8; ijk++) {
                c.add(Calendar.DAY_OF_MONTH, incVal);
                // Calendar.DAY_OF_WEEK is always one of these seven values, so the digit is set on
                // every pass of the loop.
                switch (c.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.MONDAY:
                        is = "1"; break;
                    case Calendar.TUESDAY:
                        is = "2"; break;
                    case Calendar.WEDNESDAY:
                        is = "3"; break;
                    case Calendar.THURSDAY:
                        is = "4"; break;
                    case Calendar.FRIDAY:
                        is = "5"; break;
                    case Calendar.SATURDAY:
                        is = "6"; break;
                    case Calendar.SUNDAY:
                        is = "7"; break;
                    default: break;
                }
                if (showDaysAll.contains(is)) {
                    break;
                }
            }
        } else {
            // Next ... MONTH or next ... TWO weeks ...
            c.add(Calendar.DAY_OF_MONTH, (viewDays * incVal));
        }

		//  Limit year ----------
		if (c.get(Calendar.YEAR) >= 1971 && c.get(Calendar.YEAR) <= 2100) {
			// A result outside 1971–2100 leaves the shown date unchanged and returns false;
			// otherwise the date button text and the schedule are updated.
			selectedYear  = c.get(Calendar.YEAR);
			selectedMonth = c.get(Calendar.MONTH);
			selectedDay   = c.get(Calendar.DAY_OF_MONTH);
			//   update Button
			updateDateButton();
			//   refresh UI
            ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear, selectedMonth, selectedDay, viewDays, selectedEmployeeId);
		   } else {
			out = false;
		}
    	return out;
    }

    //
    // --- DATE Selected  Handler ---
    //
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            // Receives the date from dialog id 3 and accepts only years 1971 to 2100, the range
            // the arrows allow; an accepted date is redrawn and the footer hidden, without calling
            // updateDateButton.
            @Override
            public void onDateSet(
                    DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            		//  we selected a DATE from dialog
                    if (year >= 1971 && year <= 2100) {
            		  selectedYear  = year;
                      selectedMonth = monthOfYear;
                      selectedDay   = dayOfMonth;
                		//  REDRAW ...
                    ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear, selectedMonth, selectedDay, viewDays, selectedEmployeeId);

                      resetFooter();
            	}
              }
          };

    /**
     * Hides the footer through FooterAnimator, shows the workstation bar and add button again, and
     * stops the timer; called whenever the date or the hour selection changes.
     */
    void resetFooter() {
        FooterAnimator footerAnimator = new FooterAnimator();
        footerAnimator.hideFooterIfVisible(hostActivity);

        findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.cp_employee_ll).setVisibility(View.VISIBLE);
        if (durationPanel != null) {
            durationPanel.stop();
        }
    }


    /**
     * Only stores the date; the caller must redraw through ScheduleHelper.refresh for it to be
     * shown.
     */
    void setSelectedDate(int y, int m, int d) {
        selectedYear = y;
        selectedMonth = m;
        selectedDay = d;
    }


    /**
     * Handles the results of every child screen. The progress overlay is always hidden and the
     * settings result is handled whatever its result code; all other branches need RESULT_OK. Most
     * branches only set the shown date and reset scrolling, leaving the redraw to onResume, which
     * Android calls after this method; the day move and copy branch changes rows and redraws at
     * once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ContentValues xx;

        // Any exception while hiding the overlay is ignored.
        try {
            findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
        } catch (Exception e) {}


        //  Application settings ACTIVITY --- redraw
        if (requestCode == this.getResources().getInteger(R.integer.APP_CONFIG_ACTIVITY_ID)) {

			   	// Getting a license through settings hides the ad frame without a restart.
			   	if (LicenseChecker.hasActiveLicense(hostActivity) == true) {
				    	findViewById(R.id.ads_frame_ll).setVisibility(View.GONE);
            }

            if (initialThemeId != UiUtils.getSavedTheme(hostActivity)){
                hostActivity.finish();
                // start the same type application (restart)
                hostActivity.startActivity(new Intent(hostActivity, hostActivity.getClass()));
                hostActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }



        //  check RESULT CODE
        if (resultCode != Activity.RESULT_OK) {
            return;
        } //  end-if  "RESULT_OK"


        //  Employees ACTIVITY
        if (requestCode == this.getResources().getInteger(R.integer.EMPLOYEES_SCHEDULE_ACTIVITY_ID)) {

                // The shown workstation may have been deleted in the list screen; an id without a
                // row falls back to "All" before the redraw.
                if (selectedEmployeeId != -1) {
                    xx = EmployeeRepository.getEmployeeValues(selectedEmployeeId, hostActivity, dbHelper);
                    if (null == xx || xx.size() == 0) {
                        selectedEmployeeId = -1;
                    }
                }
                selectEmployee(selectedEmployeeId, true);
                return;
            }

        // A new or edited reservation must return "y", "m" and "d" all above -1, otherwise nothing
        // changes; on success the schedule scrolls back to its start.
        if (requestCode == getResources().getInteger(R.integer.ADD_APPOINTMENT_ACTIVITY_ID)) {

        	//  must be Y M D
        	if (data != null && (data.getIntExtra("y", -1) > -1) && data.getIntExtra("m", -1) > -1 &&
                    data.getIntExtra("d", -1) > -1) {
                selectedYear  = data.getIntExtra("y", -1);
                selectedMonth = data.getIntExtra("m", -1);
                selectedDay   = data.getIntExtra("d", -1);
               } else {
                	return;
               }
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);
        } else if(requestCode == getResources().getInteger(R.integer.DATE_SELECT_ACTIVITY_ID)) {
        	//   selected date
        	if (data != null && data.getIntExtra("Y", -1) > 0) {
        		// The date picker result uses upper-case keys "Y", "M" and "D", and only "Y" is
        		// checked (above 0).
        		selectedYear  = data.getIntExtra("Y", -1);
        		selectedMonth = data.getIntExtra("M", -1);
				selectedDay   = data.getIntExtra("D", -1);
        	} else {
        		return;
        	}
            ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);
        } else if ((requestCode == getResources().getInteger(R.integer.SEARCH_RESERVATIONS_ACTIVITY_ID)) ||
                                    (requestCode == getResources().getInteger(R.integer.MONTH_VIEW_ACTIVITY_ID))) {
      	     	//   (re)draw calendar
          if (data != null && (data.getIntExtra("y", -1) > 0)) {
                	// Only "y" is checked; "m" and "d" are copied as given, so a missing one
                	// becomes -1.
                	selectedYear  = data.getIntExtra("y", -1);
                	selectedMonth = data.getIntExtra("m", -1);
                	selectedDay   = data.getIntExtra("d", -1);
              }
		      //  reset small view scrolling
			  ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);

              //  use "to_time" for TO/TIME specific support
              toTime = "";
              // toTime keeps the returned end time only when "to_time" is present and non-empty;
              // otherwise it stays "".
              if (data != null && data.hasExtra("to_time") &&
                            false == data.getExtras().getString("to_time").equals("")) {
                   toTime = data.getExtras().getString("to_time");
              }

          } else if(requestCode == getResources().getInteger(R.integer.SEARCH_GROUP_RESERVATIONS_ACT_ID)) {
      	     	//   (re)draw calendar
            if (data != null && (0 < data.getIntExtra("y", -1))) {
                // Same handling as the search branch, for the group search request code.
                selectedYear  = data.getIntExtra("y", -1);
                selectedMonth = data.getIntExtra("m", -1);
                selectedDay   = data.getIntExtra("d", -1);

             }

        	//  reset small view scrolling
			((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);

            //  use "to_time" for TO/TIME specific support
            toTime = "";
            if (data != null && data.hasExtra("to_time") &&
                      false == data.getExtras().getString("to_time").equals("")) {
            	  toTime = data.getExtras().getString("to_time");
              }

        } else if (requestCode == moveRequestCode || requestCode == copyRequestCode) {
           //  "y", "m", "d" target date, "fy", "fm", "fd" source date
           if (data == null) {
               return;
           }

           // Target date in "y"/"m"/"d" and source in "fy"/"fm"/"fd"; a missing one of these six
           // cancels, while a missing "eid" is passed on as -1.
           int year = data.getIntExtra("y", -1);
           int month = data.getIntExtra("m", -1);
           int day = data.getIntExtra("d", -1);
           int year2 = data.getIntExtra("fy", -1);
           int month2 = data.getIntExtra("fm", -1);
           int day2 = data.getIntExtra("fd", -1);
           long employeeId = data.getLongExtra("eid", -1L);
           if (year == -1 || month == -1 || day == -1 ||
                           year2 == -1 || month2 == -1 || day2 == -1) {
               return;
           }

             // Without a database helper the rows cannot be changed, so nothing happens.
             if (dbHelper == null) {
                 return;
             }
             ((HorizontalScrollView)findViewById(R.id.center_appointments_vs)).scrollTo(0, 0);
             // Moving calls ReservationDb.updateDate and copying calls ReservationDb.moveToDate,
             // both with source date, target date and workstation.
             if (requestCode == moveRequestCode) {
                 //   move the day
                 ReservationDb.updateDate(getApplicationContext(), dbHelper, year2, month2, day2, year, month, day, employeeId);
             } else if (requestCode == copyRequestCode) {
                 //   copy the day
                 ReservationDb.moveToDate(getApplicationContext(), dbHelper, year2, month2, day2, year, month, day, employeeId);
             }
             //   Refresh ALARMS
            ReminderScheduler alar = new ReminderScheduler();
            // Reminders are rescheduled and a web calendar update of kind 2 is recorded after the
            // rows change, as in the delete paths.
            alar.refreshReminders(getApplicationContext(), dbHelper);
            //  WebCal UPDATE mark
            WebCalSyncState calSync = new WebCalSyncState();
            calSync.recordWebCalUpdate(hostActivity, System.currentTimeMillis(), 2);
             // The screen then jumps to the target date.
             selectedYear = year;
               selectedMonth = month;
               selectedDay = day;

              ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, year, month,
                            day, viewDays, selectedEmployeeId);
        }
    }



    /**
     * Sets the shown workstation: a known id is kept and its name shown, while -1 or an id without
     * a row switches to "All" (-1). With -1 no database call is made, so it works before dbHelper
     * exists. The animator gets the final id, and the schedule is redrawn only when moveToActivity
     * is true.
     */
    private void selectEmployee(long id, boolean moveToActivity) {
        ContentValues cv;
         String workstationName;
        if (id != -1 && (cv = EmployeeRepository.getEmployeeValues(id, activityRef, dbHelper)) != null && cv.size() != 0) {
            workstationName = cv.getAsString(activityRef.getString(R.string.tc_emp_name));
            selectedEmployeeId = id;
        } else {
            selectedEmployeeId = -1;
            workstationName = activityRef.getString(R.string.text_All);
        }


        if (employeeSelector == null) {
            employeeSelector = new EmployeeButtonAnimator();
        }
        employeeSelector.setWorkstationId(selectedEmployeeId);
        ((TextView)activityRef.findViewById(R.id.cp_employee_name_btn)).setText(workstationName);
        if (moveToActivity) {
            ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear, selectedMonth,
	                      selectedDay, viewDays, selectedEmployeeId);
        }
    }


    //  Day label long click menu
    public void showDayLabelMenu(final int y, final int m, final int d, final long employeeId, final String x, final View v, final Activity activity) {

        //     Define menu layout
        final DialogBuilder alb = new DialogBuilder();
        // Menu for a long press on a day label, offering move, copy, e-mail, SMS and delete for
        // all reservations of day y-m-d and workstation employeeId; x is appended to the title.
        alb.create(this.hostActivity, R.layout.date_label_lclick_menu);
        final View cv = alb.getContentView();
        final PopupWindow pw = alb.getPopupWindow();

        //  set TITLE to 'this day' ...
        Calendar c = Calendar.getInstance();
        // The time is set one second after midnight before the title is formatted.
        c.set(y, m, d, 0, 0, 1);
        String t1,t2;
        // The weekday is cut to two letters: the first letter of the abbreviated name in upper
        // case and the second in lower case, so "Mon" gives "Mo"; a one-letter name stays one
        // letter.
        t1 = String.format(Locale.getDefault(), "%ta",  c, c);
        t1 = t1.substring(0,1).toUpperCase();
        t2 = String.format(Locale.getDefault(), "%ta",  c, c);
        if (t2.length() > 1) {
            t2 = t2.substring(1,2).toLowerCase();
            t1 += t2;
        }
        // Then follow the day of month, the abbreviated month name and the four-digit year, then
        // x.
        t1 += "   " + String.format(Locale.getDefault(), "%te %tb %tY", c, c, c) + "   " + x;
        alb.setTitle(t1);

        // Every action passes its view id and the day's parameters to onDayActionClicked and
        // dismisses the popup.
        cv.findViewById(R.id.move_all_btn).setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                onDayActionClicked(v.getId(), y, m, d, employeeId);
                pw.dismiss();
            }});

        cv.findViewById(R.id.copy_all_btn).setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                onDayActionClicked(v.getId(), y, m, d, employeeId);
                pw.dismiss();
            }});

        cv.findViewById(R.id.email_all_btn).setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                onDayActionClicked(v.getId(), y, m, d, employeeId);
                pw.dismiss();
            }});

        cv.findViewById(R.id.sms_all_btn).setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                onDayActionClicked(v.getId(), y, m, d, employeeId);
                pw.dismiss();
            }});

        cv.findViewById(R.id.delete_all_btn).setOnClickListener(new View.OnClickListener()  {
            public void onClick(View v) {
                onDayActionClicked(v.getId(), y, m, d, employeeId);
                pw.dismiss();
            }});


        // The listeners are attached first, but without a database helper the menu is never shown.
        if (dbHelper == null) {
            return;
        }

        // An empty day disables and dims all five actions (alpha 0.4); a day with reservations but
        // no phone numbers disables only SMS.
        if (true == ReservationDb.isDayEmpty(hostActivity, dbHelper, y, m, d, employeeId)) {
            cv.findViewById(R.id.move_all_btn).setEnabled(false);
            cv.findViewById(R.id.move_all_btn).setAlpha(0.4f);
            cv.findViewById(R.id.copy_all_btn).setEnabled(false);
            cv.findViewById(R.id.copy_all_btn).setAlpha(0.4f);
            cv.findViewById(R.id.delete_all_btn).setEnabled(false);
            cv.findViewById(R.id.delete_all_btn).setAlpha(0.4f);
            cv.findViewById(R.id.sms_all_btn).setEnabled(false);
            cv.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
            cv.findViewById(R.id.email_all_btn).setEnabled(false);
            cv.findViewById(R.id.email_all_btn).setAlpha(0.4f);
        } else if (0 == ReservationDb.getRecipients(hostActivity, dbHelper, y, m, d, employeeId).getPhoneNumbers().size()) {
            cv.findViewById(R.id.sms_all_btn).setEnabled(false);
            cv.findViewById(R.id.sms_all_btn).setAlpha(0.4f);
        }
        alb.show(this.hostActivity, v, UiUtils.getSavedTheme(this.hostActivity));
    }


    /**
     * Carries out a day label action. Move and copy open DatePickerAct with the source day and
     * workstation and are completed in onActivityResult; SMS sends one text to every recipient of
     * the day; delete asks first and then removes the whole day. The e-mail action returns without
     * doing anything.
     */
    private   void onDayActionClicked(final int actionId,
                                      final int year,
                                      final int month,
                                      final int day,
                                      final long employeeId) {
        Intent i;
        if (actionId == R.id.move_all_btn) {
            // open datepicker activity
            i = new Intent (activityRef, DatePickerAct.class);
            i.putExtra("svi", R.id.move_all_btn);
            i.putExtra("y", year);
            i.putExtra("m", month);
            i.putExtra("d", day);
            i.putExtra("eid", employeeId);
            startActivityForResult(i, moveRequestCode);

        } else if (actionId == R.id.copy_all_btn) {
            // open datepicker activity
            i = new Intent (activityRef, DatePickerAct.class);
            i.putExtra("svi", R.id.copy_all_btn);
            i.putExtra("y", year);
            i.putExtra("m", month);
            i.putExtra("d", day);
            i.putExtra("eid", employeeId);
            startActivityForResult(i, copyRequestCode);


        } else if (actionId == R.id.email_all_btn) {
            return;

        } else if (actionId == R.id.sms_all_btn) {
            //  select ALL appointments
            Recipients recipients = ReservationDb.getRecipients(hostActivity, dbHelper, year, month, day, employeeId);
            // The recipients come from the same day and workstation query that enabled the SMS
            // entry; a null result sends nothing.
            if (recipients == null) {
                return;
            }
            sendSmsToAll(recipients, year, month, day);
        } else if (actionId == R.id.delete_all_btn) {
            DeleteConfirmDialog.showDeleteDialog((Button) this.findViewById(R.id.date_buttonH), "?", "",
                    new Handler.Callback() {

                        @Override
                        public boolean handleMessage(Message msg) {
                            // Only the OK button of the confirmation deletes; any other button
                            // leaves the day untouched.
                            if (msg.arg1 != R.id.ok_btn) {
                                return false;
                            }
                            // Deletes the day's rows for this workstation, reschedules reminders,
                            // records a web calendar update of kind 2 and redraws the shown date.
                            ReservationDb.deleteForDate(getApplicationContext(), dbHelper, year, month, day, employeeId);
                            //  Refresh ALARMS
                            ReminderScheduler alar = new ReminderScheduler();
                            alar.refreshReminders(getApplicationContext(), dbHelper);
                            WebCalSyncState calSync = new WebCalSyncState();
                            calSync.recordWebCalUpdate(hostActivity, System.currentTimeMillis(), 2);
                            //   refresh ACTIVITY view
                            ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler, selectedYear, selectedMonth,
                                           selectedDay, viewDays, selectedEmployeeId);
                            return false;
                    }
            }, false);
        }
    }

    /**
     * Deletes one reservation by its _id. The kind 2 notification is sent before the row is
     * removed, and reminders and the web calendar update mark are refreshed after it.
     */
    private void deleteAppointment(long apId) {
        ReservationSmsSender.sendReservationSms(apId, 2, activityRef, dbHelper);
        String currentTableA = getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
         new ContentValues();
         dbHelper.getWritableDatabase().setVersion(1);
         dbHelper.getWritableDatabase().setLocale(Locale.getDefault());
         dbHelper.getWritableDatabase().setLockingEnabled(true);
         String[] args = { ""+apId };
         // The id is passed as a bound argument of the where clause.
         dbHelper.getWritableDatabase().delete(currentTableA, "_id = ?", args);
         //  Refresh ALARMS
         ReminderScheduler alar = new ReminderScheduler();
         alar.refreshReminders(getApplicationContext(), dbHelper);
        WebCalSyncState calSync = new WebCalSyncState();
        calSync.recordWebCalUpdate(hostActivity, System.currentTimeMillis(), 2);
    }

    /**
     * Deletes every reservation row whose stored date and start match y, m, d, h and min, on any
     * workstation, then reschedules reminders and records a web calendar update of kind 2. Unlike
     * deleteAppointment it sends no notification, and it always returns true.
     */
    private boolean deleteAppointmentByDate(int y, int m, int d, int h, int min) {
        //  based on DATE information
        String tc_rsv_year = getApplicationContext().getResources().getString(R.string.tc_rsv_year);
        String tc_rsv_month = getApplicationContext().getResources().getString(R.string.tc_rsv_month);
        String tc_rsv_day = getApplicationContext().getResources().getString(R.string.tc_rsv_day);
        String tc_rsv_hour = getApplicationContext().getResources().getString(R.string.tc_rsv_hour);
        String tc_rsv_minute = getApplicationContext().getResources().getString(R.string.tc_rsv_minute);

        String[] args = { ""+y, ""+m, ""+d, ""+h, ""+min };

        String whCl = "appointment_year == ? AND appointment_month == ? AND appointment_day == ? AND appointment_hour == ? AND appointment_minute == ?";

        String currentTableA = getApplicationContext().getResources().getString(R.string.db_tbl_reservation);
        dbHelper.getWritableDatabase().delete(currentTableA, whCl, args);

        //  Refresh ALARMS
        ReminderScheduler alar = new ReminderScheduler();
        alar.refreshReminders(getApplicationContext(), dbHelper);
        WebCalSyncState calSync = new WebCalSyncState();
        calSync.recordWebCalUpdate(hostActivity, System.currentTimeMillis(), 2);
        return true;
    }


    //    Time LISTENER
    private TimePickerDialog.OnTimeSetListener timeSetListener = 	new TimePickerDialog.OnTimeSetListener() {
 		   //  selected hour minute
   		   public void onTimeSet(TimePicker view, int hour, int minute) {
   			   // Only stores the chosen time; nothing is redrawn.
   			   selectedTimeHour = hour;
   			   selectedTimeMinute = minute;
 	      	}


      };

    //   update Date button text
    void updateDateButton() {
       // Writes "weekday - date" for the shown date onto the date button.
       String tDate;
       Calendar cs;
      	cs = Calendar.getInstance();
      	cs.set(Calendar.YEAR, selectedYear);
      	cs.set(Calendar.MONTH, selectedMonth);
      	cs.set(Calendar.DAY_OF_MONTH, selectedDay);
      	cs.set(Calendar.HOUR_OF_DAY, 1);
       tDate = TimeFormatter.formatWeekday(getApplicationContext(), cs) + " - " +  TimeFormatter.formatDayMonthYear(getApplicationContext(), cs);
        //  Update DATE BUTTON
        ((Button)findViewById(R.id.date_buttonH)).setText(tDate);
    }



  //  marks the clicked hour button as the selected one
  public boolean selectHour(View viewReceived) {
	           // Marks the tapped hour as the single selected one: every Button in the hours
	           // layout gets the normal look and an unset flag, then the received button gets the
	           // selected look and flag. showFreePlacePopup and the queue placements in
	           // onItemMenuClick find the target slot through this flag, and the footer is hidden
	           // afterwards.
	           LinearLayout ll = (LinearLayout)findViewById(R.id.hours);
	           for(int i=0; i < ll.getChildCount(); i++) {
	               if (ll.getChildAt(i) instanceof Button) {
     		  	         HourButton v = (HourButton)ll.getChildAt(i);

     		  	         v.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	             	   v.setBackgroundResource(R.drawable.day_hour_selector);
					       v.setTextColor(UiUtils.getThemeColor(hostActivity, R.attr.mainCalHourBtnTextColor));
					       v.selected = false;
	             	   v.setTypeface(null, Typeface.NORMAL);
	            	   v.setTextScaleX(1);
	             	   v.invalidate();
	               }
	           }
			   // viewReceived must be an HourButton; it is drawn bold with a text scale of 0.942,
			   // while all others are reset to normal weight and a scale of 1.
			   HourButton btn = (HourButton)viewReceived;
			   btn.setBackgroundResource(R.drawable.day_selected_hour_selector);
			   btn.setTextColor(UiUtils.getThemeColor(hostActivity, R.attr.mainCalHourBtnPressedTextColor));
			   btn.selected = true;
			   btn.setTypeface(null, Typeface.BOLD);
			   btn.setTextScaleX(0.942f);
			   btn.invalidate();

		       //  reset FOOTER
                resetFooter();

			   return true;
		}


    //
    //  Reservation cache queue populate method
    //
    private    boolean      refreshCacheQueue(final Activity myActivity) {
    	    //   populate cached appointments
        final LinearLayout                              cacheLayout =    (LinearLayout) myActivity.findViewById(R.id.cache_layout);
        // Rebuilds the queue from scratch: all buttons are removed, every reservation in the queue
        // state is read from the reservation table, and one CacheAppointmentButton is added per
        // row in query order. The yellow selection marker is lost with the old buttons.
        cacheLayout.removeAllViews();


        String currentTableA = myActivity.getString(R.string.db_tbl_reservation);

	    //  data from appointments table
	  String[] appoitmentColumns = { "_id",
    			           myActivity.getString(R.string.tc_rsv_hour),
    			           myActivity.getString(R.string.tc_rsv_minute),
                           myActivity.getString(R.string.tc_rsv_end_hour),
                           myActivity.getString(R.string.tc_rsv_end_minute),
                           myActivity.getString(R.string.tc_rsv_duration),
                           myActivity.getString(R.string.tc_rsv_grp_id),
                           myActivity.getString(R.string.tc_rsv_state),
                           myActivity.getString(R.string.tc_rsv_title),
                           myActivity.getString(R.string.tc_rsv_persons_list),
                           myActivity.getString(R.string.tc_rsv_vehicle_id)
            };

	    // Selects rows whose state equals APPOINTMENT_STATE_IN_CACHE, passed as a bound argument.
	    String        whereClause = myActivity.getString(R.string.tc_rsv_state)+
	           	 " = ?";

            String[] args = { ""+myActivity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) };

            Cursor                  appoitmentC  =        dbHelper.getReadableDatabase().query(currentTableA, appoitmentColumns, whereClause,
	                                                    args, null, null, null, null);

	    int bkgnColor = 0;

	    // Maps a group id to the drawable used as a queue button's background.
	    HashMap<Long, Integer> groupsColorMap =       CustomGroupDao.getConstIdToIconMap(myActivity, dbHelper);

	    LinearLayout.LayoutParams lp;

	   	ContentValues   cv=null;

		if (appoitmentC != null && appoitmentC.moveToFirst())  {

			do {

				int rowInternalId = appoitmentC.getInt(appoitmentC.getColumnIndex("_id"));
			  	int hr = appoitmentC.getInt(appoitmentC.getColumnIndex(getString(R.string.tc_rsv_hour)));
			  	int mi = appoitmentC.getInt(appoitmentC.getColumnIndex(getString(R.string.tc_rsv_minute)));
                int h2 = appoitmentC.getInt(appoitmentC.getColumnIndex(getString(R.string.tc_rsv_end_hour)));
                int m2 = appoitmentC.getInt(appoitmentC.getColumnIndex(getString(R.string.tc_rsv_end_minute)));

                // Duration in minutes between start and end; the buttons keep it for overlap
                // checks and copied end times.
                int duration = TimeFormatter.minutesBetween(hr, mi, h2, m2);

				long groupId = appoitmentC.getLong(appoitmentC.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_rsv_grp_id)));

                //  create button based on data from Appointment
                CacheAppointmentButton txtDyn = new CacheAppointmentButton(getApplicationContext(), rowInternalId, groupId);
                txtDyn.setDuration(duration);

				//   set color
				bkgnColor = groupsColorMap.get(groupId);
                txtDyn.setBackgroundResource(bkgnColor);
                txtDyn.setPadding(myActivity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft) * 3, 1, myActivity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft) * 3, 1);

                UiUtils.applyTextStyle(myActivity, txtDyn, R.style.cache_queue_item_style);
                // Each button's content description is "cacheApptBtn" plus its cursor position,
                // starting at 0.
                txtDyn.setContentDescription("cacheApptBtn" + appoitmentC.getPosition());
                txtDyn.setMaxLines(1);
                txtDyn.setSingleLine();
                txtDyn.setGravity(Gravity.CENTER);
                txtDyn.setEllipsize(TextUtils.TruncateAt.END);
				// ---  select and show footer info on CLICK
				txtDyn.setOnClickListener(new View.OnClickListener()
				{

					  // A tap restyles every queue button, then colours the tapped one yellow;
					  // that colour is the marker onFreePlaceMenuClick searches for, so a style
					  // that set yellow itself would make it pick the wrong button.
					  public void onClick(View vd) {
                          for (int si = 0; si < cacheLayout.getChildCount(); si++) {
                              UiUtils.applyTextStyle(getApplicationContext(), (CacheAppointmentButton)cacheLayout.getChildAt(si), R.style.cache_queue_item_style);
                          }
                          ((CacheAppointmentButton)vd).setTextColor(Color.YELLOW);
                          //   footer Popup
                          showFooterInfo(vd, true);
					  	}
			    	});

				// A long press opens the queue item menu.
				txtDyn.setOnLongClickListener(new View.OnLongClickListener()
			    {
			       public boolean onLongClick (View v) {
			    	   showAppointmentCacheSimpleMenuPopup(v);
			    	   return true;
			    	}});

                String txt = "";
                String clientName = "";
                //  list of all Persons
                ArrayList<Long> ids = ReservationDb.parseIds(appoitmentC.getString(appoitmentC.getColumnIndex(
                        CsAppMl21Activity.this.getResources().getString(R.string.tc_rsv_persons_list))));
                // Client names are joined with ", "; each is "surname name" with the space only
                // when both parts are non-empty, and persons without a user row are skipped.
                for (Long id: ids) {
                     cv = UserDao.getUserNameValues(id, myActivity, dbHelper);
                    if (null == cv) {
                        continue;
                    }
                    if (clientName.length() > 0) {
                        clientName += ", ";
                    }
                    if (cv.getAsString(myActivity.getString(R.string.tc_user_surname)).length() > 0) {
                        clientName += cv.getAsString(myActivity.getString(R.string.tc_user_surname));
                        if (cv.getAsString(myActivity.getString(R.string.tc_user_name)).length() > 0) {
                            clientName +=  " ";
                        }

                    }
                    if (cv.getAsString(myActivity.getString(R.string.tc_user_name)).length() > 0) {
                        clientName += cv.getAsString(myActivity.getString(R.string.tc_user_name));
                    }
                }

                //  customer GROUP NAME
                ContentValues cv2 = CustomerGroupDao.readRow(getApplicationContext(), groupId);
                // The group name is the last fallback of every label option.
                String groupServantName = cv2.getAsString(getResources().getString(R.string.tc_cugrp_name));
                String truckRegNo = VehicleDao.getRegistrationNo(appoitmentC.getLong(appoitmentC.getColumnIndex(CsAppMl21Activity.this.getResources().getString(R.string.tc_rsv_vehicle_id))), myActivity, dbHelper);
                //  decide on label source
                int userLabel = configValues.getAsInteger(CsAppMl21Activity.this.getResources().getString(R.string.app_cfg_param_use_as_label));
                // The configured label source decides the text: title, then client names, then
                // group name; or client names, then group name; or vehicle registration, then
                // group name; any other option uses the group name alone.
                if (userLabel == getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                    txt = appoitmentC.getString(appoitmentC.getColumnIndex(CsAppMl21Activity.this.getResources().getString(R.string.tc_rsv_title)));
                    if (txt.length() == 0) {
                        txt = clientName;
                    }
                    if (txt.length() == 0) {
                        txt = groupServantName;
                    }

                } else if (userLabel == getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                    txt = clientName;
                    if (txt.length() == 0) {
                        txt = groupServantName;
                    }
                } else if (userLabel == getResources().getInteger(R.integer.OPT_LABEL_USE_VEHICLE)) {
                   txt = truckRegNo;
                   if (txt.isEmpty()) {
                       txt = groupServantName;
                   }
                } else {
                    //  group name
                    txt = groupServantName;
                }
                // A null label becomes empty text.
                if (null == txt) {
                    txt = "";
                }
                // Labels longer than 20 characters are cut to 18 plus "..", so a 25-character
                // label becomes 20 characters.
                if (txt.length() > 20) {
                    txt = txt.substring(0, 18) + "..";
                }

                txtDyn.setText(txt);
			    // Queue buttons are 60% of the minimum width of a schedule button, with its full
			    // minimum height and equal left and right margins.
			    lp = new LinearLayout.LayoutParams((int)(hostActivity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth) * 0.60f),
                                getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight));
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);

	            cacheLayout.addView(txtDyn, lp);
    		} while (appoitmentC.moveToNext());
		}

		// The cursor is closed once the loop is done.
		if (null != appoitmentC) {
			appoitmentC.close();
		}
    	return true;
    }


    /**
     * Menu for a queue button. It stores the button in selectedView and offers edit, move to hour,
     * copy to hour, delete and the same contact entries as the schedule menu, with no timeline
     * entry; the title is wrapped in "** ... **".
     */
    public void showAppointmentCacheSimpleMenuPopup(final View v) {
         //  appointment CLICK POPUP
      selectedView = (CacheAppointmentButton)v;

       final DialogBuilder alb = new DialogBuilder();
       alb.create(hostActivity, R.layout.cache_item_click_simple_dialog);
       final View cv = alb.getContentView();
       final PopupWindow pw = alb.getPopupWindow();

       // The popup is built before this lookup, so a missing reservation returns without showing
       // it.
       ContentValues cv2 = ReservationDb.getById(((CacheAppointmentButton)selectedView).getAppointmentId(), activityRef, dbHelper);
       if (null == cv2) {
           return;
       }


       Calendar cal = Calendar.getInstance();
       cal.set(
    		  cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_year)).intValue(),
		      cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_month)).intValue(),
                                            cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_day)).intValue(),
				                        cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_hour)).intValue(),
				                        cv2.getAsInteger(activityRef.getString(R.string.tc_rsv_minute)).intValue());

       //  TITLE: weekday, date, time
       alb.setTitle("** "  + TimeFormatter.formatWeekday(getApplicationContext(), cal) +
            " - " + TimeFormatter.formatDayMonthYear(getApplicationContext(), cal) +
                " - " +  TimeFormatter.formatTime(getApplicationContext(), cal) + " **");


        ((Button)cv.findViewById(R.id.cache_item_menu_edit)).setOnClickListener(new View.OnClickListener() {
                     // Edit, move, copy and delete are passed on to onItemMenuClick, which acts on
                     // the selectedView set above.
                     public void onClick(View vv) {
                         onItemMenuClick(vv);
                         pw.dismiss();
                     }});

        ((Button)cv.findViewById(R.id.cache_item_menu_move2hr)).setOnClickListener(new View.OnClickListener() {
                     public void onClick(View vv) {
                         onItemMenuClick(vv);
                         pw.dismiss();
                    }});

        ((Button)cv.findViewById(R.id.cache_item_menu_copy2hr)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    onItemMenuClick(vv);
                    pw.dismiss();
                }});


        //  contact flags: 1 - phone, 2 - e-mail
        int    flags = ReservationDb.getContactFlags(cv2.getAsString(getString(R.string.tc_rsv_persons_list)), getApplicationContext(), dbHelper);

        // Contact entries follow the same flag tests, GSM setting and mode arguments as in
        // showAppointmentSimpleMenuPopup.
        if ((flags & 2) != 0) {
            ((Button)cv.findViewById(R.id.cache_item_menu_send_email)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    ContactDialogs.showContactDialog(activityRef,
                            dbHelper,
                            settingsHelper,
    		                             1, 3,
		                             ((CacheAppointmentButton)selectedView).getAppointmentId(),
		             null, vv.getId(), selectedView);
                    pw.dismiss();
                }});
        } else {
        	//  no e-mail addresses ...
            cv.findViewById(R.id.cache_item_menu_send_email_ll).setVisibility(View.GONE);
        }


        boolean isGsmConfigEnabled = ConfigDbSetup.queryConfigValue(hostActivity, hostActivity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
          //   phone call
        if (isGsmConfigEnabled == false || false == PhoneIntents.isVoiceCapable(hostActivity)) {
            cv.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
        }

        if (isGsmConfigEnabled == false || false == PhoneIntents.isSmsCapable(hostActivity)) {
            cv.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
        }

        if (isGsmConfigEnabled == true && (flags & 1) != 0 ) {
            //   SMS
            ((Button)cv.findViewById(R.id.cache_item_menu_send_sms)).setOnClickListener(new View.OnClickListener() {
                		     public void onClick(View vv) {
                        ContactDialogs.showContactDialog(activityRef,
                                dbHelper,
                                settingsHelper,
                                1, 4,
                                ((CacheAppointmentButton)selectedView).getAppointmentId(),
                                                null, vv.getId(), selectedView);
                    pw.dismiss();
                    }});
              //   phone call
            ((Button)cv.findViewById(R.id.cache_item_menu_call)).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View vv) {
                            ContactDialogs.showContactDialog(activityRef,
                                    dbHelper,
                                    settingsHelper,
                                    1, 6,
                            ((CacheAppointmentButton)selectedView).getAppointmentId(),
                                                      null, vv.getId(), selectedView);
                            pw.dismiss();
                           }
                        }
                    );
        } else {
                  //  no sms addresses
            cv.findViewById(R.id.cache_item_menu_send_sms_ll).setVisibility(View.GONE);
            cv.findViewById(R.id.cache_item_menu_call_ll).setVisibility(View.GONE);
        }


        if (WhatsAppSupport.isWhatsAppInstalled(hostActivity)
                && (flags & 1) != 0) {
            cv.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            cv.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() {
    		                public void onClick(View vv) {
    		                    //  WhatsApp MODE
    		                    ContactDialogs.showContactDialog(activityRef,
    		                            dbHelper,
    		                            settingsHelper,
    		                            1, 7,
    		                            ((CacheAppointmentButton) selectedView).getAppointmentId(),
    		                            null, vv.getId(), selectedView);
						pw.dismiss();
            		}});
        } else {
        	cv.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        ((Button)cv.findViewById(R.id.cache_item_menu_delete)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View vv) {
                    onItemMenuClick(vv);
                    pw.dismiss();
                }});
        alb.show(hostActivity, v, UiUtils.getSavedTheme(hostActivity));
    }


    /**
     * Reads the customer group row with the given _id and returns its _id and const id; an unknown
     * id gives an empty ContentValues, and the cursor is closed when it is not null.
     */
    private ContentValues getGroupValues(long   rowInternalId) {
        ContentValues cvx = new ContentValues();
        String    currentTableA = getApplicationContext().getResources().getString(R.string.db_tbl_cugrp);
		String[] customerGroupColumns =  { "_id", getApplicationContext().getResources().getString(R.string.tc_cugrp_const_id)  } ;
    	String[] args = { ""+rowInternalId };
    	Cursor c = dbHelper.getReadableDatabase().query(currentTableA, customerGroupColumns, "_id = ?", args, null, null, null, null);
    	if (c != null && c.moveToFirst()) {
    		cvx.put("_id", Integer.valueOf(c.getInt(c.getColumnIndex("_id"))));
            // The const id is read with getString, so it is stored as a string.
            cvx.put(getApplicationContext().getResources().getString(R.string.tc_cugrp_const_id), c.getString
                    (c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_cugrp_const_id))));
    	}
        if (null != c) {
            c.close();
        }
    	return cvx;
    }



	  /**
	   * Sends one common text to every recipient of a day through an external SMS library service.
	   * When SmsReminderSender reports the library unavailable, its required-library notice is
	   * shown and nothing is sent.
	   */
	  private void sendSmsToAll(final Recipients sms,
                              final int y, final int m, final int d) {
        SmsReminderSender smsSender = new SmsReminderSender();
        if (false == smsSender.isSmsLibAvailable(hostActivity)) {
        	smsSender.showSmsLibRequired(hostActivity);
            return;
        }

        Calendar c = Calendar.getInstance();
        c.set(y, m, d, 0, 0, 1);
        String dateLabel =  TimeFormatter.formatDayMonthYear(hostActivity, c);

        // The default text is a fixed phrase, the date and " ... ", with the configured signature
        // on a new line; the dialog hands back the final text in msg.obj.
        String defaultMessage = getString(R.string.text_AllAppontmentsOnDate) + " " + dateLabel + " ... \n" +
                ConfigDbSetup.queryConfigValue(hostActivity, getString(R.string.app_cfg_param_sms_sign));
        String dialogTitle = getString(R.string.text_sms2all) + ":  " +  dateLabel;


        SmsGroupDialog.showSmsGroupDialog(hostActivity, dialogTitle, defaultMessage,
                new Handler.Callback() {
            @Override
              public boolean handleMessage(Message msg) {
                    // The dialog must return a String in msg.obj and the send button id in arg1;
                    // anything else sends nothing.
                    if (null == msg.obj || false == (msg.obj instanceof String)) {
                        return false;
                    }
                    if (msg.arg1 != R.id.send_msg_btn) {
                        return false;
                    }
                    // Every recipient's text is replaced by the same message, so names, numbers
                    // and texts stay aligned by index.
                    String message = (String)msg.obj;
                    //  same text for all receivers
                    for (int i=0; i < sms.getTexts().size(); i++) {
                        sms.getTexts().set(i, message);
                    }

                    // The service is addressed by explicit package and class names, with the app
                    // name, recipient names, numbers and texts as extras and the action "RUN".
                    Intent smsSvi=new Intent();
                    smsSvi.setClassName("gmin.app.libsms",
                         "gmin.app.libsms.CsLibSmsSrvc");
                    smsSvi.putExtra("an", hostActivity.getString(R.string.app_name));
                    smsSvi.putExtra("cn", sms.getNames());
                    smsSvi.putExtra("tn", sms.getPhoneNumbers());
                    smsSvi.putExtra("ts", sms.getTexts());
                    smsSvi.setAction("RUN");
                    // From API 26 on, a service started this way has to be started as a foreground
                    // service, so ContextCompat.startForegroundService is used there.
                    if (Build.VERSION.SDK_INT < 26) {
                        hostActivity.startService(smsSvi);
                    } else {
                        ContextCompat.startForegroundService(hostActivity, smsSvi);
                    }
                    return false;
                }
               });
        }


    /**
     * Maps the keep setting to a number of days for the purge in onDestroy: DAY 1, WEEK 7, MONTH
     * 31, YEAR 365, ALWAYS -1, and any other value 0.
     */
    private int getKeepDaysValue() {
    	String value    = ConfigDbSetup.queryConfigValue(hostActivity, this.getString(R.string.app_cfg_param_keep_days));
    	if      (value.equals("DAY"))      return 1;
    	else if (value.equals("WEEK"))     return 7;
    	else if (value.equals("MONTH"))    return 31;
    	else if (value.equals("YEAR"))     return 365;
    	else if (value.equals("ALWAYS"))   return -1;
    	else return 0;
    }


	  //   Hour item Delete
	  Handler.Callback hourDeleteCallback = new Handler.Callback() {

				// Confirmation for deleting a schedule reservation: only the OK button deletes the
				// reservation in selectedView through deleteAppointment and then redraws the
				// schedule.
				@Override
		       public boolean handleMessage(Message msg) {
					  if (msg.arg1 != R.id.ok_btn) {
						  return false;
					  }
					  //  remove record
					  deleteAppointment(((CacheAppointmentButton)selectedView).getAppointmentId());
				  	  //   refresh UI
				  	  ScheduleHelper.refresh(activityRef, dbHelper, settingsHelper, handler,
                               selectedYear, selectedMonth, selectedDay, viewDays, selectedEmployeeId);
					  return false;
				}
		  };

		  //   CACHE Delete
		   Handler.Callback queueDeleteCallback = new Handler.Callback() {

			   // Confirmation for deleting a queue item: only OK deletes it, and then only its
			   // button is removed from the queue layout, without redrawing the schedule.
			   @Override
				  public boolean handleMessage(Message msg) {
					  if (msg.arg1 != R.id.ok_btn) {
						  return false;
					  }
					  //  remove record
					  deleteAppointment(((CacheAppointmentButton)selectedView).getAppointmentId());
					  LinearLayout ll = (LinearLayout)findViewById(R.id.cache_layout);
					  //   destroy BUTTON View
					  ll.removeView(selectedView);
					  return false;
				}
		  };



    /**
     * Returns the span from the loaded configuration, or 7 when the key is missing, in which case
     * a config row with value "7" is inserted. configValues is not reloaded, so the key stays
     * missing from it until the next load; insertOrThrow throws if the insert fails.
     */
    private int getViewDaysSetting() {
        int selectedDays = 7;
        if (true == configValues.containsKey(getResources().getString(R.string.app_cfg_param_view_days))) {
              selectedDays = configValues.getAsInteger(getResources().getString(R.string.app_cfg_param_view_days));
        } else {
            //  if there is no such value
            //  set default of 7 days ...
            String currentTableA = getResources().getString(R.string.db_tbl_config);
            ContentValues  values = new ContentValues();
            values.clear();
            values.put(getResources().getString(R.string.tc_cfg_param_name), getResources().getString(R.string.app_cfg_param_view_days));
            values.put(getResources().getString(R.string.tc_cfg_param_value), "" + 7);
            dbHelper.getWritableDatabase().insertOrThrow(currentTableA, null, values);
        }
        return selectedDays;
    }

    /**
     * Sets the span and saves it into the existing config row through an UPDATE by parameter name;
     * if no such row exists, the update changes nothing.
     */
    private void setViewDays(int daysNo) {
        viewDays = daysNo;
        String tableName = getResources().getString(R.string.db_tbl_config);
        ContentValues values = new ContentValues();
		values.clear();
        values.put(getResources().getString(R.string.tc_cfg_param_name), getResources().getString(R.string.app_cfg_param_view_days));
        values.put(getResources().getString(R.string.tc_cfg_param_value), "" + viewDays);
        //  ..  WHERE clause
        String whereClause = getResources().getString(R.string.tc_cfg_param_name) + " = ?";
        String[] selectionArgs = {
                getResources().getString(R.string.app_cfg_param_view_days)
        };

        dbHelper.getWritableDatabase().update(tableName, values, whereClause, selectionArgs);
        // configValues is reloaded so getViewDaysSetting and later reads see the new value.
        configValues = ConfigDbSetup.loadConfigValues(getApplicationContext());
    }

}
