package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions

/**
 * One start-up task: [clazz] is created and run after the tasks that [dependencies] name by class
 * name; a name that no task of the run carries is skipped. An [isAsync] task runs on a worker
 * thread. Where the dependencies leave the order open, a lower [priority] runs first.
 */
class Task(
    val name: String,
    val clazz: Class<out TaskRunnable>,
    val isAsync: Boolean,
    val priority: Int,
    val dependencies: Set<String>,
)

interface TaskRunnable {
    fun run(context: Context, options: TapTapSdkOptions)
}
