/*
 * Decides whether a URL belongs to the app: only https links on the one allowed host pass.
 */
package id.sch.smansatpi.app

import java.net.URI

object NavigationPolicy {
    private const val ALLOWED_HOST = "lms.school-portal.example"
    const val START_URL = "https://lms.school-portal.example/"

    fun isInternal(rawUrl: String): Boolean {
        // Input that cannot be parsed yields false, and a missing scheme or host also fails the
        // comparison.
        return runCatching {
            val uri = URI(rawUrl)
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.host.equals(ALLOWED_HOST, ignoreCase = true)
        }.getOrDefault(false)
    }
}
