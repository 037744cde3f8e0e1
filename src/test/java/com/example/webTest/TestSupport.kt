/*
 * Starts MainActivity through its full lifecycle and can optionally open a menu item and a
 * bottom-bar tab, draining the main looper after each step. waitUntil() polls a condition while
 * running the looper, because background results arrive on it. serve() starts a JDK HttpServer
 * whose handler looks up each request's path in the map it was given, so edits to a mutable map
 * take effect on the live server.
 */
package com.example.webTest

import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** What the tests share: the app started as the phone starts it, waiting, and a site on 127.0.0.1. */
object TestSupport {
    /**
     * Runs every task queued on the main looper up to the present time.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The menu item is opened through the options menu, and the tab is picked on the bar with id
     * bottomNav.
     */
    fun start(menuItem: Int? = null, tab: Int? = null): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        menuItem?.let { shadowOf(activity).clickMenuItem(it); idle() }
        tab?.let { activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = it; idle() }
        return activity
    }

    /** Runs the main looper until [done] holds (background work posts back to it), at most [seconds]. */
    fun waitUntil(seconds: Int = 30, done: () -> Boolean) {
        // Polls every 50 ms and drains the looper before each check. It throws AssertionError
        // after the limit, which is 30 s by default.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * INVISIBLE and GONE both count as gone.
     */
    fun gone(view: View) = view.visibility != View.VISIBLE

    /** One page of a test site: status, headers and body. */
    data class Page(val status: Int = 200, val body: String = "", val headers: Map<String, String> = mapOf("Content-Type" to "text/html; charset=utf-8"))

    /** Serves [pages] (by path) on [address]:[port] (0: any free port); every other path answers 404. */
    fun serve(port: Int, pages: Map<String, Page>, address: String = "127.0.0.1"): HttpServer {
        /**
         * A backlog of 0 means the system default.
         */
        val server = HttpServer.create(InetSocketAddress(address, port), 0)
        server.createContext("/") { exchange ->
            val page = pages[exchange.requestURI.path] ?: Page(404, "not found")
            page.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            // The length sent is the byte count, not the char count, so non-ASCII text is framed
            // correctly.
            val bytes = page.body.toByteArray()
            // A HEAD request, or a redirect with an empty body such as Page(301, headers =
            // Location), gets length -1, which means no body. The exchange is then closed
            // directly, since there is no stream to close.
            val noBody = exchange.requestMethod == "HEAD" || page.status in 300..399 && bytes.isEmpty()
            exchange.sendResponseHeaders(page.status, if (noBody) -1 else bytes.size.toLong())
            if (!noBody) exchange.responseBody.use { it.write(bytes) } else exchange.close()
        }
        server.start()
        return server
    }
}
