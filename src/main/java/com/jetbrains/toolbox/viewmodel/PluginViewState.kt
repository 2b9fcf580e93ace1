package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.PluginId

public interface PluginViewState {
  public val id: PluginId
  public val name: String
  public val icon: Image?
  public val bundled: Boolean
  /**
   * The install, update or removal running for the plugin, or null when none is.
   */
  public val actionProgress: ActionProgress?
  /**
   * By default this wraps the plugin id's string, so implementations need not override it.
   */
  public val devEnvironmentProviderId: DevEnvironmentProviderId
    get() = DevEnvironmentProviderId(id.id)
}
