package com.taptap.sdk.login.internal.util

import android.util.Base64
import java.security.MessageDigest

object CodeUtil {
    /** The PKCE S256 challenge of [codeVerifier]: its SHA-256 in base64url without padding. */
    fun getCodeChallenge(codeVerifier: String): String = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)),
        Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    )
}
