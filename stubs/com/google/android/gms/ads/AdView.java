// Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt here): only the members smoquit calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A banner slot in a layout; with no ad server, a loaded banner is a plain labelled box. */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
