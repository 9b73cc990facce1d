package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import i7.n_2;
import j4.j_2;

/**
 * Stand-in for Firebase Remote Config (FirebaseRemoteConfig). Its values are the in-app defaults,
 * read from the XML resource given to w (entry/key/value elements). There is no config server
 * here, that is, none that publishes other values: a fetch-and-activate succeeds at once and
 * leaves the defaults active, as it does for a project with nothing published.
 */
public final class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> values = new HashMap<>();
    private n_2 settings;

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Sets the fetch settings. */
    public void u(n_2 settings) {
        // Stored but never read, as no fetch ever happens for the interval to space out.
        this.settings = settings;
    }

    /**
     * Reads the defaults from the app's XML resource. The SDK takes the app's context from its
     * own start-up; here it is the running application's.
     */
    public void w(int xmlResId) {
        Context context = ActivityThread.currentApplication();
        Map<String, String> defaults = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read remote config defaults", e);
        }
        synchronized (values) {
            values.putAll(defaults);
        }
    }

    /** Fetches and activates the server's values; the task's result says if any changed. */
    public j_2<Boolean> i() {
        return new j_2<>(true);
    }

    /** The active value as a string; "" when the key has none. */
    public String getString(String key) {
        synchronized (values) {
            String value = values.get(key);
            return value == null ? "" : value;
        }
    }

    /** The active value as a long; 0 when the key has none or it is not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
