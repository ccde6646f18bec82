/*
 * Base contract for one analytics backend. preInit does nothing by default, while error reporting,
 * full init and event logging must be implemented.
 */
package analysis

import android.app.Application
import android.content.Context

abstract class AnalysisModule {
    open fun preInit(app: Application, config: AnalysisConfig) {
    }

    abstract fun reportError(ctx: Context, error: String)

    abstract fun init(ctx: Application, config: AnalysisConfig)

    abstract fun onEvent(ctx: Context, name: String, map: Map<String, String>?)
}
