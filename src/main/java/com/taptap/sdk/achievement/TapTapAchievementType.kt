/*
 * The two kinds that an achievement result can report.
 */
package com.taptap.sdk.achievement

enum class TapTapAchievementType {
    NORMAL,
    PLATINUM,
}
