/*
 * Robolectric tests of the achievement module against the local stub server. Each callback is
 * recorded as one string: "code name type steps" on success and "errorCode id" on failure. Every
 * test instance gets a new server on a free port and re-initialises the SDK. Most waits last until
 * the expected callbacks have arrived and both local record stores are empty, so the uploads
 * behind them are done. The tests cover reports, offline keeping and later sending, error kinds,
 * the platinum unlock, callback registration, toasts and the ways achievements are shown.
 */
package com.taptap.sdk.achievement

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.TextView
import com.taptap.sdk.achievement.internal.AchievementDataStore
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.awaitUntil
import com.taptap.sdk.initSdk
import com.taptap.sdk.stubs.TapServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TapAchievementInternalTest {
    private val server = TapServerStub()
    /**
     * Copy-on-write, so appends from any thread can happen while the test reads or compares the
     * list.
     */
    private val results = CopyOnWriteArrayList<String>()
    private val callback = object : TapAchievementCallback {
        override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
            results += "$code ${result?.achievementName} ${result?.achievementType} ${result?.achievementCurSteps}"
        }

        override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMsg: String) {
            results += "$errorCode $achievementId"
        }
    }
    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        initSdk(server)
        TapAchievementInternal.registerAchievementCallback(callback)
    }

    @After
    fun tearDown() {
        // TapAchievementInternal is a singleton shared by all tests, so the callback is removed
        // and the toast flag restored before the next test's setup.
        TapAchievementInternal.unregisterAchievementCallback(callback)
        TapAchievementInternal.isToastEnable = true
        server.close()
    }

    /**
     * Counts the records still waiting in the local unlock and increment stores; a null store
     * counts as zero.
     */
    private fun storedRecords() =
        (AchievementDataStore.localUnlockData?.length() ?: 0) + (AchievementDataStore.localIncrementData?.length() ?: 0)

    /**
     * Waits for at least count callbacks and for both stores to be empty, so the uploads behind
     * those callbacks have finished and their records have been removed.
     */
    private fun awaitResults(count: Int) = awaitUntil { results.size >= count && storedRecords() == 0 }

    @Test
    fun unlockIsReportedWithAToastAndItsRecordRemoved() {
        TapAchievementInternal.unlockAchievement("first_login")
        awaitResults(1)
        // The tests expect 70001 for an unlock; the toast then shows the achievement's name and
        // the tips string.
        assertEquals(listOf("70001 初次登录 NORMAL 1"), results)
        val toast = ShadowToast.getLatestToast().view!!
        assertEquals("初次登录", toast.findViewById<TextView>(R.id.achv_toast_achievement_name)!!.text.toString())
        assertEquals(application.getString(R.string.achievement_tips_text), toast.findViewById<TextView>(R.id.achv_toast_achievement_tips)!!.text.toString())
    }

    @Test
    fun incrementReportsStepsAndTheUnlockThatTheyReach() {
        // Collector needs 3 steps. Adding 2 reports 70002 with 2 steps. Adding 1 reaches 3 and
        // reports both the step change (70002) and the unlock (70001), so there are three results
        // in all.
        TapAchievementInternal.incrementSteps("collector", 2)
        awaitResults(1)
        TapAchievementInternal.incrementSteps("collector", 1)
        awaitResults(3)
        assertEquals(listOf("70002 收藏家 NORMAL 2", "70002 收藏家 NORMAL 3", "70001 收藏家 NORMAL 3"), results)
    }

    @Test
    fun anActionOfflineIsKeptAndSentByTheNextCall() {
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = manager.activeNetworkInfo
        // With no active network, the unlock fails at once with 80030, before any waiting, and its
        // record stays in the store.
        shadowOf(manager).setActiveNetworkInfo(null)
        TapAchievementInternal.unlockAchievement("first_login")
        assertEquals(listOf("80030 first_login"), results)
        assertEquals(1, storedRecords())

        results.clear()
        shadowOf(manager).setActiveNetworkInfo(online)
        // This call sends its own increment together with the kept unlock. The results are sorted
        // because the two uploads may finish in either order.
        TapAchievementInternal.incrementSteps("collector", 1)
        awaitResults(2)
        assertEquals(listOf("70001 初次登录 NORMAL 1", "70002 收藏家 NORMAL 1"), results.sorted())
    }

    @Test
    fun aNewRecordThatAFlushPicksUpIsSentOnce() {
        val preferences = application.getSharedPreferences("tap_achievement", Context.MODE_PRIVATE)
        var flushed = false
        // A flush runs right after the new increment is saved, before the direct upload starts.
        val flushOnSave = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            if (!flushed) {
                flushed = true
                TapAchievementInternal.tryUploadLocalData()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(flushOnSave)
        // If the increment were uploaded both by the flush and directly, the server would count 2
        // steps and report 70002 twice, so the expected list would not match.
        TapAchievementInternal.incrementSteps("collector", 1)
        awaitResults(1)
        preferences.unregisterOnSharedPreferenceChangeListener(flushOnSave)
        TapAchievementInternal.incrementSteps("collector", 2)
        awaitUntil { "70001 收藏家 NORMAL 3" in results }
        assertEquals(listOf("70002 收藏家 NORMAL 1", "70002 收藏家 NORMAL 3", "70001 收藏家 NORMAL 3"), results)
    }

    @Test
    fun serverErrorsAreReportedByKindAndDropTheRecord() {
        // The stub answers an unknown id with not_found, expected as 80020. After re-initialising
        // with a token that is not the client's, it answers access_denied, expected as 80010.
        // awaitResults also checks that both records were dropped.
        TapAchievementInternal.unlockAchievement("no_such_achievement")
        awaitResults(1)
        initSdk(server, clientToken = "wrong_token")
        TapAchievementInternal.incrementSteps("collector", 1)
        awaitResults(2)
        assertEquals(listOf("80020 no_such_achievement", "80010 collector"), results)
    }

    @Test
    fun otherFailuresAreReportedAsUnknown() {
        // With the server closed, no answer arrives and the test expects 80100; only the callback
        // is awaited.
        server.close()
        TapAchievementInternal.unlockAchievement("ten_battles")
        awaitUntil { results.isNotEmpty() }
        assertEquals(listOf("80100 ten_battles"), results)
    }

    @Test
    fun platinumIsUnlockedWithTheLastNormalAchievement() {
        // Each unlock is awaited in turn. The third, collector, is the last normal achievement, so
        // its single response also carries the platinum unlock, reported as a fourth result.
        listOf("first_login", "ten_battles", "collector").forEachIndexed { index, id ->
            TapAchievementInternal.unlockAchievement(id)
            awaitResults(index + 1)
        }
        awaitResults(4)
        assertEquals("70001 收藏家 NORMAL 3", results[2])
        assertEquals("70001 白金成就 PLATINUM 1", results[3])
    }

    @Test
    fun callbacksAreCalledOnceAndNotAfterUnregistering() {
        // The callback is already registered in setUp, and registering it again still yields one
        // result per event. After unregistering, the collector unlock still runs, as its toast and
        // emptied store show, but it adds no result.
        TapAchievementInternal.registerAchievementCallback(callback)
        TapAchievementInternal.unlockAchievement("first_login")
        awaitResults(1)
        TapAchievementInternal.unregisterAchievementCallback(callback)
        TapAchievementInternal.unlockAchievement("collector")
        awaitUntil { storedRecords() == 0 && ShadowToast.shownToastCount() == 2 }
        assertEquals(1, results.size)
    }

    @Test
    fun actionsBeforeStartOrWithAnEmptyIdAreRefused() {
        TapAchievementInternal.unlockAchievement("")
        TapAchievementInternal.incrementSteps("", 1)
        // The flag is reset before the asserts, so a failed assert cannot leave the shared
        // singleton uninitialised for later tests. Both stores staying null shows that none of the
        // three calls saved a record.
        TapAchievementInternal.isInitialized = false
        TapAchievementInternal.unlockAchievement("first_login")
        TapAchievementInternal.isInitialized = true
        assertNull(AchievementDataStore.localUnlockData)
        assertNull(AchievementDataStore.localIncrementData)
        assertTrue(results.isEmpty())
    }

    @Test
    fun noToastWhenToastsAreDisabled() {
        TapAchievementInternal.isToastEnable = false
        TapAchievementInternal.unlockAchievement("first_login")
        awaitResults(1)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun achievementsOpenInTheClientAppWhenItIsInstalled() {
        // Installing a package named com.taptap makes showAchievements start an activity in that
        // package, with a deep link carrying the client id, instead of a web page.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.taptap"
            applicationInfo = ApplicationInfo().apply { packageName = "com.taptap" }
        })
        TapAchievementInternal.showAchievements()
        val intent = shadowOf(application).nextStartedActivity
        assertEquals("com.taptap", intent.`package`)
        assertEquals("taptap://achievement?client_id=example_client_id", intent.dataString)
    }

    @Suppress("DEPRECATION")
    @Test
    fun achievementsOpenAsAWebPageOverTheTopActivity() {
        // A set-up activity gives showAchievements a top activity. With no client app installed,
        // it adds a page fragment whose WebView loads the stub server's achievement page, and the
        // close button removes that fragment.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        TapAchievementInternal.showAchievements()
        awaitUntil { controller.get().fragmentManager.findFragmentByTag("achv_page") != null }
        val page = controller.get().fragmentManager.findFragmentByTag("achv_page")!!
        val webView = page.view!!.findViewById<WebView>(R.id.achv_web_webview)!!
        assertEquals("${server.address}/achievement/page?client_id=example_client_id", shadowOf(webView).lastLoadedUrl)
        page.view!!.findViewById<android.view.View>(R.id.achv_web_close)!!.performClick()
        awaitUntil { !page.isAdded }
        controller.destroy()
    }

    @Test
    fun withoutAnActivityATipIsShown() {
        // With neither the client app nor any activity, only a tip toast is shown.
        TapAchievementInternal.showAchievements()
        assertEquals("未安装TapTap客户端", ShadowToast.getTextOfLatestToast())
    }
}
