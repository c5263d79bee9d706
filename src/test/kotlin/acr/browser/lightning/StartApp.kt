/*
 * Launches the splash from the app's own launch intent and pumps the main looper until it starts
 * an activity, shows a dialog, or 40 seconds pass. It then prints the screen text, the dialog
 * title, the latest toast, the next activity and the saved settings. It makes no assertions, so it
 * passes whatever the app shows.
 */
package acr.browser.lightning

import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Not a test: stubs/start runs it to launch the app as Android does and print what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails at once if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val deadline = System.currentTimeMillis() + 40_000
        // Stops at the first started activity or dialog; a toast shown earlier is still printed
        // below.
        while (shadowOf(app).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null &&
            System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        println("Screen: " + splash.findViewById<TextView>(R.id.textView1)?.text)
        // The null-safe calls print nothing, rather than failing, when there is no dialog or
        // toast.
        ShadowDialog.getLatestDialog()?.let {
            println("Dialog: " + it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
        println("Next: " + shadowOf(app).peekNextStartedActivity()?.component?.className)
        // Sorted so the keys print in a stable order; mode 0 is MODE_PRIVATE.
        println("Proxy: " + app.getSharedPreferences("settings", 0).all.toSortedMap())
    }
}
