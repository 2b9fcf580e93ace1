/*
 * Wraps a pair of apps as a function that calls the installer's onMigrate with first, then second.
 */
package com.jetbrains.toolbox

class ForwardPairAction(
    private val first: InstalledApp,
    private val second: InstalledApp,
) : (BaseInstaller) -> Unit {
    override fun invoke(installer: BaseInstaller) {
        applyPair(installer)
    }

    fun applyPair(installer: BaseInstaller) {
        installer.onMigrate(first, second)
    }
}
