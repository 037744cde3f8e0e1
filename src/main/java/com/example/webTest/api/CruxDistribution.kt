/*
 * Holds one distribution bucket as nullable min, max and proportion numbers.
 */
package com.example.webTest.api

data class CruxDistribution(
    val min: Double? = null,
    val max: Double? = null,
    val proportion: Double? = null,
)
