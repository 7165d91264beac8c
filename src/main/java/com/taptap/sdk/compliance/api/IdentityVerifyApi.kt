/*
 * Posts a manual identity check through TapHttp.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.http.TapHttp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object IdentityVerifyApi {
    /** Sends the name and ID card number to the identity-verification service; answers on main. */
    fun requestIdentityVerifyInfoManually(name: String, idCard: String, callback: TapTapCallback<IdentityVerifyState>) {
        val body = buildJsonObject {
            put("name", name)
            put("id_card", idCard)
        }
        // A new MainScope runs the post, so TapHttp resumes on the main thread and the callback
        // runs there; the network work itself moves to the IO dispatcher inside post.
        MainScope().launch { TapHttp.post("/identity/verify", body, IdentityVerifyState.serializer(), callback) }
    }
}
