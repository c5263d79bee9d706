/*
 * Computes a digest of an installed package's signing certificate through the application's
 * PackageManager.
 */
package acr.browser.lightning.utils

import acr.browser.lightning.BrowserApp
import android.content.pm.PackageManager
import java.security.MessageDigest

object Listener {

    /**
     * The [algorithm] digest of the package's first signing certificate, as upper-case hex with
     * no separators; "" when the package has no signature.
     */
    @Suppress("DEPRECATION")
    fun ZcUlZxFn(packageName: String, algorithm: String): String {
        // getPackageInfo throws NameNotFoundException for a package that is not installed.
        // GET_SIGNATURES is deprecated, hence the suppression.
        val signatures = BrowserApp.instance.packageManager
            .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        val certificate = signatures?.firstOrNull() ?: return ""
        // Each byte is formatted as two hex digits, negative bytes included, so an MD5 digest
        // gives 32 characters.
        return MessageDigest.getInstance(algorithm).digest(certificate.toByteArray())
            .joinToString("") { "%02X".format(it) }
    }
}
