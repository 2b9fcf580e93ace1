/*
 * Holds the immutable display state of an available plugin, implementing PluginViewState. Progress
 * and version are optional and default to null.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginId

data class AvailablePluginViewState(override val id: PluginId,
                                    override val name: String,
                                    val description: PluginDescription,
                                    override val icon: Image?,
                                    override val bundled: Boolean,
                                    override val actionProgress: ActionProgress? = null,
                                    val version: BuildNumber? = null) : PluginViewState {

  /**
   * Empty named companion; it gives extension functions a receiver such as
   * AvailablePluginViewState.Factory.
   */
  companion object Factory
}
