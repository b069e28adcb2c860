/*
 * Launches Splash under Robolectric with a chosen network country and steps the main looper to
 * fixed times after launch, then checks the started activity, finishing state, consent dialog and
 * stored consent keys. setUp zeroes Splash's statics, while the default SharedPreferences carry
 * over between launches inside one test. Timed checks bracket each expected start with a window
 * just before and after it, such as 3900 and 4100 for the four-second launch timer.
 */
package com.fenvorio.kamin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Uptime when building began; idleUntil measures its targets from it, so 4100 means 4.1 s
     * after launch.
     */
    private long start;

    @Before
    public void setUp() {
        // Splash's statics outlive a test in Robolectric's sandbox.
        Splash.EURO = 0;
        Splash.adDisplay = 0;
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ActivityController<Splash> launch(String country) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso(country);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails early if the manifest launcher is not Splash, since the tests build Splash
        // directly.
        assertEquals(Splash.class.getName(), launcher.getComponent().getClassName());
        // Building the activity runs animation frames, so times count from here.
        start = SystemClock.uptimeMillis();
        return Robolectric.buildActivity(Splash.class, launcher).setup();
    }

    private void idleUntil(long millis) {
        // Idles only the gap still left, so calls step to absolute times: with start 1000 and the
        // clock at 1000, idleUntil(3900) idles 3900 ms, then idleUntil(4100) at 4900 idles 200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + millis - SystemClock.uptimeMillis()));
    }

    private Intent nextStarted(Splash splash) {
        // Each call removes the intent it returns, so a following call gives the next start or
        // null; tests use that to show Select starts once.
        return shadowOf(splash).getNextStartedActivity();
    }

    private void assertSelectStarted(Splash splash) {
        Intent started = nextStarted(splash);
        assertNotNull(started);
        assertEquals(Select.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchAnimatesSkySunAndMoonWithBarsHiddenAndIgnoresBack() {
        Splash splash = launch("us").get();
        // Building the activity runs the sky's fade to its end, which hides the sky.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.imageViewDaySky).getVisibility());
        assertNotNull(splash.findViewById(R.id.imageViewSun).getAnimation());
        assertNotNull(splash.findViewById(R.id.imageViewMoon).getAnimation());
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Masking with hidden ignores any other system UI flags the decor view holds.
        assertEquals(hidden, splash.getWindow().getDecorView().getSystemUiVisibility() & hidden);

        splash.onBackPressed();
        assertFalse(splash.isFinishing());
    }

    @Test
    public void listedCountriesWithoutAgreementGetUncancelableDialog() {
        // Prefs are not cleared between these launches, which holds up because each launch is
        // asserted to store no Agreement.
        for (String country : new String[] {"lt", "it", "de", "gr", "gb"}) {
            Splash splash = launch(country).get();
            assertTrue(country, splash.consentDialog.isShowing());
            // Back must not dismiss it; that is what uncancelable means here.
            splash.consentDialog.onBackPressed();
            assertTrue(country, splash.consentDialog.isShowing());
            assertFalse(country, prefs.contains("Agreement"));
        }
    }

    @Test
    public void otherCountriesAgreeToPersonalizedAdsWithoutDialog() {
        // The empty code stands for no network country and must act like an unlisted one.
        for (String country : new String[] {"us", ""}) {
            Splash splash = launch(country).get();
            assertFalse(country, splash.consentDialog.isShowing());
            assertEquals(1, prefs.getInt("Agreement", 0));
            assertEquals(1, prefs.getInt("Personalized", 0));
            // Cleared so the empty-code launch can't inherit the Agreement stored by the us
            // launch.
            prefs.edit().clear().commit();
        }
    }

    @Test
    public void storedAgreementShowsNoDialogInListedCountry() {
        prefs.edit().putInt("Agreement", 1).commit();
        assertFalse(launch("de").get().consentDialog.isShowing());
    }

    @Test
    public void yesStoresConsentAndStartsSelectFiveSecondsLater() {
        Splash splash = launch("de").get();
        idleUntil(4100); // the launch timer has found no agreement
        assertNull(nextStarted(splash));
        splash.consentDialog.findViewById(R.id.buttonYes).performClick();
        assertFalse(splash.consentDialog.isShowing());
        assertEquals(1, prefs.getInt("Agreement", 0));
        assertEquals(1, prefs.getInt("Personalized", 0));

        // The tap came near 4100, so Select is due near 9100: nothing at 9000, Select by 9200.
        idleUntil(9000);
        assertNull(nextStarted(splash));
        idleUntil(9200);
        assertSelectStarted(splash);
    }

    @Test
    public void yesBeforeLaunchTimerStartsSelectOnce() {
        Splash splash = launch("de").get();
        // Tapped before the four-second timer runs; the null after Select shows the tap and the
        // timer don't both start it.
        splash.consentDialog.findViewById(R.id.buttonYes).performClick();
        idleUntil(20000);
        assertSelectStarted(splash);
        assertNull(nextStarted(splash));
    }

    @Test
    public void learnMoreOpensAdPersonalizationHelp() {
        Splash splash = launch("de").get();
        splash.consentDialog.findViewById(R.id.textViewLearn).performClick();
        Intent started = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://support.google.com/admob/answer/6128543?hl=en", started.getDataString());
    }

    @Test
    public void agreedUserGetsRatedAdAndSelectAfterFourSeconds() {
        Splash splash = launch("us").get();
        idleUntil(3900);
        assertNull(nextStarted(splash));
        idleUntil(4100);
        // The rating is read back from the bundle keyed by AdMobAdapter, as the builder stored it.
        assertEquals("T", splash.adRequest.getNetworkExtrasBundle(AdMobAdapter.class)
                .getString("max_ad_content_rating"));
        assertSelectStarted(splash);
        assertEquals(1, Splash.adDisplay);
        assertEquals(1, splash.opened); // the ad was shown

        idleUntil(16000); // the fallback starts nothing more
        assertNull(nextStarted(splash));
    }

    @Test
    public void withoutNetworkFallbackStartsSelectElevenSecondsAfterLoad() {
        // With no active network the InterstitialAd stub fails the load, so only the fallback
        // starts Select: about 4000 plus 11000, bracketed by 14900 and 15100.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Splash splash = launch("us").get();
        idleUntil(14900);
        assertNull(nextStarted(splash));
        idleUntil(15100);
        assertSelectStarted(splash);
    }

    @Test
    public void pausedSplashOnlyFinishes() {
        ActivityController<Splash> controller = launch("us");
        // Paused before the four-second timer; 16 s later nothing has started, yet Splash is
        // finishing.
        controller.pause();
        idleUntil(16000);
        assertNull(nextStarted(controller.get()));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void nonPersonalizedAgreementLoadsAdAndStartsSelect() {
        // Stored non-personalized consent: the launch must not add Personalized but still builds a
        // request and starts Select by 4100.
        prefs.edit().putInt("Agreement", 1).putInt("NonPersonalized", 1).commit();
        Splash splash = launch("de").get();
        idleUntil(4100);
        assertFalse(prefs.contains("Personalized"));
        assertNotNull(splash.adRequest);
        assertSelectStarted(splash);
    }
}
