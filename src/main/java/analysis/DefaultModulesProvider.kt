/*
 * Supplies the analytics modules as a Function0 so it can be handed to lazy, and each call builds
 * three new module instances.
 */
package analysis

import analysis.sdk.DataReporterModule
import analysis.sdk.TalkingDataModule
import analysis.sdk.UmengModule

object DefaultModulesProvider : Function0<Set<AnalysisModule>> {
    override fun invoke(): Set<AnalysisModule> {
        // mutableSetOf keeps insertion order, so modules are called Umeng, then TalkingData, then
        // the data reporter.
        return mutableSetOf<AnalysisModule>().apply {
            add(UmengModule())
            add(TalkingDataModule())
            add(DataReporterModule())
        }
    }
}
