package com.taptap.sdk.compliance.extensions

import android.os.Handler
import android.os.Looper

/** Posts [block] to the main thread, after what is already queued there. */
fun runOnMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
