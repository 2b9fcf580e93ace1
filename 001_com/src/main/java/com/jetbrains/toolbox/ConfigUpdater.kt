/*
 * Callback that adds the event's applicationId and channelId to a ShellLaunchersKey as one item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ShellLaunchersKey

private class ConfigUpdater(private val gf: ShellLaunchersEvent) : (ShellLaunchersKey) -> Unit {

  override fun invoke(key: ShellLaunchersKey) {
    key.addItem(gf.applicationId, gf.channelId)
  }
}
