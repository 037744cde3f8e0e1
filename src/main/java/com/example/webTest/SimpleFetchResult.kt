package com.example.webTest

/** One GET of the SEO/PWA check: the reply, or the error that stopped it. */
data class SimpleFetchResult(
    val success: Boolean,
    val statusCode: Int? = null,
    val body: String = "",
    val finalUrl: String = "",
    val contentType: String = "",
    val headers: Map<String, String> = emptyMap(),
    val errorMessage: String = ""
)
