/*
 * Keeps an in-memory imitation of the monitoring service in which every request goes through
 * handle, which is synchronized so concurrent server threads change the monitors, tokens, verified
 * and blocked sets and mail counter one at a time. start sets base before any link is written, so
 * it must run before handle sends mail. Verification belongs to the address rather than the
 * monitor: once a token is spent, every monitor of that address counts as verified and later
 * create requests skip the mail. Alerts go out only for a known, running monitor whose address is
 * verified and not blocked.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONObject

/**
 * Stand-in of the monitoring server, which cannot be had here. It serves the three endpoints the app calls
 * (create_monitor_request.php, check_monitor_verified.php, send_monitor_alert.php, form posts), keeps monitors
 * and verified addresses in memory, and writes each e-mail it would send (verification link, report, alert) as
 * a file to an outbox folder. It also serves the e-mails' links: verify_monitor.php (confirms the address),
 * stop_monitor.php (disables a monitor) and block_email.php (blocks an address).
 *
 * Start (after a build): `mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.MonitoringServerStandIn
 * -Dport=PORT` (default 8091; outbox `-Doutbox=DIR`, default target/outbox). The app's settings then point at it:
 * `-Dwebtest.monitoring.create_url=http://127.0.0.1:PORT/create_monitor_request.php`, `...verified_url=.../check_monitor_verified.php`,
 * `...alert_url=.../send_monitor_alert.php`.
 */
class MonitoringServerStandIn(val outbox: File) {
    private class Monitor(val email: String, var disabled: Boolean = false)

    private val monitors = mutableMapOf<String, Monitor>()
    private val tokens = mutableMapOf<String, String>()
    private val verified = mutableSetOf<String>()
    private val blocked = mutableSetOf<String>()
    private var sent = 0
    lateinit var base: String

    /** The e-mails written so far, oldest first. */
    fun mails(): List<String> = (outbox.listFiles() ?: emptyArray()).sortedBy { it.name }.map { it.readText() }

    @Synchronized
    private fun mail(to: String, subject: String, body: String) {
        outbox.mkdirs()
        File(outbox, "%04d.txt".format(++sent)).writeText("To: $to\nSubject: $subject\n\n$body\n")
    }

    @Synchronized
    fun handle(path: String, form: Map<String, String>): Pair<Int, String> {
        val id = form["monitoring_id"].orEmpty()
        val email = form["email"].orEmpty().trim().lowercase()
        return when (path) {
            "/create_monitor_request.php" -> {
                if (form["api_key"].isNullOrBlank() || id.isBlank() || email.isBlank()) return 400 to """{"success":false,"message":"missing fields"}"""
                if (email in blocked) return 200 to """{"success":false,"message":"This email address is blocked."}"""
                monitors[id] = Monitor(email)
                if (email in verified) return 200 to """{"success":true,"already_verified_by_email":true}"""
                val token = UUID.randomUUID().toString()
                tokens[token] = email
                mail(email, "WebTest: confirm monitoring of ${form["domain"]}",
                    "Confirm ${form["section"]} monitoring (${form["frequency"]}) of ${form["domain"]}:\n${base}verify_monitor.php?token=$token")
                200 to """{"success":true,"already_verified_by_email":false}"""
            }
            "/check_monitor_verified.php" -> {
                val monitor = monitors[id] ?: return 200 to """{"verified":false,"message":"Unknown monitoring id"}"""
                200 to JSONObject().put("verified", monitor.email in verified).put("blocked", monitor.email in blocked)
                    .put("disabled", monitor.disabled).put("verification_cancelled", false).put("message", "").toString()
            }
            "/send_monitor_alert.php" -> {
                val monitor = monitors[id]
                if (monitor == null || monitor.disabled || monitor.email in blocked || monitor.email !in verified)
                    return 200 to """{"success":false,"message":"Monitoring is not active for this address."}"""
                mail(monitor.email, form["title"].orEmpty(), "[${form["email_type"]}] ${form["message"]}\n\n${form["details_text"]}\n\n" +
                    "Stop: ${base}stop_monitor.php?monitoring_id=$id\nBlock: ${base}block_email.php?email=${monitor.email}")
                200 to """{"success":true}"""
            }
            "/verify_monitor.php" -> tokens.remove(form["token"])?.let { verified += it; 200 to "Monitoring confirmed for $it." } ?: (404 to "Unknown link.")
            "/stop_monitor.php" -> monitors[id]?.let { it.disabled = true; 200 to "Monitoring stopped." } ?: (404 to "Unknown monitor.")
            "/block_email.php" -> { blocked += email; 200 to "$email will get no monitoring e-mails." }
            else -> 404 to "Not found"
        }
    }

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        base = "http://127.0.0.1:${server.address.port}/"
        server.createContext("/") { exchange: HttpExchange ->
            val raw = (exchange.requestURI.rawQuery ?: "") + "&" + exchange.requestBody.readBytes().decodeToString()
            val form = raw.split("&").filter { "=" in it }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val (status, body) = handle(exchange.requestURI.path, form)
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return server
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = MonitoringServerStandIn(File(System.getProperty("outbox") ?: "target/outbox"))
            standIn.start(System.getProperty("port")?.toInt() ?: 8091)
            println("Monitoring server stand-in on ${standIn.base}, outbox ${standIn.outbox}")
        }
    }
}
