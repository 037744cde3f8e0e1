/*
 * Persists three kinds of data as JSON strings, through Moshi, in one private SharedPreferences
 * file: a single list of all monitoring configs, one snapshot per monitoring id, and a list of
 * normalized verified emails. Each config change reads the whole list, replaces the entry by id or
 * appends it, and writes the full list back. The update helpers find the config through the
 * tolerant reader and then save through saveMonitoringConfig, which refuses to overwrite a list it
 * cannot parse. Deleting a config also drops its snapshot, and marking a config verified adds its
 * email to the verified list.
 */
package com.example.webTest.monitoring.base

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.ParameterizedType

/**
 * SharedPreferences-backed storage for monitoring configs, snapshots, and verified emails.
 */
object MonitoringStorage {

    private const val TAG = "MonitoringStorage"
    private const val PREFS_NAME = "webtest_monitoring_storage"
    private const val KEY_CONFIGS = "monitoring_configs"
    /**
     * A snapshot key is this prefix plus the monitoring id, so id "abc" is stored under
     * "snapshot_abc"; getSnapshot, saveSnapshot, clearSnapshot and deleteMonitoringConfig all
     * build the key this way.
     */
    private const val KEY_SNAPSHOT_PREFIX = "snapshot_"
    private const val KEY_VERIFIED_EMAILS = "verified_emails"

    /**
     * KotlinJsonAdapterFactory lets Moshi build adapters for Kotlin data classes by reflection, so
     * constructor defaults and non-null properties are respected when reading.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * List element types are erased at runtime, so the element class is passed explicitly for
     * Moshi to build a list adapter.
     */
    private val configListType: ParameterizedType = Types.newParameterizedType(
        MutableList::class.java,
        MonitoringConfig::class.java
    )
    private val stringListType: ParameterizedType = Types.newParameterizedType(
        MutableList::class.java,
        String::class.java
    )

    private val configListAdapter = moshi.adapter<List<MonitoringConfig>>(configListType)
    private val snapshotAdapter = moshi.adapter(MonitoringSnapshot::class.java)
    private val verifiedEmailsAdapter = moshi.adapter<List<String>>(stringListType)

    /**
     * MODE_PRIVATE keeps the file readable only by this app; Android caches the instance per name,
     * so reopening it on every call is cheap.
     */
    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ========== MONITORING CONFIGS ==========

    fun getAllMonitoringConfigs(context: Context): List<MonitoringConfig> {
        // A missing key, read error or bad JSON all yield an empty list. Saves and deletes read the
        // stored list themselves and write nothing when it cannot be read.
        return try {
            val json = prefs(context).getString(KEY_CONFIGS, null) ?: return emptyList()
            configListAdapter.fromJson(json) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "getAllMonitoringConfigs failed", e)
            emptyList()
        }
    }

    /** The stored list as it is; a list that cannot be read throws. */
    private fun storedConfigs(context: Context): List<MonitoringConfig> =
        prefs(context).getString(KEY_CONFIGS, null)?.let { configListAdapter.fromJson(it) } ?: emptyList()

    /**
     * Ids are matched exactly, and if an id appears twice the first stored entry wins; an unknown
     * id or an unreadable list gives null.
     */
    fun getMonitoringConfig(context: Context, monitoringId: String): MonitoringConfig? {
        return try {
            getAllMonitoringConfigs(context).firstOrNull { it.id == monitoringId }
        } catch (e: Exception) {
            Log.e(TAG, "getMonitoringConfig failed", e)
            null
        }
    }

    /**
     * Newest first by createdAtMillis; the sort is stable, so configs with equal timestamps keep
     * their stored order.
     */
    fun getMonitoringConfigsForSection(
        context: Context,
        section: MonitoringSection
    ): List<MonitoringConfig> {
        return getAllMonitoringConfigs(context)
            .filter { it.target.section == section }
            .sortedByDescending { it.createdAtMillis }
    }

    /**
     * Picks the newest config that is either active or still waiting for email verification. For
     * example, with an inactive verified config created at 300 and an active one created at 200,
     * the one created at 200 is returned. The result is null if every config in the section is
     * inactive and verified.
     */
    fun getActiveMonitoringConfigForSection(
        context: Context,
        section: MonitoringSection
    ): MonitoringConfig? {
        return getMonitoringConfigsForSection(context, section)
            .firstOrNull { it.isActive || !it.isEmailVerified }
    }

    fun getLatestMonitoringConfigForSection(
        context: Context,
        section: MonitoringSection
    ): MonitoringConfig? {
        return getMonitoringConfigsForSection(context, section).firstOrNull()
    }

    /**
     * Replacing in place keeps the config's position in the list, while a new id goes to the end.
     * If the stored list cannot be parsed, storedConfigs throws, nothing is written and the result
     * is false.
     */
    fun saveMonitoringConfig(context: Context, config: MonitoringConfig): Boolean {
        return try {
            val all = storedConfigs(context).toMutableList()
            val index = all.indexOfFirst { it.id == config.id }
            if (index >= 0) {
                all[index] = config
            } else {
                all.add(config)
            }
            val json = configListAdapter.toJson(all)
            prefs(context).edit().putString(KEY_CONFIGS, json).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "saveMonitoringConfig failed", e)
            false
        }
    }

    /**
     * The list and the snapshot removal go into one edit, so both are applied together. The result
     * is true even when no config had that id.
     */
    fun deleteMonitoringConfig(context: Context, monitoringId: String): Boolean {
        return try {
            val all = storedConfigs(context).filterNot { it.id == monitoringId }
            val json = configListAdapter.toJson(all)
            prefs(context).edit()
                .putString(KEY_CONFIGS, json)
                .remove(KEY_SNAPSHOT_PREFIX + monitoringId)
                .apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "deleteMonitoringConfig failed", e)
            false
        }
    }

    /**
     * verifiedAtMillis defaults to null, so a call without it clears the stored timestamp.
     * Unverifying does not remove the email from the verified list. The result of addVerifiedEmail
     * is ignored, so the return value reflects only the config save.
     */
    fun updateMonitoringVerificationState(
        context: Context,
        monitoringId: String,
        isVerified: Boolean,
        verifiedAtMillis: Long? = null
    ): Boolean {
        val config = getMonitoringConfig(context, monitoringId) ?: return false
        val updated = config.copy(
            isEmailVerified = isVerified,
            emailVerifiedAtMillis = verifiedAtMillis
        )
        val success = saveMonitoringConfig(context, updated)
        if (success && isVerified) {
            addVerifiedEmail(context, config.target.email)
        }
        return success
    }

    /**
     * The default timestamp is taken when the call is made.
     */
    fun markMonitoringEmailVerified(
        context: Context,
        monitoringId: String,
        verifiedAtMillis: Long = System.currentTimeMillis()
    ): Boolean {
        return updateMonitoringVerificationState(
            context = context,
            monitoringId = monitoringId,
            isVerified = true,
            verifiedAtMillis = verifiedAtMillis
        )
    }

    /**
     * Deactivating clears nextCheckAtMillis. Reactivating keeps the stored value, which stays null
     * after an earlier deactivation until updateMonitoringCheckTimes sets it.
     */
    fun updateMonitoringActiveState(
        context: Context,
        monitoringId: String,
        isActive: Boolean
    ): Boolean {
        val config = getMonitoringConfig(context, monitoringId) ?: return false
        val updated = config.copy(
            isActive = isActive,
            nextCheckAtMillis = if (isActive) config.nextCheckAtMillis else null
        )
        return saveMonitoringConfig(context, updated)
    }

    /**
     * Both times are overwritten, and a null next time is stored as given; an unknown id returns
     * false.
     */
    fun updateMonitoringCheckTimes(
        context: Context,
        monitoringId: String,
        lastCheckedAtMillis: Long,
        nextCheckAtMillis: Long?
    ): Boolean {
        val config = getMonitoringConfig(context, monitoringId) ?: return false
        val updated = config.copy(
            lastCheckedAtMillis = lastCheckedAtMillis,
            nextCheckAtMillis = nextCheckAtMillis
        )
        return saveMonitoringConfig(context, updated)
    }

    // ========== SNAPSHOTS ==========

    fun getSnapshot(context: Context, monitoringId: String): MonitoringSnapshot? {
        // A missing key returns null without logging, whereas JSON that cannot be parsed is logged
        // and also gives null.
        return try {
            val json = prefs(context).getString(KEY_SNAPSHOT_PREFIX + monitoringId, null)
                ?: return null
            snapshotAdapter.fromJson(json)
        } catch (e: Exception) {
            Log.e(TAG, "getSnapshot failed", e)
            null
        }
    }

    /**
     * Only the latest snapshot per id is kept; each save replaces the previous one.
     */
    fun saveSnapshot(context: Context, monitoringId: String, snapshot: MonitoringSnapshot): Boolean {
        return try {
            val json = snapshotAdapter.toJson(snapshot)
            prefs(context).edit().putString(KEY_SNAPSHOT_PREFIX + monitoringId, json).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "saveSnapshot failed", e)
            false
        }
    }

    /**
     * Removing a key that does not exist changes nothing and still returns true.
     */
    fun clearSnapshot(context: Context, monitoringId: String): Boolean {
        return try {
            prefs(context).edit().remove(KEY_SNAPSHOT_PREFIX + monitoringId).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "clearSnapshot failed", e)
            false
        }
    }

    // ========== VERIFIED EMAILS ==========

    fun getVerifiedEmails(context: Context): List<String> {
        return try {
            val json = prefs(context).getString(KEY_VERIFIED_EMAILS, null) ?: return emptyList()
            verifiedEmailsAdapter.fromJson(json) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "getVerifiedEmails failed", e)
            emptyList()
        }
    }

    fun isEmailVerifiedLocally(context: Context, email: String): Boolean {
        val normalized = email.trim().lowercase()
        return getVerifiedEmails(context).contains(normalized)
    }

    /**
     * If the stored list cannot be read, getVerifiedEmails yields an empty list, and this write
     * then leaves only the new email. A duplicate is not added, but the list is still rewritten
     * and true is returned.
     */
    fun addVerifiedEmail(context: Context, email: String): Boolean {
        return try {
            val normalized = email.trim().lowercase()
            if (normalized.isBlank()) return false
            val current = getVerifiedEmails(context).toMutableList()
            if (!current.contains(normalized)) current.add(normalized)
            val json = verifiedEmailsAdapter.toJson(current)
            prefs(context).edit().putString(KEY_VERIFIED_EMAILS, json).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "addVerifiedEmail failed", e)
            false
        }
    }

    /**
     * Both sides are normalized, so entries stored with other casing or spacing are removed too.
     * The result is true even when nothing matched.
     */
    fun removeVerifiedEmail(context: Context, email: String): Boolean {
        return try {
            val normalized = email.trim().lowercase()
            val updated = getVerifiedEmails(context)
                .filterNot { it.trim().lowercase() == normalized }
            val json = verifiedEmailsAdapter.toJson(updated)
            prefs(context).edit().putString(KEY_VERIFIED_EMAILS, json).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "removeVerifiedEmail failed", e)
            false
        }
    }
}
