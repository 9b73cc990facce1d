/*
 * Fetches promotion settings from Firebase Remote Config, stores them in the app's private
 * SharedPreferences, and answers from that store whether a promotion applies now.
 * fetchRemoteConfig reads five values when the config task reports q() true and hands them to
 * saveRemoteConfig. saveRemoteConfig commits them, then tells callback through a Handler Message,
 * with arg1 set to 1 for an active promotion and 0 otherwise. isPromotionActive works only from
 * the stored values.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import gmin.app.reservations.ts.free.R;

import j4.e_2;

import java.util.Locale;

public class RemoteConfigHelper {

    /**
     * commit() writes synchronously, so the isPromotionActive call below already reads the values
     * just stored.
     */
    private void saveRemoteConfig(final Context c, final Handler.Callback callback, String CMTX_101, long CMTX_102, long CMTX_103, long CMTX_7013, long CMTX_7113)
    {
        SharedPreferences.Editor editor = c.getSharedPreferences(c.getPackageName(),c.MODE_PRIVATE).edit();

        editor.putString(c.getString(R.string.FCMRC_CMTX_101),CMTX_101);
        editor.putLong(c.getString(R.string.FCMRC_CMTX_102),CMTX_102);
        editor.putLong(c.getString(R.string.FCMRC_CMTX_103),CMTX_103);
        editor.putLong(c.getString(R.string.FCMRC_CMTX_7013),CMTX_7013);
        editor.putLong(c.getString(R.string.FCMRC_CMTX_7113),CMTX_7113);
        editor.commit();

        // With a null callback the values are still stored, but nobody is notified.
        if (callback != null)
        {
            Handler remoteConfigHandler = new Handler(callback);
            Message msg = new Message();
            if (!isPromotionActive(c))
                msg.arg1 = 0;
            else
                msg.arg1 = 1;
            remoteConfigHandler.sendMessage(msg);
        }
    }

    public boolean isPromotionActive(final Context context)
    {
        SharedPreferences rcfgPreferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        String CMTX_101 = rcfgPreferences.getString(context.getString(R.string.FCMRC_CMTX_101),null);
        // Missing keys give null and -1, so a config that was never saved is never active.
        long CMTX_102 = rcfgPreferences.getLong(context.getString(R.string.FCMRC_CMTX_102),-1);
        long CMTX_103 = rcfgPreferences.getLong(context.getString(R.string.FCMRC_CMTX_103),-1);
        if (CMTX_101 == null)
            return false;
        // comma separated list of enabled languages
        String[] langEnbArray = CMTX_101.split(",");
        boolean langOk = false;
        for (int i = 0; i < langEnbArray.length; i++)
        {
            String lang = langEnbArray [i].toLowerCase();
            String lng = Locale.getDefault().getLanguage().toLowerCase();
            if (lang.equals(lng))
            {
                langOk = true;
                break;
            }
        }
        if (!langOk)
            return false;
        // Both bounds are exclusive, in milliseconds. Example: with CMTX_102 at 1000 and CMTX_103
        // at 5000, the result is true at 3000 and false at 1000 or 5000.
        if (System.currentTimeMillis() > CMTX_102 && System.currentTimeMillis() < CMTX_103) {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void fetchRemoteConfig(final Activity activity, final Handler.Callback callback)
    {
        final com.google.firebase.remoteconfig.FirebaseRemoteConfig config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        i7.n_2 configSettings = new i7.n_2.b_2().d(60).c();
        config.u(configSettings);
        config.w(R.xml.fb_rcfg_ad_defaults);

        // The listener runs later; only when task.q() is true are the values read and saved, so
        // otherwise callback is never called.
        config.i().b(activity, new e_2<Boolean>() {
            @Override
            public void a(j4.j_2<Boolean> task) {
                if (task.q()) {
                    // The same resource strings name both the Remote Config keys and the
                    // SharedPreferences keys.
                    String CMTX_101 = config.getString(activity.getString(R.string.FCMRC_CMTX_101));
                    long CMTX_102 = config.getLong(activity.getString(R.string.FCMRC_CMTX_102));
                    long CMTX_103 = config.getLong(activity.getString(R.string.FCMRC_CMTX_103));
                    long CMTX_7013 = config.getLong(activity.getString(R.string.FCMRC_CMTX_7013));
                    long CMTX_7113 = config.getLong(activity.getString(R.string.FCMRC_CMTX_7113));
                    saveRemoteConfig(activity, callback, CMTX_101, CMTX_102, CMTX_103, CMTX_7013, CMTX_7113);
                }

            }
        });
    }
}
