/*
 * Returns what ConfigDefaults(index) produces, cast to Int, each time it is invoked; a non-Int
 * value makes the cast throw.
 */
package app.parse

import androidx.fragment.app.Fragment
import app.synotra.ConfigDefaults

/** Resolves a screen's colour by [index] (the colour values of [ConfigDefaults]) on first use. */
class ColorResolver(private val index: Int, private val fragment: Fragment) : () -> Int {
    override fun invoke(): Int = ConfigDefaults(index).invoke() as Int
}
