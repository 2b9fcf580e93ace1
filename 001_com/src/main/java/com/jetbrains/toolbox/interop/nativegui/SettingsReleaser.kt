/*
 * Compacts the projects of a given settings object, callable directly or through release.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.serialization.ShellLaunchersKey

object SettingsReleaser : (ShellLaunchersKey) -> Unit {
    override fun invoke(args: ShellLaunchersKey) {
        release(args)
    }

    fun release(settings: ShellLaunchersKey) {
        settings.compactProjects()
    }

}
