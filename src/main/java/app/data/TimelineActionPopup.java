/*
 * Shows a popup of timeline, edit and delete actions for one item and reports the tapped action
 * through a Handler.Callback. Each button dismisses the popup and sends a message with the
 * button's view id in arg1, actionId in arg2 and the item id in obj. Action 4 hides the edit
 * button and the top separator.
 */
package app.data;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.PopupWindow;

import app.ui.DialogBuilder;

import gmin.app.reservations.ts.free.R;

public class TimelineActionPopup
{
	public static boolean sendActionMessage(final View v, final PopupWindow popup, final Handler.Callback callback, final long extraValue , final int actionId)
	{
		popup.dismiss();
		// The Handler binds to the current thread's looper, so the callback runs later on that
		// thread, after the click handler returns.
		Handler h = new Handler(callback);

		Message msg = new Message();
		msg.arg1 = v.getId();
		msg.arg2 = actionId;
		// Stored as a boxed Long, so the receiver must cast obj back to Long.
		msg.obj = extraValue;
		h.sendMessage(msg);
		return false;
	}

	public static void showItemActionsPopup(
			final Activity a,
			final long itemId,
			final int actionId,
			final View anchorView,
			final String popupTitle,
			final Handler.Callback callback)
	{
		anchorView.getContext();
		DialogBuilder pW = new DialogBuilder();
		pW.create(a,
				R.layout.edit_tline_del_dlg);
		final View view = pW.getContentView();
		final PopupWindow popup = pW.getPopupWindow();
		pW.setTitle(popupTitle);

		if (actionId == 4)
			view.findViewById(R.id.top_sep_ln).setVisibility(View.GONE);

		view.findViewById(R.id.timeline_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				sendActionMessage(v, popup, callback, itemId, actionId);
			}
		});

		view.findViewById(R.id.edit_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				sendActionMessage(v, popup, callback, itemId, actionId);
			}
		});

		view.findViewById(R.id.delete_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				sendActionMessage(v, popup, callback, itemId, actionId);
			}
		});


		if (actionId == 4)
			view.findViewById(R.id.edit_btn).setVisibility(View.GONE);

		pW.show(a, anchorView, UiUtils.getSavedTheme(a));

		return;
	}
}
