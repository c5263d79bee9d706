// Stand-in for Google Mobile Ads, which no reachable registry serves: just what the splash's
// unused loadInterstitialAdmob compiles against.
package com.google.android.gms.ads

class AdRequest {

    class Builder {
        /**
         * Returns a bare request, whereas Google Mobile Ads' builder can also add keywords and
         * other options.
         */
        fun build() = AdRequest()
    }
}

open class AdError

class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
