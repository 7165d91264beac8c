/*
 * Shared JSON settings: unknown keys in server answers are skipped, not failures.
 */
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {
    val json = Json {
        ignoreUnknownKeys = true
    }
}
