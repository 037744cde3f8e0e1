/*
 * Models a loading-experience record with an overall category and metrics keyed by string; every
 * field is nullable and JSON overall_category maps to overallCategory.
 */
package com.example.webTest.api

import com.squareup.moshi.Json

data class LoadingExperience(
    val id: String? = null,
    val initialUrl: String? = null,
    @Json(name = "overall_category") val overallCategory: String? = null,
    val metrics: Map<String, CruxMetric>? = null
)
