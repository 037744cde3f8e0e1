package seo.audit

/** The redirects followed by hand from the input URL: where they ended, its status and each hop. */
data class RedirectChain(val finalUrl: String, val finalStatus: Int, val steps: ArrayList<RedirectStep>)

/** One checked link of the audit. */
typealias LinkCheck = LinkCheckRecord
