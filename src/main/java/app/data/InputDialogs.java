/*
 * Shows a popup text-entry dialog and sends the entered text back through a Handler message.
 * showEditDialog builds the popup with DialogBuilder and fills in the trimmed name. On OK it
 * closes the popup and calls sendViewMessage, which posts the trimmed text in obj and the clicked
 * view's id in arg1 to the given callback.
 */
package app.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.ts.free.R;

import app.ui.DialogBuilder;

public class InputDialogs {

    /**
     * Handler(callback) binds to the calling thread's Looper, so this must run on a thread that
     * has one, such as the UI thread. The callback then runs later on that thread, not inside this
     * call. Returns true.
     */
    public static boolean sendViewMessage(String s, View view, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = view.getId();
        message.obj = s;
        handler.sendMessage(message);
        return true;
    }

    /**
     * The title decides password mode: when it starts with either password label, the field shows
     * the typed text and accepts at most 32 characters. name must not be null, since it is
     * trimmed.
     */
    public static void showEditDialog(final Activity activity, final View v7_view, final String title, String name, final Handler.Callback callback ) {
        final DialogBuilder dlgb = new DialogBuilder();
        dlgb.create(activity, R.layout.name_edit_dlg);
        final View dialogView = dlgb.getContentView();
        final PopupWindow warnDialog = dlgb.getPopupWindow();
        dlgb.setTitle(title);
        ((TextView)dialogView.findViewById(R.id.et_lbl)).setVisibility(View.GONE);

        // Password prompts show the typed text and are limited to 32 characters
        if (title.startsWith(activity.getString(R.string.text_NewPasswordC)) || title.startsWith(activity.getString(R.string.text_PasswordC))  ) {
            ((EditText) dialogView.findViewById(R.id.name_edit)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            ((EditText) dialogView.findViewById(R.id.name_edit)).setHint(R.string.text_hintMax32Letters);
            ((EditText) dialogView.findViewById(R.id.name_edit)).setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
        }
        ((EditText)dialogView.findViewById(R.id.name_edit)).setText(name.trim());

        dialogView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                warnDialog.dismiss();
                // v is the OK button, so arg1 carries R.id.ok_btn and not the id of v7_view;
                // callbacks must test for that id.
                sendViewMessage(((EditText)dialogView.findViewById(R.id.name_edit)).getText().toString().trim(), v, callback);
            }
        });

        dlgb.show(activity, v7_view, UiUtils.getSavedTheme(activity));

        return;
    }


}
