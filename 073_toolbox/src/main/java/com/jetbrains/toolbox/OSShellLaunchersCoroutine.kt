/*
 * Refreshes the given shell launchers by calling ShellLaunchers.refresh on them.
 */
package com.jetbrains.toolbox

internal suspend fun Channel.shellLaunchers(launchers: ShellLaunchers) {
    ShellLaunchers.refresh(launchers)
}
