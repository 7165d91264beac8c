/*
 * Reports that the real-name step was closed, or reports its verification state.
 */
package com.taptap.sdk.compliance

import com.taptap.sdk.compliance.bean.IdentityVerifyState

interface RealNameVerifyCallback {
    fun onCloseRealName()

    fun onRealNameResult(result: IdentityVerifyState)
}
