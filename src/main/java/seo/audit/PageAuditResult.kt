/*
 * Gathers one page's audit results into a single value: redirect outcome, canonical and meta
 * refresh data, link counts and link-check findings, per-type asset counts with third-party
 * counts, and image and video figures.
 */
package seo.audit

/**
 * As a data class, it gets generated equals, hashCode, toString and copy over all constructor
 * properties, so a changed result is made with copy.
 */
data class PageAuditResult(
    val inputUrl: String,
    val finalUrl: String,
    val finalStatus: Int,
    val redirectChain: List<RedirectHop>,

    val canonicalCount: Int,
    val canonicalUrl: String,
    val canonicalSameHost: Boolean,

    val metaRefreshUrl: String,

    val internalLinksCount: Int,
    val externalLinksCount: Int,
    val uniqueLinksCount: Int,
    val linkChecksChecked: Int,
    val linkChecksBroken: List<LinkCheck>,
    val linkChecksRedirected: List<LinkCheck>,

    val cssCount: Int,
    val cssThirdParty: Int,
    val jsCount: Int,
    val jsThirdParty: Int,
    val imgCount: Int,
    val imgThirdParty: Int,
    val fontCount: Int,
    val fontThirdParty: Int,

    val imagesMissingAltCount: Int,
    val largestImageDesc: String,

    val hasWebp: Boolean,
    val hasAvif: Boolean,
    val lazyImagesCount: Int,
    val videoEmbedsCount: Int
)
