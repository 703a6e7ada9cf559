/*
 * Works out and caches the device language and a two-letter country code. The language comes from
 * the first system locale. The country is tried from the SIM, then the mobile network, then the
 * locale, then a fixed default. Each value is computed on first request and reused for the
 * singleton's life, so later SIM or locale changes are not seen.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryManager {

    private static final CountryManager ourInstance = new CountryManager();

    private String deviceLanguage;
    private String deviceCountry;

    public static CountryManager getInstance() {
        return ourInstance;
    }

    private CountryManager() {
    }

    /**
     * Lazily caches the language of the first system locale.
     */
    public String getDeviceLanguage() {
        if (deviceLanguage != null) {
            return deviceLanguage;
        } else {
            deviceLanguage = getDeviceLocale().getLanguage();
            return deviceLanguage;
        }
    }

    /**
     * Lazily caches the first acceptable country code from getDeviceCountryCode.
     */
    public String getDeviceCountry() {
        if (deviceCountry != null) {
            return deviceCountry;
        } else {
            deviceCountry = getDeviceCountryCode();
            return deviceCountry;
        }
    }

    @SuppressWarnings("deprecation")
    private Locale getDeviceLocale() {
        // API 24 and later read the first entry of the locale list; older releases read the single
        // locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Resources.getSystem().getConfiguration().getLocales().get(0) : Resources.getSystem().getConfiguration().locale;
    }

    /**
     * Returns the SIM country if it has exactly two characters, otherwise the network country if
     * that has two, otherwise the locale country, otherwise the default. For example, an empty SIM
     * value with network fr on a GSM phone gives fr. Telephony codes are lowercase while
     * Locale.getCountry is uppercase, so the case of the result depends on its source.
     */
    private String getDeviceCountryCode() {

        Context context = ApplicationManager.getInstance().getApplicationContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String countrySim = telephonyManager.getSimCountryIso();

            // network country is only used on non-CDMA phones
            String country = null;
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                country = telephonyManager.getNetworkCountryIso();
            }
            if (countrySim == null || countrySim.length() != 2) {
                if (country != null && country.length() == 2) {
                    return country;
                }
            } else {
                return countrySim;
            }
        }

        //In case there's no sim card or no country from TM
        Locale locale = getDeviceLocale();
        String country = locale.getCountry();
        if (country != null && country.length() == 2) {
            return country;
        }

        //In case there's no phone service nor no locale country for some weird reason we return default one.
        return getDefaultCountryCode();
    }

    private String getDefaultCountryCode() {
        // Final fallback when neither telephony nor the locale gives a two-letter code.
        return "us";
    }

}
