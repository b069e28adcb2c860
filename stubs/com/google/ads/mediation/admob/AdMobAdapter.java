// Stand-in for the Google Mobile Ads SDK, which no registry here serves; see README.md.
package com.google.ads.mediation.admob;

/** Names the AdMob network that an AdRequest's extras are for. */
public class AdMobAdapter {
}
