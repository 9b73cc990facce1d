/*
 * Shows a dialog in which the user picks an hour and a minute from two scrolling columns of
 * buttons, then returns the choice to the caller. onCreate reads the starting time, the column
 * ranges, the minute step and a caller index from the intent. onStart rebuilds both columns and
 * the header time. onResume waits briefly, then highlights and scrolls to the current selection.
 * Clicks on cells update selectedHour or selectedMinute through setSelectedTime, which also
 * rewrites the header, and the OK button sends back the chosen time and the initial time with the
 * unchanged index.
 */
package gmin.app.reservations.ts.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

import app.data.TimeFormatter;
import app.data.UiUtils;

// Time selection dialog with a scrollable hour column and a scrollable minute column

public class TimePickerDlgAct extends Activity {
	
	Activity activity = this;
	
	/**
	 * Theme colours for idle and highlighted cells. They are static, so every instance shares the
	 * values last read in onCreate.
	 */
	private static int offTextColor;
	private static int onTextColor;
	
	// time values as chosen by user in dialog
	private int initialHour = -1;	// initial hour (at the beginning)
	private int initialMinute = -1;	// initial minute (at the beginning)
	private int selectedHour = -1;	// current hour
	private int selectedMinute = -1;// current minute
	private int savedIndex = -1;	// caller's index, returned unchanged
	
	/**
	 * The minute column holds startMinute, startMinute+minuteStep and so on up to endMinute; with
	 * 0, 59 and a step of 15 that is 0, 15, 30 and 45.
	 */
	private int minuteStep = 5;	 // minute grid step
	/**
	 * Inclusive hour range of the hour column, read from the dh and uh extras.
	 */
	private int startHour = 0;
	private int endHour = 23;
	/**
	 * Inclusive minute bounds, read from the dm and um extras.
	 */
	private int startMinute = 0;
	private int endMinute = 59;
	
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		
		super.onCreate( savedInstanceState);	
		UiUtils.applyDialogTheme( activity);			
		
		offTextColor = UiUtils.getThemeColor( activity, R.attr.timepickerItemOffTextColor);
		onTextColor = UiUtils.getThemeColor( activity, R.attr.timepickerItemOnTextColor);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_picker_dlg);
		
		// The starting time from h and m is stored as both initial and selected, so OK can report
		// the original value next to the new one.
		if( getIntent().hasExtra("h"))
			initialHour = selectedHour = getIntent().getIntExtra( "h", -1);
		
		if( getIntent().hasExtra("m")) 
			initialMinute = selectedMinute = getIntent().getIntExtra( "m", -1);
		
		if( getIntent().hasExtra("mg"))
			minuteStep = getIntent().getIntExtra("mg", 5);
		
		if( getIntent().hasExtra("dh"))
			startHour = getIntent().getIntExtra( "dh", 0);
		
		if( getIntent().hasExtra("uh"))
			endHour = getIntent().getIntExtra( "uh", 23);
		
		if( getIntent().hasExtra("dm"))
			startMinute = getIntent().getIntExtra( "dm", 0);
		
		if( getIntent().hasExtra("um"))
			endMinute = getIntent().getIntExtra( "um", 59);
		
		if( getIntent().hasExtra("svi"))
			savedIndex = getIntent().getIntExtra("svi", -1);
		
		// Without h, m or svi the method stops here, so the title stays unset and no OK listener
		// is attached; onStart still builds the columns.
		if( selectedHour == -1 || selectedMinute == -1 || savedIndex == -1) {
			return;
		}
		
		// Optional title from the tt extra; the header is empty otherwise.
		if( getIntent().hasExtra("tt"))
			((TextView) activity.findViewById(R.id.hdr_text_tv)).
							setText( getIntent().getStringExtra("tt"));
		else
			((TextView) activity.findViewById(R.id.hdr_text_tv)).setText( "");	
		
			((ImageButton) activity.findViewById(R.id.dlg_ok_btn)).
			setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// The result carries svi unchanged so the caller can tell which entry the time
			    	// belongs to, the new time in h and m, and the starting time in fh and fm.
			    	Intent resultIntent = new Intent();         
			    	resultIntent.putExtra("svi", savedIndex);
			    	resultIntent.putExtra("h", selectedHour);
			    	resultIntent.putExtra("m", selectedMinute);
			    	resultIntent.putExtra("fh", initialHour);
			    	resultIntent.putExtra("fm", initialMinute);
			    	setResult(RESULT_OK, resultIntent);
					finish();
			    }
			});
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		// highlight the selected hour and scroll to it
		new Handler().
		postDelayed( new Runnable() {
			public void run() {
				
				((LinearLayout)activity.findViewById(R.id.hr_ll)).invalidate();				
				int index;
				
				// Walks the hour column for the cell whose value equals selectedHour and stops at
				// the first match.
				for( index = 0; index < ((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildCount(); index ++)
					if( ((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt( index) instanceof TimeCellButton) {
						TimeCellButton btn = (TimeCellButton) 
								((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt(index);
						if( btn.getValue() == selectedHour) {							
							// The scroll target places the cell one and a half cell heights below
							// the top of the view; a top of 400 and a height of 40 gives 340.
							int  scrollY = btn.getTop() - (int)(btn.getHeight()*1.5f);
							btn.setBackgroundResource(
									UiUtils.getThemeResourceId( activity, R.attr.timepickerItemOnBackground));
							btn.setTypeface( null, Typeface.NORMAL);
							btn.setTextColor( onTextColor);
							btn.setPressed( false);							
							if( scrollY != -1)
								((ScrollView)activity.findViewById(R.id.hr_sv)).smoothScrollTo( 0, scrollY);
							break;
						}
					}
			}
		}, 300);
		
			
		// highlight the selected minute and scroll to it
		new Handler().
		postDelayed( new Runnable() {
			public void run() {

				((LinearLayout)activity.findViewById(R.id.hr_ll)).invalidate();				
				int index;
				
				// Same search over the minute column, matched against selectedMinute.
				for( index = 0; index < ((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildCount(); index ++)
					if( ((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt( index) instanceof TimeCellButton) {
						TimeCellButton btn = (TimeCellButton) 
								((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt(index);
						if( btn.getValue() == selectedMinute) {
							int  scrollY = btn.getTop() - (int)(btn.getHeight()*1.5f);
							btn.setBackgroundResource(
									UiUtils.getThemeResourceId(activity, R.attr.timepickerItemOnBackground));
							btn.setTypeface( null, Typeface.NORMAL);
							btn.setTextColor(onTextColor);
							if( scrollY != -1)
								((ScrollView) activity.findViewById(R.id.mins_sv)).smoothScrollTo( 0, scrollY);							
							break;
						}
					}
			}
		}, 300);			
		
	}

	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Refreshes the header from the current selection. onStart runs on each return to the
		// foreground, so the columns are recreated each time and lose their highlights until
		// onResume marks the selection again.
		setSelectedTime( selectedHour, 0); 
		String columnNames[] = {"Sat", "from_to_text"};
		
		buildPickerColumns( columnNames[0], columnNames[1]);		
	}
	
	
	// - creates columns with hour and minute buttons that turn into "on state" highlighted when clicked
	private void buildPickerColumns( final String columnColor, final String getTextButtonBoolean) {		
		
		// Shared layout params give every cell the same dialog button margin on all four sides.
		LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		itemLp.topMargin = itemLp.bottomMargin = TimePickerDlgAct.this.getResources().
				getDimensionPixelSize( R.dimen.dialog_btn_margin);
		itemLp.leftMargin = itemLp.rightMargin = TimePickerDlgAct.this.getResources().
				getDimensionPixelSize( R.dimen.dialog_btn_margin);
		
		// hours
		((LinearLayout)activity.findViewById(R.id.hr_ll)).removeAllViews();
				
		// empty first button, all hours in between
		TimeCellButton backgroundButton = new TimeCellButton( activity, -1 /*value*/);
		UiUtils.applyTextStyle( activity, backgroundButton, R.style.dataForm_labelStyle);
		backgroundButton.setSingleLine();
		
		backgroundButton.setText( "");
		backgroundButton.setBackgroundResource( R.drawable.timepicker_item_off_selector);	    									
		backgroundButton.setEms( 6);
		
		((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(backgroundButton, itemLp);	    						
							
		// One cell per hour from startHour to endHour inclusive; if startHour exceeds endHour, the
		// column holds only the two blank cells.
		for( int hr = startHour; hr <= endHour; hr++) {
			
			TimeCellButton btn = new TimeCellButton(activity,
			    									hr /*value*/);
			UiUtils.applyTextStyle( activity, btn, R.style.dataForm_labelStyle);
			btn.setSingleLine();
			btn.setTextColor( offTextColor);	
			btn.setBackgroundResource( R.drawable.timepicker_item_off_selector);	    									
			btn.setEms( 6);

			String t = hr+"";
			// In 12-hour mode the label is derived from the hour: 0 gives "0  am", 11 gives "11
			// am", 12 gives "12  pm" and 13 gives "1  pm".
			if( TimeFormatter.is24Hour( activity))				
				t = hr+"";
			else {
				if( hr > 11)
					if( hr == 12)
						t = hr+"  pm";
					else
						t = (hr-12)+"  pm";
				else t = hr +"  am";
			}
			
			btn.setText(t);

			btn.setOnClickListener( new View.OnClickListener() { 
				public void onClick(View view) {							
						// Every cell in the column, blank ones included, is reset to the off look
						// before the clicked cell is highlighted, so at most one hour shows as
						// selected.
						for( int ci = 0; ci < ((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildCount(); ci++) {
							if( ((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt( ci) instanceof TimeCellButton) {
								TimeCellButton vw = 
										(TimeCellButton) ((LinearLayout)activity.findViewById(R.id.hr_ll)).getChildAt( ci);	    													
								vw.setBackgroundResource( R.drawable.timepicker_item_off_selector); 														
								vw.setTypeface( null, Typeface.NORMAL);
								vw.setTextColor( offTextColor);
							} 
						}				
						// on click		
						TimeCellButton selButton = ((TimeCellButton)view);						
						selButton.setBackgroundResource( 				
								UiUtils.getThemeResourceId( activity, R.attr.timepickerItemOnBackground));
						selButton.setTypeface( null, Typeface.NORMAL);																		
						selButton.setTextColor(	onTextColor);

						// Stores the hour and redraws the header; the selected minute is kept.
						setSelectedTime( selButton.getValue(), 0);
						
						((ScrollView)activity.findViewById(R.id.hr_sv)).
						scrollTo( 0, selButton.getTop() - (int)(selButton.getHeight()*1.5f));
				}
			}); 
			
			((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(btn, itemLp);		
			
		}
		
		// A blank cell with value 61 ends the hour column, mirroring the blank -1 cell at its
		// head; neither blank cell has a click listener, so tapping one changes nothing.
		backgroundButton = new TimeCellButton(activity,
				61 /*value*/);
		
		UiUtils.applyTextStyle( activity, backgroundButton, R.style.dataForm_labelStyle);
		backgroundButton.setSingleLine();
		
		backgroundButton.setText( "");
		backgroundButton.setBackgroundResource( R.drawable.timepicker_item_off_selector);	    									
		backgroundButton.setEms( 6);
		
		((LinearLayout)activity.findViewById(R.id.hr_ll)).addView(backgroundButton, itemLp);

		
		// minutes
		((LinearLayout)activity.findViewById(R.id.mins_ll)).removeAllViews();
		
		backgroundButton = new TimeCellButton(activity,
				-1 /*value*/);
		
		UiUtils.applyTextStyle( activity, backgroundButton, R.style.dataForm_labelStyle);
		backgroundButton.setSingleLine();
		
		backgroundButton.setText( "");
		backgroundButton.setBackgroundResource( R.drawable.timepicker_item_off_selector);	    									
		backgroundButton.setEms( 6);
		
		((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(backgroundButton, itemLp);
		
		// The loop advances by minuteStep; with a step of 0 it never ends.
		for( int i = startMinute; i <= endMinute; i = i + minuteStep) {
			
			TimeCellButton btn = new TimeCellButton(activity,
					i);    										
			
			UiUtils.applyTextStyle( activity, btn, R.style.dataForm_labelStyle);
			btn.setSingleLine();
			btn.setTextColor( offTextColor);
			btn.setBackgroundResource( R.drawable.timepicker_item_off_selector);	    									
			btn.setEms( 6);
	
			btn.setText("" + i);			
			btn.setOnClickListener( new View.OnClickListener() { 
					public void onClick(View view) {														
							for( int ci = 0; ci < ((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildCount(); ci++) {
								if( ((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt( ci) instanceof TimeCellButton) {
									TimeCellButton vw = 
											(TimeCellButton) ((LinearLayout)activity.findViewById(R.id.mins_ll)).getChildAt( ci);	    													
									vw.setBackgroundResource( R.drawable.timepicker_item_off_selector); 														
									vw.setTypeface( null, Typeface.NORMAL);
									vw.setTextColor( offTextColor);
								} 
							}				
							// on click		
							TimeCellButton selButton = ((TimeCellButton)view);						
							selButton.setBackgroundResource( 				
									UiUtils.getThemeResourceId( activity, R.attr.timepickerItemOnBackground));
							selButton.setTypeface( null, Typeface.NORMAL);
							selButton.setTextColor(	onTextColor);

							// Selection code 1 stores the minute and leaves the hour as it was.
							setSelectedTime( selButton.getValue(), 1);
							
							((ScrollView)activity.findViewById(R.id.mins_sv)).
							scrollTo( 0, selButton.getTop() - (int)(selButton.getHeight()*1.5f));
					}
			}); 
			
			((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(btn, itemLp);
		}
		
		// A blank 61 cell closes the minute column, like the one after the hours.
		backgroundButton = new TimeCellButton(activity,
				61 /*value*/);
		
		UiUtils.applyTextStyle( activity, backgroundButton, R.style.dataForm_labelStyle);
		backgroundButton.setSingleLine();
		
		backgroundButton.setText( "");
		backgroundButton.setBackgroundResource( R.drawable.timepicker_item_off_selector);	    									
		backgroundButton.setEms( 6);
		
		((LinearLayout)activity.findViewById(R.id.mins_ll)).addView(backgroundButton, itemLp);
	}
	
    
	// - sets the selected time in dialog header
	// - selection_oper 0 = hours | 1 = minutes
	private void setSelectedTime( int index, int selection_oper) {
		// Codes other than 0 and 1 change no field but still redraw the header.
		if( selection_oper == 0)
			selectedHour = index;
		else if( selection_oper == 1)
			selectedMinute = index;

		// Today's date serves only as a carrier: seconds are zeroed and the hour and minute are
		// replaced, so formatTime sees the selected time.
		Calendar date = Calendar.getInstance();
		date.set( Calendar.SECOND, 0);
		date.set( Calendar.HOUR_OF_DAY, selectedHour);
		date.set( Calendar.MINUTE, selectedMinute);
		
		((TextView) activity.findViewById(R.id.hdr_time_tv)).
				setText( formatTime( activity, date));
	}
	
	/**
	 * In 12-hour mode, the AM_PM field decides which marker of formatClock's text is widened:
	 * the trailing "  " to " AM" or " p" to " PM".
	 */
	public static String formatTime( Context contx, Calendar c) {
		StringBuilder content = new StringBuilder();
		// In 24-hour mode the formatted clock text is used unchanged.
		if( TimeFormatter.is24Hour( contx))
			content.append( TimeFormatter.formatClock( contx, c.get( Calendar.HOUR_OF_DAY), c.get( Calendar.MINUTE)));
		else
			if( c.get( Calendar.AM_PM) == Calendar.AM)
				content.append( TimeFormatter.formatClock( contx, c.get( Calendar.HOUR_OF_DAY), c.get( Calendar.MINUTE)).replace( "  ", " AM"));
			else
				content.append( TimeFormatter.formatClock( contx, c.get( Calendar.HOUR_OF_DAY), c.get( Calendar.MINUTE)).replace( " p", " PM"));
		return content.toString();
	}
	
	
	/**
	 * A button that carries the hour or minute it stands for, so the click handlers and onResume
	 * can map a cell back to a time through getValue.
	 */
	class TimeCellButton extends Button {
		
		// hour or minute value; -1 and 61 mark the empty padding cells
		private int value;	
		
		private int state = -1;
		
		public TimeCellButton( Context context, int _value) {
			super(context);
			value = _value;
			state = -1;
		}							
		
		public int getValue() {
			return value;
		}
	}

};
