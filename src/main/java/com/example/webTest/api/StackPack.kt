/*
 * Holds a stack pack's id, title, icon data URL and a string-to-string map of descriptions, all
 * nullable.
 */
package com.example.webTest.api

data class StackPack(
    val id: String? = null,
    val title: String? = null,
    val iconDataURL: String? = null,
    val descriptions: Map<String, String>? = null
)
