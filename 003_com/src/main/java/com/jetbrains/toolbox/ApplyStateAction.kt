/*
 * Invoked with an installer, this passes the held InstalledApp to the installer's onUninstall
 * handler.
 */
package com.jetbrains.toolbox

internal class ApplyStateAction(private val session: InstalledApp) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        installer.onUninstall(session)
    }
}
