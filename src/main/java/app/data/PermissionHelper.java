/*
 * Groups Android runtime permissions into fixed sets, requests a set on demand and interprets the
 * result of the request. requestPermissionGroup picks a set and a request code from a group
 * number, checks each permission, and asks for the whole set if any is missing.
 * onPermissionsResult handles the codes used there, reports whether any permission was refused,
 * and shows a timed message when one was.
 */
package app.data;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gmin.app.reservations.ts.free.R;

public class PermissionHelper
{
	static final String[] internetPermissions =
	{
		Manifest.permission.INTERNET,
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.ACCESS_WIFI_STATE,

		Manifest.permission.VIBRATE,
		Manifest.permission.RECEIVE_BOOT_COMPLETED,
		Manifest.permission.WAKE_LOCK
	};

	static final String[] contactsPermissions =
	{
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.WRITE_CONTACTS,
	};

	static final String[] contactsCallPermissions =
	{
		Manifest.permission.READ_CONTACTS,
		Manifest.permission.CALL_PHONE,
	};

	static final String[] locationPermissions =
	{
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
	};

	static final String[] bluetoothPermissions =
	{
		Manifest.permission.BLUETOOTH,
		Manifest.permission.BLUETOOTH_ADMIN,
		Manifest.permission.ACCESS_FINE_LOCATION
	};

	static final String[] bluetoothScanPermissions =
	{
		Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.BLUETOOTH_ADVERTISE,
		Manifest.permission.BLUETOOTH_CONNECT,
	};

	static final String[] cameraPermissions =
	{
		Manifest.permission.CAMERA,
	};

	static final String[] notificationPermissions =
	{
		Manifest.permission.POST_NOTIFICATIONS,
	};

	/**
	 * Returns 1 when request code 3892, 3893 or 3894 comes back with any permission not granted,
	 * and 0 otherwise. Other codes, and an empty result from a cancelled request, return 0.
	 * grantResults is indexed up to the length of permissions, so it must be at least as long. A
	 * failure while showing the message is ignored.
	 */
	public static int onPermissionsResult(Activity activity, Handler h, int permissionsRequestId, String permissions[], int[] grantResults)
	{
		boolean mustExit = false;
		switch (permissionsRequestId)
		{
			case 3892:
			case 3893:
			case 3894:
			{
				for(int i=0; i<permissions.length; i++)
				{
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						mustExit = true;
				}
				if (mustExit)
				{
					try
					{
						UiUtils.showTimedMessage(activity,activity.getString(R.string.text_PermissionRequired));
					}
					catch (Exception e) {}
				}
			}
		}
		return (mustExit ? 1:0);
	}


	/**
	 * Maps the group number to a set and a request code. Group 0, or any unknown number, gives the
	 * internet set; 1 gives contacts, 2 location and 3 camera. Group 4 gives the legacy Bluetooth
	 * set below API 31 and the scan, advertise and connect set from API 31. Groups 0 to 4 all use
	 * code 3892. Group 5 gives contacts and calling with code 3893, and group 6 gives
	 * notifications with code 3894. Returns true when a request was issued; the answer arrives
	 * later through the activity's permission result callback.
	 */
	public static boolean requestPermissionGroup(Activity activity, Handler h, int permissionGroup )
	{
		int requestId;

		boolean ask = false;
		boolean showExplanation = false;
		String[] permSet = internetPermissions;

		switch (permissionGroup)
		{
			case 1:
				requestId = 3892;
				permSet = PermissionHelper.contactsPermissions;
				break;

			case 2:
				requestId = 3892;
				permSet = PermissionHelper.locationPermissions;
				break;

			case 3:
				requestId = 3892;
				permSet = PermissionHelper.cameraPermissions;
				break;

			case 4:
				requestId = 3892;
				permSet = (Build.VERSION.SDK_INT < 31 ? bluetoothPermissions : bluetoothScanPermissions);
				break;

			case 5:
				requestId = 3893;
				permSet = PermissionHelper.contactsCallPermissions;
				break;

			case 6:
				requestId = 3894;
				permSet = PermissionHelper.notificationPermissions;
				break;

			case 0:
			default:
				requestId = 3892;
				permSet = PermissionHelper.internetPermissions;
		}

		for(int i = 0; i < permSet.length; i++)
		{
			// storage permissions are not checked above API 27
			if ((Build.VERSION.SDK_INT > 27) &&
				(permSet[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)
				|| permSet[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) )
			{
				continue;
			}
			if (ContextCompat.checkSelfPermission(activity, permSet[i]) != PackageManager.PERMISSION_GRANTED)
			{
				ask = true;
				showExplanation =
					ActivityCompat.shouldShowRequestPermissionRationale(activity, permSet[i])
					|| showExplanation;
			}
		}

		if (showExplanation || ask )
		{
			// The whole set is requested, including permissions that are already granted.
			ActivityCompat.requestPermissions(activity, permSet, requestId);
		}
		return ask;
	}
}
