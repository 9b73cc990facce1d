/*
 * Lets the user edit the title and description text of one stored record and write them back.
 * onCreate reads the record id, table name and two column keys from the launching intent, then
 * wires the buttons. onStart fills both fields from storage, and save writes the trimmed text and
 * finishes with a result. Storage is read or written only when the table name equals the photo
 * table resource string, so any other table gets no load and no store. The DbHelper opened in
 * onCreate is shared by these steps and closed in onDestroy.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.PhotoDatabase;
import app.data.UiUtils;

public class EditDescrTextAct extends Activity {

    private DbHelper db;
    /**
     * Stays -1 when the intent has no "rid" extra; any value above -1 counts as a record to load
     * and save.
     */
    private long recordId;
    private String tableName;
    private String titleKey;
    private String descrKey;
    /**
     * Set by the first onStart so later starts of the same instance do not overwrite text already
     * in the fields.
     */
    private boolean fieldsLoaded = false;
    Activity activity = this;
    private FooterAnimator footerAnimator;

    public EditDescrTextAct() {
        super();
    }

    /**
     * Puts both trimmed field texts into one ContentValues under the column keys from the intent,
     * stores it, then always finishes.
     */
    private void save (View view) {
        Intent mIntent = new Intent();
        if (recordId > -1) {
            ContentValues contentValues = new ContentValues();
            String buffer = ((EditText)findViewById(R.id.title_etv)).getText().toString().trim();
            contentValues.put(titleKey,buffer);
            buffer = ((EditText)findViewById(R.id.descr_etv)).getText().toString().trim();
            contentValues.put(descrKey,buffer);
            // With a valid id but a table other than the photo table, nothing is stored and no
            // result is set, so the caller receives the default RESULT_CANCELED.
            if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))) {
                PhotoDatabase.updatePhoto(recordId,contentValues,activity,db);
                setResult(RESULT_OK,mIntent);
            }
        }
        else {
            // With no valid record nothing is written; this is the only branch that sets
            // RESULT_CANCELED explicitly.
            setResult(RESULT_CANCELED,mIntent);
        }
        finish();
    }

    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // color theme
        UiUtils.applyActivityTheme(activity);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE); //hides activity's title
        setContentView(R.layout.edit_desc_act);
        // get input params (mandatory)
        ((TextView)findViewById(R.id.hdr_label)).setText(getIntent().getStringExtra("tl"));
        db = new DbHelper(getApplicationContext());
        // The -1 default makes onStart skip loading and save skip writing.
        recordId = getIntent().getLongExtra("rid",-1);
        tableName = getIntent().getStringExtra("tn");
        // These column names are the keys for both reading in onStart and writing in save, so they
        // must name the same columns the photo store uses.
        titleKey = getIntent().getStringExtra("dcn1");
        descrKey = getIntent().getStringExtra("dcn2");

        // separator
        ((ImageView)findViewById(R.id.ico_hrsep)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.descr_etv)).append("\n"+"------"+"\n");
            }
        });

        // date/time - title
        ((ImageView)findViewById(R.id.ico_dt_title)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both formats follow the device's locale and 12/24-hour setting, so the inserted
                // stamp matches the system clock display.
                java.text.DateFormat dateFormat2use = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                java.text.DateFormat timeFormat2use = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                // The stamp is " * ", then the date, two spaces, the time, then " *  ", appended
                // after any existing title text.
                String buff =  " * "+dateFormat2use.format(new Date())+"  "+timeFormat2use.format(new Date())+" *  ";
                ((EditText)findViewById(R.id.title_etv)).append(buff);
            }
        });
        // date/time
        ((ImageView)findViewById(R.id.ico_dt)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                java.text.DateFormat dateFormat2use = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                java.text.DateFormat timeFormat2use = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                String buff =  " * "+dateFormat2use.format(new Date())+"  "+timeFormat2use.format(new Date())+" *  ";
                ((EditText)findViewById(R.id.descr_etv)).append(buff);
            }
        });
        // OK
        ((ImageButton)findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save(view);
            }
        });
        // CANCEL
        ((ImageButton)findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // footer menu
        footerAnimator = new FooterAnimator();
        footerAnimator.setupFooterMenu(activity);
    }

    protected void onDestroy () {
        // Releases the helper opened in onCreate, which save and onStart both use.
        if (db != null) { db.close(); }
        super.onDestroy();
    }

    protected void onResume () {
        super.onResume();
    }

    /**
     * Both fields are filled from storage on the first start only, so text typed before the
     * activity was stopped is kept.
     */
    protected void onStart () {
        super.onStart();
        if (recordId > -1 && !fieldsLoaded) { // if valid recordId
            fieldsLoaded = true;
            ContentValues contentValues = null;
            // Uses the same photo-table check as save, so a record of any other table is never
            // loaded.
            if (tableName.equals(getResources().getString(R.string.db_tbl_cuphoto))) {
                contentValues = PhotoDatabase.getPhotoValues(recordId, activity, db);
            }

            // Null when the table is not the photo table or the lookup returns nothing; the fields
            // then keep their current text.
            if (contentValues != null) {
                ((EditText) findViewById(R.id.title_etv)).setText(contentValues.getAsString(titleKey));
                ((EditText) findViewById(R.id.descr_etv)).setText(contentValues.getAsString(descrKey));
            }
        }
    }



}
