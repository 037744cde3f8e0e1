/*
 * Top-level response holding a lighthouse result and two loading-experience records, each
 * nullable.
 */
package com.example.webTest.api

data class PageSpeedResponse(
    val lighthouseResult: LighthouseResult? = null,
    val loadingExperience: LoadingExperience? = null,
    val originLoadingExperience: LoadingExperience? = null
)
