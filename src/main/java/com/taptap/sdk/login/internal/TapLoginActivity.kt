package com.taptap.sdk.login.internal

import android.app.Activity
import android.os.Bundle
import com.taptap.sdk.login.internal.bean.LoginRequest

/** The login activity; its result is the one that LoginManager.handleLoginResponse sets. */
class TapLoginActivity : Activity(), LoginActivityImpl.TapLoginActivityCallback {
    private val impl = LoginActivityImpl(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        impl.onCreate(savedInstanceState)
    }

    override fun fallbackToWeb(request: LoginRequest?) = impl.fallbackToWeb(request)
}
