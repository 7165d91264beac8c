package com.taptap.sdk.login.internal

import android.app.Activity
import android.content.Intent
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.internal.bean.LoginRequest
import com.taptap.sdk.login.internal.bean.LoginResponse

object LoginManager {
    const val KEY_RESPONSE = "response"

    var clientId: String = ""

    /**
     * Hands a response that answers [request] (its state, with a code) to the caller that started
     * the login activity as RESULT_OK, with the response's JSON in KEY_RESPONSE; any other outcome
     * as RESULT_CANCELED.
     */
    fun handleLoginResponse(activity: Activity, request: LoginRequest?, response: LoginResponse?) {
        if (request != null && response?.code != null && response.state == request.state) {
            val data = Intent().putExtra(KEY_RESPONSE, TapJson.json.encodeToString(LoginResponse.serializer(), response))
            activity.setResult(Activity.RESULT_OK, data)
        } else {
            activity.setResult(Activity.RESULT_CANCELED)
        }
    }
}
