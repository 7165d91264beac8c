package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** @param verifyState "pass", "waiting" (a manual check is pending) or another state: not passed */
@Serializable
data class IdentityVerifyState(
    @SerialName("verify_state")
    val verifyState: String = "",
)
