/*
 * Builds achievement page addresses from the options registered at the SDK's start.
 */
package com.taptap.sdk.initializer.internal

import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.initializer.api.service.InitializerService

class InitializerServiceImpl(private val options: TapTapSdkOptions) : InitializerService {
    /**
     * Exact, case-sensitive match: "URI" or "app" gets the server's web page.
     */
    override fun getAchievementUrl(type: String): String = if (type == "uri") {
        "taptap://achievement?client_id=${options.clientId}"
    } else {
        "${options.serverUrl}/achievement/page?client_id=${options.clientId}"
    }
}
