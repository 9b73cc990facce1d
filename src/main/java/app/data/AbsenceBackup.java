/*
 * Static helpers that read, write and serialize rows of the absence table, whose table and column
 * names all come from string resources. Each call opens the helper's writable database and closes
 * any cursor it queries. getEncodedEntries turns each row into a tagged text block of Base64 field
 * values, and importEncoded parses those fields back and inserts one row, so the field indexes 0
 * to 3 must stay in step between them. getDayEntries expands absences into one entry per calendar
 * day, and isAbsentOn searches those entries. resetRdbIds and deleteUnsynced share the rdb id
 * value -1 to mark rows for removal.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class AbsenceBackup {
	
	
	/**
	 * Primary-key column name used in every selection by id and in the maps built by getDayEntries
	 * and getInRange; it is a mutable static, so changing it affects all methods at once.
	 */
	static String idColumn = "_id";
	
	
	/**
	 * Marks every row by writing -1 into the rdb id column; the null where clause makes the update
	 * apply to all rows. deleteUnsynced later removes rows that still hold -1.
	 */
	public static void resetRdbIds( Activity parent, DbHelper db ) {		
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);
		ContentValues v = new ContentValues();
		v.put( parent.getResources().getString(R.string.tc_rdb_id), -1 );
		String whc = null;
		String[] wha = null;
		db.getWritableDatabase().update(TBL, v, whc, wha );
	}
	
	/**
	 * Passing null as the where clause makes SQLite delete all rows. The count returned by delete
	 * is never negative, so the result is true even for an empty table.
	 */
	public static boolean deleteAll( Activity parent, DbHelper db ) {		
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);
		long dc = db.getWritableDatabase().delete(TBL, null , null);
		return dc>=0;
	}

	
	/**
	 * Deletes all absences of one employee, with the id bound as a text argument; returns true
	 * whether or not any row matched.
	 */
	public static boolean deleteByEmployee( long eid, Context parent, DbHelper db ) {	
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);
		String whc = parent.getResources().getString(R.string.tc_absence_employee_id)+" = ?";
		String[] wha = new String[ 1 ];
		wha[0] = ""+eid;
		db.getWritableDatabase().delete(TBL, whc, wha);
		return true;
	}
	
	
	/**
	 * Removes one absence row by its _id.
	 */
	public static boolean deleteById( long absenceId, Context parent, DbHelper db ) {	
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);
		String whc = idColumn +" = ?";
		String[] wha = new String[ 1 ];
		wha[0] = ""+absenceId;
		db.getWritableDatabase().delete(TBL, whc, wha);
		return true;
	}

	
	/**
	 * Builds one text block per row, each opening with the _id between the dr and gt strings and
	 * closing with ndr, holding four fields tagged 0 to 3 that importEncoded recognizes. Only the
	 * first block is prefixed by the ltt, a20f and nltt strings. Returns null, not an empty list,
	 * when the table has no rows. Each row costs a second query through getValuesById.
	 */
	public static ArrayList<String> getEncodedEntries( Context parent, DbHelper db ) {		

		ArrayList<String> entries = new ArrayList<String>();
						
		String tbl = parent.getResources().getString(R.string.tbl_absence_cal);
		
		String rowTag = parent.getResources().getString(R.string.a20f);
		
		String [] cols = new String[] { idColumn };		
		// Only _id is fetched here; the field values are reloaded for each row below.
		Cursor c = db.getWritableDatabase().query( tbl, cols, null, null, null, null, null, null );
		
		String 
		sLt = parent.getResources().getString(R.string.lt),
		sNlt = parent.getResources().getString(R.string.nlt),
		sGt = parent.getResources().getString(R.string.gt),
		sDr = parent.getResources().getString(R.string.dr),
		sNdr = parent.getResources().getString(R.string.ndr),
		sNltt = parent.getResources().getString(R.string.nltt),
		sLtt = parent.getResources().getString(R.string.ltt);		
		
		if (c != null && c.moveToFirst() ) 
		{			
			int rCount = 0;			
			do {								
				String sTmp = "";
				Long rid = new Long( c.getLong( c.getColumnIndex( idColumn )));
				// the table tag only precedes the first entry
				if( rCount == 0 )
					sTmp += sLtt + rowTag + sNltt;
				sTmp += sDr+rid+sGt;					
				
				ContentValues vt = getValuesById( rid, parent, db );
				ContentRow r = new ContentRow( rid, vt );				

				String p = "";
				// Each field is written as lt + index + gt, then the Base64 of the value's decimal
				// or text form, then nlt + index + gt; for example employee id 7 becomes the
				// Base64 of "7" between the index 0 tags. A null value is concatenated as the text
				// null before encoding.
				p = "0"; sTmp += sLt + p + sGt +  BackupManager2.encodeBase64( ""+r.getValues().getAsLong( parent.getResources().getString(R.string.tc_absence_employee_id))) + sNlt + p + sGt;
				p = "1"; sTmp += sLt + p + sGt +  BackupManager2.encodeBase64( ""+r.getValues().getAsLong( parent.getResources().getString(R.string.tc_absence_from_ts))) + sNlt + p + sGt;				
				p = "2"; sTmp += sLt + p + sGt +  BackupManager2.encodeBase64( ""+r.getValues().getAsLong( parent.getResources().getString(R.string.tc_absence_to_ts))) + sNlt + p + sGt;
				p = "3"; sTmp += sLt + p + sGt +  BackupManager2.encodeBase64( ""+r.getValues().getAsString( parent.getResources().getString(R.string.tc_absence_descr))) + sNlt + p + sGt;								
				
				sTmp += ( sNdr );											
				// rCount always equals the list size here, so entries stay in cursor order.
				entries.add( rCount++, sTmp );				
				
			} while (c.moveToNext()) ;			
			}
		else {
			entries = null;
		}
		
		if( c != null )
			c.close();
				
		return entries;
	}
	
	
	/**
	 * Copies the employee id, from and to timestamps and description of one row into a map keyed
	 * by their column names. Returns null when no row has that _id; although the projection is *,
	 * only these four columns are copied.
	 */
	static
	public ContentValues getValuesById( long absenceId, Context parent, DbHelper db ) {
		
		ContentValues v = new ContentValues();
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);		
		Cursor c = null;
		String [] projection = new String[]{
				"*"};

		String selection = idColumn +" = ?";
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = ""+absenceId;

		c = db.getWritableDatabase().query( TBL, projection, selection, selectionArgs, null, null, null, null );

		if( c != null && c.moveToFirst() )
		{								
			Long employeeId =c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_employee_id)) );			
			v.put( parent.getResources().getString(R.string.tc_absence_employee_id), employeeId );		
			
			Long vt =c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_from_ts)) );			
			v.put( parent.getResources().getString(R.string.tc_absence_from_ts), vt );
			
			vt =c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_to_ts)) );			
			v.put( parent.getResources().getString(R.string.tc_absence_to_ts), vt );
			
			String description =c.getString(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_descr)) );			
			v.put( parent.getResources().getString(R.string.tc_absence_descr), description );			
		}
		else
			v = null;						
		
		if (c != null )
			c.close();

		
		return( v );		
		
	}

	
	/**
	 * Get Absence day entries for given employee ID. eid == -9999 ensures load of all Absences within time range for all employees. 
	 */
	public static ArrayList<ContentValues> getDayEntries ( long eid, long from, long to, Context parent, DbHelper db ) { 
		
		ArrayList<ContentValues> v = new ArrayList<ContentValues>();
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);		
		Cursor c = null;
		String [] projection = new String[]{
				idColumn,
				parent.getResources().getString(R.string.tc_absence_employee_id),				
				parent.getResources().getString(R.string.tc_absence_from_ts),
				parent.getResources().getString(R.string.tc_absence_to_ts)
		};			
		
		String selection = "";
		
		// The employee clause is optional, so the argument array built below needs one extra
		// leading slot whenever this clause is present.
		if( eid != -9999 )			
			selection += parent.getResources().getString(R.string.tc_absence_employee_id)+" = ? AND ";
			
			// Selects absences overlapping [from, to]: those starting inside it, those ending
			// inside it, or those starting before from and ending after to. For from=10 and to=20,
			// rows (5,12), (15,25) and (5,25) are selected while (1,9) is not.
			selection += " (( "+parent.getResources().getString(R.string.tc_absence_from_ts)+" >= ?  AND "+parent.getResources().getString(R.string.tc_absence_from_ts)+" <= ?  ) "+
							"OR ( "+parent.getResources().getString(R.string.tc_absence_to_ts)+" >= ?  AND "+parent.getResources().getString(R.string.tc_absence_to_ts)+" <= ?  ) "+
							"OR ( "+parent.getResources().getString(R.string.tc_absence_from_ts)+" < ?  AND "+parent.getResources().getString(R.string.tc_absence_to_ts)+" > ?  ))";
		
		String[] selectionArgs;		
		// Arguments must follow placeholder order: employee id first when present, then from and
		// to once for each of the three overlap tests.
		if( eid == -9999 ) {
			selectionArgs = new String[ 6 ];
			selectionArgs[ 0 ] = ""+from;
			selectionArgs[ 1 ] = ""+to;
			selectionArgs[ 2 ] = ""+from;
			selectionArgs[ 3 ] = ""+to;
			selectionArgs[ 4 ] = ""+from;
			selectionArgs[ 5 ] = ""+to;
		}
		else{
			selectionArgs = new String[ 7 ];
			selectionArgs[ 0 ] = ""+eid;
			selectionArgs[ 1 ] = ""+from;
			selectionArgs[ 2 ] = ""+to;
			selectionArgs[ 3 ] = ""+from;
			selectionArgs[ 4 ] = ""+to;
			selectionArgs[ 5 ] = ""+from;
			selectionArgs[ 6 ] = ""+to;			
		}
		
		String orderBy; 
		
		// Across all employees, rows are grouped by employee before being ordered by start time.
		if( eid == -9999 )
			orderBy  = parent.getResources().getString(R.string.tc_absence_employee_id)+ ","  +parent.getResources().getString(R.string.tc_absence_from_ts);
		else
			orderBy = parent.getResources().getString(R.string.tc_absence_from_ts);

		c = db.getWritableDatabase().query( TBL, projection, selection, selectionArgs, null, null, orderBy, null );

		if( c != null && c.moveToFirst() ) 
		{				
			int insCount = 0;							
			Calendar cal = Calendar.getInstance();
			cal.set( Calendar.SECOND, 0 );
			cal.set( Calendar.MINUTE, 1 );						

			do {					
				
				long to_ts =c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_to_ts)) );
				// The calendar starts at the absence's start instant and advances one day at a
				// time while it is still at or before to_ts, yielding one map per touched day.
				// Example: a start at 09:00 on day 3 and an end at 17:00 on day 5 gives days 3, 4
				// and 5; an end at 08:00 on day 5 gives only days 3 and 4, because 09:00 on day 5
				// is past the end.
				cal.setTimeInMillis( c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_from_ts))) );

				while ( cal.getTimeInMillis() <= to_ts ) {
					
					Long id = new Long( c.getLong( c.getColumnIndex( idColumn )));				
					ContentValues cv = new ContentValues();
					cv.put( idColumn, new Long( id ));						
					cv.put( parent.getResources().getString(R.string.tc_absence_employee_id), c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_employee_id)))  );
					cv.put( "y", cal.get( Calendar.YEAR ));
					// Calendar.MONTH is zero-based, so January is stored as 0; isAbsentOn compares
					// against these y, m and d keys without conversion.
					cv.put( "m", cal.get( Calendar.MONTH ));
					cv.put( "d", cal.get( Calendar.DAY_OF_MONTH ));						
					v.add( insCount++, cv );
					
					cal.add( Calendar.DAY_OF_MONTH, 1 );									
				}
			} while (c.moveToNext()) ;					
		}
		else
			v = new ArrayList<ContentValues>();

		if( c != null )
			c.close();				
		
		return( v );
	}
	
	
	/**
	 * Returns every absence of one employee ordered by start time. Each map holds the employee id,
	 * from, to and description but no _id. The list is empty when nothing matches.
	 */
	public static ArrayList<ContentValues> getByEmployee( long eid, Context parent, DbHelper db ) {
		
		ArrayList<ContentValues> v = new ArrayList<ContentValues>();
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);		
		Cursor c = null;
		String [] projection = new String[]{
				"*"};
			
		String selection = parent.getResources().getString(R.string.tc_absence_employee_id)+" = ?";
		String[] selectionArgs = new String[ 1 ];
		selectionArgs[ 0 ] = ""+eid;
		
		String orderBy = parent.getResources().getString(R.string.tc_absence_from_ts);

		c = db.getWritableDatabase().query( TBL, projection, selection, selectionArgs, null, null, orderBy, null );

		if( c != null && c.moveToFirst() ) 
		{				
			int insCount = 0;												

			do {									
				
				Long id = new Long( c.getLong( c.getColumnIndex( idColumn )));				
				ContentValues cv = new ContentValues();				
					cv.put( parent.getResources().getString(R.string.tc_absence_employee_id), c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_employee_id)))  );
					cv.put( parent.getResources().getString(R.string.tc_absence_from_ts), c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_from_ts)))  );
					cv.put( parent.getResources().getString(R.string.tc_absence_to_ts), c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_to_ts)))  );
					cv.put( parent.getResources().getString(R.string.tc_absence_descr), c.getString(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_descr)))  );

									
				v.add( insCount++, cv );					

			} while (c.moveToNext()) ;					
		}
		else
			v = new ArrayList<ContentValues>();

		if( c != null )
			c.close();				
		
		return( v );		
	}
	
	
	/**
	 * Applies the same overlap rule as getDayEntries but always filters by employee. It returns
	 * one map per absence row rather than one per day, each carrying _id, from, to and
	 * description, ordered by start time.
	 */
	public static ArrayList<ContentValues> getInRange( long eid, long from, long to, Context parent, DbHelper db ) {
		
		ArrayList<ContentValues> v = new ArrayList<ContentValues>();
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);		
		Cursor c = null;
		String [] projection = new String[]{
				idColumn,
				parent.getResources().getString(R.string.tc_absence_employee_id),								
				parent.getResources().getString(R.string.tc_absence_from_ts),
				parent.getResources().getString(R.string.tc_absence_to_ts),
				parent.getResources().getString(R.string.tc_absence_descr)
		};			

		String selection = ""; 
		selection += parent.getResources().getString(R.string.tc_absence_employee_id)+" = ? AND ";
		selection += " (( "+parent.getResources().getString(R.string.tc_absence_from_ts)+" >= ?  AND "+parent.getResources().getString(R.string.tc_absence_from_ts)+" <= ?  ) "+
				"OR ( "+parent.getResources().getString(R.string.tc_absence_to_ts)+" >= ?  AND "+parent.getResources().getString(R.string.tc_absence_to_ts)+" <= ?  ) "+
				"OR ( "+parent.getResources().getString(R.string.tc_absence_from_ts)+" < ?  AND "+parent.getResources().getString(R.string.tc_absence_to_ts)+" > ?  ))";

		// Seven arguments in placeholder order: employee id, then from and to for each of the
		// three overlap tests.
		String[] selectionArgs = new String[ 7 ];
		selectionArgs[ 0 ] = ""+eid;
		selectionArgs[ 1 ] = ""+from;
		selectionArgs[ 2 ] = ""+to;
		selectionArgs[ 3 ] = ""+from;
		selectionArgs[ 4 ] = ""+to;
		selectionArgs[ 5 ] = ""+from;
		selectionArgs[ 6 ] = ""+to;			
		
		String orderBy = parent.getResources().getString(R.string.tc_absence_from_ts);
		
		c = db.getWritableDatabase().query( TBL, projection, selection, selectionArgs, null, null, orderBy, null );
			

		if( c != null && c.moveToFirst() ) 
		{				
			int insCount = 0;															

			do {									
				
				Long id = new Long( c.getLong( c.getColumnIndex( idColumn )));				
				ContentValues cv = new ContentValues();				
					cv.put( idColumn, new Long( id ));
					cv.put( parent.getResources().getString(R.string.tc_absence_from_ts), c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_from_ts)))  );
					cv.put( parent.getResources().getString(R.string.tc_absence_to_ts), c.getLong(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_to_ts)))  );
					cv.put( parent.getResources().getString(R.string.tc_absence_descr), c.getString(  c.getColumnIndex( parent.getResources().getString(R.string.tc_absence_descr)))  );

									
				v.add( insCount++, cv );					

			} while (c.moveToNext()) ;					
		}
		else
			v = new ArrayList<ContentValues>();

		if( c != null )
			c.close();				
		
		return( v );		
	}	
	
	
	/**
	 * Returns the new row id; insertOrThrow raises SQLException instead of returning -1 when the
	 * insert fails, for example on a duplicate _id.
	 */
	static 
	public long insert( ContentValues v, Context parent, DbHelper db ) {
		
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);
		long pk = db.getWritableDatabase().insertOrThrow( TBL, null, v );
		return( pk );		
	}
	


	/**
	 * Rebuilds one row from the tagged fields written by getEncodedEntries and inserts it with
	 * _ridx as its _id. Each element of v is checked against the four prefixes lt + index + gt,
	 * and the text after its first '>' is Base64-decoded; elements matching no prefix are ignored.
	 * Any exception while parsing, such as decoded text that is not a number, drops the whole row
	 * so nothing is inserted. A failing insert happens outside the try block and propagates to the
	 * caller.
	 */
	public static void importEncoded( Activity parent, DbHelper db, long _ridx, String [] v, boolean finalPass ) {
		
		ContentValues cv = new ContentValues();
		
		String 
			sLt = parent.getResources().getString( R.string.lt ),			
			sGt = parent.getResources().getString( R.string.gt );
		
		try {			
			
			cv.put( idColumn, _ridx );
			
			for( int e=0; e< v.length; e++ ) {			
			
				String f = v[ e ];

				String p = "";
				p = "0";				
				if( f.startsWith( sLt + p + sGt ))
				{				
					String fl = f.substring( f.indexOf( ">" ) + 1, f.length());
					long employeeId = new Long(  BackupManager2.decodeBase64( fl )).longValue(); 	
					cv.put(  parent.getResources().getString(R.string.tc_absence_employee_id), employeeId );					
				}
				
				p = "1";
				if( f.startsWith( sLt + p + sGt ))
				{				
					String fl = f.substring( f.indexOf( ">" ) + 1, f.length());
					long fromTs = new Long(  BackupManager2.decodeBase64( fl )).longValue(); 	
					cv.put(  parent.getResources().getString(R.string.tc_absence_from_ts), fromTs );					
				}
				
				p = "2";
				if( f.startsWith( sLt + p + sGt ))
				{				
					String fl = f.substring( f.indexOf( ">" ) + 1, f.length());
					long toTs = new Long(  BackupManager2.decodeBase64( fl )).longValue(); 										
					cv.put(  parent.getResources().getString(R.string.tc_absence_to_ts), toTs );					
				}
				
				p = "3";
				if( f.startsWith( sLt + p + sGt ))
				{				
					String fl = f.substring( f.indexOf( ">" ) + 1, f.length());
					String description = BackupManager2.decodeBase64( fl );					
					cv.put(  parent.getResources().getString(R.string.tc_absence_descr), description );					
				}								
			}    
		} catch( Exception ex ) {
			cv = null;
		}
		
			if (cv != null ) {
				insert(cv, parent, db);
			}
		
	}

	/**
	 * Scans day entries as built by getDayEntries for one with the given employee id and y/m/d, so
	 * the month must use the same zero-based numbering. Returns false for a null or empty list.
	 * Every map needs all four keys, because unboxing a missing value throws NullPointerException.
	 */
	static public boolean isAbsentOn( Context ctx, ArrayList<ContentValues> absenceList, long employeeId, int year, int month, int day ) { 
		
		if( absenceList == null || absenceList.size() == 0 )
			return false;
		else {		
			for ( ContentValues cv : absenceList ){
				if( employeeId == cv.getAsLong( ctx.getResources().getString(R.string.tc_absence_employee_id)) ) {
					if (  cv.getAsInteger( "y" ) == year ) {
						if (  cv.getAsInteger( "m" ) == month ) {
							if (  cv.getAsInteger( "d" ) == day )  {
								return true;								
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	
	/**
	 * Deletes rows whose rdb id is still -1, the marker written by resetRdbIds; calling it right
	 * after a reset, before any rdb ids are reassigned, therefore empties the table.
	 */
	public static void deleteUnsynced( Activity parent, DbHelper db ) {		

		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);
		String whc = parent.getResources().getString(R.string.tc_rdb_id)+" = ?";
		String[] wha = new String[ 1 ];
		wha[0] = "-1";
		db.getWritableDatabase().delete(TBL, whc, wha);

	}
	
	
	/**
	 * Writes the given column values onto the row with that _id; returns true whether or not a row
	 * matched.
	 */
	public static boolean update( long absenceId, ContentValues cv, Context parent, DbHelper db ) {	
		final String TBL = parent.getResources().getString(R.string.tbl_absence_cal);
		String whc = idColumn +" = ?";
		String[] wha = new String[ 1 ];
		wha[0] = ""+absenceId;
		db.getWritableDatabase().update( TBL, cv, whc, wha);
		return true;
	}		
	
}
