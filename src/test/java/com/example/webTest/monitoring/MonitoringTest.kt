package com.example.webTest.monitoring

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.monitoring.SiteCheckMonitoring
import app.monitoringserver.MonitoringLauncher
import app.monitoringserver.MonitoringState
import com.example.webTest.MainActivity
import com.example.webTest.R
import com.example.webTest.TestSupport
import com.example.webTest.TestSupport.Page
import com.example.webTest.monitoring.base.MetricResult
import com.example.webTest.monitoring.base.MonitoredFieldType
import com.example.webTest.monitoring.base.MonitoringConfig
import com.example.webTest.monitoring.base.MonitoringFrequency
import com.example.webTest.monitoring.base.MonitoringSection
import com.example.webTest.monitoring.base.MonitoringSnapshot
import com.example.webTest.monitoring.base.MonitoringStatus
import com.example.webTest.monitoring.base.MonitoringStorage
import com.example.webTest.monitoring.base.MonitoringTarget
import com.example.webTest.scheduler.MonitoringWorker
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.MonitoringServerStandIn

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The map is mutable and shared with the server, so replacing an entry later changes what the
     * next check fetches.
     */
    private val pages = mutableMapOf("/" to Page(body = "<html><head><title>Shop</title></head><body><h1>Shop</h1><p>Spades.</p></body></html>"))
    private val site = TestSupport.serve(0, pages)
    private val server = MonitoringServerStandIn(Files.createTempDirectory("outbox").toFile())
    /**
     * Port 0 picks a free port, and the endpoint properties below are built from this server's
     * base address.
     */
    private val http = server.start(0)

    @Before
    fun settings() {
        // With a synchronous executor, a worker runs to the end inside the driver call that
        // releases it, so mails can be awaited right after that call.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        for (name in listOf("create", "verified", "alert")) {
            val file = mapOf("create" to "create_monitor_request", "verified" to "check_monitor_verified", "alert" to "send_monitor_alert")[name]
            System.setProperty("webtest.monitoring.${name}_url", "${server.base}$file.php")
        }
    }

    @After
    fun stop() {
        site.stop(0)
        http.stop(0)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) { findViewById<Button>(id).performClick(); TestSupport.idle() }
    private fun MainActivity.type(vararg inputs: Pair<Int, String>) = inputs.forEach { (id, text) -> findViewById<EditText>(id).setText(text) }

    /** Start monitoring, open the verification e-mail's link, check verification until the screen says Active. */
    private fun MainActivity.startAndVerify(start: Int, check: Int, state: Int) {
        click(start)
        // Starting a monitor sends exactly one mail, the verification message. Its first http link
        // is fetched as if the owner had opened it, and only then does the verification check
        // report Active.
        TestSupport.waitUntil { server.mails().size == 1 }
        URL(Regex("http://\\S+").find(server.mails()[0])!!.value).readText()
        click(check)
        TestSupport.waitUntil { text(state).startsWith("Monitoring status: Active") }
    }

    /**
     * Each monitor's work is enqueued under a unique name built from its config id; null means
     * nothing was ever enqueued under that name.
     */
    private fun work(id: String): WorkInfo? = WorkManager.getInstance(context).getWorkInfosForUniqueWork("monitoring_$id").get().firstOrNull()

    @Test
    fun contentMonitorAnalysesVerifiesReportsChangesAndCancels() {
        val activity = TestSupport.start(R.id.menu_monitoring, R.id.menu_content)
        activity.type(R.id.domain_input to "127.0.0.1", R.id.page_url_input to "http://127.0.0.1:${site.address.port}/",
            R.id.user_email_input to "owner@example.com")
        activity.click(R.id.btn_run_initial_analysis)
        TestSupport.waitUntil { activity.text(R.id.tvResults).contains("• Title: Shop [OK]") }

        activity.startAndVerify(R.id.btn_start_monitoring, R.id.btn_check_verification_refresh, R.id.tvMonitoringState)
        // Once the monitor is active, the next measurement time is filled in instead of the dash
        // placeholder.
        assertFalse(activity.text(R.id.tvNextMeasurement).endsWith("-"))

        val config = MonitoringStorage.getLatestMonitoringConfigForSection(context, MonitoringSection.CONTENT)!!
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // Releasing the initial delay runs the first scheduled check, and its outcome is mailed as
        // a scheduled report, the second mail.
        driver.setInitialDelayMet(work(config.id)!!.id)
        TestSupport.waitUntil { server.mails().size == 2 }
        assertTrue(server.mails()[1], server.mails()[1].contains("Subject: WebTest Content Scheduled Report"))

        // Only the title and heading change, so the next periodic run sees the title go from Shop
        // to Garden shop and sends a change alert.
        pages["/"] = Page(body = "<html><head><title>Garden shop</title></head><body><h1>Garden shop</h1><p>Spades.</p></body></html>")
        driver.setPeriodDelayMet(work(config.id)!!.id)
        TestSupport.waitUntil { server.mails().size == 3 }
        assertTrue(server.mails()[2], server.mails()[2].contains("Subject: WebTest Content Alert: Change detected") &&
            server.mails()[2].contains("TITLE: Shop -> Garden shop"))
        assertEquals(MonitoringStatus.CHANGED, MonitoringStorage.getSnapshot(context, config.id)!!.overallStatus)

        activity.click(R.id.btn_cancel_monitoring)
        // Cancelling resets the screen's state text and leaves the unique work cancelled.
        assertEquals("Monitoring status: Not started", activity.text(R.id.tvMonitoringState))
        assertEquals(WorkInfo.State.CANCELLED, work(config.id)!!.state)
    }

    @Test
    fun aCheckThatEndsAfterTheScreenIsLeftKeepsTheMonitorActive() {
        val config = MonitoringConfig("kept", MonitoringTarget("127.0.0.1", null, "k@example.com", MonitoringSection.CONTENT),
            MonitoringFrequency.EVERY_1_HOUR, isActive = true, isEmailVerified = true)
        MonitoringStorage.saveMonitoringConfig(context, config)
        val answered = java.util.concurrent.CountDownLatch(1)
        // This endpoint answers only after a second, so the verification request is still running
        // when the screen is left.
        site.createContext("/verified") { Thread.sleep(1000); val body = "{\"verified\":true}".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) }; answered.countDown() }
        System.setProperty("webtest.monitoring.verified_url", "http://127.0.0.1:${site.address.port}/verified")
        val activity = TestSupport.start(R.id.menu_monitoring, R.id.menu_content)
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(R.id.menu_traffic)
        TestSupport.idle()
        // The latch opens once the reply is written, and the extra half second gives the app time
        // to act on the reply before the stored config is read.
        answered.await()
        Thread.sleep(500)
        val after = MonitoringStorage.getMonitoringConfig(context, "kept")!!
        assertTrue(after.isActive && after.isEmailVerified)
    }

    @Test
    fun aStoreThatCannotBeReadIsNotOverwritten() {
        val prefs = context.getSharedPreferences("webtest_monitoring_storage", android.content.Context.MODE_PRIVATE)
        // This JSON lacks the fields a config needs, so the store cannot be parsed; saving and
        // deleting both report failure and leave the raw text exactly as it was.
        prefs.edit().putString("monitoring_configs", "[{\"id\":\"old\"}]").commit()
        val config = MonitoringConfig("new", MonitoringTarget("a.example", null, "a@example.com", MonitoringSection.SEO), MonitoringFrequency.EVERY_3_HOURS)
        assertFalse(MonitoringStorage.saveMonitoringConfig(context, config))
        assertFalse(MonitoringStorage.deleteMonitoringConfig(context, "old"))
        assertEquals("[{\"id\":\"old\"}]", prefs.getString("monitoring_configs", null))
    }

    @Test
    fun blankDomainOrEmailIsRefused() {
        val activity = TestSupport.start(R.id.menu_monitoring, R.id.menu_content)
        activity.click(R.id.btn_run_initial_analysis)
        // With every field empty, the analysis is refused first. Filling only the domain moves the
        // refusal to the missing e-mail, and no config is saved.
        assertEquals("Enter a domain or URL.", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.domain_input).setText("example.com")
        activity.click(R.id.btn_start_monitoring)
        assertEquals("Enter an email for monitoring.", ShadowToast.getTextOfLatestToast())
        assertNull(MonitoringStorage.getLatestMonitoringConfigForSection(context, MonitoringSection.CONTENT))
    }

    @Test
    fun uptimeMonitorAlertsWhenTheSiteGoesDownAndWhenItComesBack() {
        val activity = TestSupport.start(R.id.menu_monitoring)
        val port = site.address.port
        activity.type(R.id.input_uptime_domain to "127.0.0.1", R.id.input_uptime_page_url to "http://127.0.0.1:$port/",
            R.id.input_uptime_email to "up@example.com")
        activity.click(R.id.button_run_initial_analysis)
        TestSupport.waitUntil { activity.text(R.id.text_latest_results).contains("• HTTP status: 200 [OK]") }
        activity.startAndVerify(R.id.button_start_monitoring, R.id.button_check_verification_status, R.id.text_monitoring_state)
        val id = MonitoringStorage.getLatestMonitoringConfigForSection(context, MonitoringSection.UPTIME)!!.id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // With the site stopped, the first check gets no answer and a down alert is mailed.
        // Serving the same pages again on the same port lets the next periodic check mail a
        // recovery.
        site.stop(0)
        driver.setInitialDelayMet(work(id)!!.id)
        TestSupport.waitUntil { server.mails().size == 2 }
        assertTrue(server.mails()[1], server.mails()[1].contains("Subject: WebTest Uptime Alert: Website is down"))
        val again = TestSupport.serve(port, pages)
        driver.setPeriodDelayMet(work(id)!!.id)
        TestSupport.waitUntil { server.mails().size == 3 }
        again.stop(0)
        assertTrue(server.mails()[2], server.mails()[2].contains("Subject: WebTest Uptime Recovery: Website is back online"))
    }

    @Test
    fun seoAndSecurityScreensShowTheirChecksOfTheSite() {
        val activity = TestSupport.start(R.id.menu_monitoring, R.id.menu_seo)
        activity.type(R.id.domain_input to "127.0.0.1", R.id.page_url_input to "http://127.0.0.1:${site.address.port}/",
            R.id.email_input to "seo@example.com")
        activity.click(R.id.run_initial_seo_button)
        TestSupport.waitUntil { activity.text(R.id.seo_results_text).contains("• Title: Shop [OK]") }
        // The pages map has no sitemap path, so the check reports the 404 as a warning.
        assertTrue(activity.text(R.id.seo_results_text).contains("• Sitemap: Not found (HTTP 404) [WARNING]"))
        activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.menu_security
        TestSupport.idle()
        // The security screen takes host and port together in its domain field.
        activity.type(R.id.etDomain to "127.0.0.1:${site.address.port}", R.id.etEmail to "sec@example.com")
        activity.click(R.id.btnRunInitialAnalysis)
        // The local site speaks plain HTTP, so the certificate check fails and is marked as an
        // error.
        TestSupport.waitUntil { activity.text(R.id.tvResults).contains("SSL valid: No [ERROR]") }
        assertTrue(activity.text(R.id.tvResults).contains("• IP address: 127.0.0.1 [OK]"))
    }

    @Test
    fun seoCheckFlagsNoindexMissingCanonicalAndFindsTheSitemap() {
        // noindex makes indexability an error, while the missing canonical link and the two h1
        // headings are warnings; serving sitemap.xml makes the sitemap check OK.
        pages["/"] = Page(body = "<html><head><title>T</title><meta name=\"robots\" content=\"noindex\">" +
            "<script type=\"application/ld+json\">{}</script></head><body><h1>A</h1><h1>B</h1></body></html>")
        pages["/sitemap.xml"] = Page(body = "<urlset/>")
        val target = MonitoringTarget("127.0.0.1", "http://127.0.0.1:${site.address.port}/", "a@example.com", MonitoringSection.SEO)
        val metrics = SiteCheckMonitoring.checkSeo(SiteCheckMonitoring(2), target).metrics.associate { it.fieldType to it.status }
        assertEquals(MonitoringStatus.ERROR, metrics[MonitoredFieldType.INDEXABILITY])
        assertEquals(MonitoringStatus.WARNING, metrics[MonitoredFieldType.CANONICAL])
        assertEquals(MonitoringStatus.WARNING, metrics[MonitoredFieldType.H1])
        assertEquals(MonitoringStatus.OK, metrics[MonitoredFieldType.SITEMAP])
    }

    /**
     * Field types are picked by the index of the first pair with the same value. With one pair per
     * call that index is 0, so every metric here uses the first MonitoredFieldType constant, which
     * the warning body below prints as HTTP_STATUS.
     */
    private fun snapshot(status: MonitoringStatus, vararg metrics: Pair<String, MonitoringStatus>) = MonitoringSnapshot(0, MonitoringSection.UPTIME, status,
        metrics.map { (value, s) -> MetricResult(MonitoredFieldType.values()[metrics.indexOfFirst { it.first == value }], "m", value, s) }, "summary")

    @Test
    fun alertsGoOutOnDownRecoveryAndChangedProblemsOnly() {
        val monitor = SiteCheckMonitoring(3)
        val ok = snapshot(MonitoringStatus.OK, "200" to MonitoringStatus.OK)
        // With no previous snapshot there is nothing to compare, so an OK first check does not
        // alert.
        assertFalse(monitor.buildCheckResult(ok, null).shouldAlert)
        val down = monitor.buildCheckResult(snapshot(MonitoringStatus.DOWN, "0" to MonitoringStatus.ERROR), ok)
        assertEquals("WebTest Uptime Alert: Website is down", MonitoringWorker.buildEmailSubject(MonitoringSection.UPTIME, down))
        val recovery = monitor.buildCheckResult(ok, down.snapshot)
        assertEquals("WebTest Uptime Recovery: Website is back online", MonitoringWorker.buildEmailSubject(MonitoringSection.UPTIME, recovery))
        // A value change from 200 to 201 with both results OK raises no alert; only a changed
        // problem does, as the 500 warning shows.
        assertFalse(monitor.buildCheckResult(snapshot(MonitoringStatus.OK, "201" to MonitoringStatus.OK), ok).shouldAlert)
        val warning = monitor.buildCheckResult(snapshot(MonitoringStatus.WARNING, "500" to MonitoringStatus.WARNING), ok)
        // The alert body is the summary, a blank line, then each changed field as its name, old
        // value, arrow and new value.
        assertEquals("summary\n\nHTTP_STATUS: 200 -> 500", warning.alertBody)
    }

    @Test
    fun serverRepliesStopOrActivateTheStoredMonitor() {
        fun stored(id: String) = MonitoringConfig(id, MonitoringTarget("a.example", null, "$id@example.com", MonitoringSection.SEO), MonitoringFrequency.EVERY_3_HOURS)
            .also { MonitoringStorage.saveMonitoringConfig(context, it); MonitoringStorage.addVerifiedEmail(context, it.target.email) }
        // Only the verified reply leaves the monitor active and verified. Only the blocked reply
        // also drops the locally verified e-mail, while disabled and pending keep it.
        val replies = mapOf("blocked" to MonitoringState(false, true, false, false, ""), "disabled" to MonitoringState(false, false, true, false, ""),
            "pending" to MonitoringState(false, false, false, false, "not yet"), "verified" to MonitoringState(true, false, false, false, ""))
        for ((id, state) in replies) {
            stored(id)
            val after = MonitoringLauncher.applyState(context, id, state)!!
            assertEquals(id, id == "verified", after.isActive && after.isEmailVerified)
            assertEquals(id, id != "blocked", MonitoringStorage.isEmailVerifiedLocally(context, "$id@example.com"))
        }
        val active = MonitoringStorage.getMonitoringConfig(context, "verified")!!
        // EVERY_3_HOURS is 180 minutes, and the one-minute lower margin allows for the time spent
        // since the next check was set.
        assertTrue(active.nextCheckAtMillis!! - System.currentTimeMillis() in 179 * 60_000L..180 * 60_000L)
        assertEquals(WorkInfo.State.ENQUEUED, work("verified")!!.state)
        // The pending monitor may have work recorded, but none of it is waiting to run.
        assertNull(work("pending")?.takeIf { it.state == WorkInfo.State.ENQUEUED })
    }
}
