/*
 * Records achievement unlocks and step increments in local storage through AchievementDataStore,
 * sends them to the server through TapAchievementApi, and reports each outcome to registered
 * TapAchievementCallback listeners. A public call first flushes older stored records with
 * tryUploadLocalData, then saves its own record, then sends it directly unless the network is
 * down. Both paths meet in unlockAchievementInternal and incrementAchievementInternal, which share
 * uploadingList so that one stored record is in flight at most once. A record leaves storage when
 * the server succeeds or returns a ServerError. showAchievements opens the achievement page,
 * either in another app through an Intent or in a web dialog.
 */
package com.taptap.sdk.achievement.internal

import android.content.Intent
import android.net.Uri
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.achievement.extensions.runOnMain
import com.taptap.sdk.achievement.ui.AchievementToastManager
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.kit.internal.extensions.tapPkgName
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.coroutines.Job
import kotlinx.serialization.decodeFromString
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object TapAchievementInternal {
    var isInitialized = false
    var clientId: String = ""
    var clientToken: String = ""
    var isToastEnable: Boolean = true
    var regionType = RegionType.CN

    private val uploadingList: MutableList<String> = mutableListOf()

    /**
     * Returns true only when the key was absent and is now present, which is what lets exactly one
     * caller go on to send the record; a duplicate key returns false.
     */
    @Synchronized
    private fun addToUploadingList(key: String): Boolean {
        return try {
            if (!uploadingList.contains(key)) {
                uploadingList.add(key)
                if (uploadingList.contains(key)) {
                    logInfo("Successfully added to uploadingList: key=$key")
                    true
                } else {
                    logInfo("Failed to add to uploadingList: key=$key")
                    false
                }
            } else {
                logInfo("Key already exists in uploadingList: key=$key")
                false
            }
        } catch (e: Exception) {
            logError("addToUploadingList failed: key=$key, error=${e.message}", e)
            // Takes the key back out if an exception left the list in doubt, so that it cannot
            // stay marked and block every later upload of that record.
            try {
                uploadingList.remove(key)
            } catch (cleanupException: Exception) {
                logError("Cleanup failed: key=$key, error=${cleanupException.message}", cleanupException)
            }
            false
        }
    }

    /**
     * Returns whether the key was present, so a second removal of the same key, or one with an
     * empty key, only logs a miss and returns false.
     */
    @Synchronized
    private fun removeFromUploadingList(key: String): Boolean {
        return try {
            val removed = uploadingList.remove(key)
            if (removed) {
                logInfo("Successfully removed from uploadingList: key=$key")
            } else {
                logInfo("Key not found in uploadingList: key=$key")
            }
            removed
        } catch (e: Exception) {
            logError("removeFromUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }

    /**
     * A snapshot answer only: the key can be added by another thread right after this returns, so
     * senders still rely on addToUploadingList for the real claim.
     */
    @Synchronized
    private fun isInUploadingList(key: String): Boolean {
        return try {
            uploadingList.contains(key)
        } catch (e: Exception) {
            logError("isInUploadingList failed: key=$key, error=${e.message}", e)
            false
        }
    }

    /**
     * Returns false only on duplicate keys or an exception; overlap between stored keys and
     * in-flight keys is logged but still passes, since an in-flight record stays in storage until
     * its request completes.
     */
    @Synchronized
    private fun checkDataConsistency(): Boolean {
        return try {
            val currentSize = uploadingList.size
            val uniqueSize = uploadingList.toSet().size
            
            // Example: a list of [a, b, a] has size 3 but a set size of 2, so the check fails here
            // before storage is read.
            if (currentSize != uniqueSize) {
                logInfo("Data inconsistency detected: currentSize=$currentSize, uniqueSize=$uniqueSize")
                return false
            }
            
            // Compare uploadingList with local storage keys
            val localUnlockData = AchievementDataStore.localUnlockData
            val localIncrementData = AchievementDataStore.localIncrementData
            
            // Unlock and increment keys are merged into one set; a null store contributes nothing.
            val localKeys = mutableSetOf<String>()
            localUnlockData?.keys()?.forEach { localKeys.add(it) }
            localIncrementData?.keys()?.forEach { localKeys.add(it) }
            
            val uploadingKeys = uploadingList.toSet()
            val intersection = localKeys.intersect(uploadingKeys)
            
            if (intersection.isNotEmpty()) {
                logInfo("Found keys in both local storage and uploadingList: $intersection")
            }
            
            logInfo("Data consistency check passed: uploadingSize=$currentSize, localSize=${localKeys.size}")
            true
        } catch (e: Exception) {
            logError("checkDataConsistency failed: error=${e.message}", e)
            false
        }
    }

    /**
     * Returns at once with the runAsync result; the rest runs inside the runAsync block, so
     * callers learn the outcome only through registered callbacks.
     */
    fun unlockAchievement(achievementId: String?) = runAsync {
        logInfo("invoke unlockAchievement")
        // A null id ends the call with no log of failure and no callback.
        if (achievementId == null) return@runAsync
        if (checkActionValid(achievementId)) {
            // Older stored records are sent before this one is saved.
            tryUploadLocalData()
            // The achievement id serves as both the id and the storage key, so repeated unlocks of
            // one id look up the same key, unlike increments, which use a fresh key each time.
            AchievementDataStore.saveUnlockData(achievementId, achievementId)
            
            // The record is already saved, so a later tryUploadLocalData sends it once the network
            // returns; listeners still get error 80030 now.
            if (!isNetworkAvailable()) {
                logInfo("checkActionValid fail, network not available")
                notifyAchievementError(achievementId, 80030, "The network is currently unavailable")
                return@runAsync
            }
            
            unlockAchievementInternal(achievementId, achievementId)
        }
    }

    /**
     * The key is marked as uploading before the request so that tryUploadLocalData, which skips
     * keys in uploadingList, does not send the same locally stored record a second time while this
     * request is in flight. A call that finds its key already marked, or its record gone because
     * another call has sent it since, sends nothing; a record is removed before its key is
     * unmarked, so that check holds. An empty localKey means nothing was persisted, so nothing is
     * marked or removed.
     */
    private suspend fun unlockAchievementInternal(achievementId: String, localKey: String = "") {
        if (localKey.isNotEmpty() && !addToUploadingList(localKey)) {
            return
        }
        if (localKey.isNotEmpty() && AchievementDataStore.localUnlockData?.has(localKey) != true) {
            removeFromUploadingList(localKey)
            return
        }
        
        // One session id ties the start event to the matching success or fail event for this
        // request.
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("unlock", sessionId, achievementId)
        
        TapAchievementApi.unlockAchievement(achievementId, object : TapTapCallback<AchievementResponse> {
            override fun onSuccess(result: AchievementResponse) {
                logInfo("unlockAchievement success, result=$result")
                AchievementTracker.trackSuccess("unlock", sessionId, achievementId)
                // Action type 1 means listeners hear of this only if the normal or platinum
                // achievement is newly unlocked; a repeat unlock produces no success callback.
                notifyAchievementSuccess(70001, 1, result)
                if (localKey.isNotEmpty()) {
                    logInfo("remove unlock data: key=$localKey")
                    AchievementDataStore.removeUnlockData(localKey)
                    removeFromUploadingList(localKey)
                }
            }

            // Only a ServerError drops the stored record: the server has answered, so retrying
            // would not help. ParseDataError and other failures leave the record in local storage
            // and take its key off uploadingList, so the next tryUploadLocalData sends it again.
            override fun onFail(exception: TapTapException) {
                logError("unlockAchievement fail, cause=${exception.message}", exception)
                when (exception) {
                    is TapHttpException.ServerError -> {
                        AchievementTracker.trackFail(
                            "unlock",
                            sessionId,
                            achievementId,
                            exception.error.code,
                            exception.error.msg
                        )
                        
                        if (localKey.isNotEmpty()) {
                            logInfo("remove unlock data: key=$localKey")
                            AchievementDataStore.removeUnlockData(localKey)
                            removeFromUploadingList(localKey)
                        }
                        // Example: an error field of access_denied gives code 80010; any other
                        // value, null included, gives 80020.
                        val code = if (exception.error.error == "access_denied") {
                            80010
                        } else {
                            80020
                        }
                        // A null error field is reported as an empty message.
                        notifyAchievementError(achievementId, code, exception.error.error ?: "")
                    }
                    is TapHttpException.ParseDataError -> {
                        AchievementTracker.trackFail(
                            "unlock",
                            sessionId,
                            achievementId,
                            exception.httpCode,
                            exception.message
                        )
                        // The record stays stored; only its in-flight mark is cleared, so it is
                        // picked up again on the next flush.
                        removeFromUploadingList(localKey)
                        notifyAchievementError(achievementId, 80100, "Unknown error: ${exception.message}")
                    }
                    else -> {
                        removeFromUploadingList(localKey)
                        notifyAchievementError(achievementId, 80100, "Unknown error: ${exception.message}")
                    }
                }
            }
        })
    }

    /**
     * Flushes every stored record not already in flight, first the unlock records and then the
     * increment records, handing each to the matching internal sender, which claims the key again
     * and checks that the record still exists.
     */
    fun tryUploadLocalData() = runAsync {
        checkDataConsistency()
        
        AchievementDataStore.localUnlockData?.let { localData ->
            val keys = localData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys in flight are skipped here; their senders remove or release them when the
                // request completes.
                if (!isInUploadingList(key)) {
                    val keyValue = localData.getString(key)
                    // An empty value or one that fails to decode is skipped and left in storage,
                    // so it is tried and skipped again on every flush.
                    val achievementCacheData = if (keyValue.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(keyValue)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                    if (achievementCacheData != null) {
                        logInfo("try upload unlock: key=$key, achievementId=${achievementCacheData.achievementId}")
                        unlockAchievementInternal(achievementCacheData.achievementId, key)
                    }
                }
            }
        }

        // Increment records carry their own steps, so each stored increment is resent with the
        // steps it was saved with.
        AchievementDataStore.localIncrementData?.let { localData ->
            val keys = localData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (!isInUploadingList(key)) {
                    val keyValue = localData.getString(key)
                    val dataInfo = if (keyValue.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(keyValue)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                    if (dataInfo != null) {
                        logInfo("try upload increment: key=$key, achievementId=${dataInfo.achievementId}, steps=${dataInfo.steps}")
                        incrementAchievementInternal(
                            dataInfo.achievementId, dataInfo.steps, key
                        )
                    }
                }
            }
        }
        
        // Run again after the pass so the log shows both states around the flush.
        checkDataConsistency()
    }

    /**
     * Unlike unlockAchievement, an invalid action here returns without a log line before the
     * flush, and steps defaults to 0.
     */
    fun incrementSteps(achievementId: String, steps: Int = 0) = runAsync {
        logInfo("invoke incrementSteps")
        if (!checkActionValid(achievementId)) {
            return@runAsync
        }

        // A new key per call keeps every increment as a separate stored record, so two calls with
        // 3 steps each are sent as two requests of 3 rather than merged.
        val uniqueIdentifier = UUID.randomUUID().toString()
        // The flush of pending records starts before the new one is saved. It can still reach the
        // new record while the direct call below sends it; uploadingList lets only one of them send.
        tryUploadLocalData()
        
        logInfo("save increment data: key=$uniqueIdentifier, achievementId=$achievementId, steps=$steps")
        AchievementDataStore.saveIncrementData(
            achievementId, steps, uniqueIdentifier
        )
        
        // As with unlocks, the record waits in storage for a later flush while listeners get
        // 80030.
        if (!isNetworkAvailable()) {
            logInfo("checkActionValid fail, network not available")
            notifyAchievementError(achievementId, 80030, "The network is currently unavailable")
            return@runAsync
        }

        incrementAchievementInternal(
            achievementId, steps,
            uniqueIdentifier
        )
    }

    /**
     * Follows the same claim, check, send and release rules as unlockAchievementInternal, against
     * the increment store.
     */
    private suspend fun incrementAchievementInternal(
        achievementId: String, steps: Int, localKey: String = ""
    ) {
        if (localKey.isNotEmpty() && !addToUploadingList(localKey)) {
            return
        }
        if (localKey.isNotEmpty() && AchievementDataStore.localIncrementData?.has(localKey) != true) {
            removeFromUploadingList(localKey)
            return
        }
        
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("increment", sessionId, achievementId)
        
        TapAchievementApi.incrementSteps(
            achievementId,
            steps, object : TapTapCallback<AchievementResponse> {
                override fun onSuccess(result: AchievementResponse) {
                    logInfo("incrementSteps success: result=$result, key=$localKey")
                    AchievementTracker.trackSuccess("increment", sessionId, achievementId)
                    // Example: an increment that completes an achievement gives listeners code
                    // 70002 with the current steps, then code 70001 with the toast, for two
                    // callbacks in that order.
                    notifyAchievementSuccess(70002, 2, result)
                    if (result.achievement.newlyUnlocked) {
                        notifyAchievementSuccess(70001, 1, result)
                    }
                    if (localKey.isNotEmpty()) {
                        logInfo("remove increment data: key=$localKey")
                        AchievementDataStore.removeIncrementData(localKey)
                        removeFromUploadingList(localKey)
                    }
                }

                // Same outcome policy as the unlock path: only a ServerError removes the stored
                // increment, other failures clear the mark and keep the record for the next flush.
                override fun onFail(exception: TapTapException) {
                    logError("incrementSteps fail, cause=${exception.message}", exception)
                    when (exception) {
                        is TapHttpException.ServerError -> {
                            AchievementTracker.trackFail(
                                "increment",
                                sessionId,
                                achievementId,
                                exception.error.code,
                                exception.error.msg
                            )
                            
                            if (localKey.isNotEmpty()) {
                                logInfo("remove increment data: key=$localKey")
                                AchievementDataStore.removeIncrementData(localKey)
                                removeFromUploadingList(localKey)
                            }
                            // The code mapping matches the unlock path: access_denied gives 80010
                            // and anything else 80020.
                            val code = if (exception.error.error == "access_denied") {
                                80010
                            } else {
                                80020
                            }
                            notifyAchievementError(achievementId, code, exception.error.error ?: "")
                        }
                        is TapHttpException.ParseDataError -> {
                            AchievementTracker.trackFail(
                                "increment",
                                sessionId,
                                achievementId,
                                exception.httpCode,
                                exception.message
                            )
                            removeFromUploadingList(localKey)
                            notifyAchievementError(achievementId, 80100, "Unknown error: ${exception.message}")
                        }
                        else -> {
                            removeFromUploadingList(localKey)
                            notifyAchievementError(achievementId, 80100, "Unknown error: ${exception.message}")
                        }
                    }

                }
            })
    }

    /**
     * Runs on the caller's thread and does not go through runAsync; success is tracked as soon as
     * the page is launched, not when it is seen.
     */
    fun showAchievements() {
        logInfo("invoke showAchievements")
        if (!checkActionValid()) {
            return
        }
        
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("showAchievements", sessionId)
        
        // When isTapInstalled() is true the page opens in the package named by tapPkgName, through
        // a uri from the initializer service.
        if (isTapInstalled()) {
            val jumpUrl = initializerService.getAchievementUrl("uri")
            val intent = Intent().apply {
                data = Uri.parse(jumpUrl)
                setPackage(tapPkgName)
                // TapTapKit.context is not known to be an Activity, and Android requires this flag
                // to start an activity from a context outside an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            TapTapKit.context.startActivity(intent)
            AchievementTracker.trackSuccess("showAchievements", sessionId)
        } else {
            // Otherwise the page is shown as a web dialog over the current top activity.
            val activity = TapActivityLifecycleTracker.getTopActivity()
            if (activity == null) {
                showToast("未安装TapTap客户端")
                // With no activity to host the dialog, the user gets a toast and the session is
                // tracked as failed with code -1 and a null achievement id.
                AchievementTracker.trackFail(
                    "showAchievements",
                    sessionId,
                    null,
                    -1,
                    "未找到top activity"
                )
                return
            }

            AchievementTracker.trackSuccess("showAchievements", sessionId)
            // Uses the platform fragmentManager of the activity, not a support-library one.
            AchievementWebFragment().show(activity.fragmentManager, "achv_page")
        }
    }

    /**
     * CopyOnWriteArrayList lets callbacks be added or removed from any thread while a notification
     * is iterating.
     */
    private val achievementCallbacks: MutableList<TapAchievementCallback> = CopyOnWriteArrayList()

    /**
     * Duplicates are skipped by equality, so registering the same listener twice still gives it
     * one notification per event.
     */
    fun registerAchievementCallback(callback: TapAchievementCallback) {
        if (!achievementCallbacks.contains(callback)) {
            achievementCallbacks.add(callback)
        }
    }

    fun unregisterAchievementCallback(callback: TapAchievementCallback) {
        achievementCallbacks.remove(callback)
    }

    /**
     * Calls listeners directly on the current thread, unlike notifyAchievementSuccess, which goes
     * through runOnMain; the network callbacks above call it from whatever thread they run on.
     */
    fun notifyAchievementError(
        achievementId: String = "",
        errorCode: Int, errorMsg: String = ""
    ) {
        // Iterating a snapshot array means a listener that unregisters during dispatch does not
        // change this round.
        achievementCallbacks.toTypedArray().forEach {
            it.onAchievementFailure(achievementId, errorCode, errorMsg)
        }
    }

    /**
     * actionType picks the callback shape: 0 sends only the code, 2 sends the normal achievement's
     * progress, 1 sends one result per newly unlocked achievement, each with a toast.
     */
    private fun notifyAchievementSuccess(code: Int, actionType: Int = 0, result: AchievementResponse? = null) =
        runOnMain {
            when (actionType) {
                // This branch ignores result, so it works without a response.
                0 -> {
                    achievementCallbacks.toTypedArray().forEach {
                        it.onAchievementSuccess(code)
                    }
                }

                else -> {
                    // For any nonzero action type a null result means no listener is called at
                    // all.
                    result?.let {
                        val achievementId = it.achievement.id
                        when (actionType) {
                            // Progress reports go out on every increment success, whether or not
                            // anything unlocked, and then stop here without a toast.
                            2 -> {
                                achievementCallbacks.toTypedArray().forEach { callback ->
                                    callback.onAchievementSuccess(
                                        code, TapTapAchievementResult(
                                            achievementId = achievementId,
                                            achievementName = it.achievement.name,
                                            achievementType = TapTapAchievementType.NORMAL,
                                            achievementCurSteps = it.achievement.currentSteps
                                        )
                                    )
                                }
                                return@runOnMain
                            }

                            1 -> {
                                // Example: an unlock response where neither achievement is newly
                                // unlocked returns here, so the listeners hear nothing.
                                if (it.platinumAchievement?.newlyUnlocked != true && !it.achievement.newlyUnlocked) {
                                    return@runOnMain
                                }
                            }
                        }
                        // Reached for action type 1, and for any other nonzero type besides 2,
                        // which passes without the gate above.
                        if (it.achievement.newlyUnlocked) {
                            // 解锁成就，内部Toast与上报
                            AchievementToastManager.showToast(it.achievement)
                            // 普通成就上报
                            achievementCallbacks.toTypedArray().forEach { callback ->
                                callback.onAchievementSuccess(
                                    code, TapTapAchievementResult(
                                        achievementId = achievementId,
                                        achievementName = it.achievement.name,
                                        achievementType = TapTapAchievementType.NORMAL,
                                        achievementCurSteps = it.achievement.currentSteps
                                    )
                                )
                            }
                        }
                        // A response can unlock both the normal and the platinum achievement,
                        // which gives two toasts and two callbacks, NORMAL first and then
                        // PLATINUM, both with the same code.
                        if (it.platinumAchievement?.newlyUnlocked == true) {
                            // 解锁白金成就，内部Toast与上报
                            AchievementToastManager.showToast(it.platinumAchievement!!)
                            // 白金成就上报
                            achievementCallbacks.toTypedArray().forEach { callback ->
                                callback.onAchievementSuccess(
                                    code, TapTapAchievementResult(
                                        achievementId = achievementId,
                                        achievementName = it.platinumAchievement!!.name,
                                        achievementType = TapTapAchievementType.PLATINUM,
                                        achievementCurSteps = it.platinumAchievement!!.currentSteps
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }


    /**
     * The service is supplied by the ServiceManagerComponent.inject() delegate and is used here
     * only for the achievement page uri.
     */
    private val initializerService: InitializerService by ServiceManagerComponent.inject()
}
