/*
 * Sends each lifecycle step, error and event to every module in the provided set. It keeps the
 * last created instance in a companion property, so callers such as the channel plugin can reach
 * it. Its init runs each module's preInit, and onAppStarted runs each module's init, so the host
 * must call them in that order.
 */
package analysis

import android.app.Application
import android.content.Context
import app.startup.AnalysisContract

class AnalysisManager(
    private val config: AnalysisConfig,
) : AnalysisContract {
    private val modules by lazy(DefaultModulesProvider)

    override fun preInit(app: Application, debug: Boolean) {
        super.preInit(app, debug)
    }

    override fun init(appContext: Application) {
        modules.forEach {
            it.preInit(appContext, config)
        }
    }

    override fun onAppStarted(appContext: Application) {
        modules.forEach {
            it.init(appContext, config)
        }
    }

    fun reportError(ctx: Context, error: String) {
        modules.forEach {
            it.reportError(ctx.applicationContext, error)
        }
    }

    fun onEvent(ctx: Context, name: String, map: Map<String, String>?) {
        modules.forEach {
            it.onEvent(ctx.applicationContext, name, map)
        }
    }

    companion object {
        /**
         * Reading this before create throws UninitializedPropertyAccessException, and each create
         * call replaces it.
         */
        lateinit var analysis: AnalysisManager
            private set

        fun create(config: AnalysisConfig): AnalysisManager {
            analysis = AnalysisManager(config)
            return analysis
        }
    }
}
