/*
 * Shows one stored photo record, identified by the "id", "pfd" and "cn" extras, with its title,
 * description and file location. It also offers an info toggle, description editing, sharing to
 * WhatsApp and deletion. onCreate reads the record to build the file path and the footer; onResume
 * reads the title and description again, so changes made in EditDescrTextAct appear on return;
 * onStart loads the image after 100 ms. Delete goes through a confirm dialog whose callback
 * removes the record and returns RESULT_OK. dbHelper serves all of these calls and is closed in
 * onDestroy.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;

import app.data.DeleteConfirmDialog;
import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.PhotoDatabase;
import app.data.PhotoFileManager;
import app.data.UiUtils;
import app.data.WhatsAppSupport;

public class PhotoViewAct extends Activity {
	Activity activity = this;
	private DbHelper dbHelper;
	private String photoFolder;
	private String  contactName;
	long recordId = -1;
	private String photoFilePath;
	/**
	 * Tracks whether info_views_ll is shown; info_btn flips it, and it starts false.
	 */
	boolean infoVisible;
	private FooterAnimator footerAnimator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.applyActivityTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.photo_view_dialog);
		dbHelper = new DbHelper(getApplicationContext());
		recordId = getIntent().getLongExtra("id", -1);
		photoFolder = getIntent().getStringExtra("pfd");
		contactName = getIntent().getStringExtra("cn");
		//set info fields container invisible
		activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
		findViewById(R.id.info_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean t = infoVisible;
				View infoViewsContainer = activity.findViewById(R.id.info_views_ll);
				if (!t) {
					infoViewsContainer.setVisibility(View.VISIBLE);
					infoVisible = true;
				}
				else {
					infoViewsContainer.setVisibility(View.GONE);
					infoVisible = false;
				}
			}
		});
		findViewById(R.id.ico_edit_desc).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, EditDescrTextAct.class);
				// Passes the record id, a title, and the photo table and column names, so the
				// editor writes the title and description into this record.
				intent.putExtra("rid", new Long(recordId));
				intent.putExtra("tl", contactName+" / "+
						activity.getString(R.string.take_photo));
				intent.putExtra("tn", activity.getString(R.string.db_tbl_cuphoto));
				intent.putExtra("dcn1", activity.getString(R.string.tc_cuphoto_title));
				intent.putExtra("dcn2", activity.getString(R.string.tc_cuphoto_descr));
				startActivity(intent);
			}
		});
		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}});
		findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog reports the pressed button to deleteCallback in msg.arg1.
				DeleteConfirmDialog.showDeleteDialog(arg0, "?", "", deleteCallback, false);
			}});
		//init variables
		infoVisible = false;
		// Needs a record id and a non-blank folder; otherwise photoFilePath stays null, and the
		// share button and footer are not set up.
		if (recordId != -1 && photoFolder != null && photoFolder.trim().length() > 0) {
			ContentValues photoValues = PhotoDatabase.getPhotoValues(recordId, activity, dbHelper);
			if (photoValues == null) return;
			photoFilePath = photoFolder+"/"+photoValues.getAsString(activity.getString(R.string.tc_cuphoto_fname));
			File[] storageDetails = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
			// Cuts the first external files dir before its "Android" segment. For
			// "/storage/emulated/0/Android/data/x/files", indexOf gives 20, and substring(0, 19)
			// gives "/storage/emulated/0". A path without "Android" makes substring throw.
			String baseFolder = storageDetails[0].toString();
			baseFolder = baseFolder.substring(0, baseFolder.indexOf("Android")-1);
			// A folder under that base gets the device-storage label, and the path is shown with
			// the base removed.
			if (photoFolder.startsWith(baseFolder)) {
				((TextView)(findViewById(R.id.file_lbl_tv))).setText(activity.getString(R.string.text_File).replace(":", " ")+"( "+getString(R.string.text_DeviceStorageC).replace(":", "")+" ): ");
			} else {
				((TextView)(findViewById(R.id.file_lbl_tv))).setText(activity.getString(R.string.text_File)+": ");
			}
			((TextView)(findViewById(R.id.file_path_tv))).setText(photoFolder.replace(baseFolder, "")+"/"+photoValues.getAsString(activity.getString(R.string.tc_cuphoto_fname)));
			File file = new File(photoFilePath);
			if (!WhatsAppSupport.isWhatsAppInstalled(activity)) {
				findViewById(R.id.share_btn).setVisibility(View.GONE);
			} else {
				findViewById(R.id.share_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.share_btn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent share = new Intent(Intent.ACTION_SEND);
						File file = new File(photoFilePath);
						// The FileProvider authority is the package name plus ".provider" and must
						// match a provider declared for the app; the content URI is also passed as
						// the stream.
						share.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName()+".provider", file), "image/*");
					    share.putExtra(Intent.EXTRA_STREAM, share.getData());
					    // The read grant covers the content URI, set as data and as the stream.
					    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					    // Limits the share to the WhatsApp package, so the chooser only offers
					    // that app.
					    share.setPackage(getString(R.string.whatsApp_pkg_name));
					    startActivity(Intent.createChooser(share, getResources().getText(R.string.text_Send)));
					}
				});
			}
			footerAnimator = new FooterAnimator();
			footerAnimator.setupFooterMenu(activity);
			// Themes above 4 give the four footer buttons the lightblue2 background.
			if (UiUtils.getSavedTheme(activity) > 4) {
				findViewById(R.id.share_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
				findViewById(R.id.info_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
				findViewById(R.id.delete_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
				findViewById(R.id.ok_btn).setBackgroundResource(R.drawable.act_fotterbtn_th_lightblue2);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null) dbHelper.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and again after the description editor closes, refreshing the title
		// and info text from the database.
		if (dbHelper != null) {
			ContentValues photoValues = PhotoDatabase.getPhotoValues(recordId, activity, dbHelper);
			if (photoValues == null) return;
			((TextView)findViewById(R.id.title_tv)).setText(photoValues.getAsString(activity.getString(R.string.tc_cuphoto_title)));
			((TextView)findViewById(R.id.info_tv)).setText(photoValues.getAsString(activity.getString(R.string.tc_cuphoto_descr)));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		// Shows the spinner, then loads the image 100 ms later; the loader is given the spinner to
		// hide, and the zoom is capped at 10x.
		new Handler().postDelayed(new Runnable() { public void run() {    
			PhotoFileManager.loadImage(activity, photoFilePath, (ImageView)findViewById(R.id.imageView1)
									, findViewById(R.id.running_circle_progress_rl));
			((ZoomImageView)activity.findViewById(R.id.imageView1)).setMaxZoom(10f);
		}}, 100); 
	}

	/**
	 * Only the ok_btn answer deletes the record, returns RESULT_OK and closes the viewer; any
	 * other button does nothing. It returns false either way.
	 */
	Callback deleteCallback = new Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.arg1){
			case R.id.ok_btn:
				PhotoDatabase.deletePhoto(recordId, activity, dbHelper);
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
			return false;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
	}
}
