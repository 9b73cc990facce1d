/*
 * Customer list screen: refreshRows rebuilds one clickable row per customer from
 * UserDao.loadUserSuggestions, filtered by the text in cu_filter_input, with the matches
 * highlighted. In normal mode a row click stores the row's SlotButton in selectedCustomer and
 * opens a popup whose buttons all lead to onCustomerAction, which edits, searches reservations,
 * emails, texts, dials or opens WhatsApp for that customer. In picker mode, set by the ppm extra,
 * a row click instead returns the customer id as the pid result and finishes. The list is rebuilt
 * from fresh database rows on start, resume, configuration change, each filter edit and each
 * returning child activity.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.ts.free.SearchReservationActivity;
import gmin.app.reservations.ts.free.timeline.ActTimeLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import widget.SlotButton;

import app.data.ConfigDbSetup;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.PermissionHelper;
import app.data.PhoneIntents;
import app.data.UiUtils;
import app.data.UserDao;
import app.data.WhatsAppSupport;

import app.ui.DialogBuilder;
import screen.ScreenUtils;

// customer list

public class CustomersActivity extends Activity {

    private FooterAnimator customerDb;

    /**
     * Opened in onCreate with the application context and closed in onDestroy; every DAO call on
     * this screen uses it.
     */
    private DbHelper dbHelper = null;
    private Handler handler = null;

    LinearLayout customerRowsLayout =null;
    AutoCompleteTextView  filterInput=null;

    /**
     * Pipe-separated customer rows loaded by the last refreshRows; each call replaces them.
     */
    String[] phoneBookRows = null;
    Activity hostActivity = this;
    /**
     * True when the ppm extra is true; a row click then returns a pid result instead of opening
     * the popup.
     */
    private boolean pickerMode = false;

    /**
     * Label of the last clicked row. showCustomerItemMenuPopup and onCustomerAction read its
     * userDbId, so a row click must set it first; onRequestPermissionsResult clicks its parent row
     * again.
     */
    SlotButton  selectedCustomer = null;

    /**
     * Removes all rows, then adds one for each loaded row that has at least four pipe-separated
     * fields, a non-negative numeric id in field 0, and the filter in field 1, 2 or 3, ignoring
     * case. Each row holds a color box and a SlotButton label that carries the id.
     */
    private void refreshRows(String filter) {

        // row and color box layout parameters
        LinearLayout.LayoutParams rparam = new
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rparam.setMargins(0, 0, 0, 0);
        LinearLayout.LayoutParams boxPar = new
                LinearLayout.LayoutParams(hostActivity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_w)
                , hostActivity.getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
        boxPar.setMargins(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)
                ,0
                ,hostActivity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV)*1
                ,0);
        boxPar.gravity = Gravity.CENTER_VERTICAL;

        // Keys are matched against field 4 of a row; the values are used as background resource
        // ids for the color box.
        HashMap<Long,Integer> colorCodes = CustomGroupDao.getConstIdToIconMap(hostActivity, dbHelper);
        final int whiteColor = UiUtils.getThemeColor(hostActivity,R.attr.textWhiteColor);

        phoneBookRows = UserDao.loadUserSuggestions(getApplicationContext(),dbHelper);
        customerRowsLayout.removeAllViews();

        // Screen width minus the dialog margin on both sides, used below as each row's minimum
        // width.
        int rowWidth = ScreenUtils.getAvailableWidth(hostActivity)
                -(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)*2);

        // With no rows the layout stays empty, because the old rows were already removed above.
        if(phoneBookRows==null) {
            customerRowsLayout.invalidate();
            return;
        }

        // The leading and trailing .* turn String.matches, which must match the whole string, into
        // a contains test; Pattern.quote makes characters such as + or ( match literally. Example:
        // filter "An" gives .*\Qan\E.*, which matches "joanna"; an empty filter still matches
        // every row.
        String pattern = ".*"; // empty filter includes all rows
        if(filter != "")
            pattern += Pattern.quote(filter.toLowerCase())+".*";

        for(String phoneRow : phoneBookRows){
            // The class [|] splits on a literal pipe; a bare "|" is an empty alternation and would
            // split between every character.
            String[] cFields = phoneRow.split("[|]");
            if(cFields.length < 4)
                continue;
            long customerId=-1;
            // A non-numeric id leaves -1, so the row is skipped just below.
            try{customerId = Long.parseLong(cFields[0]);}
            catch(Exception e){}
            if(customerId<0) continue;
            if(!cFields[1].toLowerCase().matches(pattern)
                    && !cFields[2].toLowerCase().matches(pattern)
                    && !cFields[3].toLowerCase().matches(pattern))
                continue;

            // color box
            final View colorBox = new View(hostActivity);
            colorBox.setClickable(false);
            // A missing field 4, a non-numeric value or an id absent from colorCodes throws here
            // and leaves the box with no background.
            try{ colorBox.setBackgroundResource(colorCodes.get(Long.parseLong(cFields[4].trim())));}
            catch(Exception e){ }

            final LinearLayout row1 = new LinearLayout(hostActivity);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            row1.setBackgroundResource(UiUtils.getThemeResourceId(hostActivity,
                    R.attr.todoRowBackground));
            // Captured for the click listener, which returns it as pid in picker mode.
            final long id = customerId;

            row1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!pickerMode) {
                        // Looks for the label among the row's children (the color box is a plain
                        // View) and anchors the popup on it.
                        for (int i = 0; i<row1.getChildCount(); i++) {
                            if(row1.getChildAt(i) instanceof SlotButton) {
                                selectedCustomer = (SlotButton) row1.getChildAt(i);
                                showCustomerItemMenuPopup(selectedCustomer);
                                return;
                            }
                        }
                    }
                    else {
                        // picker Mode
                        Intent resultIntent = new Intent();
                        // Result for the activity that opened this screen with ppm; finish() hands
                        // it back.
                        resultIntent.putExtra("pid", id);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish();
                    }
                }
            });
            row1.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin)
            );
            // add colorBox View
            row1.addView(colorBox, boxPar);

            final SlotButton label1 = new SlotButton(getApplicationContext(), customerId);
            UiUtils.applyTextStyle(hostActivity,label1, R.style.dataForm_labelStyle);
            label1.setTextColor(whiteColor);
            label1.setSingleLine(true);
            label1.setGravity(Gravity.CENTER_VERTICAL);

            // Example: row "7|Ann|Lee|555123|2" shows "Ann Lee  /  555123"; a blank field 3 leaves
            // "Ann Lee".
            String customerInfo = cFields[1] + " " + cFields[2];

            if(cFields.length>3 && !cFields[3].trim().isEmpty())
                customerInfo += "  /  " + cFields[3];

            label1.setText(customerInfo);

            // Must follow setText, because highlightMatches colors the label's current text.
            highlightMatches(label1);

            // Carries the customer id with a cu_ prefix, e.g. cu_7.
            label1.setContentDescription("cu_" + cFields[0]);
            label1.setPadding(hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));

            // The minimum width applies only when the computed width is above 100 px, which keeps
            // a small or negative value off the row.
            if(rowWidth > 100)
                row1.setMinimumWidth(rowWidth);

            row1.addView(label1);

            customerRowsLayout.addView(row1, rparam);
        }     // for

        customerRowsLayout.invalidate();

    }

    /**
     * Colors each occurrence of the text now in cu_filter_input, ignoring case, in the theme's
     * green. It reads the input box directly rather than taking the filter as an argument.
     */
    private void highlightMatches(TextView txtView) {
        // highlight matching characters

        Spannable WordtoSpan = new SpannableString(txtView.getText());

        String typedText = ((AutoCompleteTextView)findViewById(R.id.cu_filter_input)).getText().toString();
        if(typedText ==null || typedText.isEmpty())
            return;

        final int greenColor = UiUtils.getThemeColor(hostActivity,R.attr.textGreenColor);
        // Input with fewer than two non-blank characters, such as "a" or " b", leaves the label as
        // it is.
        if(typedText.trim().length()<2) return;

        // find all substring positions matching highlight pattern and highlight color in span
        ArrayList<Integer> matches = new ArrayList<Integer>();
        matches.clear();
        int substrIndex=0;
        int charIndex=0;
        // The search restarts one character after each match start, so overlapping matches are all
        // colored: typing "aa" over "Aaa" colors ranges 0-2 and 1-3, then the next search fails
        // and the loop ends.
        while(charIndex<txtView.getText().length()){
            substrIndex = txtView.getText().toString().toLowerCase().indexOf(
                    typedText.toLowerCase(), charIndex);
            // not found any match, exit loop
            if(substrIndex<0){
                charIndex = txtView.getText().length();
                continue;
            }
            // found match, skip match and continue searching for another match
            matches.add(matches.size(),new Integer(substrIndex));
            WordtoSpan.setSpan(new ForegroundColorSpan(greenColor), substrIndex
                    ,substrIndex+typedText.length()
                    ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            charIndex=substrIndex+1;
        }

        // Replaces the text with the spanned copy; the characters stay the same.
        txtView.setText(WordtoSpan);
    }

    public void showVehicleItemMenuPopup(View clickedView) { }

    /**
     * Builds the cu_list_item_dialog popup, titled with the clicked label's text, and shows only
     * the actions that the customer and the device support. It takes the customer id from
     * selectedCustomer, not from clickedView, so callers set selectedCustomer first.
     */
    public void showCustomerItemMenuPopup(final View clickedView) {
        final TextView clickedItem= (TextView) clickedView;

        DialogBuilder dialogBuilder = new DialogBuilder();
        dialogBuilder.create(hostActivity, R.layout.cu_list_item_dialog);
        final View dialogView = dialogBuilder.getContentView();
        final PopupWindow popup = dialogBuilder.getPopupWindow();

        dialogBuilder.setTitle(clickedItem.getText().toString());

        // TIME_LINE action is disabled
        dialogView.findViewById(R.id.timeline_btn_ll).setVisibility(View.GONE);

        // Every button handler dismisses the popup before calling onCustomerAction, so an action
        // that opens another screen leaves no popup behind.
        dialogView.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                onCustomerAction(v);
            }
        });

        dialogView.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                onCustomerAction(v);
            }
        });
        dialogView.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

        dialogView.findViewById(R.id.timeline_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                onCustomerAction(v);
            }
        });

        // Read from the config store; only the value Y, after trimming, enables call and SMS.
        boolean gsmSupported =
                (ConfigDbSetup.queryConfigValue
                        (hostActivity
                                , getString(R.string.app_cfg_param_useGsm)).trim()
                        .equals("Y"));

        // Rows hidden here stay hidden, because the block below only hides rows or wires buttons.
        // So the call row needs Y, a voice-capable device and the 1 bit, and the SMS row needs the
        // same with SMS capability.
        if (!gsmSupported || PhoneIntents.isVoiceCapable(hostActivity) == false) {
            dialogView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }
        if (!gsmSupported || PhoneIntents.isSmsCapable(hostActivity) == false) {
            dialogView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
        }

        // The 2 bit of these flags gates the email action; the 1 bit gates SMS, call and WhatsApp.
        int contactFlags = UserDao.getContactFlags(selectedCustomer.userDbId,
                hostActivity, dbHelper);

        if ((contactFlags & 2) != 0) {
            Button emailBtn = (Button) dialogView.findViewById(R.id.email_btn);
            emailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    onCustomerAction(v);
                }
            });
        }
        else {
            dialogView.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
        }

        boolean isMobile = (contactFlags & 1) != 0;
        gsmSupported =
                (ConfigDbSetup.queryConfigValue
                        (hostActivity
                                , getString(R.string.app_cfg_param_useGsm)).trim()
                        .equals("Y"));

        if (gsmSupported && isMobile) {
            Button smsBtn = (Button) dialogView.findViewById(R.id.sms_btn);
            smsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    onCustomerAction(v);
                }
            });
            Button callBtn = (Button) dialogView.findViewById(R.id.call_btn);
            callBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    onCustomerAction(v);
                }
            });
        }
        else {
            dialogView.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
            dialogView.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
        }

        // The WhatsApp row needs the app installed and the 1 bit, whatever the GSM setting.
        boolean isWhatsappInstalled = WhatsAppSupport.isWhatsAppInstalled(hostActivity);

        // WhatsApp view row
        if (isWhatsappInstalled && isMobile) {
            dialogView.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
            View whatsappBtn = dialogView.findViewById(R.id.whatsapp_btn);
            whatsappBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    onCustomerAction(v);
                }
            });
        }
        else {
            dialogView.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
        }

        Activity activity = hostActivity;

        dialogBuilder.show(activity, clickedItem, UiUtils.getSavedTheme(activity));
    }

    /**
     * Dispatches on the clicked view's id and always returns true. Edit and timeline start
     * activities for a result, so onActivityResult rebuilds the list when they return; search and
     * email break out of the switch to the startActivity at the end; WhatsApp, SMS and dial go to
     * helpers and return at once.
     */
    public boolean onCustomerAction(View clickedView) {

        Intent intent = null;
        String pbRow="";

        switch(clickedView.getId()) {

            case R.id.edit_btn:
                intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                intent.putExtra("user_db_id", selectedCustomer.userDbId);

                // Used as the request code; onActivityResult ignores it and refreshes on any
                // result.
                int resultCode = getApplicationContext().getResources()
                        .getInteger(R.integer.ADD_USER_ACTIVITY_ID);
                startActivityForResult(intent,resultCode);
                return  true;

            // Both the row id and the button id lead here.
            case R.id.whatsapp_ll: // whatsApp row
            case R.id.whatsapp_btn:

                ContentValues values = UserDao.getUserValues(selectedCustomer.userDbId
                        , hostActivity, dbHelper);
                if(values==null)
                    return  true;
                String custMobile = values.getAsString(getApplicationContext().getResources()
                        .getString(R.string.tc_user_tel_no)).trim();

                // user name
                String custName = ""
                        + values.getAsString(getString(R.string.tc_user_surname));
                if (custName.isEmpty() == false)
                    custName += " " + values.getAsString(getString(R.string.tc_user_name));

                // show WhatsApp dialog
                WhatsAppSupport.showWhatsAppDialog(hostActivity, custMobile, custName);

                return  true;

            case R.id.timeline_btn:
                intent = new Intent(this.hostActivity, ActTimeLine.class);
                intent.putExtra("pi", new Long(selectedCustomer.userDbId));
                // The request code only affects the startActivityForResult call; the result just
                // triggers a list refresh.
                resultCode = 19492;
                startActivityForResult(intent,resultCode);
                return true;

            case R.id.search_btn:
                intent = new Intent(getApplicationContext(), SearchReservationActivity.class);
                intent.putExtra("cid", selectedCustomer.userDbId);
                // break leads to the startActivity after the switch.
                break;

            case R.id.email_btn:
            case R.id.call_btn:
            case R.id.sms_btn:
                values = UserDao.getUserValues(selectedCustomer.userDbId, hostActivity, dbHelper);
                if(values==null)
                    return true;

                pbRow = values.getAsString(getApplicationContext().getResources()
                        .getString(R.string.tc_user_tel_no)).trim();

                // The message is the configured simple template with its smsPattern_fname,
                // smsPattern_name and smsPattern_signature placeholders replaced by formatUserName
                // variant 0, variant 1 and the configured SMS signature; it is built for email,
                // SMS and dial alike.
                String smsTxt = ConfigDbSetup.queryConfigValue(this.hostActivity
                        ,this.hostActivity.getString(R.string.appCfg_msgSimpleTemplate));
                smsTxt = smsTxt.replace(this.hostActivity.getString(R.string.smsPattern_fname)
                        ,UserDao.formatUserName(this.hostActivity,dbHelper,selectedCustomer.userDbId,0));
                smsTxt = smsTxt.replace(this.hostActivity.getString(R.string.smsPattern_name)
                        ,UserDao.formatUserName(this.hostActivity,dbHelper,selectedCustomer.userDbId,1));
                String bSign = ConfigDbSetup.queryConfigValue(this.hostActivity
                        ,this.hostActivity.getString(R.string.app_cfg_param_sms_sign));
                smsTxt = smsTxt.replace(this.hostActivity.getString(R.string.smsPattern_signature)
                        ,bSign);


                if(clickedView.getId()==R.id.email_btn) {
                    String emailAddress=values.getAsString(getString(R.string.tc_user_email)).trim();
                    // An address shorter than four characters, empty included, ends the action
                    // without opening anything.
                    if(emailAddress.length()<4) return true;
                    String emailAddressArray[] = {emailAddress};
                    Intent sendMail = new Intent(android.content.Intent.ACTION_SEND);
                    sendMail.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddressArray);
                    sendMail.putExtra(android.content.Intent.EXTRA_SUBJECT," ... ?");
                    sendMail.putExtra(android.content.Intent.EXTRA_TEXT,smsTxt);

                    sendMail.setType("message/rfc822");
                    // Wrapped in a chooser titled text_email; the break then starts it below the
                    // switch.
                    intent = Intent.createChooser(sendMail, getResources()
                        .getString(R.string.text_email));

                    break;
                }
                else if(clickedView.getId()==R.id.sms_btn) {
                    // A number shorter than four characters is ignored, as in the dial branch.
                    if(pbRow.length()<4) return true;
                    PhoneIntents.sendSms(this,pbRow,smsTxt);
                    return true;
                }
                else { // dial
                    if(pbRow.length()<4) return true;
                    PhoneIntents.dialNumber(this,pbRow);
                    return true;
                }

            // Any other view id does nothing.
            default:
                return true;
        }

        startActivity(intent);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UserDao.doNothing(hostActivity, dbHelper);

        // Any returning child, whatever its codes, rebuilds the list with an empty filter;
        // onResume, which follows, applies the filter text again.
        refreshRows("");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // called on screen orientation change (landscape/portrait mode)
        String fText="";
        // Rebuilding picks up the new available width for each row's minimum width, and the typed
        // filter is kept, trimmed.
        if(filterInput != null && filterInput.getEditableText().toString() != null)
            fText = filterInput.getEditableText().toString().trim();

        refreshRows(fText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiUtils.applyActivityTheme(hostActivity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.customers_list);

        // Picker mode also hides the import button, and the import listener below is then not set.
        if(getIntent()!=null && getIntent().hasExtra("ppm")) {
            pickerMode = getIntent().getBooleanExtra("ppm",false);
            findViewById(R.id.import_btn).setVisibility(View.GONE);

        }

        dbHelper = new DbHelper(getApplicationContext());

        setTitle(getApplicationContext().getResources().getString(R.string.app_name));

        handler = new Handler();

        customerRowsLayout = (LinearLayout)findViewById(R.id.customerRows_layout);

        // filter text box
        filterInput = (AutoCompleteTextView)findViewById(R.id.cu_filter_input);
        filterInput.setHint(getApplicationContext().getResources().getString(R.string.text_name_tel_prompt) );
        // Each edit rebuilds the whole list from the database using the untrimmed text.
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String fText = ""+charSequence;
                refreshRows(fText);
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // add new customer
        ImageButton vw = (ImageButton) findViewById(R.id.add_new_btn);
        vw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // create user activity form
                Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                // UNKNOWN_ID asks CreateUserActivity for a new customer.
                intent.putExtra("user_db_id", (long) getResources().getInteger(R.integer.UNKNOWN_ID));

                startActivityForResult(intent,
                        getApplicationContext().getResources().
                                getInteger(R.integer.ADD_USER_ACTIVITY_ID));

            }
        });

        // import button
        if(!pickerMode) {
            View importBtn = findViewById(R.id.import_btn);

            importBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
                    startActivity(intent);
                }
            });
        }

        customerDb  = new FooterAnimator();
        customerDb.setupFooterMenu(hostActivity);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        int result = PermissionHelper.onPermissionsResult(this, new Handler(), requestCode,permissions,grantResults);
        // Result 0 with a selected customer repeats the click on its row, which holds the listener.
        if(result == 0 && selectedCustomer!=null) {
            ((View) selectedCustomer.getParent()).performClick();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        UserDao.doNothing(hostActivity,dbHelper);

        String fText="";
        if(filterInput != null && filterInput.getEditableText().toString() != null)
            fText = filterInput.getEditableText().toString().trim();

        // Runs after onStart on each return to the foreground, so the rows onStart built with an
        // empty filter are rebuilt here with the trimmed filter text.
        refreshRows(fText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        UserDao.doNothing(hostActivity,dbHelper);

        // Builds with no filter; the onResume that follows rebuilds the list with the typed text.
        refreshRows("");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
