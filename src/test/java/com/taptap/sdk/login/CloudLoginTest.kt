/*
 * Robolectric tests of cloud login in TapLoginActivity. start registers a binder as the cloud host
 * service the activity binds, and launches the activity with a LoginRequest holding a scope, state
 * "state-1" and a code verifier. A completed handshake finishes the activity with RESULT_OK and a
 * LoginResponse as JSON. Each failure instead leaves the activity open on a WebView that loads the
 * stub server's authorize URL with the state and the verifier's challenge.
 */
package com.taptap.sdk.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.ViewGroup
import android.webkit.WebView
import com.taptap.sdk.awaitUntil
import com.taptap.sdk.initSdk
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.TapLoginActivity
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.handlers.cloud.CloudLoginHandler
import com.taptap.sdk.login.internal.util.CodeUtil
import com.taptap.sdk.stubs.CloudHostStub
import com.taptap.sdk.stubs.TapServerStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CloudLoginTest {
    private val server = TapServerStub()
    private val application = RuntimeEnvironment.getApplication()
    private val request = LoginRequest(arrayOf("public_profile"), "state-1", "verifier-1")
    private val controllers = mutableListOf<ActivityController<TapLoginActivity>>()

    @Before
    fun setUp() = initSdk(server)

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        server.close()
    }

    private fun start(host: IBinder): TapLoginActivity {
        // Robolectric hands host to any bindService for the component of
        // CloudLoginHandler.getIntent(), so the activity exchanges Messenger messages with it.
        shadowOf(application).setComponentNameAndServiceForBindService(CloudLoginHandler.getIntent().component, host)
        val controller = Robolectric.buildActivity(TapLoginActivity::class.java, Intent().putExtra("request", request)).setup()
        controllers += controller
        return controller.get()
    }

    private fun awaitResponse(activity: Activity): LoginResponse {
        awaitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The response JSON is read from the result Intent under LoginManager.KEY_RESPONSE and
        // decoded with the SDK's TapJson configuration.
        return TapJson.json.decodeFromString(LoginResponse.serializer(), shadowOf(activity).resultIntent.getStringExtra(LoginManager.KEY_RESPONSE)!!)
    }

    private fun awaitWebSignIn(activity: Activity): WebView {
        // The web fallback replaces the activity's content, so the first child of the content view
        // is polled until it is a WebView.
        awaitUntil { activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is WebView }
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        val url = shadowOf(webView).lastLoadedUrl
        assertTrue(url, url.startsWith("${server.address}/login/authorize?client_id=example_client_id"))
        // The expected challenge is computed from "verifier-1" with CodeUtil, so the URL must
        // carry the challenge of the request's own verifier.
        assertTrue(url, url.contains("state=state-1") && url.contains("code_challenge=${CodeUtil.getCodeChallenge("verifier-1")}"))
        return webView
    }

    @Test
    fun aFullHandshakeReturnsTheResponseToTheCaller() {
        val activity = start(CloudHostStub().binder)
        assertEquals("state-1", awaitResponse(activity).state)
    }

    @Test
    fun failuresFallBackToWebSignIn() {
        val unreadable = Messenger(Handler(Looper.getMainLooper()) {
            it.replyTo.send(Message.obtain().apply { data = Bundle().apply { putString("message", "not json") } })
            true
        })
        // Three failing hosts: one that speaks only 2.0 and names it in initialize_finish, one
        // that refuses the login with a failed receipt and no finish, and one whose reply is not
        // JSON.
        for (host in listOf(CloudHostStub(versions = listOf("2.0")).binder, CloudHostStub(acceptLogin = false).binder, unreadable.binder)) {
            val activity = start(host)
            awaitWebSignIn(activity)
            assertTrue(!activity.isFinishing)
        }
    }

    @Test
    fun aLostServiceFallsBackAndTheWebRedirectAnswersTheCaller() {
        // This host never replies, so only the disconnect simulated on the first bound connection
        // leads to the fallback.
        val activity = start(Messenger(Handler(Looper.getMainLooper()) { true }).binder)
        awaitUntil { shadowOf(application).boundServiceConnections.isNotEmpty() }
        shadowOf(application).boundServiceConnections.first().onServiceDisconnected(CloudLoginHandler.getIntent().component!!)
        val webView = awaitWebSignIn(activity)

        // The authorize URL is fetched directly, without following redirects. The stub answers 302
        // with a Location of the redirect_uri plus a new code and the state. Passing that Location
        // to the WebViewClient acts as the WebView's navigation, and the activity then answers
        // with state-1.
        val page = URL(shadowOf(webView).lastLoadedUrl).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        @Suppress("DEPRECATION")
        webView.webViewClient.shouldOverrideUrlLoading(webView, page.getHeaderField("Location"))
        assertEquals("state-1", awaitResponse(activity).state)
    }

    @Test
    fun codeChallengeIsTheS256OfTheVerifier() {
        // The challenge is the SHA-256 of the verifier in base64url without padding, so the
        // 32-byte digest gives 43 characters, as here.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", CodeUtil.getCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
    }
}
