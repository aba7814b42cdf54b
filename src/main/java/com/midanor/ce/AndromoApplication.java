/*
 * Installs multidex when the base context attaches. On creation it caches the resources and the
 * application context in static fields, then calls AdLoader.load. The static context backs
 * getContext and configureAnalytics, so both see null until onCreate has run.
 */
package com.midanor.ce;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Resources resources;
    private static Context context;

    // Accessors
    public static Context getContext() {

        return AndromoApplication.context;
    }

    // Opt out of analytics if the user has requested no tracking
    static void configureAnalytics(final boolean optOut) {

        // true calls AnalyticsManager.optOut; false opts in with the cached context, which
        // onCreate must already have set.
        if (optOut) {
            AnalyticsManager.optOut();
        } else {
            AnalyticsManager.optIn(context);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any class in a secondary dex file is loaded.
        MultiDex.install(this);        // Enable multidex
    }


    @Override
    public void onCreate() {
        super.onCreate();

        resources = this.getResources();
        context = this.getApplicationContext();
        AdLoader.load();

    }
}
