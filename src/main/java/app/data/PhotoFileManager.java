/*
 * Keeps customer photo files under the photo folder of the configured backup path in step with the
 * photo table, and shows them as thumbnails. Static methods delete the image file and a second
 * file with a "t" prefix, for one photo or for one customer, checking each path against the folder
 * first. An instance, built with an activity and a DbHelper, fills R.id.photo_list and handles
 * tap, long press and confirmed delete through deleteCallback. importPhoto copies a picked file
 * into the folder and records it. Methods that use the configured path stop when it is null or
 * empty.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gmin.app.reservations.ts.free.PhotoViewAct;
import gmin.app.reservations.ts.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.ui.PhotoThumbView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class PhotoFileManager {

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check. The
     * target must begin with the folder plus a separator: with folder /d/photos, "../x.jpg"
     * resolves to /d/x.jpg and fails, and /d/photos2/a also fails. An IOException counts as
     * outside, so that file is skipped.
     */
    private static boolean isInsideDir(String dirPath, File file) {
        try {
            String base = new File(dirPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void deleteAllPhotoFiles(long customerId, Activity activity, DbHelper dbHelper) {

        new ConfigDbSetup(activity);
        ContentValues configValues = ConfigDbSetup.loadConfigValues(activity);
        String bcpPath = configValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPath == null) return;
        if (bcpPath.equals("")) return;

        bcpPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);

        // Runs while the rows still exist, since the file names come from them; the PhotoDatabase
        // callers delete the rows afterwards. A customerId of -9999 covers every customer's
        // photos.
        ArrayList<ContentRow> photoRows = PhotoDatabase.getPhotoRows(customerId, activity, dbHelper);
        if (photoRows == null)
            return;

        for (ContentRow photoRow : photoRows) {
            String fileName = photoRow.getValues().getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
            File file = new File(bcpPath + "/" + fileName);
            if (isInsideDir(bcpPath, file)) {
                try {
                    // File.delete returns false instead of throwing for a missing file, so an
                    // absent file is simply skipped; any exception is ignored and the loop
                    // continues.
                    file.delete();
                } catch (Exception e) {
                }
            }
            // The second file uses the same name with a "t" prefix, e.g. tIMG1.jpg beside
            // IMG1.jpg, and is checked against the folder separately.
            file = new File(bcpPath + "/t" + fileName);
            if (isInsideDir(bcpPath, file)) {
                try {
                    file.delete();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void deletePhotoFile(long photoId, Activity activity, DbHelper dbHelper) {

        new ConfigDbSetup(activity);
        ContentValues configValues = ConfigDbSetup.loadConfigValues(activity);
        String bcpPath = configValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPath == null) return;
        if (bcpPath.equals("")) return;

        bcpPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);

        // Null means no row with this id, so there is no file name to delete.
        ContentValues photoRow = PhotoDatabase.getPhotoValues(photoId, activity, dbHelper);
        if (photoRow == null)
            return;

        String fileName = photoRow.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
        File file = new File(bcpPath + "/" + fileName);
        if (isInsideDir(bcpPath, file)) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
        file = new File(bcpPath + "/t" + fileName);
        if (isInsideDir(bcpPath, file)) {
            try {
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    public static void loadImage(Context context, String path, final ImageView imageView, final View progress) {
        // NO_CACHE and NO_STORE make Picasso neither read nor write its memory cache, so a file
        // rewritten under the same path is loaded fresh. The progress view is hidden whether the
        // load succeeds or fails.
        Picasso.with(context).load("file:///" + path).noFade().memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Set up as a field initializer, but it reads activity and dbHelper only when a message
     * arrives, after the constructor has set them. It acts only on arg1 equal to R.id.delete_btn,
     * expects msg.obj to be a boxed long photo id, and returns false on every path.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            boolean found = false;

            if (msg.arg1 == R.id.delete_btn) {

                new ConfigDbSetup(activity);
                ContentValues configValues = ConfigDbSetup.loadConfigValues(activity);
                String bcpPath = configValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
                if (bcpPath == null) return false;
                if (bcpPath.equals("")) return false;

                bcpPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);
                long photoId = (long) msg.obj;

                ContentValues photoRow = PhotoDatabase.getPhotoValues(photoId, activity, dbHelper);
                if (photoRow == null)
                    return false;

                String fileName = photoRow.getAsString(activity.getResources().getString(R.string.tc_cuphoto_fname));
                File file = new File(bcpPath + "/" + fileName);
                if (isInsideDir(bcpPath, file)) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        // A failure here returns before the row is deleted, so the row and its
                        // list entry stay.
                        return false;
                    }
                }
                file = new File(bcpPath + "/t" + fileName);
                // Unlike the static methods, this path deletes the prefixed file only if it
                // exists.
                if (isInsideDir(bcpPath, file) && file.exists()) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                        return false;
                    }
                }

                // deletePhoto also calls deletePhotoFile, which still finds the row and tries both
                // files again before the row is removed.
                PhotoDatabase.deletePhoto(photoId, activity, dbHelper);

                int i;
                // Finds the thumbnail with this photoId; i keeps its index after the break, so
                // removeViewAt removes that view. If none matches, the list is left as is.
                for (i = 0; i < ((LinearLayout) activity.findViewById(R.id.photo_list)).getChildCount(); i++) {
                    if (((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i) instanceof PhotoThumbView) {
                        if (((PhotoThumbView) (((LinearLayout) activity.findViewById(R.id.photo_list)).getChildAt(i))).photoId == photoId) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found == true) {
                    ((LinearLayout) activity.findViewById(R.id.photo_list)).removeViewAt(i);
                }

                return false;
            }

            return false;
        }
    };


    /**
     * Both fields are set once by the constructor and used by deleteCallback and the instance
     * methods.
     */
    DbHelper dbHelper;
    Activity activity;

    public PhotoFileManager(Activity activity, DbHelper dbHelper) {
        this.activity = activity;
        this.dbHelper = dbHelper;
    }

    /**
     * Lays out the customer's photos as thumbnails in R.id.photo_list. A tap opens the photo
     * record in PhotoViewAct; a long press deletes it after confirmation (deleteCallback).
     */
    public void showPhotoList(long customerId, final String contactName) {
        LinearLayout photoList = (LinearLayout) activity.findViewById(R.id.photo_list);
        photoList.removeAllViews();
        String bcpPath = ConfigDbSetup.queryConfigValue(activity, activity.getString(R.string.app_cfg_param_bcp_path));
        if (bcpPath == null || bcpPath.equals("")) return;
        final String photoFolder = bcpPath + "/" + activity.getString(R.string.photo_dir);
        ArrayList<ContentRow> photoRows = PhotoDatabase.getPhotoRows(customerId, activity, dbHelper);
        if (photoRows == null) return;

        // Thumbnails are square, sized in pixels from R.dimen.photoThumb_size, and Picasso resizes
        // and center-crops each file to that square.
        int size = activity.getResources().getDimensionPixelSize(R.dimen.photoThumb_size);
        for (ContentRow photoRow : photoRows) {
            final PhotoThumbView thumb = new PhotoThumbView(activity);
            thumb.photoId = photoRow.getId();
            photoList.addView(thumb, new LinearLayout.LayoutParams(size, size));
            Picasso.with(activity).load(new File(photoFolder, photoRow.getValues().getAsString(activity.getString(R.string.tc_cuphoto_fname))))
                    .resize(size, size).centerCrop().into(thumb);
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PhotoViewAct.class);
                    intent.putExtra("id", thumb.photoId);
                    intent.putExtra("pfd", photoFolder);
                    intent.putExtra("cn", contactName);
                    activity.startActivity(intent);
                }
            });
            thumb.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Only the OK button leads on: the handler builds a new Message with arg1
                    // R.id.delete_btn and the id in obj, the form deleteCallback checks for. The
                    // long is autoboxed, matching its cast back to long.
                    DeleteConfirmDialog.showDeleteDialog(v, "?", "", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.arg1 != R.id.ok_btn) return false;
                            Message delete = new Message();
                            delete.arg1 = R.id.delete_btn;
                            delete.obj = thumb.photoId;
                            return deleteCallback.handleMessage(delete);
                        }
                    }, false);
                    // Returning true consumes the long press, so the click listener does not also
                    // open the photo.
                    return true;
                }
            });
        }
    }

    /**
     * Copies the file at path into the photo directory under the same name, or a numbered name
     * when that one is taken, records it for customerId and deletes the source. Configuration
     * comes from the activity field, not the context argument. A failed copy returns without
     * inserting a row or deleting the source.
     */
    public void importPhoto(Context context, long customerId, String path) {
        if (path == null) return;
        if (path.equals("")) return;

        String fileName;
        try {
            File file = new File(path);
            fileName = file.getName();
            file.getAbsolutePath().replace(file.getName(), "");
        } catch (Exception e) {
            return;
        }

        new ConfigDbSetup(activity);
        ContentValues configValues = ConfigDbSetup.loadConfigValues(activity);
        String bcpPath = configValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        if (bcpPath == null) return;
        if (bcpPath.equals("")) return;
        bcpPath = bcpPath + "/" + activity.getResources().getString(R.string.photo_dir);

        int cnt;
        byte[] buf;
        InputStream localInputStream;
        OutputStream localOutputStream;
        try {
            buf = new byte[1024];
            File photoDir = new File(bcpPath);
            // If mkdirs fails, the FileOutputStream below throws and the method returns before any
            // row is inserted.
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
            localInputStream = new FileInputStream(path);
            // An existing photo with the same file name gets a numbered prefix for the new one,
            // so two imports of equal names keep their own files.
            String baseName = fileName;
            // For example, if a.jpg exists the name becomes 1_a.jpg, and if that exists too,
            // 2_a.jpg; the prefix is always applied to the original name, not stacked.
            for (int n = 1; new File(bcpPath + "/" + fileName).exists(); n++) {
                fileName = n + "_" + baseName;
            }
            localOutputStream = new FileOutputStream(bcpPath + "/" + fileName);
            // read returns how many bytes it filled, so only cnt bytes are written: a 2500-byte
            // file goes out as 1024, 1024 and 452 bytes.
            while ((cnt = localInputStream.read(buf)) != -1) {
                localOutputStream.write(buf, 0, cnt);
            }
            localInputStream.close();
            localOutputStream.flush();
            localOutputStream.close();
            //delete the file from source location!
            new File(path).delete();
        } catch (Exception e) {
            return;
        }

        ContentValues values = new ContentValues();
        // Only the customer id and the final, possibly numbered, file name are stored; title and
        // description stay unset.
        values.put(activity.getResources().getString(R.string.tc_cuphoto_cuId), customerId);
        values.put(activity.getResources().getString(R.string.tc_cuphoto_fname), fileName);
        PhotoDatabase.insertPhoto(values, activity, dbHelper);

        //delete the file from source location!
        new File(path).delete();
    }

}
