package seo.audit

/** The end of one traffic audit: [AuditSuccess] with its result, or [AuditError] with a message. */
sealed class AuditOutcome
