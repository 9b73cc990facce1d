/*
 * Decides from the stored TCF consent preferences whether ads may be personalised, and builds ad
 * requests with the matching "npa" extra. The two public checks share one rule: the
 * purpose-consent string and bit 755 of the vendor-consent string must cover a fixed list of
 * purposes. For a second list, either that pair or the legitimate-interest pair must cover each
 * purpose. Each request builder calls hasFullAdConsent once per request, so consent changes saved
 * between calls take effect on the next request.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;

import e2.f_2;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Reads the stored IAB TCF consent strings and builds ad requests with the matching "npa" extra

public class AdRequests {

    /**
     * Positions are 1-based, so bit n is character n-1. For "0110", position 2 reads '1' and is
     * set, while position 5 is past the end and counts as unset. A null bitmap is unset. Position
     * 0 would call charAt(-1) and throw.
     */
    private boolean isBitSet(String bitmap, int bitpos){
        boolean isset = false;
        if(bitmap==null) return isset;
        if(bitmap.length()>=bitpos && bitmap.charAt(bitpos-1)=='1') isset=true;
        return isset;
    }

    /**
     * Needs every listed position set and then returns the flag c, so a missing vendor bit fails
     * the check even when all purposes are set. An empty list returns c unchanged.
     */
    private boolean allBitsSet(List<Integer> bitpos, String bitmap, boolean c){
        for(Integer pos : bitpos){
            if(!isBitSet(bitmap, pos)) return false;
        }
        return c;
    }

    /**
     * Each position passes if bitmap2 has it and c2 holds, or bitmap1 has it and c1 holds. One
     * failing position returns false, and an empty list returns true. The callers pass the consent
     * string and vendor flag as the first pair and the legitimate-interest string and flag as the
     * second.
     */
    private boolean hasAnyConsent(List<Integer> bitpos, String bitmap1, String bitmap2, boolean c1, boolean c2){
        for(Integer pos : bitpos){
            boolean consent1 = isBitSet(bitmap2, pos) && c2;
            boolean consent2 = isBitSet(bitmap1, pos) && c1;
            if(!(consent1 || consent2)) return false;
        }
        return true;
    }

    /**
     * Requires purpose 1 together with the vendor-consent bit, and purposes 2, 7, 9 and 10 through
     * either consent or legitimate interest.
     */
    public boolean hasBasicAdConsent(Context ctx){
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String pc = shPref.getString(ctx.getString(R.string.shPref_iabtcf_pc), "");
        String vc = shPref.getString(ctx.getString(R.string.shPref_iabtcf_vc), "");
        String vl = shPref.getString(ctx.getString(R.string.shPref_iabtcf_vli), "");
        String pl = shPref.getString(ctx.getString(R.string.shPref_iabtcf_pli), "");

        boolean adVC = isBitSet(vc, 755);
        boolean adVLI = isBitSet(vl, 755);

        List<Integer> purposesEGC_1 = new ArrayList<>();
        purposesEGC_1.add(1);

        List<Integer> purposesGen_1 = new ArrayList<>();
        purposesGen_1.add(2);
        purposesGen_1.add(7);
        purposesGen_1.add(9);
        purposesGen_1.add(10);

        boolean all1 = allBitsSet(purposesEGC_1, pc, adVC);
        boolean any1 = hasAnyConsent(purposesGen_1, pc, pl, adVC, adVLI);

        return  all1 && any1;
    }

    /**
     * Same as hasBasicAdConsent, except that purposes 3 and 4 join purpose 1 in the list that
     * needs explicit consent. Any state that passes here therefore also passes the basic check.
     */
    public boolean hasFullAdConsent(Context ctx){
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String pc = shPref.getString(ctx.getString(R.string.shPref_iabtcf_pc), "");
        String vc = shPref.getString(ctx.getString(R.string.shPref_iabtcf_vc), "");
        String vl = shPref.getString(ctx.getString(R.string.shPref_iabtcf_vli), "");
        String pl = shPref.getString(ctx.getString(R.string.shPref_iabtcf_pli), "");

        boolean adVC = isBitSet(vc, 755);
        boolean adVLI = isBitSet(vl, 755);

        List<Integer> purposesEGC_1 = new ArrayList<>();
        purposesEGC_1.add(1);
        purposesEGC_1.add(3);
        purposesEGC_1.add(4);

        List<Integer> purposesGen_1 = new ArrayList<>();
        purposesGen_1.add(2);
        purposesGen_1.add(7);
        purposesGen_1.add(9);
        purposesGen_1.add(10);

        boolean all1 = allBitsSet(purposesEGC_1, pc, adVC);
        boolean any1 = hasAnyConsent(purposesGen_1, pc, pl, adVC, adVLI);

        return  all1 && any1;
    }

    /**
     * Full consent sets npa to "0"; anything less sets it to "1". If any step throws, the
     * exception is dropped and null is returned, so callers must handle a null request.
     */
    public f_2 createAdRequest(Context ctx){
        f_2 adReq = null;
        try {
            Bundle extras = new Bundle();
            boolean fullConsent = hasFullAdConsent(ctx);
            if (fullConsent) {
                extras.putString(ctx.getString(R.string.adRequest_params_npa), "0");
                adReq = new f_2.a_2()
                        .b(AdMobAdapter.class, extras)
                        .c();
            } else {
                extras.putString(ctx.getString(R.string.adRequest_params_npa), "1");
                adReq = new f_2.a_2()
                        .b(AdMobAdapter.class, extras)
                        .c();
            }

        }catch (Exception e){}
        return adReq;
    }

    /**
     * Adds the collapsible position, "top" or "bottom", and a fresh random UUID per call, so no
     * two requests share an id. The npa value follows the same rule as createAdRequest, and so
     * does the null return on any exception.
     */
    public f_2 createCollapsibleAdRequest(Context ctx, boolean bannerAtTop) {
        f_2 adReq = null;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("collapsible", bannerAtTop ? "top" : "bottom");
            bundle.putString("collapsible_request_id", UUID.randomUUID().toString());

            boolean fullConsent = hasFullAdConsent(ctx);
            if (fullConsent) {
                bundle.putString(ctx.getString(R.string.adRequest_params_npa), "0");
                adReq = new f_2.a_2()
                        .b(AdMobAdapter.class, bundle)
                        .c();
            } else {
                bundle.putString(ctx.getString(R.string.adRequest_params_npa), "1");
                adReq = new f_2.a_2()
                        .b(AdMobAdapter.class, bundle)
                        .c();
            }
        }catch (Exception e){}
        return adReq;
    }
}
