package app.synotra

/** Result of a URL structure "healthiness" analysis. */
data class UrlAnalysis(
    val length: Int,
    val folderCount: Int,
    val hasQuery: Boolean,
    val hasQueryReason: String,
    val hasUppercase: Boolean,
    val hasUppercaseReason: String,
    val hasUnderscore: Boolean,
    val hasUnderscoreReason: String,
    val hasSpecialChars: Boolean,
    val hasSpecialCharsReason: String,
    val hasNumericId: Boolean,
    val hasNumericIdReason: String,
    val isHttps: Boolean,
    val httpsReason: String,
    val trailingSlashStatus: String,
    val friendly: Boolean,
    val reasons: ArrayList<String>,
)
