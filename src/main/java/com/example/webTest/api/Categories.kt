/*
 * Holds one nullable ScoreCategory per category.
 */
package com.example.webTest.api

import com.squareup.moshi.Json

data class Categories(
    val performance: ScoreCategory? = null,
    @Json(name = "seo") val seo: ScoreCategory? = null,
    @Json(name = "accessibility") val accessibility: ScoreCategory? = null,
    @Json(name = "best-practices") val bestPractices: ScoreCategory? = null,
    @Json(name = "pwa") val pwa: ScoreCategory? = null
)
