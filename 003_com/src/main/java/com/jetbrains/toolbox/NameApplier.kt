/*
 * A one-argument function that passes its captured directory string to Settings.resetInstallDir
 * each time it is invoked.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class NameApplier(private val installDir: String) : Lambda<Unit>(1), (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        settings.resetInstallDir(installDir)
    }
}
