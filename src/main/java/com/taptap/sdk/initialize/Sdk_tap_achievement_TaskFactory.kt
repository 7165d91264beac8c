/*
 * Builds the achievement module's startup task list: one Task wrapping AchievementInitializeTask,
 * with three other initialize task classes named by their full class names as strings.
 */
package com.taptap.sdk.initialize

import com.taptap.sdk.achievement.internal.AchievementInitializeTask
import com.taptap.sdk.startup.task.Task

class Sdk_tap_achievement_TaskFactory {

    fun create(): List<Task> {
        val tasks = ArrayList<Task>()
        tasks.add(
            Task(
                "AchievementInitializeTask",
                AchievementInitializeTask::class.java,
                false,
                0,
                setOf(
                    "com.taptap.sdk.gid.GidInitializeTask",
                    "com.taptap.sdk.db.DBInitializeTask",
                    "com.taptap.sdk.login.LoginInitializeTask"
                )
            )
        )
        // Every call builds and returns a new one-element list.
        return tasks
    }

}
