/*
 * Robolectric tests that run SplashActivity against a local HTTP server answering the list
 * server's URLs, then check what the splash saves, shows and starts. Each test sets replies per
 * URL path before launch, and the server records every request path so tests can count retries.
 * launch holds all replies behind a latch until setup is done and clears the finishing flag left
 * by the signature check. waitFor pumps the main looper until a condition holds, and onAndroidM
 * lowers SDK_INT so the HTTP proxy list is chosen.
 */
package acr.browser.lightning

import acr.browser.lightning.utils.Listener
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the same private file and the same keys UserPreferences writes, so tests read the
     * splash's saved proxy settings here.
     */
    private val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * Reply bodies keyed by URL path. The server handler reads this on its own thread, hence the
     * concurrent map.
     */
    private val replies = ConcurrentHashMap<String, String>()
    /**
     * Every path the server received, in order, including those answered with 404; requestsTo
     * counts from it.
     */
    private val requests = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer
    /**
     * Replaced by each launch while the server thread awaits it, hence volatile. A zero-count
     * latch lets requests through at once.
     */
    @Volatile
    private var gate = CountDownLatch(0)

    /**
     * Serves [replies] on the list server's port from the app's settings; any other path gets a 404.
     * Replies wait at [gate], so none arrives while [launch] is still setting the splash up.
     */
    @Before
    fun serve() {
        // Only the update-status URL's port is bound, on loopback. The tests also reply to and
        // count the proxy list URLs here by path, so they assume those URLs share this port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URL(NativeCaller.updateStatusUrl()).port), 0)
        server.createContext("/") { exchange ->
            gate.await(20, TimeUnit.SECONDS)
            requests.add(exchange.requestURI.path)
            val body = replies[exchange.requestURI.path]?.toByteArray()
            // A length of -1 tells HttpServer that no body follows, which is what the 404 case
            // sends.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        // Default update-status reply with status_15 "0". Tests that don't override it expect no
        // update dialog and go on to the proxy list.
        reply(NativeCaller.updateStatusUrl(), """[{"status_15":"0"}]""")
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Keys by path only, so the URL's host and port play no part.
     */
    private fun reply(url: String, body: String) = replies.put(URL(url).path, body)

    /**
     * Counts every request to that URL's path, 404 answers included.
     */
    private fun requestsTo(url: String) = requests.count { it == URL(url).path }

    private fun launch(): SplashActivity {
        // A fresh closed latch per launch keeps the splash's requests waiting until setup() has
        // returned.
        gate = CountDownLatch(1)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        // The signature check has already called finishAffinity(); later ones are the test's.
        shadowOf(splash).resetIsFinishing()
        // Releases the waiting requests; from here the splash's network flow proceeds.
        gate.countDown()
        return splash
    }

    /**
     * Runs main-looper tasks posted by the splash's background work between polls, and fails with
     * "timed out" after 20 seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", condition())
    }

    /**
     * Sets SDK_INT to M for block and restores it even if block throws. Meanwhile
     * BrowserApp.isProxySslSupported reports false, so the HTTP list is used.
     */
    private fun onAndroidM(block: () -> Unit) {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.M)
        try {
            block()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    /**
     * Calling toString on a null text gives "null", so a missing view fails the equality checks
     * instead of throwing.
     */
    private fun text(splash: SplashActivity) = splash.findViewById<TextView>(R.id.textView1)?.text.toString()

    @Test
    fun startShowsLoadingAndSwitchesTheProxyOff() {
        // The proxy starts on, so the assertion shows the splash switched it off at launch.
        settings.edit().putBoolean("proxyStatus", true).commit()
        val splash = launch()
        // This is checked while replies are still held at the gate, so the text is the loading
        // state.
        assertEquals(app.getString(R.string.splash_loading), text(splash))
        assertFalse(settings.getBoolean("proxyStatus", true))
    }

    @Test
    fun signatureCheckFinishesTheSplash() {
        // With Robolectric's default package info, the check already finishes the splash.
        assertTrue(Robolectric.buildActivity(SplashActivity::class.java).setup().get().isFinishing)
        // Gives the package a known signature; its digest is asserted next, and the splash still
        // finishes with it.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("test".toByteArray()))
        assertEquals("098F6BCD4621D373CADE4E832627B4F6", Listener.ZcUlZxFn(app.packageName, "MD5"))
        assertTrue(Robolectric.buildActivity(SplashActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun consentFormIsShownWhileRequired() {
        launch()
        // After launch the stub consent is OBTAINED, which happens only if the form was shown
        // while consent was REQUIRED.
        val status = UserMessagingPlatform.getConsentInformation(app).consentStatus
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, status)
    }

    @Test
    fun updateDialogOpensTheUpdateOrExits() {
        // status_15 "1" with an innovation_15 link makes the splash show the update dialog.
        reply(NativeCaller.updateStatusUrl(), """[{"status_15":"1","innovation_15":"http://127.0.0.1/new.apk"}]""")
        // Both buttons must finish the splash; which one started an activity is checked after the
        // loop.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            val splash = launch()
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Update Available !", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
            assertFalse(shadowOf(dialog).isCancelable)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(splash.isFinishing)
        }
        // The only started activity is the positive button's VIEW intent for the update link; the
        // negative run started none.
        val update = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals(Uri.parse("http://127.0.0.1/new.apk"), update.data)
        assertNull(shadowOf(app).nextStartedActivity)
        // An update offer stops the flow before the SSL proxy list is fetched.
        assertEquals(0, requestsTo(NativeCaller.proxySsl()))
    }

    @Test
    fun sslProxyIsSavedThenTheAdOpensMainActivity() {
        reply(NativeCaller.proxySsl(), """[{"server":"a.test","port":"3128","password":"one"},
            {"server":"b.test","port":"3129","password":"two"}]""")
        val splash = launch()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val saved = Triple(settings.getString("proxyHost", null), settings.getInt("proxyPort", 0),
            settings.getString("proxyPassword", null))
        // The splash saves one of the two entries, so either one is accepted.
        assertTrue(saved in listOf(Triple("a.test", 3128, "one"), Triple("b.test", 3129, "two")))
        // On the SSL path the user name comes from the app's string resource, not from the reply.
        assertEquals(app.getString(R.string.proxy_username), settings.getString("proxyUsername", null))
        assertTrue(settings.getBoolean("proxyStatus", false))
        assertEquals(app.getString(R.string.splash_loaded), text(splash))
        // After the proxy is saved, the splash goes on to MainActivity and finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun httpProxyBeforeAndroidNSavesTheEntrysUserName() {
        // The HTTP list's entry carries its own user name, and that one is saved instead of the
        // resource value.
        reply(NativeCaller.proxyHttp(), """[{"server":"h.test","port":"8080","password":"pw","username":"user"}]""")
        launch()
        // SDK_INT is M only while waiting, after launch returns. The test therefore relies on the
        // proxy list being chosen in a step that runs during this wait.
        onAndroidM { waitFor { shadowOf(app).peekNextStartedActivity() != null } }
        assertEquals("h.test", settings.getString("proxyHost", null))
        assertEquals("user", settings.getString("proxyUsername", null))
        assertTrue(settings.getBoolean("proxyStatus", false))
    }

    @Test
    fun malformedOrFailedUpdateReplyGoesOnToTheProxy() {
        reply(NativeCaller.proxySsl(), """[{"server":"a.test","port":"3128","password":"one"}]""")
        // The cases are an empty array, an entry without status_15, and a 404. Each must still
        // lead to exactly one more SSL list request.
        for ((index, body) in listOf("[]", """[{"innovation_15":"x"}]""", null).withIndex()) {
            if (body == null) replies.remove(URL(NativeCaller.updateStatusUrl()).path)
            else reply(NativeCaller.updateStatusUrl(), body)
            launch()
            // Requests accumulate across the loop, so after case index i the total is i + 1.
            waitFor { requestsTo(NativeCaller.proxySsl()) == index + 1 }
        }
    }

    @Test
    fun failingProxyListIsRetriedThreeTimesThenMainActivityOpens() {
        launch()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        // No reply is set, so every SSL request gets a 404: one try plus three retries makes 4.
        assertEquals(4, requestsTo(NativeCaller.proxySsl()))
        assertEquals("Proxy Connection Failed!", ShadowToast.getTextOfLatestToast())

        // Consumes the started MainActivity so the next wait sees only the second launch's.
        shadowOf(app).nextStartedActivity
        ShadowToast.reset()
        launch()
        onAndroidM { waitFor { shadowOf(app).peekNextStartedActivity() != null } }
        assertEquals(4, requestsTo(NativeCaller.proxyHttp()))
        // Unlike the SSL path, the failing HTTP path shows no toast.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun malformedProxyListLeavesTheProxyOffAndOpensMainActivity() {
        // With a non-numeric port, the host is saved before the entry fails, and the proxy stays
        // off.
        reply(NativeCaller.proxySsl(), """[{"server":"a.test","port":"x","password":"one"}]""")
        launch()
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("a.test", settings.getString("proxyHost", null))
        assertFalse(settings.getBoolean("proxyStatus", true))

        shadowOf(app).nextStartedActivity
        reply(NativeCaller.proxyHttp(), "[]")
        launch()
        onAndroidM { waitFor { shadowOf(app).peekNextStartedActivity() != null } }
        // An empty HTTP list leads on to MainActivity after a single request, with no retries.
        assertEquals(1, requestsTo(NativeCaller.proxyHttp()))
    }
}
