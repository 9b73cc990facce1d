/*
 * Static helpers that hand a phone number to the system dialer or SMS composer after checking the
 * number and the device's telephony capability. The receiver callback itself does nothing.
 */
package app.data;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public class PhoneIntents extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// nothing to handle; only the static helpers are used
	}

	/**
	 * Returns without effect for a null or blank number, for one whose minimum-match key is null
	 * or shorter than 3 characters after trimming, or on a device that is not voice-capable.
	 * ACTION_DIAL only opens the dialer with the number filled in, and nothing starts if no
	 * activity resolves the intent.
	 */
	public static void dialNumber(Activity activity, String number)
	{

		if (number == null)
			return;
		if (number.trim().length() == 0)
			return;
		if (PhoneNumberUtils.toCallerIDMinMatch(number) == null)
			return;
		if (PhoneNumberUtils.toCallerIDMinMatch(number).toString().trim().length() < 3)
			return;

		if (isVoiceCapable(activity.getApplicationContext()) == false)
			return;

		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		if (intent.resolveActivity(activity.getPackageManager()) != null)
		{
			activity.startActivity(intent);
		}

	}

	public static boolean isVoiceCapable(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
			return false;
		if (manager.isVoiceCapable())
			return true;
		else
			return false;
	}
	public static boolean isSmsCapable(Context ctx)
	{
		TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null)
			return false;
		if (manager.isSmsCapable())
			return true;
		else
			return false;
	}

	public static void sendSms(Activity activity, String number, String display)
	{
		if (number == null)
			return;
		if (number.trim().length() == 0)
			return;
		if (PhoneNumberUtils.toCallerIDMinMatch(number) == null)
			return;
		if (PhoneNumberUtils.toCallerIDMinMatch(number).toString().trim().length() < 3)
			return;
		if (isSmsCapable(activity.getApplicationContext()) == false)
			return;

		Uri uri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		// The text is supplied under both the sms_body extra and EXTRA_TEXT. sendSms applies the
		// same number checks as dialNumber, with SMS capability in place of voice.
		intent.putExtra("sms_body", display);
		intent.putExtra(Intent.EXTRA_TEXT, display);
		try
		{
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
		}
	}

}
