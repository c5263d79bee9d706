/*
 * Reads the list-server and proxy addresses and the proxy user name as string resources through
 * BrowserApp.instance, so it works only after BrowserApp.onCreate has run.
 */
package acr.browser.lightning

/**
 * The list server's addresses and the SSL proxy's user name, read from the app's settings
 * (res/values/strings.xml).
 */
object NativeCaller {

    fun updateStatusUrl() = setting(R.string.update_status_url)

    fun proxySsl() = setting(R.string.proxy_ssl_url)

    fun proxyHttp() = setting(R.string.proxy_http_url)

    fun proxyUsername() = setting(R.string.proxy_username)

    private fun setting(id: Int): String = BrowserApp.instance.getString(id)
}
