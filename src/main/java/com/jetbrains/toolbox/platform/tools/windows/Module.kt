/*
 * A Koin module that registers the launch-parameter entity type, using its companion class as the
 * qualifier. It also binds the run-as action to its action id.
 */
package com.jetbrains.toolbox.platform.tools.windows

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.entities.WindowsToolLaunchParamEntity
import com.jetbrains.toolbox.platform.tools.windows.actions.toolRunAsAction
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val platformToolsWindowsModule = module {
  single<EntityType<*>>(TypeQualifier(WindowsToolLaunchParamEntity.Companion::class)) { WindowsToolLaunchParamEntity }

  // The StatisticsManager comes from Koin, so that picks of this menu entry can be logged.
  action(ToolActionIds.runAs) { toolRunAsAction(get<StatisticsManager>()) }
}
