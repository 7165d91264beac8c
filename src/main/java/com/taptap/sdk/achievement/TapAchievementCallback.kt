package com.taptap.sdk.achievement

interface TapAchievementCallback {
    /** [code] 70001: an achievement was unlocked; 70002: steps were added. */
    fun onAchievementSuccess(code: Int, result: TapTapAchievementResult? = null)

    /**
     * [errorCode] 80010: access denied; 80020: another server error; 80030: offline, the action is
     * kept and sent later; 80100: any other failure.
     */
    fun onAchievementFailure(achievementId: String, errorCode: Int, errorMsg: String)
}
