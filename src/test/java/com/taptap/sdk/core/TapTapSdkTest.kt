/*
 * Robolectric tests of SDK start-up. init passes its options to the achievement and login modules
 * and tracks the top activity, and TaskManager orders tasks by their dependencies.
 */
package com.taptap.sdk.core

import android.app.Activity
import android.content.Context
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initSdk
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.startup.task.Task
import com.taptap.sdk.startup.task.TaskManager
import com.taptap.sdk.startup.task.TaskRunnable
import com.taptap.sdk.stubs.TapServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class TapTapSdkTest {
    @Test
    fun initSetsUpTheModulesAndRunsTheAchievementTask() {
        TapServerStub().use { server ->
            TapAchievementInternal.isInitialized = false
            // isInitialized was cleared first, so reading true afterwards shows that init ran the
            // achievement task. The client id, token and GLOBAL region arrive unchanged.
            initSdk(server, clientToken = "token", region = TapTapRegion.GLOBAL)
            assertTrue(TapAchievementInternal.isInitialized)
            assertEquals("example_client_id", TapAchievementInternal.clientId)
            assertEquals("token", TapAchievementInternal.clientToken)
            assertEquals(TapTapRegion.GLOBAL, TapAchievementInternal.regionType)
            assertEquals("example_client_id", LoginManager.clientId)
            // An activity set up after init is reported as the top activity by the lifecycle
            // tracker.
            val activity = Robolectric.buildActivity(Activity::class.java).setup()
            assertSame(activity.get(), TapActivityLifecycleTracker.getTopActivity())
            activity.destroy()
        }
    }

    @Test
    fun tasksRunAfterTheirDependenciesAndMissingOnesAreSkipped() {
        ran.clear()
        // Second is listed first and has the lower priority, but it depends on First, which is
        // async and sleeps 50 ms. Second must still run after First. The unknown name is skipped,
        // not waited for.
        val tasks = listOf(
            Task("second", Second::class.java, false, 0, setOf(First::class.java.name, "com.example.Missing")),
            Task("first", First::class.java, true, 1, emptySet()),
        )
        TaskManager.run(RuntimeEnvironment.getApplication(), TapTapSdkOptions("id", "token", TapTapRegion.CN, ""), tasks)
        assertEquals(listOf("first", "second"), ran)
    }

    /**
     * TaskManager creates tasks through a no-argument constructor, so these are nested classes,
     * not inner ones.
     */
    class First : TaskRunnable {
        override fun run(context: Context, options: TapTapSdkOptions) {
            Thread.sleep(50)
            ran += "first"
        }
    }

    class Second : TaskRunnable {
        override fun run(context: Context, options: TapTapSdkOptions) {
            ran += "second"
        }
    }

    companion object {
        /**
         * Shared with the task instances that TaskManager creates itself. It is synchronized
         * because First appends from a pool thread, and it is cleared at the start of the test.
         */
        val ran: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }
}
