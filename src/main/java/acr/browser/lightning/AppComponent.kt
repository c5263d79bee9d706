/*
 * Dagger graph built by its Factory from the Application, which becomes injectable, used to inject
 * SplashActivity.
 */
package acr.browser.lightning

import android.app.Application
import dagger.BindsInstance
import dagger.Component

@Component
interface AppComponent {

    fun inject(activity: SplashActivity)

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance application: Application): AppComponent
    }
}
