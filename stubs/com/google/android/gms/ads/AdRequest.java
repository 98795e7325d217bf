// Stand-in for Google Mobile Ads' AdRequest (ads are an outside service, not served here): only what PlayMusic calls.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
