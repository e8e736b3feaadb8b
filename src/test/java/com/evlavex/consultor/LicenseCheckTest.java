/*
 * Checks when LicenseCheck trusts the stored time of the last successful validation and when it
 * asks the server. Just after configuring, onConnect reports OK with no server result and periodic
 * returns null. A stored time 25 hours old or one hour ahead makes periodic ask the server, which
 * refuses here and leaves the stored time as it was. With the shop stopped, onConnect reports
 * NETWORK.
 */
package com.evlavex.consultor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    private static void recordedAt(long ms) {
        // Writes the time straight into the preferences file, under the key that lastLicenseOkMs
        // reads back.
        RuntimeEnvironment.getApplication().getSharedPreferences("evlavex_consultor", Context.MODE_PRIVATE)
                .edit().putLong("last_license_ok", ms).commit();
    }

    @Test
    public void trustsAFreshValidationOnlyAndAsksTheServerOtherwise() throws Exception {
        TestShop shop = TestShop.start();
        AppPrefs prefs = shop.configure("kiosk", "main", true);
        LicenseCheck.Outcome fresh = LicenseCheck.onConnect(prefs);
        assertEquals(LicenseCheck.State.OK, fresh.state);
        assertNull(fresh.result);
        assertNull(LicenseCheck.periodic(prefs));

        long now = System.currentTimeMillis();
        // One value is too old (25 h) and one lies in the future (1 h ahead), and periodic trusts
        // neither.
        for (long at : new long[] {now - 25 * 3_600_000L, now + 3_600_000L}) {
            recordedAt(at);
            LicenseCheck.Outcome asked = LicenseCheck.periodic(prefs);
            assertEquals(LicenseCheck.State.REJECTED, asked.state);
            assertFalse(asked.result.authorized);
            // A refusal does not overwrite the stored time.
            assertEquals(at, prefs.lastLicenseOkMs());
        }

        shop.stop();
        assertEquals(LicenseCheck.State.NETWORK, LicenseCheck.onConnect(prefs).state);
    }
}
