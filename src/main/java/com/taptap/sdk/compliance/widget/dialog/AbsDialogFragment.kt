/*
 * The base class for compliance dialogs: subclasses name a layout, read their arguments and bind
 * their views.
 */
package com.taptap.sdk.compliance.widget.dialog

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Inflates [getLayoutResId], hands the arguments to [handleArgumentsData], then calls [initView]. */
@Suppress("DEPRECATION")
abstract class AbsDialogFragment : DialogFragment() {
    abstract fun getLayoutResId(): Int

    abstract fun initView(view: View?)

    abstract fun handleArgumentsData(bundle: Bundle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme and only drops the title.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(getLayoutResId(), container, false)
        // Arguments are read before initView, so the views can show them; when there are no
        // arguments, this step is skipped.
        arguments?.let { handleArgumentsData(it) }
        initView(view)
        return view
    }
}
