/*
 * Models a tool channel's serializable states as a sealed hierarchy. Both concrete states here are
 * Terminal and offer no change options. Marker and property interfaces let callers check a state
 * for cancelability, progress, a target build or an installed tool.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.LocalizableString
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState {

  @Serializable
  data class Uninstalled(
    override val channel: Channel,
    override val tool: InstalledTool
  ) : ChannelState, HoldsInstalledTool, Terminal {
    override val changeOptions: ChangeOptions = ChangeOptions.noChanges
  }

  @Serializable
  data class InstallationUnsuccessful(
    override val channel: Channel,
    override val tool: InstallingTool,
    @property:Polymorphic val reason: LocalizableString
  ) : ChannelState, Terminal {
    override val changeOptions: ChangeOptions = ChangeOptions.noChanges
  }

  interface Cancelable

  /**
   * Every configuring state must be cancelable and must expose its installed tool and channel.
   */
  sealed interface Configuring : ChannelState, Cancelable, HoldsInstalledTool

  interface HasTargetBuild {
    val build: ToolBuild
  }

  interface HoldsInstalledTool {
    val tool: InstalledTool
    val channel: Channel
  }

  interface Measurable {
    val progress: ActionProgress
  }

  interface Terminal

  object Factory {
  }
}
