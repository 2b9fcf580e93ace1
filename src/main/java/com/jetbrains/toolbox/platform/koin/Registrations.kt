package com.jetbrains.toolbox.platform.koin

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import java.util.concurrent.atomic.AtomicInteger
import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named

// Each registration gets a qualifier of its own, so several of one kind (from one module or from
// several, e.g. one per enterprise tool qualifier) stand side by side and getAll() returns them all.
private val registrationCount = AtomicInteger()

private fun registrationQualifier(kind: String): Qualifier = named("$kind#${registrationCount.incrementAndGet()}")

fun Module.toolConfigurator(definition: Definition<ToolConfigurator>) {
  single(registrationQualifier("toolConfigurator"), definition = definition)
}

fun Module.toolRefreshHandler(definition: Definition<ToolRefreshHandler>) {
  single(registrationQualifier("toolRefreshHandler"), definition = definition)
}

fun Module.toolInstaller(definition: Definition<ToolInstaller>) {
  single(registrationQualifier("toolInstaller"), definition = definition)
}

fun Module.toolUninstallHandler(definition: Definition<ToolUninstallHandler>) {
  single(registrationQualifier("toolUninstallHandler"), definition = definition)
}

fun Module.resetToolSettingsHandler(definition: Definition<ResetToolSettingsHandler>) {
  single(registrationQualifier("resetToolSettingsHandler"), definition = definition)
}

// A new registrar on each resolution, as the other modules register theirs.
fun Module.extensionRegistrar(definition: Definition<ExtensionRegistrar>) {
  factory(registrationQualifier("extensionRegistrar"), definition = definition)
}

fun Module.applicationsRefreshStep(definition: Definition<ApplicationsRefreshStep>) {
  single(registrationQualifier("applicationsRefreshStep"), definition = definition)
}
