/*
 * A full-screen dialog that shows the achievements web page in a WebView, with a close button that
 * dismisses it. The page address comes from InitializerService for the "web" type.
 */
package com.taptap.sdk.achievement.web

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.achievement.R
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/** The achievements web page over the top activity, for when the client app is not installed. */
@Suppress("DEPRECATION")
class AchievementWebFragment : DialogFragment() {
    /**
     * Looked up through ServiceManagerComponent, where the SDK's start registers
     * InitializerServiceImpl.
     */
    private val initializerService: InitializerService by ServiceManagerComponent.inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_achievement_web, container, false)
        view.findViewById<WebView>(R.id.achv_web_webview)?.apply {
            settings.javaScriptEnabled = true
            // A plain WebViewClient keeps links inside this WebView instead of handing them to a
            // browser.
            webViewClient = WebViewClient()
            loadUrl(initializerService.getAchievementUrl("web"))
        }
        // Allowing state loss lets the close button work even after the activity has saved its
        // state.
        view.findViewById<View>(R.id.achv_web_close)?.setOnClickListener { dismissAllowingStateLoss() }
        return view
    }
}
