/*
 * Supplies app-wide configuration values through one invoke that switches on the index given at
 * construction: color ints parsed from hex strings, a Feature-to-ModeConfig map, OkHttp clients
 * with differing timeouts and redirect policies, and a SavedStateViewModelFactory. The companion
 * properties each build an instance with a fixed index, call invoke once on first access and cast
 * the result. That cast holds only for the type the chosen branch returns, so changing a branch's
 * return type breaks the matching property with a ClassCastException when it is first read.
 * Indexes with no branch, such as 13, yield null.
 */
package app.synotra

import android.graphics.Color
import com.example.webTest.R
import androidx.lifecycle.SavedStateViewModelFactory
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * No-argument lambdas supplying colors, the feature list, HTTP clients and view model
 * factories, selected by [index].
 */
internal class ConfigDefaults(private val index: Int) : Function0<Any?> {
    companion object {
        /**
         * The cast to a generic Map cannot be checked at runtime, so a map with wrong key or value
         * types would fail only when its entries are used.
         */
        @Suppress("UNCHECKED_CAST")
        val bottomNavMap: Map<Feature, ModeConfig> by lazy { ConfigDefaults(2).invoke() as Map<Feature, ModeConfig> }
        /**
         * Index 0 yields an Int color, which this cast requires.
         */
        val labelColor: Int by lazy { ConfigDefaults(0).invoke() as Int }
        val headingColor: Int by lazy { ConfigDefaults(1).invoke() as Int }
        /**
         * Index 4 parses the same hex string as index 1, so textColor and headingColor hold equal
         * values.
         */
        val textColor: Int by lazy { ConfigDefaults(4).invoke() as Int }
    }

    /**
     * Each call builds a new object, so a caller that wants to reuse one client or factory must
     * keep the instance it gets back.
     */
    override fun invoke(): Any? = when (index) {
        0 -> Color.parseColor("#0D47A1")
        1 -> Color.parseColor("#111111")
        // mapOf keeps insertion order, so iterating this map visits features in the order listed
        // here.
        2 -> mapOf(
            Feature.MEASUREMENTS to ModeConfig(R.id.measurementsFragment, R.menu.bottom_nav_measurements, "MEASUREMENTS(Speed, SEO, PWA, domain, advanced SEO)"),
            Feature.TRAFFIC to ModeConfig(R.id.trafficFragment, R.menu.bottom_nav_traffic, "Check status(Broken links, redirects, internal/external...)"),
            Feature.MONITORING to ModeConfig(R.id.monitoringHostFragment, R.menu.bottom_nav_monitoring, "MONITORING(Uptime, Security, SEO, Content)"),
            Feature.AI to ModeConfig(R.id.aiFragment, R.menu.bottom_nav_ai, "AI(Check AEO)"),
            Feature.DEFINITIONS to ModeConfig(R.id.definitionsFragment, R.menu.bottom_nav_definitions, "DEFINITIONS"),
            Feature.EXTRACTOR to ModeConfig(R.id.extractHtmlFragment, R.menu.bottom_nav_extractor, "EXTRACTOR(HTML, text, links, media...)"),
            Feature.RECOMMENDATIONS to ModeConfig(R.id.synoTraFragment, R.menu.bottom_nav_recommendations, "Full page report and advanced SEO"),
            Feature.HISTORY to ModeConfig(R.id.historyFragment, R.menu.bottom_nav_history, "HISTORY of reports"),
        )
        3 -> Color.parseColor("#0D47A1")
        4 -> Color.parseColor("#111111")
        // No callTimeout is set, so OkHttp's default of no overall limit applies and only each
        // phase is capped at 120 seconds.
        5 -> OkHttpClient.Builder()
            .connectTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        6 -> Color.parseColor("#0D47A1")
        7 -> Color.parseColor("#111111")
        // Following redirects is already OkHttp's default, so these two calls only make that
        // choice explicit.
        8 -> OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(50, TimeUnit.SECONDS)
            .writeTimeout(50, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        // The 180-second call timeout caps the whole call, including redirects; a 60-second
        // connect followed by a 120-second read already reaches that cap.
        9 -> OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(180, TimeUnit.SECONDS)
            .build()
        // Branches 10, 11 and 12 configure identical clients but still return separate instances.
        10 -> OkHttpClient.Builder()
            .connectTimeout(50, TimeUnit.SECONDS)
            .readTimeout(50, TimeUnit.SECONDS)
            .writeTimeout(50, TimeUnit.SECONDS)
            .build()
        11 -> OkHttpClient.Builder()
            .connectTimeout(50, TimeUnit.SECONDS)
            .readTimeout(50, TimeUnit.SECONDS)
            .writeTimeout(50, TimeUnit.SECONDS)
            .build()
        12 -> OkHttpClient.Builder()
            .connectTimeout(50, TimeUnit.SECONDS)
            .readTimeout(50, TimeUnit.SECONDS)
            .writeTimeout(50, TimeUnit.SECONDS)
            .build()
        // With redirects off, 3xx responses come back to the caller unchanged. The 50-second call
        // timeout ends the whole call before the 100-second write timeout can be reached.
        14 -> OkHttpClient.Builder()
            .callTimeout(50, TimeUnit.SECONDS)
            .connectTimeout(50, TimeUnit.SECONDS)
            .readTimeout(50, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
        15 -> SavedStateViewModelFactory()
        else -> null
    }
}
