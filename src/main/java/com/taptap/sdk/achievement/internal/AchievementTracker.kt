/*
 * Writes one log line for each stage of an achievement action. Each line carries the action name
 * and a session id, so the start, success and failure lines of one action can be matched. Failures
 * go to the error log.
 */
package com.taptap.sdk.achievement.internal

/** Records the start, success and failure of each achievement action in the log. */
object AchievementTracker {
    fun trackStart(action: String, sessionId: String, achievementId: String? = null) =
        logInfo("track start: action=$action, sessionId=$sessionId, achievementId=$achievementId")

    fun trackSuccess(action: String, sessionId: String, achievementId: String? = null) =
        logInfo("track success: action=$action, sessionId=$sessionId, achievementId=$achievementId")

    fun trackFail(action: String, sessionId: String, achievementId: String?, errorCode: Int, errorMsg: String?) =
        logError("track fail: action=$action, sessionId=$sessionId, achievementId=$achievementId, code=$errorCode, msg=$errorMsg")
}
