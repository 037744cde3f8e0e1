/*
 * Holds audit details; items, headings and summary are typed Any?, so their shape stays untyped
 * and unchecked.
 */
package com.example.webTest.api

data class AuditDetails(
    val type: String? = null,
    val overallSavingsMs: Double? = null,
    val overallSavingsBytes: Double? = null,
    val items: Any? = null,
    val headings: Any? = null,
    val summary: Any? = null
)
