/*
 * Runs the startup screen. It records ad consent, checks a remote status for a forced update,
 * fetches a proxy list and saves one random entry to preferences, shows a full-screen ad, and then
 * opens MainActivity. Control moves through chained Volley and ad callbacks rather than a fixed
 * timer: onCreate sends the update check, its result calls loadProxy or showUpdateDialog, a saved
 * proxy calls loadFan, and each ad outcome ends in toMainActivity. All requests share one
 * RequestQueue, and the retry counter is shared across proxy attempts.
 */
package acr.browser.lightning

import acr.browser.lightning.preference.UserPreferences
import acr.browser.lightning.utils.Listener

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import java.util.Random

import javax.inject.Inject

/**
 * Every path ends in toMainActivity, or in finish when the update dialog is shown.
 */
class SplashActivity : AppCompatActivity() {

    @Inject
    lateinit var userPreferences: UserPreferences

    /**
     * Only onDestroy uses it, to remove mRunnable from its queue.
     */
    private var mDelayHandler: Handler? = null
    private val SPLASH_DELAY: Long = 300
    var mInterstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd? = null
    private lateinit var requestQueue: RequestQueue
    /**
     * Counts failed proxy requests across both the SSL and HTTP paths. It is never reset, so the
     * limit applies to the whole activity instance.
     */
    var retry = 0
    private lateinit var fInterstitialAd: com.facebook.ads.InterstitialAd
    private var textView: TextView? = null
    private lateinit var consentInformation: ConsentInformation
    private lateinit var consentForm: ConsentForm

    /**
     * Checks isFinishing so MainActivity is not started from a screen that is already closing.
     */
    internal val mRunnable = Runnable {
        if (!isFinishing) {
            toMainActivity()
        }
    }

    /**
     * Declared external, so the body is native code. The AdMob load uses its result as the ad unit
     * id.
     */
    external fun admobInterstitial(): String
    external fun fanInterstitial(): String

    /**
     * Finishing the splash removes it from the back stack, so Back from MainActivity does not
     * return here.
     */
    internal fun toMainActivity() {
        startActivity(Intent(applicationContext, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exit when the app's MD5 fingerprint differs from the expected one
        val signatureHex = Listener.ZcUlZxFn(applicationContext.packageName, "MD5")
        // compareTo is case-sensitive, so the computed hex must match the literal exactly,
        // including letter case.
        if (signatureHex.compareTo("1A78480CEDA1689F7CAE86A2A3257E03") != 0) {
            finishAffinity()
        }

        BrowserApp.getAppComponent().inject(this)

        setContentView(R.layout.activity_splash)

        val params = ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // The error callback is empty, so a failed consent update does not block the rest of
        // startup.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                if (consentInformation.isConsentFormAvailable) {
                    loadForm()
                }
            },
            {
            })


        textView = findViewById(R.id.textView1)
        textView!!.text = getString(R.string.splash_loading)

        // Clears the proxy flag on API 24 and above. The flag is set true again only after a proxy
        // entry has been fully stored.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            userPreferences.setProxyStatus(false)
        }

        mDelayHandler = Handler()

        // This queue is saved in a field so that loadSsl and loadHttp can reuse it.
        requestQueue = Volley.newRequestQueue(this@SplashActivity.applicationContext)
        val jsArrayRequest = JsonArrayRequest(
            Request.Method.GET,
            NativeCaller.updateStatusUrl(),
            null,
            Response.Listener { response ->
                try {
                    // Only the first element is read. A missing element or key throws
                    // JSONException, and the catch below still moves on to loadProxy.
                    val jo = response.getJSONObject(0)
                    val status = jo.getString("status_15")
                    // The value must be exactly the string "1". Any other value, such as "0",
                    // skips the update prompt.
                    if (status == "1") {
                        val url = jo.getString("innovation_15")
                        showUpdateDialog(url)
                    } else {
                        loadProxy()
                    }
                } catch (e: Exception) {
                    loadProxy()
                    Log.d("Quillbyte", "Error ngab $e")
                }
            },
            Response.ErrorListener { error ->
                Log.i("SERVER_", error.toString())
                loadProxy()
            }
        )
        requestQueue.add(jsArrayRequest)

    }

    /**
     * The dismissed callback calls loadForm again, and the form is shown again only while the
     * status is still REQUIRED. So the form keeps returning until the user gives an answer that
     * clears REQUIRED. Load errors are ignored.
     */
    private fun loadForm() {
        UserMessagingPlatform.loadConsentForm(
            this,
            { consentForm ->
                this.consentForm = consentForm
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    consentForm.show(
                        this@SplashActivity,
                        ConsentForm.OnConsentFormDismissedListener {
                            // Reload the form once it has been dismissed
                            loadForm()
                        })
                }
            },
            {
            }
        )
    }

    /**
     * Both branches store the same preference fields and then continue to loadFan. They differ
     * only in the endpoint and in where the username comes from.
     */
    private fun loadProxy() {
        if (BrowserApp.isProxySslSupported()) {
            loadSsl()
        } else {
            loadHttp()
        }
    }

    private fun loadSsl() {
        val queue = requestQueue

        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET,
            NativeCaller.proxySsl(),
            null,
            Response.Listener { response ->
                try {
                    // If the array is empty, nextInt(0) throws IllegalArgumentException. The catch
                    // then skips the proxy and ads and goes straight to MainActivity.
                    val index = Random().nextInt(response.length())
                    val jo = response.getJSONObject(index)

                    userPreferences.setProxyHost(jo.getString("server"))
                    // A non-numeric port throws NumberFormatException after the host has already
                    // been written. setProxyStatus(true) is never reached in that case, so the
                    // proxy stays off.
                    userPreferences.setProxyPort(Integer.parseInt(jo.getString("port")))
                    userPreferences.setProxyPassword(jo.getString("password"))
                    // On this path the username comes from NativeCaller, not from the response.
                    userPreferences.setProxyUsername(NativeCaller.proxyUsername())
                    userPreferences.setProxyStatus(true)
                    loadFan()
                } catch (e: Exception) {
                    Log.d("Quillbyte", "Error ngab $e")
                    toMainActivity()
                }
            },
            Response.ErrorListener { error ->
                Log.i("SERVER_", error.toString())
                // Allows retries while retry is 0, 1 or 2. That means up to three retries, or four
                // requests in total, before falling back. For example, the fourth failure sees
                // retry == 3 and goes to MainActivity.
                if (retry <= 2) {
                    retry++
                    loadProxy()
                    Log.d("RETRY_", "loadProxy: $retry")
                } else {
                    Toast.makeText(
                        this@SplashActivity,
                        "Proxy Connection Failed!",
                        Toast.LENGTH_LONG
                    ).show()
                    toMainActivity()
                }
            }
        )
        queue.add(jsonArrayRequest)
    }

    private fun loadHttp() {
        val queue = requestQueue

        val jsonArrayRequest = JsonArrayRequest(
            Request.Method.GET,
            NativeCaller.proxyHttp(),
            null,
            Response.Listener { response ->
                try {
                    // Same empty-array case as loadSsl: the exception is caught and the flow skips
                    // to MainActivity.
                    val index = Random().nextInt(response.length())
                    val jo = response.getJSONObject(index)

                    userPreferences.setProxyHost(jo.getString("server"))
                    userPreferences.setProxyPort(Integer.parseInt(jo.getString("port")))
                    userPreferences.setProxyPassword(jo.getString("password"))
                    // On this path the username is read from the response entry.
                    userPreferences.setProxyUsername(jo.getString("username"))
                    userPreferences.setProxyStatus(true)
                    loadFan()
                } catch (e: Exception) {
                    Log.d("Quillbyte", "Error ngab $e")
                    toMainActivity()
                }
            },
            Response.ErrorListener { error ->
                Log.i("SERVER_", error.toString())
                if (retry <= 2) {
                    retry++
                    loadProxy()
                    Log.d("RETRY_", "loadProxy: $retry")
                } else {
                    // Unlike the SSL path, giving up here shows no toast.
                    toMainActivity()
                }
            }
        )
        queue.add(jsonArrayRequest)
    }

    /**
     * The dialog cannot be cancelled, so Back does not dismiss it. Both buttons finish the
     * activity without calling loadProxy, so the proxy and ad steps never run after an update
     * prompt.
     */
    private fun showUpdateDialog(url: String) {
        AlertDialog.Builder(this).setTitle("Update Available !")
            .setMessage("Get the New Update\nUpdate Now")
            .setCancelable(false)
            .setPositiveButton(
                "Update"
            ) { dialogInterface, i ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                // The splash closes after handing the URL to whatever app handles ACTION_VIEW.
                finish()
            }.setNegativeButton(
                "Exit"
            ) { dialogInterface, i ->
                finish()
            }.show()
    }

    /**
     * Loads an AdMob interstitial and shows it as soon as it arrives. Every outcome, whether a
     * load failure, a dismissal or a show failure, ends in toMainActivity.
     */
    private fun loadInterstitialAdmob() {
        val adRequest = AdRequest.Builder().build()

        com.google.android.gms.ads.interstitial.InterstitialAd.load(this, admobInterstitial(), adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("TAG", "The interstitial ad was failed to load.")
                    // Clearing the reference keeps a failed or used ad from being shown again.
                    // AdMob interstitials can be shown only once.
                    mInterstitialAd = null
                    toMainActivity()
                }

                override fun onAdLoaded(interstitialAd: com.google.android.gms.ads.interstitial.InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    textView!!.text = getString(R.string.splash_loaded)
                    if (mInterstitialAd != null) {
                        // The callback is attached before show so that dismissal or a failed show
                        // still moves the user on.
                        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                mInterstitialAd = null
                                toMainActivity()
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                                mInterstitialAd = null
                                toMainActivity()
                            }
                        }
                        mInterstitialAd?.show(this@SplashActivity)
                    }
                }
            })
    }

    /**
     * Each call creates a new ad object and overwrites the lateinit field. The listener in
     * loadAdConfig reads that field when it calls show.
     */
    private fun loadFan() {
        fInterstitialAd =
            com.facebook.ads.InterstitialAd(this, "FAN_INTERSTITIAL_PLACEMENT_ID")


        val listener = object : InterstitialAdListener {
            // Display, click and impression events only write to the log and do not change the
            // flow.
            override fun onInterstitialDisplayed(ad: Ad) {
                Log.d("FAN_", "onInterstitialDisplayed: ")
            }

            override fun onInterstitialDismissed(ad: Ad) {
                Log.d("FAN_", "onInterstitialDismissed: ")
                toMainActivity()
            }

            // A load or show error goes straight to MainActivity, so the splash does not wait for
            // an ad that will not arrive.
            override fun onError(ad: Ad, adError: AdError) {
                Log.d("FAN_", "onError: " + adError.errorMessage)
                toMainActivity()
            }

            // Shows the ad right away. MainActivity opens only after the user dismisses it.
            override fun onAdLoaded(ad: Ad) {
                Log.d("FAN_", "onAdLoaded: ")
                textView!!.text = getString(R.string.splash_loaded)
                fInterstitialAd.show()
            }

            override fun onAdClicked(ad: Ad) {
                Log.d("FAN_", "onAdClicked: ")
            }

            override fun onLoggingImpression(ad: Ad) {
                Log.d("FAN_", "onLoggingImpression: ")
            }
        }


        val loadAdConfig =
            fInterstitialAd.buildLoadAdConfig().withAdListener(listener).build()

        // Load an interstitial ad
        fInterstitialAd.loadAd(loadAdConfig)
    }

    public override fun onDestroy() {
        // Removing the callback keeps a pending mRunnable from starting MainActivity after this
        // activity is destroyed.
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }
        super.onDestroy()
    }
}
