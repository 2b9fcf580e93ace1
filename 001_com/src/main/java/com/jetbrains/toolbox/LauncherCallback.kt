/*
 * Registers a ShellLaunchersEvent's application id and channel id on each ShellLaunchersKey it is
 * invoked with.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ShellLaunchersKey

internal class LauncherCallback(
    private val target: ShellLaunchersEvent,
) : (ShellLaunchersKey) -> Unit {
    override fun invoke(p1: ShellLaunchersKey) = applyTo(p1)

    fun applyTo(key: ShellLaunchersKey) {
        key.register(target.applicationId, target.channelId)
    }
}
