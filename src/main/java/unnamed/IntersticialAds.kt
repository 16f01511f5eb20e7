/*
 * Manages one interstitial ad slot: loadAd fetches an ad and attaches the shared callback, while
 * showAd presents it on an activity and remembers that activity. The callback empties the slot
 * after a dismissal or failed show and starts a new load, so the slot refills itself. isShowing
 * turns true in showAd only when an ad is held, and each callback event resets it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class IntersticialAds(
    private val context: Context,
    private val name: String,
    private val adUnitId: String
) {

    var interstitialAd: InterstitialAd? = null
    var activity: Activity? = null

    var isShowing = false

    fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        // Detaching the callback from the old ad stops its late events from clearing the slot or
        // starting another load.
        interstitialAd?.fullScreenContentCallback = null
        InterstitialAd.load(context, adUnitId, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
                interstitialAd?.fullScreenContentCallback = adCallback
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // A failed load is not retried here, so the slot stays empty until loadAd is
                // called again.
                interstitialAd = null
            }
        })
    }

    fun showAd(activity: Activity) {
        // Without a loaded ad nothing shows and no callback comes to clear the flag.
        isShowing = interstitialAd != null
        // This activity's class name goes into the log tag and the broadcast action.
        this.activity = activity
        interstitialAd?.show(activity)
    }

    // Logs and broadcasts "<activity class>_ads_shown_<name>" when shown; reloads after dismissal or failure
    private val adCallback = object : FullScreenContentCallback() {
        override fun onAdShowedFullScreenContent() {
            Log.println(Log.ERROR, "Ads", "${activity?.javaClass?.name}_ads_shown_$name")
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent("${activity?.javaClass?.name}_ads_shown_$name"))
            // The flag drops as soon as the ad appears, not when it closes.
            isShowing = false
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            interstitialAd = null
            isShowing = false
            loadAd()
        }

        override fun onAdDismissedFullScreenContent() {
            interstitialAd = null
            isShowing = false
            loadAd()
        }
    }
}
