package com.taptap.sdk.achievement.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 成就解锁信息
 * @param currentSteps 当前步数
 * @param id 成就 ID
 * @param name 成就名称
 * @param newlyUnlocked 是否新解锁
 */
@Serializable
data class AchievementInfo(
    @SerialName("current_steps")
    val currentSteps: Long = 0,
    val id: String = "",
    val name: String = "",
    @SerialName("newly_unlocked")
    val newlyUnlocked: Boolean = false,
)
