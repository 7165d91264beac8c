/*
 * Robolectric tests of the real-name verification dialog, shown in a set-up activity. The stub
 * server decides by ID card length: 18 characters pass, 15 wait for a manual check, and any other
 * length fails. Each callback is recorded in calls: "close" for a close, or the verify state for a
 * result. The helpers show the dialog and wait for its view, fetch views by id, and fill in and
 * submit the form.
 */
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.taptap.sdk.awaitUntil
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.widget.dialog.RealNameVerifyDialog
import com.taptap.sdk.initSdk
import com.taptap.sdk.stubs.TapServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class RealNameVerifyDialogTest {
    private val server = TapServerStub()
    /**
     * Built at construction, but set up only after initSdk in setUp.
     */
    private val controller = Robolectric.buildActivity(Activity::class.java)
    private val calls = mutableListOf<String>()
    private val callback = object : RealNameVerifyCallback {
        override fun onCloseRealName() {
            calls += "close"
        }

        override fun onRealNameResult(result: IdentityVerifyState) {
            calls += result.verifyState
        }
    }
    private lateinit var dialog: RealNameVerifyDialog

    @Before
    fun setUp() {
        initSdk(server)
        controller.setup()
    }

    @After
    fun tearDown() {
        controller.destroy()
        server.close()
    }

    private fun show(hasAuthRecord: Boolean = false) {
        dialog = RealNameVerifyDialog.newInstance("user", hasAuthRecord, callback)
        dialog.show(controller.get().fragmentManager, "real_name")
        // Showing a dialog fragment commits its transaction asynchronously, so the looper is
        // pumped until the dialog's view exists.
        awaitUntil { dialog.view != null }
    }

    private fun <T : View> view(id: Int): T = dialog.view!!.findViewById(id)!!

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun submit(name: String, idCard: String) {
        view<EditText>(R.id.et_user_real_name).setText(name)
        view<EditText>(R.id.et_user_identification).setText(idCard)
        view<View>(R.id.tv_function_button).performClick()
    }

    @Test
    fun wordingFollowsTheAuthRecord() {
        show()
        assertEquals("实名认证", text(R.id.tv_title))
        assertEquals("提交", text(R.id.tv_function_button))
        dialog.dismiss()
        // Shown again with an existing auth record, the title and button switch to the resubmit
        // wording.
        show(hasAuthRecord = true)
        assertEquals("重新实名认证", text(R.id.tv_title))
        assertEquals("重新提交", text(R.id.tv_function_button))
    }

    @Test
    fun emptyNameOrIdIsRefusedWithoutSending() {
        show()
        submit("", "110101199003070011")
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast())
        submit("张三", "")
        assertEquals("身份信息不能为空", ShadowToast.getTextOfLatestToast())
        // The pause and extra pump let any request that did start return and show its toast. A
        // count that stays at 2 shows that neither submit produced a result.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(calls.isEmpty())
    }

    @Test
    fun passIsReportedAndCloses() {
        show()
        // The 18-character ID passes, so the dialog reports "pass", shows its success toast and
        // dismisses itself.
        submit("张三", "110101199003070011")
        awaitUntil { !dialog.isAdded }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("pass"), calls)
    }

    @Test
    fun waitingHidesTheFormAndTheNextPressCloses() {
        show()
        // The 15-character ID gives "waiting": both inputs are hidden and the button becomes an
        // acknowledge button. Pressing it closes the dialog with no callback.
        submit("张三", "110101900307001")
        awaitUntil { view<View>(R.id.tv_user_authorization_verifying_tips).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.et_user_real_name).visibility)
        assertEquals(View.GONE, view<View>(R.id.et_user_identification).visibility)
        assertEquals("我知道了", text(R.id.tv_function_button))
        view<View>(R.id.tv_function_button).performClick()
        awaitUntil { !dialog.isAdded }
        assertTrue(calls.isEmpty())
    }

    @Test
    fun aRejectionOrAFailedRequestKeepsTheForm() {
        show()
        // "12345" has 5 characters and fails. After the server closes, the failed request shows
        // the same toast. In both cases the dialog and its form stay, and no callback is made.
        submit("张三", "12345")
        awaitUntil { ShadowToast.shownToastCount() == 1 }
        assertEquals("认证未通过，请提交真实信息", ShadowToast.getTextOfLatestToast())
        server.close()
        submit("张三", "110101199003070011")
        awaitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("认证未通过，请提交真实信息", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isAdded)
        assertEquals(View.VISIBLE, view<View>(R.id.et_user_real_name).visibility)
        assertTrue(calls.isEmpty())
    }

    @Test
    fun closeIsReported() {
        show()
        // The close icon dismisses the dialog and reports "close".
        view<View>(R.id.iv_close).performClick()
        awaitUntil { !dialog.isAdded }
        assertEquals(listOf("close"), calls)
    }

    @Test
    fun tipsOpenTheDetailPanelAndTheNextTapOnlyClosesIt() {
        show()
        // While the detail panel is open, the close icon only hides the panel. The idle lets any
        // posted dismissal run before isAdded is checked.
        view<View>(R.id.tv_real_name_tips).performClick()
        assertEquals(View.VISIBLE, view<View>(R.id.ll_detail_tips).visibility)
        view<View>(R.id.iv_close).performClick()
        assertEquals(View.GONE, view<View>(R.id.ll_detail_tips).visibility)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(dialog.isAdded)
        assertFalse(calls.contains("close"))
    }
}
