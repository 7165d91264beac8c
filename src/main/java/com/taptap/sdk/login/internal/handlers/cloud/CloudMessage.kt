/*
 * Serializable envelope of a cloud host message: its type, a message_id (empty by default) and
 * optional typed data.
 */
package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudMessage<T>(
    val type: String,
    @SerialName("message_id")
    val id: String = "",
    val data: T? = null,
)
