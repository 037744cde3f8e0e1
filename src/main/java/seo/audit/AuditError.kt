/*
 * Wraps a failure message as an AuditOutcome, printed as Error(message=...).
 */
package seo.audit

data class AuditError(val message: String) : AuditOutcome() {
    override fun toString(): String = "Error(message=$message)"
}
