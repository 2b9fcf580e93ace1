/*
 * Registers with Koin the entity types for IntelliJ launch params and tool licenses, as
 * `EntityType` singletons, together with the split-mode toggle action that receives the
 * `StatisticsManager`.
 */
package com.jetbrains.toolbox.product.intellij.tools

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.actions.action
import com.jetbrains.toolbox.platform.tools.actions.ToolActionIds
import com.jetbrains.toolbox.platform.tools.entities.IntelliJToolLaunchParamsEntity
import com.jetbrains.toolbox.platform.tools.license.entities.ToolLicenseEntity
import com.jetbrains.toolbox.product.intellij.tools.actions.toolToggleSplitModeAction
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

val platformToolsIntelliJModule = module {
    // Each singleton's qualifier names its companion, which keeps the two `EntityType<*>` bindings
    // apart even though they share one declared type.
    single<EntityType<*>>(qualifier<IntelliJToolLaunchParamsEntity.Companion>()) { IntelliJToolLaunchParamsEntity }

    single<EntityType<*>>(qualifier<ToolLicenseEntity.Companion>()) { ToolLicenseEntity }

    action(ToolActionIds.toggleSplitMode) { toolToggleSplitModeAction(get<StatisticsManager>()) }
}
