/*
 * Info logging under the compliance module's tag.
 */
package com.taptap.sdk.compliance.internal

import com.taptap.sdk.kit.internal.TapLogger

fun logInfo(msg: String) = TapLogger.logi("TapCompliance", msg)
