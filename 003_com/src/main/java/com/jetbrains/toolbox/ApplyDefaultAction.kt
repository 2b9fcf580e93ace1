/*
 * Invoked with an installer, this passes the held InstalledApp to the installer's onStart handler.
 */
package com.jetbrains.toolbox

internal class ApplyDefaultAction(private val session: InstalledApp) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        installer.onStart(session)
    }
}
