/*
 * Republishes update state with LICENSE_INFO_CHANGED as the reason whenever invoked.
 */
package com.jetbrains.toolbox

internal class LicenseInfoChangedHandler(private val updateManager: UpdateManager) {
  suspend operator fun invoke(it: Unit) {
    updateManager.publishState(UpdateReason.LICENSE_INFO_CHANGED)
  }
}
