/*
 * Runs the achievement flow end to end under Robolectric against a local server stub. The SDK
 * starts with the stub's address, and one callback counts every success and every failure. The
 * test then makes one unlock and two step increments, and pumps the main looper until answers
 * arrive.
 */
package com.lanterel.hdsg.example

import android.os.Looper
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.core.TapTapRegion
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.stubs.TapServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's example, run under Robolectric: starts the server replacement, starts the SDK with
 * its address, unlocks one achievement, adds steps to another twice and prints each callback.
 */
@RunWith(RobolectricTestRunner::class)
class AchievementExample {
    @Test
    fun run() {
        // use closes the stub when the block ends, also when the test throws.
        TapServerStub().use { server ->
            val options = TapTapSdkOptions("example_client_id", "example_client_token", TapTapRegion.CN, server.address)
            // Must come first: achievement actions are refused while
            // TapAchievementInternal.isInitialized is false, and AchievementInitializeTask sets it
            // during this start.
            TapTapSdk.init(RuntimeEnvironment.getApplication(), options)
            // Counts answers of both kinds; the wait loop below stops once it reaches four.
            var received = 0
            TapAchievementInternal.registerAchievementCallback(object : TapAchievementCallback {
                override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
                    println("onAchievementSuccess: code=$code, result=$result")
                    received++
                }

                override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMsg: String) {
                    println("onAchievementFailure: achievementId=$achievementId, errorCode=$errorCode, errorMsg=$errorMsg")
                    received++
                }
            })
            TapAchievementInternal.unlockAchievement("first_login")
            TapAchievementInternal.incrementSteps("collector", 2)
            TapAchievementInternal.incrementSteps("collector", 1)
            // One unlock, two step reports and the unlock that the steps reach.
            val deadline = System.currentTimeMillis() + 10_000
            while (received < 4 && System.currentTimeMillis() < deadline) {
                // Robolectric holds tasks posted to the main looper until it is idled, so
                // callbacks delivered there run only here; the sleep gives worker threads time to
                // finish their network calls.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
