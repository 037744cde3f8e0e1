/*
 * Builds a new Retrofit PageSpeed service on every api() call and reads the base URL at that
 * moment, so a property set before a call takes effect.
 */
package com.example.webTest.api

import android.os.Handler
import android.os.Looper
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The PageSpeed API client. Settings (system properties): `webtest.pagespeed.url`, the base URL (default the
 * service's own), and `webtest.pagespeed.key`, the API key sent with each call (default none).
 */
object PageSpeedClient {
    val categories = listOf("PERFORMANCE", "ACCESSIBILITY", "BEST_PRACTICES", "SEO", "PWA")

    /**
     * The key is read on each access; an unset property gives an empty key.
     */
    val key: String get() = System.getProperty("webtest.pagespeed.key") ?: ""

    fun api(): PageSpeedApi = Retrofit.Builder()
        .baseUrl(System.getProperty("webtest.pagespeed.url") ?: "https://www.googleapis.com/pagespeedonline/v5/")
        .client(OkHttpClient.Builder().readTimeout(120, TimeUnit.SECONDS).build())
        .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().add(KotlinJsonAdapterFactory()).build()))
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(PageSpeedApi::class.java)
}
