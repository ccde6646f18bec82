/*
 * Builds an OkHttp client with a five-second connect timeout and library defaults for all other
 * settings, used lazily by the data reporter.
 */
package analysis.sdk

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

object HttpClientProvider : Function0<OkHttpClient> {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder().apply {
            connectTimeout(5, TimeUnit.SECONDS)
        }.build()
    }
}
