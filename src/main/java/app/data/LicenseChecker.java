/*
 * Decides whether time-limited purchases are still running, using purchase start times in
 * milliseconds stored under each product key in the package's private SharedPreferences. Each
 * product string maps to a fixed length in days, and a product is active while its start plus that
 * length is not yet before System.currentTimeMillis(). The static is...Active methods read the
 * stored starts and take the latest end within a product family, whereas getExpiryDate and
 * isExpired use a start time supplied by the caller. A missing preference reads as 0, so its end
 * lies far in the past and counts as lapsed.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LicenseChecker {
	/**
	 * Product strings double as SharedPreferences keys holding each purchase's start time in epoch
	 * milliseconds.
	 */
	private static String PRODUCT_CSS_6M = "css.6m";
	
	private static String PRODUCT_ADB_100 = "adb.100";	
	private static String PRODUCT_ADB_180 = "adb.180";	
	
	private static String PRODUCT_WEBCAL_30 = "webcal.30";	
	private static String PRODUCT_WEBCAL_100 = "webcal.100";	
	private static String PRODUCT_WEBCAL_180 = "webcal.180";	
	private static String PRODUCT_WEBCAL_360 = "webcal.360";	
	
	private static String PRODUCT_NTBCP_180 = "ntbcp.180";	
	
	
	
	public static String getCssProduct() {
		return PRODUCT_CSS_6M;
	}
	
	public static String getNtbcpProduct() {
		return PRODUCT_NTBCP_180;
	}
	
	/**
	 * Returns the end of the product's period formatted by TimeFormatter. Returns an empty string
	 * when the product is null or empty or the end has passed. Example: ntbcp.180 started 10 days
	 * ago ends 173 days from now, so a date is returned. An unlisted product gets no added days,
	 * so only its start is compared with now.
	 */
	public static String getExpiryDate(Context ctx, String product, long startTimeMillis) {
		if (product==null || product.isEmpty())	return "";
		if (product.equals(PRODUCT_NTBCP_180)) {
			// The long operands keep the product exact; 1000*86400*183 is about 1.58e10, far
			// beyond the int range.
			startTimeMillis += (long)1000*86400L*183L;			
		}
		else if (product.equals(PRODUCT_ADB_100)) {
			startTimeMillis += (long)1000*86400L*101L;			
		}
		else if (product.equals(PRODUCT_ADB_180)) {
			startTimeMillis += (long)1000*86400L*183L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_30)) {
			startTimeMillis += (long)1000*86400L*32L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_100)) {
			startTimeMillis += (long)1000*86400L*100L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_180)) {
			startTimeMillis += (long)1000*86400L*183L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_360)) {
			startTimeMillis += (long)1000*86400L*366L;			
		}
		else if (product.equals(PRODUCT_CSS_6M)) {
			startTimeMillis += (long)1000*86400L*183L;			
		}
		if (startTimeMillis<System.currentTimeMillis())	return "";
		Calendar cc = Calendar.getInstance();
		cc.setTimeInMillis(startTimeMillis);
		return TimeFormatter.formatDateTime(ctx, cc);
	}
	
	/**
	 * True when the css product is active. Otherwise it takes the later end of adb.100 (counted
	 * here as 100 days) and adb.180. If that end has passed, the result falls back to whether the
	 * value stored under R.string.FCMRC_CMTX_7013 is below 1, so a missing value, read as 0, still
	 * yields true.
	 */
	public static boolean hasActiveLicense(Context ctx) {
		if (true==isCssActive(ctx))	return true;
		
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		long s1 = sp.getLong(ctx.getString(R.string.FCMRC_CMTX_7013), 0);
		long maxEnd = 0;
		if (0 < 86400L*1000*100L+sp.getLong(PRODUCT_ADB_100, 0)) 
			maxEnd = 86400L*1000*100L+sp.getLong(PRODUCT_ADB_100, 0);
		if (maxEnd < 86400L*1000*183L+sp.getLong(PRODUCT_ADB_180, 0)) 
			maxEnd = 86400L*1000*183L+sp.getLong(PRODUCT_ADB_180, 0);
		if (maxEnd < System.currentTimeMillis())	return s1<1;
		return true;
	}
	
	/**
	 * Active while the later of the adb.100 start plus 101 days and the adb.180 start plus 183
	 * days has not yet passed.
	 */
	public static boolean isAdbActive(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		long maxEnd = 0;
		if (0 < 86400L*1000*101L+sp.getLong(PRODUCT_ADB_100, 0)) 
			maxEnd = 86400L*1000*101L+sp.getLong(PRODUCT_ADB_100, 0);
		if (maxEnd < 86400L*1000*183L+sp.getLong(PRODUCT_ADB_180, 0)) 
			maxEnd = 86400L*1000*183L+sp.getLong(PRODUCT_ADB_180, 0);
			return maxEnd>=System.currentTimeMillis();
	}
	
	/**
	 * Ntbcp has a single 183-day product; for example, a start stored 200 days ago ended 17 days
	 * ago, so the result is false.
	 */
	public static boolean isNtbcpActive(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		long maxEnd = 0;
		if (0 < 86400L*1000*183L+sp.getLong(PRODUCT_NTBCP_180, 0)) 
			maxEnd = 86400L*1000*183L+sp.getLong(PRODUCT_NTBCP_180, 0);
			return maxEnd>=System.currentTimeMillis();
	}
	
	/**
	 * Active while the stored css start plus 183 days is now or later.
	 */
	public static boolean isCssActive(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		long maxEnd = 0;
		if (0 < 86400L*1000*183L+sp.getLong(PRODUCT_CSS_6M, 0)) 
			maxEnd = 86400L*1000*183L+sp.getLong(PRODUCT_CSS_6M, 0);
		return maxEnd>=System.currentTimeMillis();
	}
	

	/**
	 * Takes the latest end across the four webcal products, of 32, 100, 183 and 366 days, so any
	 * one still running makes the result true.
	 */
	public static boolean isWebcalActive(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		long maxEnd = 0;
		if (0 < 86400L*1000*32L+sp.getLong(PRODUCT_WEBCAL_30, 0)) 
			maxEnd = 86400L*1000*32L+sp.getLong(PRODUCT_WEBCAL_30, 0);
		if (maxEnd < 86400L*1000*100L+sp.getLong(PRODUCT_WEBCAL_100, 0)) 
			maxEnd = 86400L*1000*100L+sp.getLong(PRODUCT_WEBCAL_100, 0);
		if (maxEnd < 86400L*1000*183L+sp.getLong(PRODUCT_WEBCAL_180, 0)) 
			maxEnd = 86400L*1000*183L+sp.getLong(PRODUCT_WEBCAL_180, 0);
		if (maxEnd < 86400L*1000*366L+sp.getLong(PRODUCT_WEBCAL_360, 0)) 
			maxEnd = 86400L*1000*366L+sp.getLong(PRODUCT_WEBCAL_360, 0);
		return maxEnd>=System.currentTimeMillis();
	}
	
	/**
	 * Uses the same day counts as getExpiryDate. Returns true for a null or empty product, or when
	 * the start plus the product's days is before now. An unlisted product counts as expired once
	 * its start has passed.
	 */
	public boolean isExpired(String product, long startTimeMillis) {
		if (product==null || product.isEmpty())	return true;
		if (product.equals(PRODUCT_NTBCP_180)) {
			startTimeMillis += (long)1000*86400L*183L;			
		}
		else if (product.equals(PRODUCT_ADB_100)) {
			startTimeMillis += (long)1000*86400L*101L;			
		}
		else if (product.equals(PRODUCT_ADB_180)) {
			startTimeMillis += (long)1000*86400L*183L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_30)) {
			startTimeMillis += (long)1000*86400L*32L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_100)) {
			startTimeMillis += (long)1000*86400L*100L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_180)) {
			startTimeMillis += (long)1000*86400L*183L;			
		}
		else if (product.equals(PRODUCT_WEBCAL_360)) {
			startTimeMillis += (long)1000*86400L*366L;			
		}
		else if (product.equals(PRODUCT_CSS_6M)) {
			startTimeMillis += (long)1000*86400L*183L;			
		}
		return startTimeMillis<System.currentTimeMillis();
	}
	
	/**
	 * Lists only the css and ntbcp products, in that order.
	 */
	public List<String> getProductList() {
		List<String> v = new ArrayList<String>();
		v.add(getCssProduct());
		v.add(getNtbcpProduct());
		return v;
	}
}
