package audit

/** The kind of analysis a history entry records (the filter of the History screen). */
enum class AuditType { MEASUREMENTS, AI, TRAFFIC, EXTRACTOR }
