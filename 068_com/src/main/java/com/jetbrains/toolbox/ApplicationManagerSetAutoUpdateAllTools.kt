package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

private class SetAutoUpdateAllToolsLambda(private val autoUpdate: Boolean) : (ChannelSettings) -> Unit {
  override fun invoke(it: ChannelSettings) {
    it.installAutomatically = autoUpdate
  }
}
