/*
 * Stores pending achievement actions as two JSON maps in the private preferences file
 * "tap_achievement". A save adds or replaces a record under its key, and a removal drops it. The
 * read properties parse the stored map anew on each access. Every write goes through update, which
 * reads the whole map, changes it and writes it back.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Keeps unlocks and increments across restarts until they are sent: each kind is one JSONObject in
 * SharedPreferences, mapping a record's key to its AchievementLocalData as JSON.
 */
object AchievementDataStore {
    private const val UNLOCK_DATA = "unlock_data"
    private const val INCREMENT_DATA = "increment_data"

    /**
     * Looked up on each use, so the store works only after the SDK's start has set
     * TapTapKit.context.
     */
    private val preferences
        get() = TapTapKit.getContext().getSharedPreferences("tap_achievement", Context.MODE_PRIVATE)

    val localUnlockData: JSONObject? get() = read(UNLOCK_DATA)

    val localIncrementData: JSONObject? get() = read(INCREMENT_DATA)

    fun saveUnlockData(key: String, achievementId: String) =
        save(UNLOCK_DATA, key, AchievementLocalData(achievementId))

    fun saveIncrementData(achievementId: String, steps: Int, key: String) =
        save(INCREMENT_DATA, key, AchievementLocalData(achievementId, steps))

    fun removeUnlockData(key: String) = update(UNLOCK_DATA) { it.remove(key) }

    fun removeIncrementData(key: String) = update(INCREMENT_DATA) { it.remove(key) }

    private fun read(name: String): JSONObject? = preferences.getString(name, null)?.let { JSONObject(it) }

    private fun save(name: String, key: String, data: AchievementLocalData) =
        update(name) { it.put(key, TapJson.json.encodeToString(data)) }

    /**
     * Synchronized so two read-change-write cycles cannot both start from the same old map and
     * lose a record; apply writes to disk in the background.
     */
    @Synchronized
    private fun update(name: String, change: (JSONObject) -> Unit) {
        val records = read(name) ?: JSONObject()
        change(records)
        preferences.edit().putString(name, records.toString()).apply()
    }
}
