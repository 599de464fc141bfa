// Stand-in for the Google consent SDK (ad services are not rebuilt here): only the members smoquit calls.
package com.google.ads.consent;

import android.content.Context;

/** With no consent server to ask, the user's location is unknown and the status UNKNOWN. */
public class ConsentInformation {
    static ConsentInformation instance;

    public static ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }
}
