/*
 * A mutable holder for a name and an ID card number, both optional.
 */
package com.taptap.sdk.compliance.bean

data class IdentityVerifyInfo(
    var name: String? = null,
    var idCard: String? = null,
)
