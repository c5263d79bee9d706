/*
 * Writes proxy settings under fixed keys into the private "settings" SharedPreferences file, the
 * same file and keys the tests read back.
 */
package acr.browser.lightning.preference

import android.app.Application
import android.content.Context
import javax.inject.Inject

/**
 * The proxy settings, kept in the app's SharedPreferences.
 */
class UserPreferences @Inject constructor(application: Application) {

    private val preferences = application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * apply() saves asynchronously. Each setter opens its own edit, so a full proxy setup is
     * several separate writes, not one atomic commit.
     */
    fun setProxyStatus(enabled: Boolean) = preferences.edit().putBoolean("proxyStatus", enabled).apply()

    fun setProxyHost(host: String) = preferences.edit().putString("proxyHost", host).apply()

    fun setProxyPort(port: Int) = preferences.edit().putInt("proxyPort", port).apply()

    fun setProxyPassword(password: String) = preferences.edit().putString("proxyPassword", password).apply()

    fun setProxyUsername(username: String) = preferences.edit().putString("proxyUsername", username).apply()
}
