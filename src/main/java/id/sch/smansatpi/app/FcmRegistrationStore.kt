/*
 * Keeps an installation id, and a flag saying whether the backend has it, in one private
 * SharedPreferences file. Saving an id that differs from the stored one clears the flag. Callers
 * can therefore check isRegisteredWithBackend to decide whether to send the id again, then set the
 * flag once that succeeds.
 */
package id.sch.smansatpi.app

import android.content.Context

object FcmRegistrationStore {
    private const val PREFERENCES_NAME = "smansa_fcm_registration"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_REGISTERED_WITH_BACKEND = "registered_with_backend"

    fun saveInstallationId(context: Context, installationId: String) {
        val trimmedId = installationId.trim()
        // Blank or whitespace-only ids are dropped, which leaves any stored id and flag untouched.
        if (trimmedId.isEmpty()) {
            return
        }

        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val previousId = preferences.getString(KEY_INSTALLATION_ID, null)
        // The first apply below is Kotlin's scope function on the editor; the final apply() writes
        // the changes in the background.
        preferences.edit()
            .putString(KEY_INSTALLATION_ID, trimmedId)
            .apply {
                // Only a changed id clears the backend flag; saving the same id again keeps it.
                if (previousId != trimmedId) {
                    putBoolean(KEY_REGISTERED_WITH_BACKEND, false)
                }
            }
            .apply()
    }

    fun getInstallationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return preferences.getString(KEY_INSTALLATION_ID, null).orEmpty()
    }

    fun isRegisteredWithBackend(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        return preferences.getBoolean(KEY_REGISTERED_WITH_BACKEND, false)
    }

    fun setRegisteredWithBackend(context: Context, registered: Boolean) {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.edit()
            .putBoolean(KEY_REGISTERED_WITH_BACKEND, registered)
            .apply()
    }
}
