package app.startup

import android.app.Application

/**
 * Startup contract that PetApp runs in three phases: created, attached, and after the user has
 * agreed to the privacy policy. Every member does nothing unless overridden.
 */
interface AnalysisContract {
    // created
    fun preInit(app: Application, debug: Boolean) {}
    fun onAppCreated(appContext: Application, debug: Boolean) {}

    // attached
    fun init(appContext: Application) {}
    fun onAttach(appContext: Application) {}

    // after consent
    fun onAppStarted(appContext: Application) {}
    fun onStart(appContext: Application) {}
    fun onUserAuthorized(appContext: Application) {}
}
