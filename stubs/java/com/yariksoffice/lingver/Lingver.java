// Stand-in for com.yariksoffice.lingver.Lingver (the Lingver app-language library), which no
// package registry here serves. Members the app calls only.
package com.yariksoffice.lingver;

import android.app.Application;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies an app language that may differ from the system's.
 */
public class Lingver {

    private Lingver() {

    }

    /**
     * Makes language the default locale of the process and of the application's resources.
     */
    public static Lingver init(Application application, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = application.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return new Lingver();
    }
}
