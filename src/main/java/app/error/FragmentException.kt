/*
 * Defines an abstract runtime exception that carries the fragment it concerns.
 */
package app.error

import androidx.fragment.app.Fragment

abstract class FragmentException(val fragment: Fragment, message: String?) : RuntimeException(message)
