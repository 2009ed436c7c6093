// Stand-in for Google Mobile Ads' banner (not served here): a plain view that turns grey once an ad request is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // Only paints the view grey; no ad is fetched.
        setBackgroundColor(Color.GRAY);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
