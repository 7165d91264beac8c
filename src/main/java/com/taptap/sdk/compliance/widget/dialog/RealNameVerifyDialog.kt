/*
 * Collects a user's real name and ID number, checks that neither is empty, and submits them
 * through IdentityVerifyApi for manual identity verification. newInstance puts the identifier and
 * auth-record flag into the arguments bundle, and handleArgumentsData reads them back. initView
 * reads that flag to pick the failed or manual prompt text from TapComplianceSettings, then wires
 * the clicks. onClick either closes the dialog, opens the detail panel, or validates and submits.
 * A "pass" result reports to the callback and dismisses, "waiting" swaps the form for a waiting
 * message, and any other result or a failure only shows a toast.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.taptap.sdk.compliance.R
import com.taptap.sdk.compliance.RealNameVerifyCallback
import com.taptap.sdk.compliance.api.IdentityVerifyApi
import com.taptap.sdk.compliance.bean.IdentityVerifyInfo
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.runOnMain
import com.taptap.sdk.compliance.internal.logInfo
import com.taptap.sdk.compliance.internal.TapComplianceSettings
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible

class RealNameVerifyDialog : AbsDialogFragment(), View.OnClickListener {
    private var userIdentifier: String? = null
    /**
     * When true, the auth-failed text is used, the tips are never shortened, and tapping them does
     * not open the detail panel. It stays false until handleArgumentsData sets it.
     */
    private var hasAuthRecord: Boolean = false
    private var realNameCallback: RealNameVerifyCallback? = null
    /**
     * Filled by checkIdentityInfo; requestIdentityVerifyInfo reads the name and ID from here, not
     * from the edit fields.
     */
    private val userEditIdentificationInfo = IdentityVerifyInfo()

    override fun getLayoutResId(): Int {
        return R.layout.compliance_dialog_real_name
    }

    override fun initView(view: View?) {
        if (view == null)
            return
        tvTitle = view.findViewById(R.id.tv_title)
        ivClose = view.findViewById(R.id.iv_close)
        tvRealNameTips = view.findViewById(R.id.tv_real_name_tips)
        etUserRealName = view.findViewById(R.id.et_user_real_name)
        etUserIdentification = view.findViewById(R.id.et_user_identification)
        tvFunctionButton = view.findViewById(R.id.tv_function_button)
        tvUserAuthorizationVerifyingTips =
            view.findViewById(R.id.tv_user_authorization_verifying_tips)
        llDetailTips = view.findViewById(R.id.ll_detail_tips)
        tvDetailInformationTips = view.findViewById(R.id.tv_detail_information_tips)
        // Lets the full description scroll inside the detail panel, while the short tips view may
        // be cut down below.
        tvDetailInformationTips?.movementMethod = ScrollingMovementMethod.getInstance()

        // Both branches may yield null, in which case the layout's own texts are left unchanged.
        val prompt = if (hasAuthRecord) {
            TapComplianceSettings.realNameConfig?.realNameText?.authFailed
        } else {
            TapComplianceSettings.realNameConfig?.realNameText?.manualAuth
        }
        prompt?.run {
            tvTitle?.text = this.title
            tvRealNameTips?.text = Html.fromHtml(this.description)
            tvDetailInformationTips?.text = Html.fromHtml(this.description)
            tvFunctionButton?.text = this.positiveButtonText
        }
        // The check relies on lineCount and layout, which only reflect the text once the TextView
        // has been laid out.
        runOnMain {
            // Truncate long tips to the max line count and append a highlighted "details" suffix
            if (!hasAuthRecord && tvRealNameTips?.lineCount ?: 0 > DETAIL_TIPS_MAX_LINE) {
                // getLineEnd(2) is the character offset where the third line ends. For example,
                // with lineEnd 90 and a 5-character suffix, 82 characters are kept. Adding "..."
                // and the suffix gives 90 characters again, which roughly fits three lines.
                val lineEnd = tvRealNameTips?.layout?.getLineEnd(DETAIL_TIPS_MAX_LINE - 1) ?: 0
                val keptLength = lineEnd - TIPS_SUFFIX.length - 3
                // toString drops any styling from the HTML, so the shortened tips show as plain
                // text apart from the spans added below.
                val newText = tvRealNameTips?.text.toString().substring(0, keptLength)
                val simpleText = "$newText...$TIPS_SUFFIX"
                val span = SpannableString(simpleText)
                // lastIndexOf finds the appended suffix even when the kept text contains it too.
                val startIndex = simpleText.lastIndexOf(TIPS_SUFFIX)
                span.setSpan(
                    ForegroundColorSpan(Color.parseColor("#00D9C5")),
                    startIndex,
                    startIndex + TIPS_SUFFIX.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                span.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex,
                    startIndex + TIPS_SUFFIX.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The whole TextView is the click target, so a tap anywhere on the tips opens the
                // detail panel, not just on the suffix.
                tvRealNameTips?.text = span
            }
        }
        ivClose.visible()
        ivClose?.setOnClickListener(this)
        tvRealNameTips?.setOnClickListener(this)
        tvFunctionButton?.setOnClickListener(this)
    }

    /**
     * The view references are null until initView assigns them, so every use goes through a safe
     * call or a nullable extension.
     */
    private var tvTitle: TextView? = null
    private var tvRealNameTips: TextView? = null
    private var etUserRealName: EditText? = null
    private var etUserIdentification: EditText? = null
    private var tvFunctionButton: TextView? = null
    private var tvUserAuthorizationVerifyingTips: TextView? = null
    private var ivClose: ImageView? = null
    private var llDetailTips: LinearLayout? = null
    private var tvDetailInformationTips: TextView? = null

    /**
     * Set true only by a "waiting" result. While it is true, the function button dismisses the
     * dialog instead of submitting again.
     */
    private var isIdentificationInfoVerifying = false

    /**
     * This has a side effect: if the panel is open, it hides it and returns true. onClick then
     * uses that tap only to close the panel.
     */
    private fun isDetailTipsShowing(): Boolean {
        if (llDetailTips?.visibility == View.VISIBLE) {
            llDetailTips.gone()
            return true
        }
        return false
    }

    override fun handleArgumentsData(bundle: Bundle) {
        userIdentifier = bundle.getString(BUNDLE_KEY_USER_IDENTIFIER)
        hasAuthRecord = bundle.getBoolean(BUNDLE_KEY_HAS_AUTH_RECORD)
    }

    override fun onClick(v: View?) {
        if (isDetailTipsShowing()) return
        // Views are compared by identity, so a view not listed here does nothing.
        if (v == ivClose) {
            realNameCallback?.onCloseRealName()
            dismissAllowingStateLoss()
        } else if (v == tvRealNameTips) {
            if (!hasAuthRecord) {
                llDetailTips.visible()
            }
        } else if (v == tvFunctionButton) {
            if (isIdentificationInfoVerifying) {
                dismissAllowingStateLoss()
            } else if (checkIdentityInfo()) {
                requestIdentityVerifyInfo()
            }
        }
    }

    /**
     * The name is checked first, so at most one toast appears per tap. The shared info object is
     * updated only when both fields are non-empty.
     */
    private fun checkIdentityInfo(): Boolean {
        val userName = etUserRealName?.editableText?.toString()
        if (userName.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.getContext(), "姓名不能为空")
            return false
        }
        val userIdentity = etUserIdentification?.editableText?.toString()
        if (userIdentity.isNullOrEmpty()) {
            ComplianceUIHelper.showToast(TapTapKit.getContext(), "身份信息不能为空")
            return false
        }
        userEditIdentificationInfo.name = userName
        userEditIdentificationInfo.idCard = userIdentity
        return true
    }

    private fun requestIdentityVerifyInfo() {
        val userName = userEditIdentificationInfo.name
        val userIdentity = userEditIdentificationInfo.idCard
        // checkIdentityInfo has already rejected empty values, so this guard only matters if the
        // method is reached another way.
        if (userName.isNullOrEmpty() || userIdentity.isNullOrEmpty()) return
        IdentityVerifyApi.requestIdentityVerifyInfoManually(
            userName,
            userIdentity,
            object : TapTapCallback<IdentityVerifyState> {
                override fun onSuccess(result: IdentityVerifyState) {
                    logInfo("requestIdentityVerifyInfoManually success: result=$result")
                    // verifyState is compared as an exact string; any value other than "pass" or
                    // "waiting" counts as rejection.
                    when (result.verifyState) {
                        "pass" -> {
                            ComplianceUIHelper.showToast(TapTapKit.getContext(), "提交成功")
                            realNameCallback?.onRealNameResult(result)
                            dismissAllowingStateLoss()
                        }
                        "waiting" -> {
                            // From here on, the form inputs are hidden and the button's next tap
                            // closes the dialog.
                            isIdentificationInfoVerifying = true
                            tvUserAuthorizationVerifyingTips.visible()
                            tvRealNameTips.gone()
                            etUserRealName.gone()
                            etUserIdentification.gone()
                            // The authWaiting description and button label replace the current
                            // ones; if that config is absent, the old button label stays.
                            TapComplianceSettings.realNameConfig?.realNameText?.authWaiting?.run {
                                tvUserAuthorizationVerifyingTips?.text =
                                    Html.fromHtml(this.description)
                                tvFunctionButton?.text = this.positiveButtonText
                            }
                        }
                        else -> {
                            // Leaving this false keeps the form in place, so the user can edit the
                            // fields and submit again.
                            isIdentificationInfoVerifying = false
                            ComplianceUIHelper.showToast(TapTapKit.getContext(), "认证未通过，请提交真实信息")
                        }
                    }
                }

                // A failure changes no state, so the button stays in submit mode and a retry is
                // possible.
                override fun onFail(exception: TapTapException) {
                    logInfo("requestIdentityVerifyInfoManually failed: cause=${exception.message}")
                    ComplianceUIHelper.showToast(TapTapKit.getContext(), "认证未通过，请提交真实信息")
                }
            })
    }

    companion object {
        /**
         * The number of lines the tips may show before they are shortened with the suffix.
         */
        private const val DETAIL_TIPS_MAX_LINE = 3
        private const val TIPS_SUFFIX = " 详细内容"
        private const val BUNDLE_KEY_USER_IDENTIFIER = "user_identifier"
        private const val BUNDLE_KEY_HAS_AUTH_RECORD = "key_has_auth_record"

        /**
         * The callback is set on the instance rather than stored in the bundle, while the
         * identifier and flag are stored in the arguments.
         */
        fun newInstance(
            userIdentity: String = "",
            hasAuthRecord: Boolean = false,
            callback: RealNameVerifyCallback? = null
        ): RealNameVerifyDialog {
            val dialog = RealNameVerifyDialog()
            val bundle = Bundle()
            bundle.putString(BUNDLE_KEY_USER_IDENTIFIER, userIdentity)
            bundle.putBoolean(BUNDLE_KEY_HAS_AUTH_RECORD, hasAuthRecord)
            dialog.arguments = bundle
            dialog.realNameCallback = callback
            return dialog
        }
    }
}
