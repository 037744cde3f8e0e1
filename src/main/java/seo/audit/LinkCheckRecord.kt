/*
 * Records one checked link's URL, status code, redirect location and error text, serializable as
 * AuditResult's lists require.
 */
package seo.audit

import java.io.Serializable

data class LinkCheckRecord(val url: String, val status: Int, val location: String, val error: String) : Serializable {

    // Reported under the short name "LinkCheck".
    override fun toString(): String =
        "LinkCheck(url=$url, status=$status, location=$location, error=$error)"
}
