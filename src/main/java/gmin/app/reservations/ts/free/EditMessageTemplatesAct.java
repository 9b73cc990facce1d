/*
 * Edits one of six SMS templates held in the config store, chosen by the int extra "md". onCreate
 * reads the mode, sets the header and which placeholder rows are visible, wires buttons that
 * insert placeholder text at the cursor, and loads the stored template for that mode. OK saves the
 * trimmed text under the config key for the mode and finishes, while empty text leaves the
 * activity open. The mode-to-key mapping appears twice, in the save handler and in the load step,
 * and the mode-to-header mapping once more, so adding a mode means changing all three chains. If
 * the extra is missing, onCreate stops right after the layout is set.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import app.data.ConfigDbSetup;
import app.data.FooterAnimator;
import app.data.UiUtils;

public class EditMessageTemplatesAct extends Activity {

    /**
     * Modal activity for editing SMS templates. Mode is passed as an extra:
     * - 0 for simple message
     * - 1 for extended message
     * - 2 for reminder message
     * - 3 msg2clientOnRsvCreated
     * - 4 msg2clientOnRsvCancel
     * - 5 msg2employeeOnRsvAction;
     */

    Activity activity = this;

    /**
     * -1 when the "md" extra is missing. Any value other than 0 to 5 gets past onCreate, but no
     * header is set, no text is loaded, and OK does not finish.
     */
    private int mode;
    /**
     * Created only after a valid mode is read; both the save handler and the load step use it.
     */
    private ConfigDbSetup config;
    private FooterAnimator footerAnimator;

    public EditMessageTemplatesAct () {
        super();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // color theme
        UiUtils.applyActivityTheme(activity);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); //hides activity's title
        setContentView(R.layout.edit_msg_templates_act);

        // get input params
        this.mode = getIntent().getIntExtra("md",-1);
        // Returning here leaves the layout shown but wires no buttons, creates no config and sets
        // up no footer menu.
        if (this.mode == -1) { // exit
            return;
        }
        //
        this.config = new ConfigDbSetup(activity);
        //------------------ buttons events
        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((EditText)findViewById(R.id.sms_text)).getText().toString() == null) {return;}
                // Empty text is not saved and the activity stays open. Text of only spaces is not
                // empty here, so it passes and is stored as "" after trimming.
                if (((EditText)findViewById(R.id.sms_text)).getText().toString().isEmpty()) {return;}
                // return result, no need for data to be passed to parent activity
                setResult(RESULT_OK);
                // save data in config db, depending on mode
                if (mode == 2) {
                    // Each branch stores the trimmed text under the config key for its mode; these
                    // keys must match the ones read in the load step below.
                    config.setConfigValue(activity.getString(R.string.appCfg_msgRmdTemplate)
                            , ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                } else if (mode == 0) {
                    config.setConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate)
                            , ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                } else if (mode == 1) {
                    config.setConfigValue(activity.getString(R.string.appCfg_msgExtTemplate)
                            , ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                } else if (mode == 3) { // msg2clientOnRsvCreated
                    config.setConfigValue(activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate)
                            , ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                } else if (mode == 4) { // msg2clientOnRsvCancelled
                    config.setConfigValue(activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate)
                            , ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                } else if (mode == 5) { // msg2employeeOnRsvAction
                    config.setConfigValue(activity.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate)
                            , ((EditText) findViewById(R.id.sms_text)).getText().toString().trim());
                } else {
                    // An unknown mode saves nothing and does not finish.
                    return;
                }
                // Reached only after one of the six keys was written.
                finish();
            }
        });

        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Nothing is written, and the config keeps the previous template.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // hide action pattern row by default
        ((TableRow)findViewById(R.id.pattern_action_tr)).setVisibility(View.GONE);
        // set header label and show/hide pattern rows based on received mode parameter
        if (mode == 2) {
            ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ReminderPattern));
        } else if (mode == 0) { // hide date, duration and employee rows for SIMPLE
            ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SimplePattern));
            ((TableRow)findViewById(R.id.pattern_date_tr)).setVisibility(View.GONE);
            ((TableRow)findViewById(R.id.pattern_duration_tr)).setVisibility(View.GONE);
            ((TableRow)findViewById(R.id.pattern_employee_tr)).setVisibility(View.GONE);
        } else if (mode == 1) {
            ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_ExtendedPattern));
        } else if (mode == 3) { // msg2clientOnRsvCreated
            ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCreatedAppointmentC));
        } else if (mode == 4) { // msg2clientOnRsvCancelled
            ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_SMSonCancelledAppointmentC));
        } else if (mode == 5) { // msg2employeeOnRsvAction
            ((TableRow)findViewById(R.id.pattern_action_tr)).setVisibility(View.VISIBLE);
            ((TableRow)findViewById(R.id.pattern_employee_tr)).setVisibility(View.GONE);
            ((TableRow)findViewById(R.id.pattern_fname_tr)).setVisibility(View.GONE);
            ((TableRow)findViewById(R.id.pattern_name_tr)).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.hdr_label)).setText(activity.getString(R.string.text_emp_SMS_C));
        }
        //------------------ pattern buttons events
        // insert pattern placeholders from string resources at the cursor
        ((Button)findViewById(R.id.pattern_action_btn)).setOnClickListener(new View.OnClickListener() {
            // Each placeholder is wrapped in single spaces and inserted at the selection start.
            // This puts it at the cursor rather than at the end, and a selected range is kept,
            // with the placeholder placed before it.
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.sms_text)).getText().insert(
                        ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                        " "+activity.getString(R.string.smsPattern_action)+" "
                );
            }
        });

        ((Button)findViewById(R.id.pattern_fname_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.sms_text)).getText().insert(
                        ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                        " "+activity.getString(R.string.smsPattern_fname)+" "
                );
            }
        });

        ((Button)findViewById(R.id.pattern_name_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.sms_text)).getText().insert(
                        ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                        " "+activity.getString(R.string.smsPattern_name)+" "
                );
            }
        });

        // The date, duration, employee and vehicle buttons get listeners only outside mode 0. For
        // mode 0 the date, duration and employee rows are also hidden by the header setup above.
        if (mode != 0) {
            ((Button)findViewById(R.id.pattern_date_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText)findViewById(R.id.sms_text)).getText().insert(
                            ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                            " "+activity.getString(R.string.smsPattern_date)+" "
                    );
                }
            });

            ((Button)findViewById(R.id.pattern_duration_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText)findViewById(R.id.sms_text)).getText().insert(
                            ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                            " "+activity.getString(R.string.smsPattern_duration)+" "
                    );
                }
            });

            ((Button)findViewById(R.id.pattern_employee_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText)findViewById(R.id.sms_text)).getText().insert(
                            ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                            " "+activity.getString(R.string.smsPattern_employee)+" "
                    );
                }
            });

            ((Button)findViewById(R.id.pattern_vehicle_btn)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((EditText)findViewById(R.id.sms_text)).getText().insert(
                            ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                            " "+activity.getString(R.string.smsPattern_vehicle)+" "
                    );
                }
            });
        }

        ((Button)findViewById(R.id.pattern_signature_btn)).setOnClickListener(new View.OnClickListener() {
            // The signature placeholder is offered in every mode.
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.sms_text)).getText().insert(
                        ((EditText)findViewById(R.id.sms_text)).getSelectionStart(),
                        " "+activity.getString(R.string.smsPattern_signature)+" "
                );
            }
        });
        // load text
        String smsText = "";
        // Loads the stored template for the same key the save handler writes. For a mode outside 0
        // to 5, smsText stays "" and the field starts empty.
        if (mode == 2) {
            smsText = config.getConfigValue(activity.getString(R.string.appCfg_msgRmdTemplate));
        } else if (mode == 0) {
            smsText = config.getConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate));
        } else if (mode == 1) {
            smsText = config.getConfigValue(activity.getString(R.string.appCfg_msgExtTemplate));
        } else if (mode == 3) { // msg2clientOnRsvCreated
            smsText = config.getConfigValue(activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCreatedTemplate));
        } else if (mode == 4) { // msg2clientOnRsvCancel
            smsText = config.getConfigValue(activity.getString(R.string.appCfg_msgAutoConfirmOnRsvCancelTemplate));
        } else if (mode == 5) { // msg2employeeOnRsvAction
            smsText = config.getConfigValue(activity.getString(R.string.appCfg_msg2employeeOnRsvActionTemplate));
        }
        ((EditText)findViewById(R.id.sms_text)).setText(smsText);
        //
        footerAnimator = new FooterAnimator();
        // Set up last, after the mode check has passed, so an activity started without a mode has
        // no footer menu.
        footerAnimator.setupFooterMenu(activity);
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause () {
        super.onPause();
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    /**
     * Unlike EditEmployeeAct, nothing is reloaded here, so text typed before the activity was
     * stopped stays in the field.
     */
    @Override
    protected void onStart () {
        super.onStart();
    }

}
