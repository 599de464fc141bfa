// Stand-in for the Google Mobile Ads SDK (ad services are not rebuilt here): only the members smoquit calls.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
