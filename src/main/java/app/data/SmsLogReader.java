package app.data;

import android.app.Activity;
import android.content.ContentValues;

import gmin.app.reservations.ts.free.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SmsLogReader
{
	/**
	 * Reads the SMS log file from the configured backup folder
	 * and returns it as String, preceded by the file path
	 */
	public static String readSmsLogFile(final Activity a, final ConfigDbSetup mCfg, final DbHelper mDbHelper )
	{
		// Returns "" when the config or the backup path is missing. A read failure returns the
		// header plus any lines read so far.
		ContentValues cfgContentValues = ConfigDbSetup.loadConfigValues(a);
		if (cfgContentValues == null)
			return "";
		String backupPath = cfgContentValues.getAsString(a.getResources().getString(R.string.app_cfg_param_bcp_path));
		if (backupPath == null)
			return "";

		String result = a.getResources().getString(R.string.text_File) + ":  ";
		// Only the displayed path drops the literal backslash-"mnt" sequence; the file is opened
		// with the unaltered path.
		result += backupPath.replace("\\mnt", "") + "/" + a.getResources().getString(R.string.text_smsLogFileName) + "\n";
		result += "\n";

		try
		{
			InputStream instream = new FileInputStream(backupPath + "/" + a.getResources().getString(R.string.text_smsLogFileName));

			// prepare the file for reading
			InputStreamReader inputreader = new InputStreamReader(instream);
			BufferedReader buffreader = new BufferedReader(inputreader);

			String line;

			// read every line of the file into the line-variable, one line at the time
			while ((line = buffreader.readLine()) != null)
			{
				// Tabs are expanded to six spaces.
				result += line.replace("\t","      ") + "\n";
			}

			buffreader.close();
			instream.close();
		}
		catch (Exception e)
		{
		}
		return result;
	}


}
