/*
 * Describes a category with an optional score and its audit references, all fields nullable.
 */
package com.example.webTest.api

data class ScoreCategory(
    val id: String? = null,
    val title: String? = null,
    val description: String? = null,
    val score: Double? = null,
    val auditRefs: List<AuditRef>? = null
)
