/*
 * Holds the keys, channel, upload URL and debug flag that modules read.
 */
package analysis

data class AnalysisConfig(
    val umAppKey: String,
    val talkingDataKey: String,
    val channel: String,
    val uploadUrl: String,
    val debug: Boolean
)
