package com.taptap.sdk.achievement.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 成就解锁响应
 * @param achievement 普通成就
 * @param platinumAchievement 白金成就（可能为 null）
 */
@Serializable
data class AchievementResponse(
    val achievement: AchievementInfo,
    @SerialName("platinum_achievement")
    val platinumAchievement: AchievementInfo? = null,
)
