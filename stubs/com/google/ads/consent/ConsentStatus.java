// Stand-in for the Google consent SDK (ad services are not rebuilt here): only the members smoquit calls.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
