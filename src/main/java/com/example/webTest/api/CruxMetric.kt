/*
 * Groups a percentile, a list of CruxDistribution buckets and a category, all nullable.
 */
package com.example.webTest.api

data class CruxMetric(
    val percentile: Double? = null,
    val distributions: List<CruxDistribution>? = null,
    val category: String? = null,
)
