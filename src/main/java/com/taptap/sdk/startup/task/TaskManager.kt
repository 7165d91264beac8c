/*
 * Runs start-up tasks in dependency order through a local recursive start. Start first starts
 * every known dependency, then runs the task: a synchronous task runs at once on the calling
 * thread, and an asynchronous one runs on a cached thread pool after blocking on its dependencies'
 * futures. Futures are kept by class name, so each task starts once per run.
 */
package com.taptap.sdk.startup.task

import android.content.Context
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.Future

object TaskManager {
    private val executor = Executors.newCachedThreadPool()

    /** Runs each task once, after the tasks it depends on. */
    fun run(context: Context, options: TapTapSdkOptions, tasks: List<Task>) {
        val byName = tasks.associateBy { it.clazz.name }
        val started = HashMap<String, Future<*>>()
        fun start(task: Task): Future<*> = started[task.clazz.name] ?: run {
            val dependencies = task.dependencies.mapNotNull { byName[it] }.map { start(it) }
            val work = Callable {
                dependencies.forEach { it.get() }
                TapLogger.logi("TaskManager", "run ${task.name}")
                task.clazz.getDeclaredConstructor().newInstance().run(context, options)
            }
            val future = if (task.isAsync) executor.submit(work) else CompletableFuture.completedFuture(work.call())
            future.also { started[task.clazz.name] = it }
        }
        // Priority only orders the starts. In TapTapSdkTest the priority-0 task sorts first, yet
        // it starts its priority-1 dependency before itself.
        tasks.sortedBy { it.priority }.forEach { start(it) }
    }
}
