/*
 * Client factory whose build method takes context, looper, settings, options and both connection
 * listeners, and casts the options to AdapterOptions.
 */
package app.ads.adapter;

import android.content.Context;
import android.os.Looper;

final class AdapterClientFactory extends j3.a_2.a_3 {
	@Override
	public j3.a_2.f_2 a(Context context, Looper looper, l3.d_2 clientSettings, Object apiOptions, j3.f_2.a_2 connectedListener, j3.f_2.b_2 connectionFailedListener) {
		AdapterOptions config = (AdapterOptions) apiOptions;
		int clientConstant = h4.a_2.a0;
		throw null;
	}
}
