/*
 * Shows a short toast with the given text in the given context.
 */
package com.taptap.sdk.compliance.widget

import android.content.Context
import android.widget.Toast

object ComplianceUIHelper {
    fun showToast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
