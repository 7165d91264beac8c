/*
 * Sends unlock and increment requests to the server. Both build one JSON body with the client
 * credentials from TapAchievementInternal and the achievement id. Only increments add a steps
 * value. The body goes to TapHttp.post, which answers through the callback.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.TapHttp
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object TapAchievementApi {
    suspend fun unlockAchievement(achievementId: String, callback: TapTapCallback<AchievementResponse>) =
        send("/achievement/unlock", achievementId, null, callback)

    suspend fun incrementSteps(achievementId: String, steps: Int, callback: TapTapCallback<AchievementResponse>) =
        send("/achievement/increment", achievementId, steps, callback)

    private suspend fun send(path: String, achievementId: String, steps: Int?, callback: TapTapCallback<AchievementResponse>) {
        val body = buildJsonObject {
            put("client_id", TapAchievementInternal.clientId)
            put("client_token", TapAchievementInternal.clientToken)
            put("achievement_id", achievementId)
            // Unlocks pass null for steps, so their body has no steps key at all.
            steps?.let { put("steps", it) }
        }
        TapHttp.post(path, body, AchievementResponse.serializer(), callback)
    }
}
