/*
 * Invoked with an installer, this hands the held InstalledApp to the installer's onRepair handler.
 */
package com.jetbrains.toolbox

internal class ApplyConfigAction(private val session: InstalledApp) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) =
        installer.onRepair(session)
}
