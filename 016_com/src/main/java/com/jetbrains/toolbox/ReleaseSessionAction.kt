/*
 * A function object that passes its stored session to the installer's onFinish.
 */
package com.jetbrains.toolbox

class ReleaseSessionAction(
    private val session: InstalledApp,
) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        applyTo(installer)
    }

    fun applyTo(installer: BaseInstaller) {
        installer.onFinish(session)
    }
}
