/*
 * Holds four string settings, each defaulting to null.
 */
package com.example.webTest.api

data class ConfigSettings(
    val locale: String? = null,
    val emulatedFormFactor: String? = null,
    val throttlingMethod: String? = null,
    val channel: String? = null
)
