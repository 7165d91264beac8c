package com.taptap.sdk.login.internal.bean

import kotlinx.serialization.Serializable

/** The answer to a login: the authorization code for the request's state. */
@Serializable
data class LoginResponse(
    val state: String = "",
    val code: String? = null,
)
