package com.solmetro.staff.data

import android.content.Context
import com.solmetro.staff.notify.SoftAlertPoll

/**
 * The stored sign-in (token and user), the theme and the language chosen per e-mail. The token is
 * handed to the alert poller as it is stored, and taken from it on [clear].
 */
class StaffSession(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("sehat_staff_session", Context.MODE_PRIVATE)

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) {
            prefs.edit().putString(KEY_TOKEN, value).apply()
            SoftAlertPoll.rememberToken(appContext, value)
        }

    var darkTheme: Boolean
        get() = prefs.getBoolean(KEY_DARK, false)
        set(value) = prefs.edit().putBoolean(KEY_DARK, value).apply()

    fun user(): StaffUser? {
        val id = prefs.getString(KEY_USER_ID, null) ?: return null
        return StaffUser(
            id = id,
            email = prefs.getString(KEY_USER_EMAIL, "").orEmpty(),
            displayName = prefs.getString(KEY_USER_NAME, "").orEmpty(),
            role = prefs.getString(KEY_USER_ROLE, "").orEmpty(),
        )
    }

    fun saveUser(user: StaffUser) {
        prefs.edit()
            .putString(KEY_USER_ID, user.id)
            .putString(KEY_USER_EMAIL, user.email)
            .putString(KEY_USER_NAME, user.displayName)
            .putString(KEY_USER_ROLE, user.role)
            .apply()
    }

    fun isSignedIn(): Boolean = token != null && user() != null

    /** "en" or "ur"; English until a language is chosen for this e-mail. */
    fun languageForEmail(email: String): String = prefs.getString(KEY_LANG + email.trim().lowercase(), "en") ?: "en"

    fun setLanguageForEmail(email: String, code: String) {
        prefs.edit().putString(KEY_LANG + email.trim().lowercase(), code).apply()
    }

    /** Signs out: the token and user go, the theme and the languages per e-mail stay. */
    fun clear() {
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_ID).remove(KEY_USER_EMAIL).remove(KEY_USER_NAME)
            .remove(KEY_USER_ROLE).apply()
        SoftAlertPoll.clearToken(appContext)
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_DARK = "dark_theme"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_ROLE = "user_role"
        const val KEY_LANG = "lang_"
    }
}
