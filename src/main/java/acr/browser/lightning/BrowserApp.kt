/*
 * Application subclass that, on creation, publishes itself as a global context and builds the
 * Dagger component, which other code fetches through getAppComponent.
 */
package acr.browser.lightning

import android.app.Application
import android.os.Build

class BrowserApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // This must run before anything reads instance; both properties are lateinit, so reading
        // them before onCreate throws.
        instance = this
        appComponent = DaggerAppComponent.factory().create(this)
    }

    companion object {
        /** The application context, for the helpers that have no context of their own. */
        lateinit var instance: BrowserApp
            private set

        private lateinit var appComponent: AppComponent

        fun getAppComponent() = appComponent

        /** The SSL proxy list is used from Android N on; older versions get the HTTP list. */
        fun isProxySslSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
    }
}
