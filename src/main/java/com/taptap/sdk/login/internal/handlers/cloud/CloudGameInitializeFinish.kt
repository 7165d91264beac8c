package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.Serializable

@Serializable
data class CloudGameInitializeFinish(val cgpn: Cgpn? = null) {
    /** @param version the login protocol version that the host chose */
    @Serializable
    data class Cgpn(val version: String? = null)
}
