/*
 * Returns the Tools report colours by casting ConfigDefaults entries 3 and 4 to Int.
 */
package com.example.webTest

import app.synotra.ConfigDefaults

/** The colours of the Tools report: values and labels. */
object ViewColorUtils {
    fun getToolsValueColor(): Int = ConfigDefaults(3).invoke() as Int
    fun getTextColor(): Int = ConfigDefaults(4).invoke() as Int
}
