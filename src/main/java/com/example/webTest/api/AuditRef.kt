/*
 * Refers to an audit by id; every field defaults to null.
 */
package com.example.webTest.api

data class AuditRef(
    val id: String? = null,
    val weight: Double? = null,
    val group: String? = null,
    val relevantAudits: List<String>? = null,
    val acronym: String? = null
)
