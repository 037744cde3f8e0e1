/*
 * Wraps a single nullable total timing value, defaulting to null.
 */
package com.example.webTest.api

data class Timing(
    val total: Double? = null
)
