package app.worker

import app.common.TagFormatter

/**
 * Holds one shared tag string built by TagFormatter.tagWithPrefix.
 */
object WorkerTags {
    @JvmField
    val TAG: String = TagFormatter.tagWithPrefix("ConstraintTrkngWrkr")
}
