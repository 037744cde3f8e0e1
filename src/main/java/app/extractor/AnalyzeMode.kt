package app.extractor

/** What a tab's Save exports. */
enum class AnalyzeMode { TEXT, HTML, LINKS, MEDIA }
