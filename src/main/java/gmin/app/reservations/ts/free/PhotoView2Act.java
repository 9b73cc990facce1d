/*
 * Shows one image file, whose path comes from the "ifp" extra, in a zoomable view. onCreate checks
 * the file and uses its name as the title. onStart shows the spinner and, after 100 ms, loads the
 * image through loadPhoto, whose callbacks hide the spinner on success or error.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.data.UiUtils;

public class PhotoView2Act extends Activity {
	Activity activity = this;
	private String filePath = null;

	public static void loadPhoto(final Context context, String fileName, final ImageView imageView, final View progressDialog) {
		String abs_path = "file:///" + fileName;
		Picasso.with(context).load(abs_path).noFade().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView, new Callback() {
			@Override
			public void onSuccess() {
				progressDialog.setVisibility(View.GONE);
			}
	
			@Override
			public void onError() {
				progressDialog.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.applyActivityTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_photo_viewer);
		activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
		//set incoming parameter values to controls
		if (getIntent().hasExtra("ifp")) {
			if (getIntent().getStringExtra("ifp") != null && !getIntent().getStringExtra("ifp").isEmpty()) {
				filePath = getIntent().getStringExtra("ifp");
				File infile = new File(filePath);
				// For an unreadable file or a directory, onCreate returns here: the title is left
				// unset and ok_btn gets no listener, although filePath is already set.
				if (!infile.canRead()) {
					return;
				}
				if (infile.isDirectory()) {
					return;
				} else {
					((TextView)findViewById(R.id.title_tv)).setText(infile.getName());
				}
			}
		} 

		((View)findViewById(R.id.ok_btn)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		// The 100 ms delay runs the load after the layout is shown; the zoom limit is then set to
		// 10x.
		new Handler().postDelayed(new Runnable() { public void run() {    
			loadPhoto(activity, filePath, (ImageView)findViewById(R.id.imageView1), findViewById(R.id.running_circle_progress_rl));
			((ZoomImageView)activity.findViewById(R.id.imageView1)).setMaxZoom(10f); 
		}}, 100); 
	}
	

}
