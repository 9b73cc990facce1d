/*
 * Shows vehicles from the database in a RecyclerView, filtered by search text and, when an owner
 * id arrives in the intent, by owner. onCreate reads the "md" and "oid" extras, then wires the
 * search field, the add button and the list. reloadList rebuilds the adapter from VehicleDao rows
 * when the search text changes, on each resume and after okCallback deletes the selected vehicles.
 * The footer info bar starts hidden, and the back key hides it first if it is showing, before it
 * finishes the screen.
 */
package gmin.app.reservations.ts.free.vehicles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.ts.free.R;

import app.vehicles.list.VehicleEntry;
import app.vehicles.list.VehicleListAdapter;

import java.util.ArrayList;
import java.util.List;

import screen.ScreenUtils;

import app.data.UserDao;
import app.data.DbHelper;
import app.data.ContentRow;
import app.data.VehicleDao;
import app.data.UiUtils;

public class ActVehiclesList extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	private Activity activity=this;
	private Handler handler;

	private DbHelper dbHelper;
	private String searchText =null;
	private boolean reloading=false;
	private int displayMode=0;
	/**
	 * -2 means "no owner filter" throughout this class and is distinct from -1, which is the "no
	 * owner" value sent to ActVehicle.
	 */
	private long ownerId=-2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiUtils.applyActivityTheme(this.activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_vehicles_list);
		findViewById(R.id.fotter_infobar).setVisibility(View.GONE);
		dbHelper=new DbHelper(this.getApplicationContext());
		handler =new Handler();
		this.reloading =false;
		if( getIntent()!=null && getIntent().hasExtra("md") ){
			displayMode =getIntent().getIntExtra("md",0);
		}
		if( getIntent()!=null && getIntent().hasExtra("oid") ){
			ownerId =getIntent().getLongExtra("oid",-2);
		}
		// With a fixed owner, the search field is disabled and shows the owner's name instead of
		// accepting search input.
		if(ownerId!= -2){
			findViewById(R.id.cu_filter_ico).setVisibility(View.GONE);
			findViewById(R.id.search_etv).setEnabled(false);
			((EditText)findViewById(R.id.search_etv)).setText( UserDao.formatUserName(activity,dbHelper,ownerId, 2) );
		}
		this.layoutManager = new LinearLayoutManager(this);
		rowsRecyclerView = (RecyclerView) findViewById(R.id.rows_recycler_view);
		this.rowsRecyclerView.setLayoutManager(this.layoutManager);
		// Search:
		((EditText)findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence pSeq, int pStart,int pCnt, int pAfter) {}
			@Override
			public void onTextChanged(CharSequence pSeq, int pStart, int pBefore,int pCnt) {}
			@Override
			public void afterTextChanged(Editable pEtb) {
				if(pEtb.toString()==null) return;
				// Text shorter than two characters clears the filter, so "A" shows every row while
				// "AB" keeps only registration numbers containing "AB", matched case-sensitively
				// by String.contains.
				if(pEtb.toString().length() >=2)	searchText = pEtb.toString();
				else searchText ="";
				reloadList();
			}
		});
		( (EditText)findViewById(R.id.search_etv)).setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v,boolean pHasFocus){
				hideFooterInfobar(activity);
			}
		});
		View lCreateBtn=findViewById(R.id.main_add_round_btn);
		lCreateBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View pView) {
				Intent lNewTaskIntent=new Intent(ActVehiclesList.this, ActVehicle.class);
				// The new vehicle gets the current owner filter, or -1 (no owner) when there is
				// none. onResume() reloads the list on return.
				lNewTaskIntent.putExtra("oid", ownerId == -2 ? -1 : ownerId);
				ActVehiclesList.this.startActivityForResult(lNewTaskIntent, 20010);
			}
		});
	}

	/**
	 * Returns true for every message, marking it handled without doing anything.
	 */
	final Handler.Callback ignoreCallback =new Handler.Callback(){
		@Override
		public boolean handleMessage(Message pMsg) {
			return true;
		}
	};

	/**
	 * Acts only on the OK button and returns false either way. It casts the current adapter, so
	 * reloadList must have set one before this runs, and every id selected there is deleted before
	 * the list is rebuilt.
	 */
	Handler.Callback okCallback =new Handler.Callback(){
		@Override
		public boolean handleMessage(Message pMsg) {
			if(pMsg.arg1!=R.id.ok_btn) return false;
			for( Long lToDelId: ((VehicleListAdapter)adapter).getSelectedIds() ){
				VehicleDao.deleteById(lToDelId, activity, dbHelper);
			}
			reloadList();
			return false;
		}
	};

	private void clearOwnerFilter(){
	}

	private void reloadList(){
		hideFooterInfobar(activity);
		if(this.ownerId==-2) clearOwnerFilter();
		// Rows keep the order returned by listByOilChange, since the filters below only drop rows.
		List<ContentRow> dbRowsList =VehicleDao.listByOilChange(this.activity,this.dbHelper);
		ArrayList<VehicleEntry> basicRowEntriesList =new ArrayList<VehicleEntry>();
		int iLisRowIdx=0;
		for( ContentRow lRow : dbRowsList ){
			boolean addThisRow=true;
			// text search:
			addThisRow=( this.searchText ==null || this.searchText.isEmpty() );
			if(!addThisRow){
				if(	lRow.getValues().getAsString( this.getString(R.string.tc_veh_registration_no) )!=null &&
					lRow.getValues().getAsString( this.getString(R.string.tc_veh_registration_no) ).contains(this.searchText)	){
					addThisRow=true;
				}else{
					addThisRow=false;
				}
			}
			// The owner check runs after the text check and can only remove a row, never restore
			// it.
			if(this.ownerId !=-2){
				if(this.ownerId != lRow.getValues().getAsLong(	this.getString(R.string.tc_veh_owner_id)).longValue()  ) addThisRow=false;
			}
			// display:
			if(addThisRow){
				String dCompletionResOrComment=null;
				dCompletionResOrComment=lRow.getValues().getAsString( this.getString(R.string.tc_hist_closing_comment) );
				// A comment longer than 50 characters is cut to its first 47; one of exactly 50
				// stays whole.
				if(dCompletionResOrComment!=null && dCompletionResOrComment.length()>50)	dCompletionResOrComment =dCompletionResOrComment.substring(0,47);
				VehicleEntry lSetupVehicle =new  VehicleEntry(
						lRow.getId(), lRow.getValues().getAsLong(getString(R.string.tc_veh_owner_id)).longValue(), 
						lRow.getValues().getAsInteger(getString(R.string.tc_veh_type)).intValue(), 
						lRow.getValues().getAsString(getString(R.string.tc_veh_registration_no))
						);
				// iLisRowIdx always equals the list's current size, so this insert appends and the
				// list stays in database order.
				basicRowEntriesList.add(
						iLisRowIdx,
						lSetupVehicle
				);
				// increment the list index for OK items only:
				iLisRowIdx++;
			}//END IF addThisRow
		}
		// A new adapter is built on every reload, so any selection held by the previous adapter is
		// dropped.
		this.adapter = new VehicleListAdapter(this, dbHelper, basicRowEntriesList, this.displayMode);
		this.rowsRecyclerView.setAdapter(this.adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here picks up vehicles added or changed in ActVehicle once it returns.
		this.reloadList();
		this.adjustRecyclerWidth();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration pNewConfig) {
		super.onConfigurationChanged(pNewConfig);
		this.adjustRecyclerWidth();
		this.adjustFooterHeight();
	}

	private void adjustRecyclerWidth(){
		int lCurrWid= ScreenUtils.getScreenWidth(activity );
		if(lCurrWid >10){
			// The minimum width is the screen width minus the dialog margin on both sides, e.g.
			// 1080 - 2*16 = 1048 pixels; widths of 10 or less are skipped.
			int lNewMinWidth =lCurrWid - 2* getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) ;
			findViewById(R.id.rows_recycler_view) .setMinimumWidth( lNewMinWidth);
		}
	}

	private void adjustFooterHeight(){
		int lCurrWid=ScreenUtils.getScreenHeight(activity);
		if(lCurrWid >20){
			// The footer takes 40% of the screen height, e.g. 2000 * 0.4 = 800 pixels, set both as
			// the minimum and as the layout height.
			int lNewMinWidth =(int)(lCurrWid* 0.4F);
			findViewById(R.id.fotter_infobar_rl) .setMinimumHeight( lNewMinWidth);
			findViewById(R.id.fotter_infobar_rl).getLayoutParams().height= lNewMinWidth;
		}
	}

	@Override
	public boolean onKeyDown(final int pCode,final KeyEvent pEvent) {
		// Back first closes a visible footer, skipping super so the screen stays open; otherwise
		// it sets RESULT_OK and finishes. The method returns false in every case.
		if(pCode==KeyEvent.KEYCODE_BACK){
			if( findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE ){
				this.hideFooterInfobar(this.activity);
				return false;
			}else{
				this.setResult(RESULT_OK);
				finish();
			}
		}
		super.onKeyDown(pCode, pEvent);
		return false;
	}

	/** Hides the footer info bar with an animation ; call this <b>FROM THE UI THREAD  ONLY</b> ! */
	private void hideFooterInfobar(final Activity pActivity){
		// Visibility becomes GONE only when the animation ends, so the bar stays VISIBLE while it
		// animates and a second call in that time starts the animation again.
		if(	findViewById(R.id.fotter_infobar).getVisibility() == View.VISIBLE ){
			Animation lAnim =AnimationUtils.loadAnimation(pActivity.getApplicationContext(), R.anim.anim_hide_fotter_infobar );
			lAnim.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation arg0) {
					pActivity.findViewById(R.id.fotter_infobar).setVisibility(View.GONE);
				}
				@Override public void onAnimationRepeat(Animation arg0) {}
				@Override public void onAnimationStart(Animation arg0) {}	});
			pActivity.findViewById(R.id.fotter_infobar).startAnimation(lAnim);
		}
	}//END hideFooterInfobar()

	private RecyclerView rowsRecyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;

}
