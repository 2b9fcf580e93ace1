/*
 * Holds an enabled flag, volatile so other threads see its current value.
 */
package com.jetbrains.toolbox.agent

class HostProvisioningMode(isEnabled: Boolean) {
  @Volatile
  var isEnabled: Boolean = isEnabled
    private set

  companion object {
    /**
     * Returns a new disabled instance on every access, not a shared one.
     */
    val disabled: HostProvisioningMode
      get() = HostProvisioningMode(false)
  }
}
