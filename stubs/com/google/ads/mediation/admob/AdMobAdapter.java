// Stand-in for the AdMob mediation adapter (not served here): only the key under which an ad request keeps its extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
