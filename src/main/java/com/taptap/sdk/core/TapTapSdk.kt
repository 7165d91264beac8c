package com.taptap.sdk.core

import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initialize.Sdk_tap_achievement_TaskFactory
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.initializer.internal.InitializerServiceImpl
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.internal.LoginManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import com.taptap.sdk.startup.task.TaskManager

/** What the SDK's start is given; [serverUrl] is the server address, a setting of the app. */
data class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    @TapTapRegion val region: Int,
    val serverUrl: String,
)

object TapTapSdk {
    /** The SDK's start: sets up what the modules read, then runs their start-up tasks. */
    @JvmStatic
    fun init(context: Context, options: TapTapSdkOptions) {
        val application = context.applicationContext as Application
        TapTapKit.context = application
        application.registerActivityLifecycleCallbacks(TapActivityLifecycleTracker)
        TapHttp.baseUrl = options.serverUrl
        ServiceManagerComponent.register(InitializerService::class.java, InitializerServiceImpl(options))
        LoginManager.clientId = options.clientId
        TaskManager.run(application, options, Sdk_tap_achievement_TaskFactory().create())
    }
}
