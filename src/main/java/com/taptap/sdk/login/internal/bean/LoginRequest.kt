/*
 * A login request that crosses Intents as a Parcelable: it writes its whole JSON as one string and
 * decodes it back, so the serializer alone defines which fields travel.
 */
package com.taptap.sdk.login.internal.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable

/** A login request; it travels in a Parcel as its JSON. */
@Serializable
data class LoginRequest(
    val scopes: Array<String>,
    val state: String,
    val codeVerifier: String,
    val versionCode: String = "",
    val info: String = "",
    val trackInfo: String = "",
    val responseType: String = "code",
    val codeChallengeMethod: String = "S256",
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The flags are unused; createFromParcel must read back exactly this one string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(TapJson.json.encodeToString(serializer(), this))

    companion object CREATOR : Parcelable.Creator<LoginRequest> {
        override fun createFromParcel(source: Parcel): LoginRequest =
            TapJson.json.decodeFromString(serializer(), source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<LoginRequest>(size)
    }
}
