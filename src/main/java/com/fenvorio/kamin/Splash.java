/*
 * Runs the launch screen: it plays a sky, sun and moon animation, asks for ad consent when the
 * network country is in a fixed list, and then moves on to Select, showing an interstitial ad as
 * it leaves. Consent lives in the default shared preferences under the Agreement, Personalized and
 * NonPersonalized keys, which onCreate, the consent dialog and runAds read and write through the
 * static sPrefConsent and ed. A 4 s launch timer calls runAds, which loads an ad only once
 * Agreement is 1; the dialog's Yes button replaces that timer with a 5 s one that calls
 * runAdsOnYes. Each ad flow reaches Select either from its load callback or from an 11 s fallback,
 * and the onPauseDone and opened flags decide which of them actually navigates.
 */
package com.fenvorio.kamin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class Splash extends Activity {
    /**
     * Static so the click handler and ad callbacks share one preferences object and editor; both
     * are set in onCreate before the dialog or any timer can use them.
     */
    public static SharedPreferences.Editor ed;
    public static SharedPreferences sPrefConsent;
    /**
     * Becomes 1 when the network country matches the list in onCreate; it is only ever set to 1
     * here, and being static it keeps that value for later launches in the same process.
     */
    public static int EURO = 0;
    public String countryCodeValue;
    public Dialog consentDialog;
    public static int Personalized = 1;
    public ImageView ivDaySky, ivSun, ivMoon;
    public Animation fade, sunAnim, moonAnim;
    /**
     * onPauseDone is 1 between onPause and onResume, and while it is set the screen neither
     * navigates nor shows an ad; opened becomes 1 once an ad has shown or been dismissed, and that
     * stops the delayed fallback.
     */
    public int onPauseDone = 0, opened = 0;
    SharedPreferences sPref;
    /**
     * Holds the interstitial from the latest successful load; it is null before any load, after a
     * failed load and once the ad has shown.
     */
    private InterstitialAd advertise;
    public AdRequest adRequest;
    /**
     * Set to 1 by displayInterstitial whenever it runs while resumed, whether or not a loaded ad
     * was there to show.
     */
    public static int adDisplay = 0;
    public static int consentInfo = 0;
    public static int NonPersonalized = 0;

    /**
     * Static so the Yes handler can cancel the launch timer and replace it with its own.
     */
    public static CountDownTimer myTimer;

    /**
     * Delay of the fallback navigation posted by each ad flow, counted from when that flow starts,
     * not from launch.
     */
    public static int SPLASH_TIME = 11000; // milliseconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        opened = 0; // right away, it hasn't been opened yet
        // Launch timer: 4000 ms with 1000 ms ticks that do nothing, so runAds runs about 4 s after
        // onCreate, after the dialog and animations have started. If Agreement is still 0 at that
        // point, runAds does nothing.
        myTimer = new CountDownTimer(4000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                    runAds();
            }
        }.start();

        // Initialisation runs in the background; the listener is empty, and the loads in runAds
        // are started by the timer rather than by this completion.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        hideSystemUI();

        // The Agreement and Personalized values written here persist across launches, so a user
        // who agreed earlier skips the dialog.
        sPrefConsent = PreferenceManager.getDefaultSharedPreferences(this);
        ed = sPrefConsent.edit();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO country code reported by the mobile network, so it follows where the device is
        // registered rather than the device locale.
        countryCodeValue = telephonyManager.getNetworkCountryIso();

        // Matching is case-insensitive, so "DE" and "de" both set EURO to 1; any code outside the
        // list takes the else branch.
        if (countryCodeValue.equalsIgnoreCase("be") || countryCodeValue.equalsIgnoreCase("bg")
                || countryCodeValue.equalsIgnoreCase("cz") || countryCodeValue.equalsIgnoreCase("dk")
                || countryCodeValue.equalsIgnoreCase("de") || countryCodeValue.equalsIgnoreCase("ee")
                || countryCodeValue.equalsIgnoreCase("ie") || countryCodeValue.equalsIgnoreCase("gr")
                || countryCodeValue.equalsIgnoreCase("es") || countryCodeValue.equalsIgnoreCase("fr")
                || countryCodeValue.equalsIgnoreCase("hr") || countryCodeValue.equalsIgnoreCase("it")
                || countryCodeValue.equalsIgnoreCase("cy") || countryCodeValue.equalsIgnoreCase("lv")
                || countryCodeValue.equalsIgnoreCase("lt") || countryCodeValue.equalsIgnoreCase("lu")
                || countryCodeValue.equalsIgnoreCase("hu") || countryCodeValue.equalsIgnoreCase("mt")
                || countryCodeValue.equalsIgnoreCase("nl") || countryCodeValue.equalsIgnoreCase("at")
                || countryCodeValue.equalsIgnoreCase("pl") || countryCodeValue.equalsIgnoreCase("pt")
                || countryCodeValue.equalsIgnoreCase("ro") || countryCodeValue.equalsIgnoreCase("si")
                || countryCodeValue.equalsIgnoreCase("sk") || countryCodeValue.equalsIgnoreCase("fi")
                || countryCodeValue.equalsIgnoreCase("se") || countryCodeValue.equalsIgnoreCase("gb")) {
            EURO = 1;
        } else {
            // Outside the list, consent is recorded as given and personalized straight away, so
            // the dialog condition below is false and runAds loads an ad when the launch timer
            // fires.
            ed.putInt("Agreement", 1);
            ed.putInt("Personalized", 1);
            ed.commit();
        }

        consentDialog = new Dialog(this);

        consentDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // requestWindowFeature has to come before setContentView on the dialog or the framework
        // throws; the transparent background lets the layout's own shape show.
        consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        consentDialog.setContentView(R.layout.user_consent_dialog);
        // Not cancelable, so back presses and outside touches leave it open and Yes is the only
        // way the user can close it.
        consentDialog.setCancelable(false);

        Button btnYes = consentDialog.findViewById(R.id.buttonYes);

        TextView textViewLearn = consentDialog.findViewById(R.id.textViewLearn);

        // Yes stores both consent keys before scheduling anything, so runAdsOnYes and the
        // Agreement check in its load callback see the agreement.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ed.putInt("Agreement", 1);
                ed.putInt("Personalized", 1);
                ed.commit();

                // Consent starts its own ad flow 5 s after the click, because the launch timer's
                // runAds may already have found no agreement and done nothing. A launch timer that
                // has not fired yet is cancelled, so Select is started only once.
                myTimer.cancel();
                myTimer = new CountDownTimer(5000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Do nothing since no countdown element exists
                    }

                    public void onFinish() {
                        runAdsOnYes();
                    }
                };

                myTimer.start();

                // Replays the launch animations, which have already played behind the dialog.
                ivDaySky.startAnimation(fade);
                ivSun.startAnimation(sunAnim);
                ivMoon.startAnimation(moonAnim);

                // cancel closes the dialog from code; setCancelable(false) only stops the user
                // from closing it.
                consentDialog.cancel();
            }
        });

        textViewLearn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Opens the ad-consent help page in whatever app handles web links.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/admob/answer/6128543?hl=en"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/admob/answer/6128543?hl=en"));
                    // With no such app, the system chooser says so instead of crashing.
                    startActivity(Intent.createChooser(intent, null));
                }

            }
        });

        // Shown only for listed countries whose Agreement is still 0. The launch timer keeps
        // running behind the dialog, and its runAds does nothing while Agreement is 0.
        if (sPrefConsent.getInt("Agreement", 0) == 0 && EURO == 1) {
            consentDialog.show();
        }


        // These lookups come after the dialog is shown, which works because the Yes listener only
        // reads the views on a later click, after onCreate has returned.
        ivDaySky = findViewById(R.id.imageViewDaySky);
        ivSun = findViewById(R.id.imageViewSun);
        ivMoon = findViewById(R.id.imageViewMoon);

        fade = AnimationUtils.loadAnimation(this, R.anim.splash_fade);
        sunAnim = AnimationUtils.loadAnimation(this, R.anim.splash_sun);
        moonAnim = AnimationUtils.loadAnimation(this, R.anim.splash_moon);

        // startAnimation the sun and moon on whichever activity
        ivSun.startAnimation(sunAnim);
        ivMoon.startAnimation(moonAnim);

        // When the sky fade ends, the view is made invisible so the sky is not drawn again after
        // the animation.
        fade.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ivDaySky.setVisibility(ImageView.INVISIBLE);
            }
        });

        // startAnimation the sky fade out
        ivDaySky.startAnimation(fade);
    }

    /**
     * Shows the loaded ad over this activity only while it is resumed; with no loaded ad it shows
     * nothing. Callers start Select before calling this and finish afterwards.
     */
    public void displayInterstitial() {
        if (onPauseDone == 0) {
            if (advertise != null) {
                advertise.show(Splash.this);
            }
            adDisplay = 1;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the load callbacks and fallbacks see that the screen is no longer in front.
        onPauseDone = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on return, so a later load callback or fallback can navigate again.
        onPauseDone = 0;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Called from onCreate; with the non-sticky immersive flag, bars that the user swipes in stay
     * visible until these flags are applied again.
     */
    private void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the content
                // doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    // Back press is ignored on the splash screen
    @Override
    public void onBackPressed() {
        // Returning without calling super is what stops back from finishing the splash.
        return;
    }


    /**
     * Called by the launch timer. Nothing happens unless Agreement is 1. Then a personalized and a
     * non-personalized flow are each started when their own key is 1; because the two checks are
     * separate, both run when both keys are 1.
     */
    public void runAds(){
        if (sPrefConsent.getInt("Agreement", 0) == 1) {
            // Personalized is 1 both for countries outside the list and after Yes.
            if (sPrefConsent.getInt("Personalized", 0) == 1) {
                Bundle extras = new Bundle();
                // Caps the content rating of served ads at the teen level through the AdMob
                // network extras.
                extras.putString("max_ad_content_rating", "T");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

                // Loading is asynchronous. The callbacks below run later on the main thread, after
                // runAds has already posted the fallback.
                InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // Storing the ad lets displayInterstitial show it. Select is started
                        // first, the ad is shown over this activity, and then the splash finishes,
                        // so dismissing the ad lands on Select. While paused nothing navigates
                        // here, and the fallback decides later.
                        advertise = interstitialAd;
                        if (sPrefConsent.getInt("Agreement", 0) == 1) {
                            if (onPauseDone == 0) {
                                Intent homeMenu = new Intent(getApplicationContext(), Select.class);
                                startActivity(homeMenu);
                                displayInterstitial();
                                finish();
                            }
                        }

                        // Showing or dismissing the ad sets opened to 1, and that flag is the only
                        // thing that stops the fallback below from navigating.
                        advertise.setFullScreenContentCallback( new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                opened = 1; // Called when fullscreen content is dismissed.
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.

                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                advertise = null;
                                // opened is set on show, not only on dismissal, because the posted
                                // fallback still runs after the splash has finished.
                                opened = 1;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // With no ad, displayInterstitial shows nothing, and the fallback moves on
                        // to Select after SPLASH_TIME.
                        advertise = null;
                    }
                });

                // Fallback: counted from the launch timer, it fires about 4 + 11 = 15 s after
                // launch. If no ad has shown by then, it goes to Select when resumed, or just
                // finishes the splash when paused.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (opened == 0) {
                            // An IllegalStateException from navigating here is caught and ignored,
                            // so the fallback does not crash the app.
                            try {
                                if (onPauseDone == 0) {
                                    Intent homeMenu = new Intent(getApplicationContext(), Select.class);
                                    startActivity(homeMenu);
                                    displayInterstitial();
                                    finish();
                                } else {
                                    finish();
                                }
                            } catch (IllegalStateException e) {

                            }
                        }
                    }
                }, SPLASH_TIME);
            }

            // Same flow as above, reached when NonPersonalized is 1; its request carries the same
            // extras as the personalized one.
            if (sPrefConsent.getInt("NonPersonalized", 0) == 1) {
                Bundle extras = new Bundle();
                extras.putString("max_ad_content_rating", "T");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

                InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        advertise = interstitialAd;
                        if (sPrefConsent.getInt("Agreement", 0) == 1 ) {
                            if (onPauseDone == 0) {
                                Intent homeMenu = new Intent(getApplicationContext(), Select.class);
                                startActivity(homeMenu);
                                displayInterstitial();
                                finish();
                            }
                        }

                        advertise.setFullScreenContentCallback( new FullScreenContentCallback(){
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                opened = 1; // Called when fullscreen content is dismissed.
                            }
                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.

                            }
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Called when fullscreen content is shown.
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                advertise = null;
                                opened = 1;
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        advertise = null;
                    }
                });

                // Fallback for this flow, on the same 11 s delay and with the same opened and
                // onPauseDone rules.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (opened == 0) {
                            try {
                                if (onPauseDone == 0) {
                                    Intent homeMenu = new Intent(getApplicationContext(), Select.class);
                                    startActivity(homeMenu);
                                    displayInterstitial();
                                    finish();
                                } else {
                                    finish();
                                }
                            } catch (IllegalStateException e) {

                            }
                        }
                    }
                }, SPLASH_TIME);
            }
        }
    }

    /**
     * Called 5 s after Yes. It runs the personalized flow without checking the preferences, which
     * the Yes handler has just written.
     */
    public void runAdsOnYes(){
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "T");

        adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        InterstitialAd.load(this,"ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                advertise = interstitialAd;
                // The Yes handler set Agreement to 1, so this check passes unless the value has
                // changed since.
                if (sPrefConsent.getInt("Agreement", 0) == 1 ) {
                    if (onPauseDone == 0) {
                        Intent homeMenu = new Intent(getApplicationContext(), Select.class);
                        startActivity(homeMenu);
                        displayInterstitial();
                        finish();
                    }
                }

                advertise.setFullScreenContentCallback( new FullScreenContentCallback(){
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        opened = 1; // Called when fullscreen content is dismissed.
                    }
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.

                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        advertise = null;
                        opened = 1;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                advertise = null;
            }
        });

        // Fallback about 5 + 11 = 16 s after the Yes click, with the same opened and onPauseDone
        // rules as in runAds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (opened == 0) {
                    try {
                        if (onPauseDone == 0) {
                            Intent homeMenu = new Intent(getApplicationContext(), Select.class);
                            startActivity(homeMenu);
                            displayInterstitial();
                            finish();
                        } else {
                            finish();
                        }
                    } catch (IllegalStateException e) {

                    }
                }
            }
        }, SPLASH_TIME);
    }

}
