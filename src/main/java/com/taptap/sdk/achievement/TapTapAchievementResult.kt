/*
 * The achievement data that a success callback may carry.
 */
package com.taptap.sdk.achievement

data class TapTapAchievementResult(
    val achievementId: String,
    val achievementName: String,
    val achievementType: TapTapAchievementType,
    val achievementCurSteps: Long,
)
