// Stand-in for Google Mobile Ads' AdView (ads are an outside service, not served here): a banner
// that shows a plain "Ad" placeholder once a request is loaded, in place of a fetched ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the request and shows the placeholder at once, whereas the real AdView loads
     * asynchronously.
     */
    public void loadAd(AdRequest request) {
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFE0E0E0);
        setText("Ad");
    }
}
