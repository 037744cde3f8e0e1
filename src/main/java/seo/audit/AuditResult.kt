/*
 * Gathers in one immutable value what was measured for a single audited URL: where redirects led
 * and the hops taken, what the canonical tag says, any meta refresh target, link tallies by kind,
 * the checked links that came back broken or redirected, resource counts with third-party shares,
 * resource hints, and image and video facts. Nothing is computed here; every value is fixed at
 * construction. As a data class, equals, hashCode and copy use every constructor property, so two
 * results are equal only when all fields match, including the list contents.
 */
package seo.audit

import java.io.Serializable

/**
 * Java serialization walks every field, so both ArrayList fields and their element classes
 * RedirectStep and LinkCheckRecord must stay Serializable; a new field of a non-serializable type
 * would make writing the object fail at run time. The lists are mutable ArrayLists behind val, so
 * their contents can still change after construction, and any such change also changes equals and
 * hashCode.
 */
data class AuditResult(
    val inputUrl: String,
    val finalUrl: String,
    val finalStatus: Int,
    val finalIsHttps: Boolean,
    val httpToHttpsSignal: Boolean,
    val redirectChain: ArrayList<RedirectStep>,

    val canonicalCount: Int,
    val canonicalUrl: String,
    val canonicalSameHost: Boolean,
    val canonicalExactMatch: Boolean,

    val metaRefreshUrl: String,

    val internalLinksCount: Int,
    val externalLinksCount: Int,
    val uniqueLinksCount: Int,
    val hashLinksCount: Int,
    val mailtoLinksCount: Int,
    val telLinksCount: Int,
    val emptyAnchorLinksCount: Int,
    val nofollowLinksCount: Int,

    val linkChecksChecked: Int,
    val linkChecksBroken: ArrayList<LinkCheckRecord>,
    val linkChecksRedirected: ArrayList<LinkCheckRecord>,
    val cssCount: Int,
    val cssThirdParty: Int,
    val jsCount: Int,
    val jsThirdParty: Int,
    val imgCount: Int,
    val imgThirdParty: Int,
    val fontCount: Int,
    val fontThirdParty: Int,
    val totalResourceCount: Int,
    val preloadCount: Int,
    val preconnectCount: Int,
    val dnsPrefetchCount: Int,
    val insecureHttpResourceCount: Int,
    val imagesMissingAltCount: Int,
    val imagesMissingDimensionsCount: Int,
    val imagesWithSrcsetCount: Int,
    val largestImageDesc: String,
    val hasWebp: Boolean,
    val hasAvif: Boolean,
    val lazyImagesCount: Int,
    val videoEmbedsCount: Int,
) : Serializable {

    // Reported under the short name "Result".
    override fun toString(): String =
        "Result(inputUrl=$inputUrl, finalUrl=$finalUrl, finalStatus=$finalStatus, finalIsHttps=$finalIsHttps" +
            ", httpToHttpsSignal=$httpToHttpsSignal, redirectChain=$redirectChain, canonicalCount=$canonicalCount" +
            ", canonicalUrl=$canonicalUrl, canonicalSameHost=$canonicalSameHost" +
            ", canonicalExactMatch=$canonicalExactMatch, metaRefreshUrl=$metaRefreshUrl" +
            ", internalLinksCount=$internalLinksCount, externalLinksCount=$externalLinksCount" +
            ", uniqueLinksCount=$uniqueLinksCount, hashLinksCount=$hashLinksCount" +
            ", mailtoLinksCount=$mailtoLinksCount, telLinksCount=$telLinksCount" +
            ", emptyAnchorLinksCount=$emptyAnchorLinksCount, nofollowLinksCount=$nofollowLinksCount" +
            ", linkChecksChecked=$linkChecksChecked, linkChecksBroken=$linkChecksBroken" +
            ", linkChecksRedirected=$linkChecksRedirected, cssCount=$cssCount, cssThirdParty=$cssThirdParty" +
            ", jsCount=$jsCount, jsThirdParty=$jsThirdParty, imgCount=$imgCount, imgThirdParty=$imgThirdParty" +
            ", fontCount=$fontCount, fontThirdParty=$fontThirdParty, totalResourceCount=$totalResourceCount" +
            ", preloadCount=$preloadCount, preconnectCount=$preconnectCount, dnsPrefetchCount=$dnsPrefetchCount" +
            ", insecureHttpResourceCount=$insecureHttpResourceCount, imagesMissingAltCount=$imagesMissingAltCount" +
            ", imagesMissingDimensionsCount=$imagesMissingDimensionsCount" +
            ", imagesWithSrcsetCount=$imagesWithSrcsetCount, largestImageDesc=$largestImageDesc" +
            ", hasWebp=$hasWebp, hasAvif=$hasAvif, lazyImagesCount=$lazyImagesCount" +
            ", videoEmbedsCount=$videoEmbedsCount)"
}
