/*
 * Writes the captured custom name into channel settings when invoked.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

private class CustomNameUpdate(private val customName: String) : (ChannelSettings) -> Unit {
  override fun invoke(settings: ChannelSettings) {
    // An empty name stores null, which clears any existing custom name.
    if (customName.isEmpty()) {
      settings.customName = null
    } else {
      settings.customName = customName
    }
  }
}
