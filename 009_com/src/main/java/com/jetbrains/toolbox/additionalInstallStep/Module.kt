/*
 * Registers the post-install configurator, the post-update configurator and the pre-uninstall
 * handler as Koin singletons. Each one receives every registered adjuster through getAll().
 */
package com.jetbrains.toolbox.additionalInstallStep

import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import org.koin.dsl.bind
import org.koin.dsl.module

val additionalInstallStepModule = module {
  single { PostInstallConfigurator(getAll(), get(), get()) } bind ToolConfigurator::class
  single { PostUpdateConfigurator(getAll(), get(), get()) } bind ToolConfigurator::class
  single { PreUninstallHandler(getAll(), get(), get()) } bind ToolUninstallHandler::class
}
