/*
 * Shows a long toast with a custom layout that names the achievement, unless toasts are switched
 * off in TapAchievementInternal.
 */
package com.taptap.sdk.achievement.ui

import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.kit.internal.TapTapKit

object AchievementToastManager {
    @Suppress("DEPRECATION")
    fun showToast(info: AchievementInfo) {
        if (!TapAchievementInternal.isToastEnable) return
        val context = TapTapKit.getContext()
        val view = LayoutInflater.from(context).inflate(R.layout.layout_achievement_toast, null)
        // With ?. a layout that lacks this view gives a toast without a name instead of a crash.
        view.findViewById<TextView>(R.id.achv_toast_achievement_name)?.text = info.name
        Toast(context).apply {
            duration = Toast.LENGTH_LONG
            this.view = view
        }.show()
    }
}
