// Stand-in for Facebook Audience Network, which no reachable registry serves: an interstitial that
// loads at once, and on show reports displayed, then dismissed.
package com.facebook.ads

import android.content.Context

interface Ad

class AdError(val errorMessage: String)

interface InterstitialAdListener {
    fun onInterstitialDisplayed(ad: Ad)
    fun onInterstitialDismissed(ad: Ad)
    fun onError(ad: Ad, adError: AdError)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(ad: Ad)
    fun onLoggingImpression(ad: Ad)
}

class InterstitialAd(context: Context, placementId: String) : Ad {

    private var listener: InterstitialAdListener? = null

    fun buildLoadAdConfig() = LoadAdConfig()

    fun loadAd(config: LoadAdConfig) {
        // Calls onAdLoaded at once with no request, unlike Audience Network, which loads over the
        // network and may report onError.
        listener?.onAdLoaded(this)
    }

    fun show(): Boolean {
        // Reports displayed and then dismissed immediately with nothing shown, whereas a real
        // interstitial is dismissed only when the user closes it.
        listener?.onInterstitialDisplayed(this)
        listener?.onInterstitialDismissed(this)
        return true
    }

    inner class LoadAdConfig {
        fun withAdListener(adListener: InterstitialAdListener) = apply { listener = adListener }

        fun build() = this
    }
}
