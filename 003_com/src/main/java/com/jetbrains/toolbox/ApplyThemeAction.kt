/*
 * Invoked with an installer, this passes the held InstalledApp to the installer's onRemove
 * handler.
 */
package com.jetbrains.toolbox

internal class ApplyThemeAction(private val session: InstalledApp) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        installer.onRemove(session)
    }
}
