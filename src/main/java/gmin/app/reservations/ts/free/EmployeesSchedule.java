/*
 * Shows a weekly grid of employees' working periods: a header of seven weekday labels running
 * Monday to Sunday, a left column with one name button per employee, and one row of day cells per
 * employee. reloadSchedule rebuilds all three from the config (which days are shown and the
 * visible hour range) and from the database. It runs on every onStart and after any child activity
 * returns RESULT_OK. Tapping a name stores its id in employeeId and opens a popup whose edit and
 * search actions read that field. Tapping a shown day cell opens the period editor for that
 * employee and day.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import views.DayCellView;
import app.data.ConfigDbSetup;
import app.data.ContentRow;
import app.data.DayPeriodDao;
import app.data.DbHelper;
import app.data.EmployeeRepository;
import app.data.FooterAnimator;
import app.data.PhoneIntents;
import app.data.UiUtils;
import app.ui.DialogBuilder;

public class EmployeesSchedule extends Activity {
    DbHelper dbHelper;
    Activity activity = this;

    /**
     * Used for both the new-employee and edit-employee launches; onActivityResult handles every
     * request code alike.
     */
    private final int editRequestCode = 23091;
    private final int dayPeriodRequestCode = 23093;

    /**
     * Set from the tapped name button just before the popup opens, and read by the popup's edit
     * and search actions. It stays 0 until a name is tapped.
     */
    private long employeeId = 0;

    private FooterAnimator footerAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtils.applyActivityTheme(this);
        // requestWindowFeature must run before setContentView, because Android rejects window
        // features requested after the content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.employees_schedule_act);

        // One helper is shared by every repository and DAO call in reloadSchedule and the popup,
        // and it is closed in onDestroy.
        dbHelper = new DbHelper(getApplicationContext());

        ((ImageButton)findViewById(R.id.absences_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EmployeeAbsencesAct.class);
                startActivityForResult(intent, getResources().getInteger(R.integer.EMPLOYEES_ABSENCE_ACTIVITY_ID));
            }
        });

        ((ImageButton)findViewById(R.id.new_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, EditEmployeeAct.class);
                // The edit path passes the tapped employeeId under the same "e" key; here the
                // value is -1. Both launches share editRequestCode, so a RESULT_OK from either
                // triggers a rebuild.
                intent.putExtra("e", new Long(-1));
                startActivityForResult(intent, editRequestCode);
            }
        });
        ((ImageButton)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button and the hardware back key both finish with RESULT_OK, so the
                // caller sees the same result either way.
                setResult(RESULT_OK);
                finish();
            }
        });

        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(activity);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is consumed; every other key goes to the default handling.
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                return true;
        } return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes everything from the header, name column and rows, then adds it all back. This makes
     * repeated calls from onStart and onActivityResult replace the grid rather than append to it.
     * Only the hour part of each "HH:MM" config value is used; for example "08:30" gives showFrom
     * 8. A value with no numeric hour part makes parseInt throw.
     */
    private void reloadSchedule() {
        UiUtils.applyActivityTheme(activity);
        ScrollSyncManager.linkScrollViews(activity);

        ConfigDbSetup cfgDb = new ConfigDbSetup(activity);
        String showDays = cfgDb.getConfigValue(getString(R.string.app_cfg_param_show_days));
        String showFromStr = cfgDb.getConfigValue(getString(R.string.app_cfg_param_show_from_hour));
        String showToStr = cfgDb.getConfigValue(getString(R.string.app_cfg_param_show_to_hour));
        int showFrom = Integer.parseInt(showFromStr.split(":")[0].trim());
        int showTo = Integer.parseInt(showToStr.split(":")[0].trim());

        // The day numbering matches setDayLabel: 1 is Sunday, 2 is Monday, up to 7 for Saturday.
        // The array puts Monday first and Sunday last, and both loops below follow this order, so
        // header columns line up with cell columns.
        int[] weekdays = {2,3,4,5,6,7,1};
        ((LinearLayout)findViewById(R.id.date_buttons_ll)).removeAllViews();
        ((LinearLayout)findViewById(R.id.empl_left_bar_ll)).removeAllViews();
        ((LinearLayout)findViewById(R.id.schedule_rows_tl)).removeAllViews();
        ((LinearLayout)findViewById(R.id.schedule_rows_tl)).setBackgroundColor(0x112233);

        int cellW = getResources().getDimensionPixelSize(R.dimen.employeeScheduleCell_width);
        int cellH = getResources().getDimensionPixelSize(R.dimen.employeeScheduleCell_height);
        int cellSideMargin = getResources().getDimensionPixelSize(R.dimen.employeeScheduleRowLabel_width);
        int cellMarginR = getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);
        int cellMarginV = getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);

        ((Button)findViewById(R.id.gap_view1)).setWidth(cellSideMargin);
        LinearLayout.LayoutParams rowLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLP.bottomMargin = cellMarginV;
        rowLP.topMargin = cellMarginV;
        // Cells get a fixed cellW by cellH size with a right margin. calLP gives header labels the
        // same width and right margin, so each label sits over its column.
        LinearLayout.LayoutParams dpvLP = new LinearLayout.LayoutParams(cellW, cellH);
        dpvLP.leftMargin = 0;
        dpvLP.rightMargin = cellMarginR;
        LinearLayout.LayoutParams verticalDividerLP = new LinearLayout.LayoutParams(1, cellH);
        verticalDividerLP.leftMargin = 0;
        verticalDividerLP.rightMargin = 0;
        verticalDividerLP.topMargin = 0;
        verticalDividerLP.bottomMargin = 0;
        // The height and vertical margins match each row's cellH cells and rowLP margins, so name
        // button x stays level with row x.
        LinearLayout.LayoutParams rowLablLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellH);
        rowLablLP.bottomMargin = cellMarginV;
        rowLablLP.topMargin = cellMarginV;
        LinearLayout.LayoutParams calLP = new LinearLayout.LayoutParams(cellW, LinearLayout.LayoutParams.WRAP_CONTENT);
        calLP.leftMargin = 0;
        calLP.rightMargin = cellMarginR;

        for (int i = 0; i < 7; i++) {
            int day = weekdays[i];
            TextView txtView = new TextView(activity);
            UiUtils.applyTextStyle(activity, txtView, R.style.dataForm_labelStyle);
            txtView.setPadding(1, getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 1, getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding));
            txtView.setGravity(Gravity.CENTER);
            txtView.setSingleLine();
            txtView.setEllipsize(TextUtils.TruncateAt.END);

            boolean dayEnabled = false;
            // showDays is a comma-separated list in which 1 is Monday and 7 (or 0) is Sunday.
            // Mapping 7 to 0 and then adding 1 turns it into the array's numbering: stored 1
            // becomes 2 (Monday), stored 7 becomes 1 (Sunday). With no digit at all, no day is
            // enabled and every label is gray. An entry such as "a" next to a digit still reaches
            // parseInt and throws.
            if(showDays != null && showDays.matches(".*[0-9].*")) {
                for (String dayStr: showDays.split(",")) {
                    int dayDb = Integer.parseInt(dayStr.trim());
                    if(dayDb==7) dayDb = 0;
                    if((dayDb + 1) ==  day) {
                        dayEnabled = true;
                        break;
                    }
                }
            }
            setDayLabel(txtView, day, dayEnabled);
            ((LinearLayout)findViewById(R.id.date_buttons_ll)).addView(txtView, calLP);
        }

        // Name buttons are added in list order, and the rows loop below walks the same list, so
        // label x and row x belong to the same employee.
        ArrayList<ContentRow> emplList = EmployeeRepository.getEmployees(activity, dbHelper);
        for (int x = 0; x < emplList.size(); x++) {
            final long emplId = emplList.get(x).getId();
            Button emplLabel = new Button(activity);

            UiUtils.applyTextStyle(activity, emplLabel, R.style.dataForm_labelStyle);
            emplLabel.setBackgroundResource(UiUtils.getThemeResourceId(activity, R.attr.calDaysBarDayBtn));
            emplLabel.setTextColor(UiUtils.getThemeColor(activity, R.attr.mainCalDaysBarDayBtnTextColor));
            emplLabel.setSingleLine();
            emplLabel.setMaxEms(12);
            emplLabel.setEllipsize(TextUtils.TruncateAt.END);
            emplLabel.setPadding(getResources().getDimensionPixelSize(R.dimen.formTextInput_paddingH), 0, getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0);
            String name = emplList.get(x).getValues().getAsString(getString(R.string.tc_emp_name));
            emplLabel.setCompoundDrawablesWithIntrinsicBounds(UiUtils.getThemeResourceId(activity, R.attr.ic_work_station), 0, 0, 0);
            emplLabel.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding));
            emplLabel.setText(name);
            emplLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id is stored before the popup is built, because the popup loads this
                    // employee's values and its actions use employeeId.
                    employeeId = emplId;
                    showCustomerItemMenuPopup(v);
                }
            });
            ((LinearLayout)findViewById(R.id.empl_left_bar_ll)).addView(emplLabel, rowLablLP);
        }
        // The bar is measured with UNSPECIFIED mode so it sizes to the buttons just added, even
        // before a layout pass has given it a real width.
        int specWidth = View.MeasureSpec.makeMeasureSpec(findViewById(R.id.empl_left_bar_ll).getWidth(), View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(findViewById(R.id.empl_left_bar_ll).getHeight(), View.MeasureSpec.UNSPECIFIED);
        findViewById(R.id.empl_left_bar_ll).measure(specWidth, specHeight);
        // Shifts the header right by the name column's width, so the first weekday label sits over
        // the first cell column.
        findViewById(R.id.gap_view1).getLayoutParams().width = findViewById(R.id.empl_left_bar_ll).getMeasuredWidth();

        for (int x = 0; x < emplList.size(); x++) {
            final long emplId = emplList.get(x).getId();
            LinearLayout dayLine = new LinearLayout(activity);
            dayLine.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < 7; i++) {
                final int day = weekdays[i];
                ContentValues dpCV = DayPeriodDao.getDayPeriod(emplId, day, activity, dbHelper);
                // An employee without a row for this day (e.g. restored without periods) shows no
                // period.
                if (dpCV == null) {
                    dpCV = new ContentValues();
                    // All five keys read below are filled, so the enabled-flag comparison never
                    // unboxes a null Integer. The zero period draws as nothing.
                    for (int col : new int[] {R.string.tc_dp_day_enabled, R.string.tc_dp_from_hour24, R.string.tc_dp_from_mins, R.string.tc_dp_to_hour24, R.string.tc_dp_to_mins})
                        dpCV.put(getString(col), 0);
                }
                // A period counts only when its stored flag is nonzero and the config also shows
                // that weekday; the second condition is applied further down.
                boolean periodValsEnabled = dpCV.getAsInteger(getString(R.string.tc_dp_day_enabled)) != 0;

                boolean dayEnabled = false;
                if(showDays != null && showDays.matches(".*[0-9].*")) {
                    String[] shownDays = showDays.split(",");
                    for (String dayStr: shownDays) {
                        int dayDb = Integer.parseInt(dayStr.trim());
                        // dayDb++ is a separate statement and runs for every entry, not only when
                        // the entry is 7. Example: "7" becomes 0 and then 1, which is Sunday.
                        if(dayDb==7) dayDb = 0; dayDb++;
                        if(dayDb == day) {
                            dayEnabled = true;
                            break;
                        }
                    }
                }
                if(!dayEnabled) periodValsEnabled = false;

                // Each cell gets the period start and end, the visible hour range showFrom to
                // showTo, and the enabled flag, along with four theme colors.
                DayCellView cal = new DayCellView(activity, cellW, cellH,
                        UiUtils.getThemeColor(activity, R.attr.textColor_dp1),
                        UiUtils.getThemeColor(activity, R.attr.textColor_dp2),
                        UiUtils.getThemeColor(activity, R.attr.textColor_dp3),
                        UiUtils.getThemeColor(activity, R.attr.textWhiteColor),
                        dpCV.getAsInteger(getString(R.string.tc_dp_from_hour24)), dpCV.getAsInteger(getString(R.string.tc_dp_from_mins)),
                        dpCV.getAsInteger(getString(R.string.tc_dp_to_hour24)), dpCV.getAsInteger(getString(R.string.tc_dp_to_mins)),
                        showFrom, showTo, periodValsEnabled);

                // Hidden days are still drawn to keep the columns aligned, but they get no click
                // listener. Because of this condition, "cis" is always true when sent.
                if(dayEnabled) {
                    final boolean cellDayEnabled = dayEnabled;
                    cal.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, SetDayPeriodAct.class);
                            intent.putExtra("e", emplId);
                            intent.putExtra("d", day);
                            intent.putExtra("cis", cellDayEnabled);
                            // The editor gets the employee id under "e" and the weekday number
                            // under "d". A RESULT_OK reply rebuilds the grid.
                            startActivityForResult(intent, dayPeriodRequestCode);
                        }
                    });
                } dayLine.addView(cal, dpvLP);
            }
            ((LinearLayout)findViewById(R.id.schedule_rows_tl)).addView(dayLine, rowLP);
        }
    }

    /**
     * The color is set before the text. An enabled Sunday is red, any other enabled day is white,
     * and a disabled day is gray. A day outside 1 to 7 keeps that color but gets no text.
     */
    private void setDayLabel(TextView dateLabel, int day, boolean isEnabled) {
        dateLabel.setTextColor(UiUtils.getThemeColor(activity, isEnabled?(day==1?R.attr.textRedColor2:R.attr.textWhiteColor):R.attr.textGrayColor));
        switch (day) {
            case 1:
                dateLabel.setText(getText(R.string.text_weekday_Sun));
                break;
            case 2:
                dateLabel.setText(getText(R.string.text_weekday_Mon));
                break;
            case 3:
                dateLabel.setText(getText(R.string.text_weekday_Tue));
                break;
            case 4:
                dateLabel.setText(getText(R.string.text_weekday_Wed));
                break;
            case 5:
                dateLabel.setText(getText(R.string.text_weekday_Thu));
                break;
            case 6:
                dateLabel.setText(getText(R.string.text_weekday_Fri));
                break;
            case 7:
                dateLabel.setText(getText(R.string.text_weekday_Sat));
                break;
            default:
                return;
        }
    }

    /**
     * The popup sends only its edit button here, since its search button has its own listener.
     * Both branches act on the employeeId stored by the last name tap. The method always returns
     * true.
     */
    public boolean onItemMenuClick(View v) {
        ConfigDbSetup cfgDb = new ConfigDbSetup(activity);
        switch(v.getId()) {
            case R.id.search_btn:
                Intent srchIntent = new Intent(getApplicationContext(), SearchReservationActivity.class);
                srchIntent.putExtra("cid", employeeId);
                startActivity(srchIntent);
                break;
            case R.id.edit_btn:
                Intent intent = new Intent(activity, EditEmployeeAct.class);
                intent.putExtra("e", employeeId);
                startActivityForResult(intent, editRequestCode);
                break;
        }
        return true;
    }

    /**
     * Loads the stored employee's values into a fresh popup, hides the timeline entry, and wires
     * the edit and search actions. Each action dismisses the popup after starting its activity.
     */
    public void showCustomerItemMenuPopup(View target) {
        DialogBuilder visitMenuPopup = new DialogBuilder();
        visitMenuPopup.create(activity, R.layout.cu_list_item_dialog);
        View popupLayout = visitMenuPopup.getContentView();
        PopupWindow popupWindow = visitMenuPopup.getPopupWindow();

        ContentValues employeeData = EmployeeRepository.getEmployeeValues(employeeId, activity, dbHelper);
        visitMenuPopup.setValues(employeeData);

        popupLayout.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);
        popupLayout.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemMenuClick(v);
                popupWindow.dismiss();
            }
        });
        popupLayout.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This search is started without a request code, so coming back from it does not
                // go through onActivityResult.
                Intent srchIntent = new Intent(activity, SearchGroupReservationActivity.class);
                srchIntent.putExtra("m", 1);
                srchIntent.putExtra("cid", employeeId);
                activity.startActivity(srchIntent);
                popupWindow.dismiss();
            }
        });
        popupLayout.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

        boolean useGsm = ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");
        if((!useGsm) || (!PhoneIntents.isVoiceCapable(activity))) {
            popupLayout.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        if((!useGsm) || (!PhoneIntents.isSmsCapable(activity))) {
            popupLayout.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        }
        // The email, SMS, call and WhatsApp rows all end up hidden, so only the edit and search
        // actions stay visible.
        popupLayout.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        ((View)popupLayout.findViewById(R.id.sms_btn_ll)).setVisibility(View.GONE);
        ((View)popupLayout.findViewById(R.id.call_btn_ll)).setVisibility(View.GONE);
        ((View)popupLayout.findViewById(R.id.whatsapp_ll)).setVisibility(View.GONE);

        // The popup is anchored to the tapped name button and uses the saved theme.
        visitMenuPopup.show(activity, target, UiUtils.getSavedTheme(activity));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch has only a default branch, so for every request code a non-OK result returns
        // without rebuilding and RESULT_OK rebuilds the grid.
        switch(requestCode) {
            default:
                if(resultCode != RESULT_OK) return;
        }
        reloadSchedule();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The grid is rebuilt each time the activity starts, including the first start after
        // onCreate, so the views added in onCreate exist by then.
        reloadSchedule();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the helper that every reload and popup has been using.
        if(dbHelper != null)
            dbHelper.close();
        super.onDestroy();
    }
}
