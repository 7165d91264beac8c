package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.Serializable

/** The host's receipt for the message whose message_id is [id]. */
@Serializable
data class CloudGameReceiptData(
    val id: String? = null,
    val success: Boolean? = null,
)
