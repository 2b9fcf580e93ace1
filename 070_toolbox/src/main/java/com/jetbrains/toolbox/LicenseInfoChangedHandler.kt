/*
 * Each call runs the installer's publishState with reason LICENSE_INFO_CHANGED and ignores its
 * Unit argument.
 */
package com.jetbrains.toolbox

class LicenseInfoChangedHandler(private val itemInstaller: ItemInstaller2) {
    suspend operator fun invoke(args: Unit): Unit {
        itemInstaller.publishState(UpdateReason.LICENSE_INFO_CHANGED)
    }
}
