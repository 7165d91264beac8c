package com.taptap.sdk.login.internal.handlers.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloudConfig(
    val package_name: String,
    val info: String,
    val track_info: String,
    val cpgn: CPGNData,
) {
    /** @param sdkVersion the login protocol versions that this SDK speaks */
    @Serializable
    data class CPGNData(
        @SerialName("sdk_version")
        val sdkVersion: Array<String>,
    )
}
