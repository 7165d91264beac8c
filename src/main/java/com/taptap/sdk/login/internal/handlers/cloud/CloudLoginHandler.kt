package com.taptap.sdk.login.internal.handlers.cloud

import android.content.ComponentName
import android.content.Intent

object CloudLoginHandler {
    /** The cloud host app, whose bound service carries the login when the game runs in the cloud. */
    const val CLOUD_HOST_PACKAGE = "com.taptap.cloud.host"

    fun getIntent(): Intent = Intent().setComponent(ComponentName(CLOUD_HOST_PACKAGE, "$CLOUD_HOST_PACKAGE.MiddleLayerService"))
}
