package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.Serializable

sealed class TapHttpException(message: String?) : TapTapException(message) {
    /** The server answered with an error. */
    class ServerError(val error: ErrorInfo) : TapHttpException(error.msg)

    /** The server's answer could not be read. */
    class ParseDataError(val httpCode: Int, message: String) : TapHttpException(message)

    @Serializable
    data class ErrorInfo(val code: Int = 0, val msg: String = "", val error: String? = null)
}
