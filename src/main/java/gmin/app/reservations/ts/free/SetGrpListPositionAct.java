/*
 * Shows one button per group, in the order CustomGroupDao.getGroupRecords returns, and lets the
 * user pick the slot the chosen group moves to. The header shows that group's name and its current
 * 1-based slot. A tap calls moveGroup with the tapped row's index, which rewrites every group's
 * list position, then returns RESULT_OK. Cancel returns RESULT_CANCELED without writing anything.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.data.ContentRow;
import app.data.CustomGroupDao;
import app.data.DbHelper;
import app.data.UiUtils;

/**
 * Moves the group given by the "id" extra to another place in the group list. Each row is a list
 * position (shown 1-based) with the group that holds it now; a tap moves the group there and
 * stores the positions of all groups 0-based, in list order.
 */
public class SetGrpListPositionAct extends Activity {

	private long groupId = -1;
	private DbHelper dbHelper = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.applyActivityTheme(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.set_grp_list_position_act);

		groupId = getIntent().getLongExtra("id", -1);
		dbHelper = new DbHelper(getApplicationContext());

		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Final because every row's listener reuses it. Its order is taken as the current list
		// order, so the positions moveGroup writes follow it.
		final ArrayList<ContentRow> groups = CustomGroupDao.getGroupRecords(this, dbHelper);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rowParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);
		LinearLayout itemsList = (LinearLayout) findViewById(R.id.items_list_ll);
		for (int i = 0; i < groups.size(); i++) {
			ContentValues values = groups.get(i).getValues();
			if (groups.get(i).getId() == groupId)
				((TextView) findViewById(R.id.hdr_label)).setText(
						values.getAsString(getString(R.string.tc_cugrp_name)) + ":  " + (i + 1));
			// Copied into a final local so each listener keeps its own row index.
			final int position = i;
			Button row = new Button(this);
			row.setBackgroundResource(CustomGroupDao.getServantIconRes(this,
					values.getAsInteger(getString(R.string.tc_cugrp_const_id))));
			UiUtils.applyTextStyle(this, row, R.style.dialog_menu_item_style);
			row.setTextColor(Color.WHITE);
			row.setSingleLine();
			row.setEllipsize(TextUtils.TruncateAt.END);
			row.setText((i + 1) + ".  " + values.getAsString(getString(R.string.tc_cugrp_name)));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					moveGroup(groups, position);
					setResult(RESULT_OK);
					finish();
				}
			});
			itemsList.addView(row, rowParams);
		}
	}

	/**
	 * Takes the group out of the ordered list, puts it back at position and writes every group's
	 * index as its list position. An id not in the list changes nothing.
	 */
	private void moveGroup(ArrayList<ContentRow> groups, int position) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ContentRow row : groups)
			ids.add(row.getId());
		// A boxed Long selects remove(Object), not remove(int), so the id itself is removed rather
		// than the element at that index. Example: ids [10, 20, 30], group 30, tapped row 0.
		// Removal gives [10, 20], insertion gives [30, 10, 20], and the positions written are
		// 30→0, 10→1, 20→2.
		if (!ids.remove(Long.valueOf(groupId)))
			return;
		ids.add(position, groupId);
		// One ContentValues is reused; each put replaces the single key, so each update writes
		// only that group's position.
		ContentValues values = new ContentValues();
		for (int i = 0; i < ids.size(); i++) {
			values.put(getString(R.string.tc_grp_list_position), i);
			CustomGroupDao.updateGroup(ids.get(i), values, this, dbHelper);
		}
	}

	@Override
	protected void onDestroy() {
		if (dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
}
