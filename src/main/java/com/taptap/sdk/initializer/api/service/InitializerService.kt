package com.taptap.sdk.initializer.api.service

interface InitializerService {
    /** The achievements page: for the client app when [type] is "uri", else the web page. */
    fun getAchievementUrl(type: String): String
}
