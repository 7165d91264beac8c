/*
 * Models a serializable message with a type, message id and nested Data of authorization request
 * parameters, mapping properties to snake_case JSON keys.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if type, message_id or data is absent.
 */
@Serializable
data class CloudLoginMessage(
    val type: String,
    @SerialName("message_id")
    val id: String,
    val data: Data
) {
    /**
     * Only code_challenge may be missing, leaving codeChallenge null; state and
     * code_challenge_method decode into id and method.
     */
    @Serializable
    data class Data(
        @SerialName("client_id")
        val clientId: String,
        val scopes: Array<String>,
        @SerialName("state")
        val id: String,
        @SerialName("sdk_version")
        val sdkVersion: String,
        @SerialName("portrait")
        val isPortrait: Boolean,
        @SerialName("sdk_info")
        val sdkInfo: String,
        @SerialName("sdk_track_info")
        val sdkTrackInfo: String,
        @SerialName("response_type")
        val responseType: String,
        @SerialName("code_challenge")
        val codeChallenge: String?=null,
        @SerialName("code_challenge_method")
        val method: String
    )
}
