/*
 * Shared helpers for the achievement module: log lines under one tag, a pre-check that achievement
 * actions run before acting, and a connectivity test.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import android.net.ConnectivityManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit

private const val TAG = "TapAchievement"

fun logInfo(msg: String) = TapLogger.logi(TAG, msg)

fun logError(msg: String, throwable: Throwable? = null) = TapLogger.loge(TAG, msg, throwable)

/** Refuses an action before the SDK's start, or with an empty achievement id. */
fun checkActionValid(achievementId: String? = null): Boolean {
    if (!TapAchievementInternal.isInitialized) {
        logError("checkActionValid fail, the SDK is not initialized")
        return false
    }
    // A null id passes, so actions without an achievement id can use the same check; only an empty
    // string fails.
    if (achievementId?.isEmpty() == true) {
        logError("checkActionValid fail, achievementId is empty")
        return false
    }
    return true
}

@Suppress("DEPRECATION")
fun isNetworkAvailable(): Boolean {
    val manager = TapTapKit.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // False when there is no active network or when it is not connected.
    return manager.activeNetworkInfo?.isConnected == true
}
