/*
 * Lets the user rename a servant row and edit its note, then writes both back to the database.
 * onCreate takes the row id from the servant_id extra, resolves the table name and wires the
 * buttons. onStart reloads the row into the form each time the screen comes back, including after
 * the list position editor returns. OK updates the name and note columns by _id and finishes with
 * RESULT_OK, while Cancel finishes with RESULT_CANCELED; both send servant_db_id back.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.data.DbHelper;
import app.data.FooterAnimator;
import app.data.UiUtils;

// Edits the name and note of an existing servant row in the group table.

public class UpdateServantActivity extends Activity {
	
	/**
	 * Static and set in onCreate from the db_tbl_cugrp resource; loadServant and the OK branch
	 * need it to be set first.
	 */
	static String tableName;
	/**
	 * Row id from the servant_id extra; -1 means none was given.
	 */
	long servantDbId = -1;
	
	// views
	private EditText nameEdit = null;
	private EditText noteEdit = null;
	
	private FooterAnimator helper;
	
	private Dialog dialog = null;
	
	
	/**
	 * Fetches the single row whose _id matches and fills the name field, the note field and the
	 * position button. If no row matches, the fields keep their current text. Column names come
	 * from string resources, so they have to match the table's columns.
	 */
	private void loadServant(long id) {
		
		DbHelper dbHelper = new DbHelper(  getApplicationContext());
		
		String columns[] = new String[] {"_id", 	
				getApplicationContext().getResources().
				 getString( R.string.tc_cugrp_name),					
				getApplicationContext().getResources().
				 getString( R.string.tc_cugrp_note),					
				getApplicationContext().getResources().
				 getString( R.string.tc_cugrp_is_default),					
				getApplicationContext().getResources().
				 getString( R.string.tc_cugrp_available),
				getApplicationContext().getResources().
				 getString( R.string.tc_grp_list_position),	
				getApplicationContext().getResources().
				 getString( R.string.tc_cugrp_const_id)
		};
		
		Cursor mCursor;
		String selection = "_id = ?";
		// The id is bound as a string argument to the _id placeholder.
		String[] selectionArgs = {""+id};
		mCursor = dbHelper.getReadableDatabase().query(
                										tableName,							   
                										columns,                							   
                										selection,                							   
                										selectionArgs,                							   
                										null,                							   
                										null,                							   
                										null,                							   
                										null);   
		
		// The stored list position is zero-based and is shown one-based, so a stored 0 appears as
		// "1".
		if( mCursor != null && mCursor.moveToFirst()) {
		    nameEdit.setText( mCursor.getString(mCursor.getColumnIndex(
		    		getApplicationContext().getResources().
		    		 getString(R.string.tc_cugrp_name))));
		    noteEdit.setText(mCursor.getString(mCursor.getColumnIndex( 
		    		getApplicationContext().getResources().
		    		 getString(R.string.tc_cugrp_note))));
		    
		    ((Button)this.findViewById( R.id.dialog_position_btn)).
		    setText( mCursor.getInt(
		    		mCursor.getColumnIndex( 
				    		getApplicationContext().getResources().
				    		 getString(R.string.tc_grp_list_position))) + 1 + "");
		}
			
		// The cursor and the helper are closed whether or not a row was found.
		if( mCursor != null)
			mCursor.close();
		
		dbHelper.close();
	}

	
	// onClick Ok/Cancel
	public boolean onButtonClick( View view) {    	
		// The OK and Cancel branches finish the activity; any other view id only returns true.
		Intent data = new Intent();
	   	
		if( view.getId() == R.id.ok_btn) {
	   		DbHelper dbHelper = new DbHelper(  getApplicationContext());
	   		ContentValues args = new ContentValues();
	   		args.clear();
	   		// Name and note are trimmed before storing, and the row's other columns are left
	   		// unchanged.
	   		args.put(getApplicationContext().getResources().
	   				 getString( R.string.tc_cugrp_name), 
	   				nameEdit.getText().toString().trim());						
	   		args.put(getApplicationContext().getResources().
	   				 getString( R.string.tc_cugrp_note), 
	   				noteEdit.getText().toString().trim());						
							
	   		String where = "_id = ?";
			String[] whereArgs = {""+servantDbId};
			
			dbHelper.getWritableDatabase().
			            			update( tableName, args, where, whereArgs);	
	        dbHelper.close();
							
	        data.putExtra( "servant_db_id", servantDbId);	    	    				
			setResult( RESULT_OK, data);
			finish();
		} // <<< OK	    					
			
	    // <<< CANCEL (just finish)	
		if( view.getId() == R.id.cancel_btn) {
	        data.putExtra( "servant_db_id", servantDbId);
			setResult( RESULT_CANCELED, data);
			finish();		
		}
		
		if( view.getId() == R.id.delete_btn) {
		}
		
		return true;
	}
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState);
	
		UiUtils.applyActivityTheme( this);
		// hide title
		requestWindowFeature( Window.FEATURE_NO_TITLE);
		
		setContentView( R.layout.edit_cu_group);
		
		if( getIntent() != null) {
			if( getIntent().hasExtra( "servant_id"))
				servantDbId = getIntent().getLongExtra( "servant_id", -1);	    	
			
		}
		
		nameEdit = (EditText) this.findViewById(R.id.cu_group_name);
		noteEdit  = (EditText) this.findViewById( R.id.note);
		
		// hide delete btn
		((LinearLayout)((ImageButton)this.findViewById( R.id.ok_btn)).getParent()).removeView( this.findViewById( R.id.delete_btn));

		
		tableName = 
				 getApplicationContext().getResources().
				  getString( R.string.db_tbl_cugrp);
		
		// open list position editor
		((ImageView) this.findViewById(R.id.sort_groups_btn)).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The position editor opens only when a row id is known. onStart reloads the row
				// when this screen returns, so the position button then shows the stored value.
				if( servantDbId == -1)
					return;
				
				Intent intent = new Intent( 
						getApplicationContext(), SetGrpListPositionAct.class);
		        intent.putExtra( "id",  servantDbId);
		        startActivityForResult( intent, 12523);
		    }
		});
		
		// OK
		((ImageButton) this.findViewById( R.id.ok_btn)).
		setOnClickListener(new View.OnClickListener() {
		    public void onClick( View view) {
		    	
		    	onButtonClick( view);
		     }
		});
		// CANCEL
		((ImageButton) this.findViewById( R.id.cancel_btn)).
		setOnClickListener(new View.OnClickListener() {
		    public void onClick( View view) {
		    	
		    	onButtonClick( view);
		     }
		});
		
		helper = new FooterAnimator();
		helper.setupFooterMenu( this);

		
	}
	
	
	@Override
	protected void onDestroy() {
		
				
		super.onDestroy();

		// send data to parent activity
		Intent data =	new Intent();
		data.putExtra("servant_db_id", servantDbId);
		setResult(RESULT_CANCELED, data);

		// dismiss dialog
		if(dialog != null)
			dialog.dismiss();			   
	}
	
	
	
	@Override
	protected void onStart() {
		// Reloading on each start keeps the form in step with the database, but it also replaces
		// any unsaved typed edits with the stored values.
		super.onStart();
		
		// read from db
		loadServant( servantDbId);
	}
}
