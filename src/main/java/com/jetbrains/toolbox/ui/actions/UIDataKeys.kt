package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.platform.actions.context.DataKey
import com.jetbrains.toolbox.platform.actions.context.dataKey
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * What the app's windows put into the action context for their actions.
 */
object UIDataKeys {
  /** The window the action is performed in. */
  val windowId: DataKey<WindowId> = dataKey("windowId")

  /** The raw id of the plugin whose provider the action is about. */
  val pluginRawId: DataKey<String> = dataKey("pluginRawId")

  /** The id, within its provider, of the remote environment the action is about. */
  val environmentId: DataKey<String> = dataKey("environmentId")

  /** The widget section the action is about. */
  val sectionId: DataKey<SectionId> = dataKey("sectionId")

  /** Whether the current screen lets the user navigate away. */
  val navigationAllowed: DataKey<Boolean> = dataKey("navigationAllowed")
}
