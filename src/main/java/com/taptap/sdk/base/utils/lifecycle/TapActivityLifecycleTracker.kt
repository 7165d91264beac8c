/*
 * Tracks the activity that was resumed last through a weak reference, so the tracker never keeps
 * that activity alive. The reference is cleared when that same activity is destroyed, and the
 * other lifecycle callbacks do nothing.
 */
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Keeps the activity that was resumed last, until it is destroyed. The SDK's start registers it.
 */
object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    private var topActivity: WeakReference<Activity>? = null

    fun getTopActivity(): Activity? = topActivity?.get()

    override fun onActivityResumed(activity: Activity) {
        topActivity = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Destroying any other activity leaves the reference in place, so the current top is not
        // lost when a background activity ends.
        if (getTopActivity() == activity) topActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
