package app.readiness

import java.util.Locale

/** One decimal place, with a dot: 12.345 gives "12.3". */
fun Double.formatDecimal(): String = String.format(Locale.US, "%.1f", this)
