package app.navigation

import androidx.navigation.NavOptions

/**
 * Builds androidx [NavOptions] from the nine values the navigation calls pass (-1 means unset).
 */
fun NavOptions(
    singleTop: Boolean,
    restoreState: Boolean,
    popUpTo: Int,
    inclusive: Boolean,
    saveState: Boolean,
    enterAnim: Int,
    exitAnim: Int,
    popEnterAnim: Int,
    popExitAnim: Int
): NavOptions = NavOptions.Builder()
    .setLaunchSingleTop(singleTop)
    .setRestoreState(restoreState)
    .setPopUpTo(popUpTo, inclusive, saveState)
    .setEnterAnim(enterAnim)
    .setExitAnim(exitAnim)
    .setPopEnterAnim(popEnterAnim)
    .setPopExitAnim(popExitAnim)
    .build()
