package app.version

import app.versioning.BaseVersion

/**
 * A version made of numbers, such as 1.0.7.
 */
class Version(vararg numbers: Int) : BaseVersion(*numbers) {

    companion object {
        @JvmField
        val LATEST = Version(1, 0, 7)

        init {
            Version()
        }
    }
}
