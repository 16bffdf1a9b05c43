/*
 * Stand-in for the ad SDK's banner view (the SDK is not served here). It takes no space, loads
 * nothing and never calls its listener, so a banner stays hidden as the app's code leaves it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }
}
