/*
 * Shows a popup of four target-mode buttons and reports the tapped one to the caller. Each
 * button's click listener dismisses the popup and then calls sendButtonMessage, which posts a
 * Message to a Handler wrapping the caller's callback. The callback therefore runs later through
 * that Handler's looper, not inside the click. It receives the button id in arg1 and its label
 * text in obj.
 */
package app.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import app.ui.DialogBuilder;
import gmin.app.reservations.ts.free.R;

public class MassMessageTargets {
	/**
	 * The view must be a Button, or the cast fails; the result is always true.
	 */
	public static boolean sendButtonMessage(View clickedButton,
			Handler.Callback callbackNotify) {
		Handler handler;

		// A new Handler is built per call on the calling thread's looper, so delivery is queued
		// rather than immediate.
		handler = new Handler(callbackNotify);

		Message msg = new Message();
		msg.arg1 = clickedButton.getId();
		msg.obj = ((Button) clickedButton).getText().toString();
		handler.sendMessage(msg);

		return true;
	}

	public static void showTargetDialog(	final Activity ctx,
											final View relativeView,
											String title,
											final Handler.Callback callbackNotify) {
		View dlgView;
		final PopupWindow popup;
		DialogBuilder dlg;
		int[] buttons = { R.id.btn_grpmsg_mode_cugrp,
							R.id.btn_grpmsg_mode_rsvgrp,
							R.id.btn_grpmsg_mode_rsvdate,
							R.id.btn_grpmsg_mode_employee };
		int currentTheme;

		dlg = new DialogBuilder();
		dlg.create(ctx, R.layout.mass_msg_target_dlg_hr3css);
		dlgView = dlg.getContentView();
		popup = dlg.getPopupWindow();
		dlg.setTitle(title);

		for (int i = 0; i < buttons.length; i++) {
			dlgView.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The popup is dismissed before the message is posted.
					popup.dismiss();
					sendButtonMessage(arg0, callbackNotify);
				}
			});
		}

		currentTheme = UiUtils.getSavedTheme(ctx);
		dlg.show(ctx, relativeView, currentTheme);
	}
}
