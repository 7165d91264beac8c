/*
 * Loads the real-name prompts once, on first access, from tap_compliance_settings.json in the
 * app's assets. The nested classes mirror the file's JSON. Every field has a default, so missing
 * keys still decode.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable

/** The compliance wording, read from the settings file shipped in the app's assets. */
object TapComplianceSettings {
    val realNameConfig: RealNameConfig? by lazy {
        try {
            TapTapKit.getContext().assets.open("tap_compliance_settings.json").bufferedReader().use {
                TapJson.json.decodeFromString(RealNameConfig.serializer(), it.readText())
            }
        } catch (e: Exception) {
            // A missing or malformed file is logged and gives null; lazy keeps that null, so the
            // file is not read again.
            TapLogger.loge("TapCompliance", throwable = e)
            null
        }
    }
}

@Serializable
data class RealNameConfig(val realNameText: RealNameText? = null)

@Serializable
data class RealNameText(
    val manualAuth: RealNamePrompt? = null,
    val authFailed: RealNamePrompt? = null,
    val authWaiting: RealNamePrompt? = null,
)

@Serializable
data class RealNamePrompt(val title: String = "", val description: String = "", val positiveButtonText: String = "")
