/*
 * Holds one audit entry, nesting AuditDetails; each field defaults to null, so any value absent
 * from input stays null.
 */
package com.example.webTest.api

data class Audit(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val displayValue: String? = null,
    val score: Double? = null,
    val scoreDisplayMode: String? = null,
    val numericValue: Double? = null,
    val numericUnit: String? = null,
    val warnings: Any? = null,
    val details: AuditDetails? = null
)
