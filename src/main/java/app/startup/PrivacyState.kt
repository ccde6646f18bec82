package app.startup

import android.content.Context
import brimetor.pet.weather.PetApp

/**
 * The user's privacy consent, kept in prefs; giving it starts the consent phase of the startup
 * contracts.
 */
object PrivacyState {
    private val prefs
        get() = PetApp.getInstance().getSharedPreferences("privacy", Context.MODE_PRIVATE)

    fun isAgreed(): Boolean = prefs.getBoolean("agreed", false)

    fun setAgreed(agreed: Boolean) {
        prefs.edit().putBoolean("agreed", agreed).commit()
        if (agreed) PetApp.getInstance().onPrivacyAgreed()
    }
}
