/*
 * Holds a log tag and SQLite companion-file suffixes.
 */
package app.work

import app.core.Logger

object DbPathHelper {
    val TAG: String = Logger.tagWithPrefix("WrkDbPathHelper")
    val SUFFIXES: Array<String> = arrayOf("-journal", "-shm", "-wal")
}
