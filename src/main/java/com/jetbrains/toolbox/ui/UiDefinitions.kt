/*
 * Adds six entity types to the given Koin module inside one with(module) block, each through the
 * entity helper, and returns whatever the last entity call returns.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.platform.workspace.koin.entity
import com.jetbrains.toolbox.ui.daemon.DaemonFailureNotificationEntity
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.ui.rhizome.TrayContextMenuItemEntity
import com.jetbrains.toolbox.ui.window.WindowShowRequestEntity
import org.koin.core.module.Module

/** Registers the entity types of [uiModule] with the store. */
internal fun registerUiDefinitions(module: Module) = with(module) {
  entity(MainSidebarStateEntity)
  entity(SidebarItemEntity)
  entity(WindowShowRequestEntity)
  // WindowShowOnScreenRequestEntity is declared in this package, so unlike the other five types it
  // needs no import.
  entity(WindowShowOnScreenRequestEntity)
  entity(TrayContextMenuItemEntity)
  entity(DaemonFailureNotificationEntity)
}
