package com.jetbrains.toolbox

/**
 * Starts the update task in the background without waiting for it.
 */
internal class UpdateLauncherCoroutine(private val analytics: Analytics) {
    internal suspend operator fun invoke(p0: Unit) {
        BackgroundLauncher.launch {
            analytics.launchUpdateTask()
        }
    }
}
