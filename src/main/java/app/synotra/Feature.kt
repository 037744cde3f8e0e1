/*
 * Names the app's sections and exposes ModeConfig's root destination and menu resource as modeId
 * and menuId.
 */
package app.synotra

/** The app's sections, one per item of the top menu. */
enum class Feature { MEASUREMENTS, RECOMMENDATIONS, MONITORING, TRAFFIC, EXTRACTOR, DEFINITIONS, AI, HISTORY }

/** The names the activity reads for [ModeConfig.rootDest] and [ModeConfig.menuRes]. */
val ModeConfig.modeId: Int get() = rootDest
val ModeConfig.menuId: Int get() = menuRes
