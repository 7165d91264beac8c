/*
 * A start-up task that copies the client id, token and region into TapAchievementInternal, marks
 * it initialized so actions are accepted, and then tries to send records kept from earlier runs.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.startup.task.TaskRunnable

class AchievementInitializeTask : TaskRunnable {
    override fun run(context: Context, options: TapTapSdkOptions) {
        TapAchievementInternal.clientId = options.clientId
        TapAchievementInternal.clientToken = options.clientToken
        TapAchievementInternal.regionType = options.region
        TapAchievementInternal.isInitialized = true
        TapAchievementInternal.tryUploadLocalData()
    }
}
