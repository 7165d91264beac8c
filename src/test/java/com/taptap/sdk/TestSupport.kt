/*
 * Test helpers. awaitUntil pumps the Robolectric main looper with short sleeps in between, so work
 * on other threads can finish and post its callbacks. initSdk initialises the SDK against a stub
 * server's address, with a fixed client id and a replaceable token and region.
 */
package com.taptap.sdk

import android.os.Looper
import com.taptap.sdk.core.TapTapRegion
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.stubs.TapServerStub
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, failing after ten seconds. */
fun awaitUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun initSdk(server: TapServerStub, clientToken: String = "example_client_token", region: Int = TapTapRegion.CN) =
    TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("example_client_id", clientToken, region, server.address))
