/*
 * Button that stores the year, month and day passed to its constructor.
 */
package app.data;

import android.content.Context;
import android.widget.Button;

public class DayButton extends Button {
	public int month, day;
	public int year;
	public DayButton( Context ctx, int _y, int _m, int _d ){
		super(ctx);
		year = _y;
		month = _m;
		day = _d;
	}
}
