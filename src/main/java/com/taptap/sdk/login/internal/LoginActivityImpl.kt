/*
 * Drives the login screen. On first creation it adds CloudLoginFragment with the request taken
 * from the intent. On fallback it swaps that fragment for a WebView on the server's authorize
 * page. The WebView's client catches the redirect, builds a LoginResponse from its state and code,
 * lets LoginManager set the activity result, and finishes.
 */
package com.taptap.sdk.login.internal

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.handlers.cloud.CloudLoginFragment
import com.taptap.sdk.login.internal.util.CodeUtil

/**
 * The work of the login activity, TapLoginActivity. Started with a LoginRequest in the extra
 * "request", it logs in through CloudLoginFragment; on the fragment's fallback it carries the same
 * request through the web sign-in page.
 */
@Suppress("DEPRECATION")
class LoginActivityImpl(private val activity: Activity) {
    /**
     * TapLoginActivity implements this and forwards the call to fallbackToWeb here.
     */
    interface TapLoginActivityCallback {
        fun fallbackToWeb(request: LoginRequest?)
    }

    private var webView: WebView? = null

    fun onCreate(savedInstanceState: Bundle?) {
        // After a recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second one.
        if (savedInstanceState != null) return
        val fragment = CloudLoginFragment()
        fragment.arguments = Bundle().apply { putParcelable("request", activity.intent.getParcelableExtra<LoginRequest>("request")) }
        activity.fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
    }

    fun fallbackToWeb(request: LoginRequest?) {
        // A second fallback is ignored while the WebView exists; without a request there is
        // nothing to sign in with, so the activity just closes.
        if (webView != null) return
        if (request == null) return activity.finish()
        // The cloud fragment is removed first; allowing state loss lets this run even after
        // onSaveInstanceState.
        activity.fragmentManager.findFragmentById(android.R.id.content)?.let {
            activity.fragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        // Example: scopes [a, b] become scope=a,b. Only the challenge derived from codeVerifier
        // goes into the URL, never the verifier itself.
        val url = Uri.parse(TapHttp.baseUrl + "/login/authorize").buildUpon()
            .appendQueryParameter("client_id", LoginManager.clientId)
            .appendQueryParameter("response_type", request.responseType)
            .appendQueryParameter("scope", request.scopes.joinToString(","))
            .appendQueryParameter("state", request.state)
            .appendQueryParameter("code_challenge", CodeUtil.getCodeChallenge(request.codeVerifier))
            .appendQueryParameter("code_challenge_method", request.codeChallengeMethod)
            .appendQueryParameter("redirect_uri", REDIRECT_URI)
            .build().toString()
        webView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Other URLs load as usual; only the redirect is taken over, and returning
                    // true stops the WebView from loading the custom scheme.
                    if (!url.startsWith(REDIRECT_URI)) return false
                    val redirect = Uri.parse(url)
                    // A missing state becomes empty and a missing code stays null, and with no
                    // code LoginManager sets RESULT_CANCELED.
                    val response = LoginResponse(redirect.getQueryParameter("state").orEmpty(), redirect.getQueryParameter("code"))
                    LoginManager.handleLoginResponse(activity, request, response)
                    activity.finish()
                    return true
                }
            }
            loadUrl(url)
        }
        activity.setContentView(webView)
    }

    companion object {
        /** Where the web sign-in page sends its answer, with the code and the state. */
        const val REDIRECT_URI = "tapsdk://authorize"
    }
}
