/*
 * Holds one optional lighthouse string, which stays null when it is not supplied.
 */
package com.example.webTest.api

data class Credits(
    val lighthouse: String? = null,
)
