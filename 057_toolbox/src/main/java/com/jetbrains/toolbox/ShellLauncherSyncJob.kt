/*
 * When invoked, shows the task's dialogs by calling show with true.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

class ShellLauncherSyncJob(private val task: CoroutineTask) {

    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        task.dialogs.show(true)
    }

}
