/*
 * One redirect hop with source, target and status code, serializable for AuditResult's chain.
 */
package seo.audit

import java.io.Serializable

data class RedirectStep(val from: String, val to: String, val code: Int) : Serializable {

    override fun toString(): String = "RedirectStep(from=$from, to=$to, code=$code)"
}
