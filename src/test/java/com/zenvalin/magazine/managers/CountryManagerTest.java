/*
 * Checks the order of sources the country manager uses for the device country: SIM, then network
 * (except on CDMA phones), then the locale's region, then "us". The helper country clears the
 * cached value before each lookup so that every call recomputes it from the shadowed telephony
 * service.
 */
package com.zenvalin.magazine.managers;

import android.telephony.TelephonyManager;

import com.zenvalin.magazine.TestApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CountryManagerTest {

    private static String country(String sim, String network, int phoneType) throws Exception {
        // Resets the cached country through reflection; without this, every call would return the
        // first answer.
        TestApplicationManager.set(CountryManager.getInstance(), CountryManager.class, "deviceCountry", null);
        var tm = shadowOf(ApplicationManager.getInstance().getSystemService(TelephonyManager.class));
        tm.setSimCountryIso(sim);
        tm.setNetworkCountryIso(network);
        tm.setPhoneType(phoneType);
        return CountryManager.getInstance().getDeviceCountry();
    }

    @Test
    public void simThenNetworkThenLocaleThenUs() throws Exception {
        // Sets a French-Canadian locale, so the locale's region is CA and its language is fr.
        RuntimeEnvironment.setQualifiers("fr-rCA");
        int gsm = TelephonyManager.PHONE_TYPE_GSM;
        assertEquals("fr", country("fr", "de", gsm));
        assertEquals("de", country("", "de", gsm));
        // CDMA phones skip the network country
        assertEquals("CA", country("", "de", TelephonyManager.PHONE_TYPE_CDMA));
        // With neither SIM nor network country available, the region of the fr-CA locale is used.
        assertEquals("CA", country("", "", gsm));
        assertEquals("fr", CountryManager.getInstance().getDeviceLanguage());

        RuntimeEnvironment.setQualifiers("fr");
        // A locale with no region leaves only the fallback, "us".
        assertEquals("us", country("", "", gsm));
    }
}
