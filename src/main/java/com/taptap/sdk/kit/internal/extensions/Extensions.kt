/*
 * Small helpers shared by the modules; those that need a context read it from TapTapKit.
 */
package com.taptap.sdk.kit.internal.extensions

import android.content.pm.PackageManager
import android.view.View
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

/** The client app, which shows the achievements page itself when it is installed. */
const val tapPkgName = "com.taptap"

/**
 * A random UUID string.
 */
fun generateSessionId(): String = UUID.randomUUID().toString()

/**
 * True when the package manager knows the client app's package; only a not-found error is mapped
 * to false.
 */
fun isTapInstalled(): Boolean = try {
    TapTapKit.getContext().packageManager.getPackageInfo(tapPkgName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun showToast(msg: String) {
    Toast.makeText(TapTapKit.getContext(), msg, Toast.LENGTH_SHORT).show()
}

fun View?.gone() {
    this?.visibility = View.GONE
}

fun View?.visible() {
    this?.visibility = View.VISIBLE
}
