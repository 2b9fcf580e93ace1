/*
 * Sets enabled to false on whichever config store it is invoked with.
 */
package com.jetbrains.toolbox

internal object DisableFlagSetter : (ConfigStore) -> Unit {
  override fun invoke(config: ConfigStore) {
    this.disable(config)
  }

  fun disable(config: ConfigStore) {
    config.setEnabled(false)
  }
}
