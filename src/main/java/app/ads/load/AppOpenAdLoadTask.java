/*
 * Runnable that carries everything for one app-open load; run constructs sn from the stored
 * context, ad unit id, a fresh requestFactory.a() result, flags and callback, then calls its a().
 */
package app.ads.load;

import android.content.Context;

import com.google.android.gms.internal.ads.ka0;
import com.google.android.gms.internal.ads.sn;

import e2.f_2;

public final class AppOpenAdLoadTask implements Runnable {
	public final Context context;
	public final String adUnitId;
	public final f_2 requestFactory;
	public final int loadFlags;
	public final AdLoadContainer.LoadCallback loadCallback;

	public AppOpenAdLoadTask(Context context, String adUnitId, f_2 requestFactory,
							 int loadFlags, AdLoadContainer.LoadCallback loadCallback) {
		this.context = context;
		this.adUnitId = adUnitId;
		this.requestFactory = requestFactory;
		this.loadFlags = loadFlags;
		this.loadCallback = loadCallback;
	}

	@Override
	public void run() {
		// requestFactory.a() also runs inside the try, so an IllegalStateException from building
		// the request or from sn is caught. It is passed to ka0 with the label "AppOpenAd.load"
		// instead of escaping run.
		try {
			new sn(
					context,
					adUnitId,
					requestFactory.a(),
					loadFlags,
					loadCallback)
					.a();
		} catch(IllegalStateException e) {
			ka0.c(context).a(e, "AppOpenAd.load");
		}
	}
}
