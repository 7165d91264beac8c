/*
 * Runs a login through a bound cloud-game service over a Messenger exchange and falls back to web
 * login on any failure. Binding starts in onViewCreated, and once connected the fragment sends
 * middle_layer_init. Each reply arrives on replyMessenger and is routed by its "type" field.
 * middle_layer_init_finish triggers the initialize config, initialize_finish triggers the
 * login_taptap request, and login_taptap_finish hands the result to LoginManager. The two random
 * ids tag the outgoing messages so that failure receipts can be matched to them.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import android.app.Fragment
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.R
import com.taptap.sdk.login.internal.LoginActivityImpl
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse
import com.taptap.sdk.login.internal.util.CodeUtil
import java.util.UUID
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive

class CloudLoginFragment : Fragment() {
    companion object {
        private const val MESSAGE_FROM_CLIENT = 10001
        private const val RES_RECEIPT_MESSAGE = "message_result"
        private const val RES_INIT_MESSAGE = "initialize_finish"
        private const val RES_TYPE_LOGIN = "login_taptap_finish"

        private const val RES_MIDDLE_LAYER_INIT_FINISH = "middle_layer_init_finish"
    }

    /**
     * Id sent with login_taptap; a failed receipt carrying this id aborts the flow.
     */
    private val loginRequestMid = UUID.randomUUID().toString()

    /**
     * Id sent with the initialize config message and matched against receipts the same way as
     * loginRequestMid.
     */
    private val initializeMid = UUID.randomUUID().toString()

    private var messenger: Messenger? = null

    private var request: LoginRequest? = null

    /**
     * Protocol versions this side accepts. The list is advertised in the config message and
     * checked against the version returned in initialize_finish.
     */
    private val sdkLoginVersionArrayList: Array<String> = arrayOf("1.0")

    // Once bound, start the handshake with the middle layer service.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Stored so that later handlers can send to the service; until this runs, their
            // messenger?.let blocks skip sending.
            messenger = Messenger(service)
            val json = try {
                TapJson.json.encodeToString(
                    hashMapOf("type" to "middle_layer_init", "package_name" to activity!!.packageName)
                )
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            } ?: return
            messenger?.send(createMessage(json))
        }

        override fun onServiceDisconnected(name: ComponentName) {
            onFail()
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activty_tap_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The "request" in arguments wins, and saved state is read only when arguments lack it. A
        // null result is carried forward and later makes handleInitializeFinishMessage fail.
        request = arguments!!.getParcelable("request") ?: savedInstanceState?.getParcelable("request")
        activity!!.bindService(CloudLoginHandler.getIntent(), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the bindService in onViewCreated, so the connection lives exactly as long as
        // the view.
        activity!!.unbindService(connection)
    }

    /**
     * Handles service replies on the main thread. Returning true marks each Message as consumed,
     * including ignored ones.
     */
    private val replyMessenger = Messenger(Handler(Looper.getMainLooper()) {
        // A reply without a "message" string is silently dropped, but an empty string is treated
        // as a failure.
        val message = it.data.getString("message") ?: return@Handler true
        try {
            val json =
                (if (message.isEmpty()) null else try {
                    TapJson.json.decodeFromString<JsonObject>(message)
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                }) ?: run {
                    onFail()
                    return@Handler true
                }

            // A missing "type" makes getValue throw, which the outer catch turns into onFail.
            // Unknown types fall through the when and are ignored.
            when (json.getValue("type").jsonPrimitive.content) {
                RES_RECEIPT_MESSAGE -> handleReceiptMessage(json)
                RES_INIT_MESSAGE -> handleInitializeFinishMessage(json)
                RES_TYPE_LOGIN -> handleLoginResponse(json)
                RES_MIDDLE_LAYER_INIT_FINISH -> sendConfigInfoMessage()
            }
        } catch (exception: Exception) {
            onFail()
        }
        true
    })

    private fun createMessage(msg: String): Message {
        val message = Message.obtain()
        message.what = MESSAGE_FROM_CLIENT

        val bundle = Bundle()
        bundle.putString("message", msg)

        message.data = bundle
        // replyTo tells the service where to send its answers, so every outgoing message routes
        // replies back to the handler above.
        message.replyTo = replyMessenger
        return message
    }

    private fun handleInitializeFinishMessage(messageObject: JsonObject) {
        try {
            val message =
                try {
                    TapJson.json.decodeFromJsonElement<CloudMessage<CloudGameInitializeFinish>>(
                        messageObject
                    )
                } catch (e: Exception) {
                    TapLogger.loge("TapJson", throwable = e)
                    null
                } ?: return onFail()

            // If data, cgpn or version is null, the value is null, and null is never in the array,
            // so the flow fails. For example, version "2.0" also fails because only "1.0" is
            // listed.
            if (message.data?.cgpn?.version !in sdkLoginVersionArrayList) {
                return onFail()
            }

            // The lambda's last value is the inner messenger?.let. When messenger is null, that
            // value is null, so the trailing ?: onFail() runs as it does for a null request. An
            // encode failure instead returns from the method without falling back.
            request?.let {
                val loginMessage = CloudLoginMessage(
                    "login_taptap", loginRequestMid,
                    CloudLoginMessage.Data(
                        clientId = LoginManager.clientId,
                        scopes = it.scopes,
                        id = it.state,
                        sdkVersion = it.versionCode,
                        isPortrait = resources.configuration.orientation
                            == Configuration.ORIENTATION_PORTRAIT,
                        sdkInfo = it.info,
                        sdkTrackInfo = it.trackInfo,
                        responseType = it.responseType,
                        codeChallenge = CodeUtil.getCodeChallenge(it.codeVerifier),
                        method = it.codeChallengeMethod
                    )
                )
                messenger?.let { target ->
                    val content = try {
                        TapJson.json.encodeToString(loginMessage)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                        null
                    } ?: return
                    target.send(createMessage(content))
                }
            } ?: onFail()
        } catch (exception: Exception) {
            onFail()
        }
    }

    private fun handleReceiptMessage(messageObject: JsonObject) {
        try {
            val message = try {
                TapJson.json.decodeFromJsonElement<CloudMessage<CloudGameReceiptData>>(
                    messageObject
                )
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            } ?: return onFail()

            // Only an explicit success == false fails the flow, and only for one of the two ids
            // this fragment sent. Receipts with a null success or other ids are ignored.
            if (message.data?.success == false
                && (message.data?.id == loginRequestMid || message.data?.id == initializeMid)
            ) {
                onFail()
            }
        } catch (exception: Exception) {
            onFail()
        }
    }

    private fun handleLoginResponse(messageObject: JsonObject) {
        try {
            val message = try {
                TapJson.json.decodeFromJsonElement<CloudMessage<LoginResponse>>(
                    messageObject
                )
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            } ?: return onFail()

            // The decoded data, which may be null, goes to LoginManager together with the original
            // request. The host activity is closed only after that call returns without throwing.
            LoginManager.handleLoginResponse(activity!!, request, message.data)
            activity!!.finish()
        } catch (exception: Exception) {
            onFail()
        }
    }

    private fun sendConfigInfoMessage() {
        val message = CloudMessage(
            "initialize", initializeMid,
            CloudConfig(
                package_name = activity!!.packageName,
                info = request?.info ?: "",
                track_info = request?.trackInfo ?: "",
                cpgn = CloudConfig.CPGNData(sdkVersion = sdkLoginVersionArrayList)
            )
        )

        messenger?.let { target ->
            val messageStr = try {
                TapJson.json.encodeToString(message)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            } ?: return

            target.send(createMessage(messageStr))
        }
    }

    /**
     * The fallback happens only when the host activity implements the callback; otherwise a
     * failure ends silently.
     */
    private fun onFail() {
        (activity as? LoginActivityImpl.TapLoginActivityCallback)?.fallbackToWeb(request)
    }
}
