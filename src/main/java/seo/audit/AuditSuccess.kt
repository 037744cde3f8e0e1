/*
 * Wraps an AuditResult as an AuditOutcome, printed as Success(result=...).
 */
package seo.audit

data class AuditSuccess(val result: AuditResult) : AuditOutcome() {
    override fun toString(): String = "Success(result=$result)"
}
