package com.google.ads.mediation.admob;

/**
 * Stand-in for the mobile-ads SDK's AdMob mediation adapter. The code only names its class, as
 * the key under which an ad request carries its network extras (e2.f_2).
 */
public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
