/*
 * Suspending task that asks the OS shell launchers to refresh.
 */
package com.jetbrains.toolbox

suspend fun ShellLaunchersTask(activityScope: UpdateReason, shellLaunchers: OSShellLaunchers) {
    shellLaunchers.refreshLaunchers()
}
