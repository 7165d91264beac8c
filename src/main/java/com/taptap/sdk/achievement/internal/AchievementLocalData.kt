package com.taptap.sdk.achievement.internal

import kotlinx.serialization.Serializable

/** An unlock (steps 0) or an increment kept until the server has answered it. */
@Serializable
data class AchievementLocalData(
    val achievementId: String,
    val steps: Int = 0,
)
